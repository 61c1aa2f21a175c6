/*
 * Holds a vehicle record keyed by its registration. parseFromJson fills it from a server JSON
 * object, and writeToParcel with the Parcel constructor carries it between Android components. A
 * null date is written to the Parcel as -1 and restored as null.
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

public class Vehicle implements Parcelable {

    public String id;
    public String registration;
    public Date insertDate;
    public Date updateDate;
    public Date deleteDate;
    public boolean isDeleted;

    /**
     * Writes fields in the order the Parcel constructor reads them, so both must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(registration);
        dest.writeLong(insertDate != null ? insertDate.getTime() : -1);
        dest.writeLong(updateDate != null ? updateDate.getTime() : -1);
        dest.writeLong(deleteDate != null ? deleteDate.getTime() : -1);
        dest.writeByte((byte) (isDeleted ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Id, Registration, InsertDate and IsDeleted are required and throw JSONException when
     * missing. UpdateDate and DeleteDate are parsed only when present, non-null and non-empty;
     * otherwise they keep their current value.
     */
    public void parseFromJson(JSONObject object) throws JSONException, ParseException {
        id = object.getString("Id");
        registration = object.getString("Registration");

        // Reads month/day/year with 24-hour time and milliseconds as UTC, using a per-call
        // formatter.
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        insertDate = simpleDateFormat.parse(object.getString("InsertDate"));

        if (object.has("UpdateDate") && !object.isNull("UpdateDate") && !TextUtils.isEmpty(object.getString("UpdateDate"))) {
            updateDate = simpleDateFormat.parse(object.getString("UpdateDate"));
        }

        if (object.has("DeleteDate") && !object.isNull("DeleteDate") && !TextUtils.isEmpty(object.getString("DeleteDate"))) {
            deleteDate = simpleDateFormat.parse(object.getString("DeleteDate"));
        }

        isDeleted = object.getBoolean("IsDeleted");
    }

    public static final Creator<Vehicle> CREATOR = new Creator<Vehicle>() {
        @Override
        public Vehicle createFromParcel(Parcel in) {
            return new Vehicle(in);
        }

        @Override
        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }
    };

    public Vehicle() {
    }

    /**
     * Mirrors writeToParcel's order, so a -1 long written for a null updateDate reads back as
     * null.
     */
    protected Vehicle(Parcel in) {
        id = in.readString();
        registration = in.readString();
        long tmpInsertDate = in.readLong();
        insertDate = tmpInsertDate == -1 ? null : new Date(tmpInsertDate);
        long tmpUpdateDate = in.readLong();
        updateDate = tmpUpdateDate == -1 ? null : new Date(tmpUpdateDate);
        long tmpDeleteDate = in.readLong();
        deleteDate = tmpDeleteDate == -1 ? null : new Date(tmpDeleteDate);
        isDeleted = in.readByte() != 0;
    }
}
