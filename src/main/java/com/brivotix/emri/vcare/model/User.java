/*
 * Holds a user account record with an optional nested employee. parseFromJson fills it from a
 * server JSON object, and the Parcel constructor and writeToParcel carry it between Android
 * components. Null dates travel through a Parcel as -1, and the employee is parsed and parcelled
 * by Employee itself.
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

public class User implements Parcelable {

    public String id;
    public String employeeId;
    public Date insertDate;
    public Date updateDate;
    public Date deleteDate;
    public boolean isDeleted;
    public Employee employee;

    public User() {
        // Empty constructor
    }

    /**
     * Reads fields in the same order writeToParcel writes them, so both methods must change
     * together. Each -1 long becomes a null date.
     */
    protected User(Parcel in) {
        id = in.readString();
        employeeId = in.readString();
        long tmpInsertDate = in.readLong();
        insertDate = tmpInsertDate == -1 ? null : new Date(tmpInsertDate);
        long tmpUpdateDate = in.readLong();
        updateDate = tmpUpdateDate == -1 ? null : new Date(tmpUpdateDate);
        long tmpDeleteDate = in.readLong();
        deleteDate = tmpDeleteDate == -1 ? null : new Date(tmpDeleteDate);
        isDeleted = in.readByte() != 0;
        // The Employee class loader is needed to rebuild the nested Parcelable, and a null
        // employee reads back as null.
        employee = in.readParcelable(Employee.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(employeeId);
        dest.writeLong(insertDate != null ? insertDate.getTime() : -1);
        dest.writeLong(updateDate != null ? updateDate.getTime() : -1);
        dest.writeLong(deleteDate != null ? deleteDate.getTime() : -1);
        dest.writeByte((byte) (isDeleted ? 1 : 0));
        dest.writeParcelable(employee, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * The employee is parsed before the dates, so if InsertDate is missing or unparseable, the
     * exception leaves employee already set. Optional keys that are absent, JSON null or empty
     * leave their fields as they were.
     */
    public void parseFromJson(JSONObject object) throws JSONException, ParseException {
        id = object.getString("Id");
        employeeId = object.getString("EmployeeId");

        if (object.has("Employee") && !object.isNull("Employee")) {
            employee = new Employee();
            employee.parseFromJson(object.getJSONObject("Employee"));
        }

        // The pattern is month/day/year with 24-hour time and milliseconds, interpreted as UTC. It
        // is built per call so no formatter instance is shared.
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
}
