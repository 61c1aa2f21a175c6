/*
 * Holds one device record (ids, a numeric type, manufacturer, model, build and audit dates) read
 * from JSON and sent between Android components as a Parcel. parseFromJson requires every string
 * field, Type, InsertDate and IsDeleted. It reads UpdateDate and DeleteDate only when they are
 * present and non-empty. The parcel layout is strings, one int, three dates as epoch milliseconds
 * with -1 standing for null, then one byte for isDeleted, and both sides must keep this order.
 */
package com.brivotix.emri.vcare.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Device implements Parcelable {
    public String id;
    public String deviceId;
    /**
     * Stored exactly as the JSON int; no values are interpreted here.
     */
    public int type;
    public String manufacturer;
    public String model;
    public String build;
    public Date insertDate;
    public Date updateDate;
    public Date deleteDate;
    public boolean isDeleted;

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel source) {
            return new Device(source);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    /**
     * Overwrites this instance in place and throws JSONException when a required key is absent or
     * the wrong type. Fields read before the failure keep their new values.
     */
    public void parseFromJson(JSONObject jsonObject) throws JSONException, ParseException {
        this.id = jsonObject.getString("Id");
        this.deviceId = jsonObject.getString("DeviceId");
        // Throws JSONException if Type is missing or cannot be read as an int.
        this.type = jsonObject.getInt("Type");
        this.manufacturer = jsonObject.getString("Manufacturer");
        this.model = jsonObject.getString("Model");
        this.build = jsonObject.getString("Build");

        // A new formatter is built on each call, so separate calls share no parsing state.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        this.insertDate = sdf.parse(jsonObject.getString("InsertDate"));
        // The three checks guard against an absent key, JSON null and an empty string; any of
        // these leaves updateDate unchanged.
        if (jsonObject.has("UpdateDate") && !jsonObject.isNull("UpdateDate") && !TextUtils.isEmpty(jsonObject.getString("UpdateDate"))) {
            this.updateDate = sdf.parse(jsonObject.getString("UpdateDate"));
        }
        if (jsonObject.has("DeleteDate") && !jsonObject.isNull("DeleteDate") && !TextUtils.isEmpty(jsonObject.getString("DeleteDate"))) {
            this.deleteDate = sdf.parse(jsonObject.getString("DeleteDate"));
        }
        this.isDeleted = jsonObject.getBoolean("IsDeleted");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.deviceId);
        // Written between the build-related strings and the dates; the constructor must read it at
        // the same point.
        dest.writeInt(this.type);
        dest.writeString(this.manufacturer);
        dest.writeString(this.model);
        dest.writeString(this.build);
        // A null date is written as -1, and the constructor maps -1 back to null.
        dest.writeLong(this.insertDate != null ? this.insertDate.getTime() : -1);
        dest.writeLong(this.updateDate != null ? this.updateDate.getTime() : -1);
        dest.writeLong(this.deleteDate != null ? this.deleteDate.getTime() : -1);
        dest.writeByte(this.isDeleted ? (byte) 1 : (byte) 0);
    }

    public Device() {
    }

    /**
     * Mirrors writeToParcel field for field; adding a field means changing both methods in the
     * same spot.
     */
    protected Device(Parcel in) {
        this.id = in.readString();
        this.deviceId = in.readString();
        this.type = in.readInt();
        this.manufacturer = in.readString();
        this.model = in.readString();
        this.build = in.readString();
        long tmpInsertDate = in.readLong();
        this.insertDate = tmpInsertDate == -1 ? null : new Date(tmpInsertDate);
        long tmpUpdateDate = in.readLong();
        this.updateDate = tmpUpdateDate == -1 ? null : new Date(tmpUpdateDate);
        long tmpDeleteDate = in.readLong();
        this.deleteDate = tmpDeleteDate == -1 ? null : new Date(tmpDeleteDate);
        this.isDeleted = in.readByte() != 0;
    }
}
