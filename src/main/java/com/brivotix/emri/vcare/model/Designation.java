/*
 * Holds one designation record read from a JSON object and passes it between Android components as
 * a Parcel. parseFromJson fills the public fields. It reads dates in UTC and leaves the optional
 * update and delete dates untouched when they are missing or blank. writeToParcel and the Parcel
 * constructor visit the fields in the same order, sending a null date as -1 and isDeleted as one
 * byte.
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

public class Designation implements Parcelable {
    public String id;
    public String name;
    public Date insertDate;
    public Date updateDate;
    public Date deleteDate;
    public boolean isDeleted;

    /**
     * The platform uses this to rebuild instances from a Parcel; each call goes to the protected
     * Parcel constructor.
     */
    public static final Creator<Designation> CREATOR = new Creator<Designation>() {
        @Override
        public Designation createFromParcel(Parcel source) {
            return new Designation(source);
        }

        @Override
        public Designation[] newArray(int size) {
            return new Designation[size];
        }
    };

    /**
     * A missing Id, Name, InsertDate or IsDeleted key throws JSONException, and a badly formed
     * date throws ParseException; fields assigned before the failure stay set.
     */
    public void parseFromJson(JSONObject jsonObject) throws JSONException, ParseException {
        this.id = jsonObject.getString("Id");
        this.name = jsonObject.getString("Name");

        // Expects month/day/year followed by 24-hour time with milliseconds, read as UTC so the
        // instant does not depend on the device zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        this.insertDate = sdf.parse(jsonObject.getString("InsertDate"));
        // An absent, JSON null or empty UpdateDate is skipped, so the field keeps its old value,
        // which is null on a fresh instance.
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
        dest.writeString(this.name);
        dest.writeLong(this.insertDate != null ? this.insertDate.getTime() : -1);
        dest.writeLong(this.updateDate != null ? this.updateDate.getTime() : -1);
        dest.writeLong(this.deleteDate != null ? this.deleteDate.getTime() : -1);
        dest.writeByte(this.isDeleted ? (byte) 1 : (byte) 0);
    }

    public Designation() {
    }

    /**
     * Reads must follow the exact write order, or every later value shifts.
     */
    protected Designation(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        long tmpInsertDate = in.readLong();
        this.insertDate = tmpInsertDate == -1 ? null : new Date(tmpInsertDate);
        long tmpUpdateDate = in.readLong();
        this.updateDate = tmpUpdateDate == -1 ? null : new Date(tmpUpdateDate);
        long tmpDeleteDate = in.readLong();
        this.deleteDate = tmpDeleteDate == -1 ? null : new Date(tmpDeleteDate);
        this.isDeleted = in.readByte() != 0;
    }
}
