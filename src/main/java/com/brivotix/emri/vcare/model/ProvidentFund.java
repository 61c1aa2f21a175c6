/*
 * Models a provident fund entry tied to an employee by employeeId, with a UAN string, audit
 * timestamps and a soft-delete flag. Data comes in through parseFromJson, where Id, EmployeeId,
 * UAN, InsertDate and IsDeleted are required and a missing one throws JSONException. The object
 * travels between components through writeToParcel and the protected Parcel constructor, which
 * must read the fields in the order they were written.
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

public class ProvidentFund implements Parcelable {
    public String id;
    public String employeeId;
    public String uan;
    public Date insertDate;
    public Date updateDate;
    public Date deleteDate;
    public boolean isDeleted;

    public ProvidentFund() {
    }

    public void parseFromJson(JSONObject jsonObject) throws JSONException, ParseException {
        id = jsonObject.getString("Id");
        employeeId = jsonObject.getString("EmployeeId");
        uan = jsonObject.getString("UAN");

        final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // InsertDate is parsed without a presence check. A missing key throws JSONException, and a
        // value not in MM/dd/yyyy HH:mm:ss.SSS form throws ParseException before the remaining
        // fields are set.
        insertDate = sdf.parse(jsonObject.getString("InsertDate"));
        if (jsonObject.has("UpdateDate") && !jsonObject.isNull("UpdateDate") && !TextUtils.isEmpty(jsonObject.getString("UpdateDate"))) {
            updateDate = sdf.parse(jsonObject.getString("UpdateDate"));
        }
        if (jsonObject.has("DeleteDate") && !jsonObject.isNull("DeleteDate") && !TextUtils.isEmpty(jsonObject.getString("DeleteDate"))) {
            deleteDate = sdf.parse(jsonObject.getString("DeleteDate"));
        }
        isDeleted = jsonObject.getBoolean("IsDeleted");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(employeeId);
        dest.writeString(uan);
        // -1 is reserved as the marker for a missing date, so a Date whose getTime() is exactly -1
        // ms also reads back as null.
        dest.writeLong(insertDate != null ? insertDate.getTime() : -1L);
        dest.writeLong(updateDate != null ? updateDate.getTime() : -1L);
        dest.writeLong(deleteDate != null ? deleteDate.getTime() : -1L);
        dest.writeByte((byte) (isDeleted ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected ProvidentFund(Parcel in) {
        id = in.readString();
        employeeId = in.readString();
        uan = in.readString();
        // Each long is checked against -1 before wrapping, so a date written as null by
        // writeToParcel comes back as null rather than as the epoch moment.
        long tmpInsertDate = in.readLong();
        insertDate = tmpInsertDate == -1 ? null : new Date(tmpInsertDate);
        long tmpUpdateDate = in.readLong();
        updateDate = tmpUpdateDate == -1 ? null : new Date(tmpUpdateDate);
        long tmpDeleteDate = in.readLong();
        deleteDate = tmpDeleteDate == -1 ? null : new Date(tmpDeleteDate);
        isDeleted = in.readByte() != 0;
    }

    public static final Creator<ProvidentFund> CREATOR = new Creator<ProvidentFund>() {
        @Override
        public ProvidentFund createFromParcel(Parcel in) {
            return new ProvidentFund(in);
        }

        @Override
        public ProvidentFund[] newArray(int size) {
            return new ProvidentFund[size];
        }
    };
}
