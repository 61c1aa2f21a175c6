/*
 * Holds one district record (id, the id of its state, a name and audit dates) read from JSON and
 * carried between Android components as a Parcel. parseFromJson requires Id, StateId, Name,
 * InsertDate and IsDeleted, and it parses dates in UTC. It skips UpdateDate and DeleteDate when
 * they are absent, JSON null or empty. writeToParcel and the Parcel constructor use the same
 * order, sending -1 for a null date and one byte for the flag.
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

public class District implements Parcelable {
    public String id;
    public String stateId;
    public String name;
    public Date insertDate;
    public Date updateDate;
    public Date deleteDate;
    public boolean isDeleted;

    public static final Creator<District> CREATOR = new Creator<District>() {
        @Override
        public District createFromParcel(Parcel source) {
            return new District(source);
        }

        @Override
        public District[] newArray(int size) {
            return new District[size];
        }
    };

    /**
     * Fields are set one by one from the object, so if it throws partway the instance is left with
     * a mix of new and old values.
     */
    public void parseFromJson(JSONObject jsonObject) throws JSONException, ParseException {
        this.id = jsonObject.getString("Id");
        // Required: an absent StateId throws JSONException.
        this.stateId = jsonObject.getString("StateId");
        this.name = jsonObject.getString("Name");

        // The pattern is month/day/year and 24-hour time with milliseconds; UTC makes the parsed
        // instant independent of the device's zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        this.insertDate = sdf.parse(jsonObject.getString("InsertDate"));
        if (jsonObject.has("UpdateDate") && !jsonObject.isNull("UpdateDate") && !TextUtils.isEmpty(jsonObject.getString("UpdateDate"))) {
            this.updateDate = sdf.parse(jsonObject.getString("UpdateDate"));
        }
        // If DeleteDate is absent, null or empty, deleteDate keeps its current value.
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
        dest.writeString(this.stateId);
        dest.writeString(this.name);
        // A date travels as epoch milliseconds, or as -1 when the field is null.
        dest.writeLong(this.insertDate != null ? this.insertDate.getTime() : -1);
        dest.writeLong(this.updateDate != null ? this.updateDate.getTime() : -1);
        dest.writeLong(this.deleteDate != null ? this.deleteDate.getTime() : -1);
        dest.writeByte(this.isDeleted ? (byte) 1 : (byte) 0);
    }

    public District() {
    }

    /**
     * Reads id, stateId, name, three dates and the flag in the order writeToParcel writes them.
     */
    protected District(Parcel in) {
        this.id = in.readString();
        this.stateId = in.readString();
        this.name = in.readString();
        long tmpInsertDate = in.readLong();
        this.insertDate = tmpInsertDate == -1 ? null : new Date(tmpInsertDate);
        long tmpUpdateDate = in.readLong();
        this.updateDate = tmpUpdateDate == -1 ? null : new Date(tmpUpdateDate);
        long tmpDeleteDate = in.readLong();
        this.deleteDate = tmpDeleteDate == -1 ? null : new Date(tmpDeleteDate);
        // One byte decodes the flag: zero is false and anything else is true.
        this.isDeleted = in.readByte() != 0;
    }
}
