/*
 * Represents one leave entry for an employee: a numeric type code and a fractional leave amount,
 * with UTC record timestamps and a deleted flag. parseFromJson fills it from one element of a JSON
 * array. Its CREATOR lets lists of it be parcelled inside containers such as EmployeeLeaves. The
 * Parcel constructor must read the fields in the same order that writeToParcel writes them.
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

public class Leave implements Parcelable {
    public String id;
    public String employeeId;
    public int type;
    /**
     * A double, so fractional values such as 1.5 survive both the JSON read and the parcel round
     * trip.
     */
    public double leaves;
    public Date insertDate;
    public Date updateDate;
    public Date deleteDate;
    public boolean isDeleted;

    public void parseFromJson(JSONObject obj) throws JSONException, ParseException {
        this.id = obj.getString("Id");
        this.employeeId = obj.getString("EmployeeId");
        this.type = obj.getInt("Type");
        // getDouble also accepts a numeric string such as "1.5"; a missing key throws
        // JSONException.
        this.leaves = obj.getDouble("Leaves");
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS",
                Locale.getDefault());
        // Set before any parse, so every timestamp of a Leave is read as UTC.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.insertDate = dateFormat.parse(obj.getString("InsertDate"));
        // UpdateDate and DeleteDate are optional and stay null when absent, null or empty, while
        // InsertDate above must parse.
        if (obj.has("UpdateDate") && !obj.isNull("UpdateDate") && !TextUtils.isEmpty(obj.getString("UpdateDate"))) {
            this.updateDate = dateFormat.parse(obj.getString("UpdateDate"));
        }
        if (obj.has("DeleteDate") && !obj.isNull("DeleteDate") && !TextUtils.isEmpty(obj.getString("DeleteDate"))) {
            this.deleteDate = dateFormat.parse(obj.getString("DeleteDate"));
        }
        this.isDeleted = obj.getBoolean("IsDeleted");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.employeeId);
        dest.writeInt(this.type);
        dest.writeDouble(this.leaves);
        // -1 stands for a null Date. The constructor maps -1 back to null and any other value to
        // new Date(value).
        dest.writeLong(this.insertDate != null ? this.insertDate.getTime() : -1);
        dest.writeLong(this.updateDate != null ? this.updateDate.getTime() : -1);
        dest.writeLong(this.deleteDate != null ? this.deleteDate.getTime() : -1);
        dest.writeByte(this.isDeleted ? (byte) 1 : (byte) 0);
    }

    public Leave() {
    }

    protected Leave(Parcel in) {
        this.id = in.readString();
        this.employeeId = in.readString();
        this.type = in.readInt();
        this.leaves = in.readDouble();
        long tmpInsertDate = in.readLong();
        this.insertDate = tmpInsertDate == -1 ? null : new Date(tmpInsertDate);
        long tmpUpdateDate = in.readLong();
        this.updateDate = tmpUpdateDate == -1 ? null : new Date(tmpUpdateDate);
        long tmpDeleteDate = in.readLong();
        this.deleteDate = tmpDeleteDate == -1 ? null : new Date(tmpDeleteDate);
        // Any nonzero byte reads as true, mirroring the 1 or 0 written above.
        this.isDeleted = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Leave> CREATOR = new Parcelable.Creator<Leave>() {
        @Override
        public Leave createFromParcel(Parcel source) {
            return new Leave(source);
        }

        @Override
        public Leave[] newArray(int size) {
            return new Leave[size];
        }
    };
}
