/*
 * Represents a named department parsed from the server's JSON and passed between Android
 * components as a Parcelable. parseFromJson and the Parcel constructor fill the same six fields.
 * writeToParcel and the Parcel constructor must agree on their order, with -1 encoding a missing
 * date.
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

public class Department implements Parcelable {

    public String id;
    public String name;
    public Date insertDate;
    public Date updateDate;
    public Date deleteDate;
    public boolean isDeleted;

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
        // Writing -1 for null keeps one long per date slot, so the reader can always take three
        // longs before the deleted flag.
        dest.writeLong(this.deleteDate != null ? this.deleteDate.getTime() : -1);
        dest.writeByte(this.isDeleted ? (byte) 1 : (byte) 0);
    }

    public Department() {
    }

    protected Department(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        long tmpInsertDate = in.readLong();
        this.insertDate = tmpInsertDate == -1 ? null : new Date(tmpInsertDate);
        long tmpUpdateDate = in.readLong();
        this.updateDate = tmpUpdateDate == -1 ? null : new Date(tmpUpdateDate);
        long tmpDeleteDate = in.readLong();
        this.deleteDate = tmpDeleteDate == -1 ? null : new Date(tmpDeleteDate);
        // Any non-zero byte reads back as true.
        this.isDeleted = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Department> CREATOR = new Parcelable.Creator<Department>() {
        @Override
        public Department createFromParcel(Parcel source) {
            return new Department(source);
        }

        @Override
        public Department[] newArray(int size) {
            return new Department[size];
        }
    };

    public void parseFromJson(JSONObject jsonObject) throws JSONException,
            ParseException {
        this.id = jsonObject.getString("Id");
        this.name = jsonObject.getString("Name");
        // The pattern is month/day/year with milliseconds, read as UTC, so the stored Date does
        // not depend on the device time zone; a mismatched string throws ParseException.
        SimpleDateFormat dateParser = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS", Locale.getDefault());
        dateParser.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.insertDate = dateParser.parse(jsonObject.getString("InsertDate"));
        // A missing, null or empty UpdateDate leaves the field untouched instead of failing,
        // unlike InsertDate, whose absence throws.
        if (jsonObject.has("UpdateDate") && !jsonObject.isNull("UpdateDate") &&
                !TextUtils.isEmpty(jsonObject.getString("UpdateDate"))) {
            this.updateDate = dateParser.parse(jsonObject.getString("UpdateDate"));
        }
        if (jsonObject.has("DeleteDate") && !jsonObject.isNull("DeleteDate") &&
                !TextUtils.isEmpty(jsonObject.getString("DeleteDate"))) {
            this.deleteDate = dateParser.parse(jsonObject.getString("DeleteDate"));
        }
        this.isDeleted = jsonObject.getBoolean("IsDeleted");
    }
}
