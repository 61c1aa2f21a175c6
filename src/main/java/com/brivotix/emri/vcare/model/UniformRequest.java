/*
 * Holds one uniform request and moves it two ways. parseFromJson fills the public fields from a
 * server JSON object, and the Parcel constructor and writeToParcel carry the same fields between
 * Android components. Both paths keep an absent date as null in memory, and a Parcel stores it as
 * -1. The nested dispatch is handed to Dispatch for both JSON and Parcel handling.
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

public class UniformRequest implements Parcelable {

    public String id;
    public String employeeId;
    public int type;
    public int status;
    public String remarks;
    public Date insertDate;
    public Date updateDate;
    public Date deleteDate;
    public boolean isDeleted;
    public Dispatch dispatch;
    public Date nextIssueDate;

    public UniformRequest() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing the order or set of
     * fields in only one of the two methods shifts every later read. A stored -1 becomes a null
     * date: a null insertDate is written as -1 and reads back as null.
     */
    protected UniformRequest(Parcel in) {
        id = in.readString();
        employeeId = in.readString();
        type = in.readInt();
        status = in.readInt();
        remarks = in.readString();
        long tmpInsertDate = in.readLong();
        insertDate = tmpInsertDate == -1 ? null : new Date(tmpInsertDate);
        long tmpUpdateDate = in.readLong();
        updateDate = tmpUpdateDate == -1 ? null : new Date(tmpUpdateDate);
        long tmpDeleteDate = in.readLong();
        deleteDate = tmpDeleteDate == -1 ? null : new Date(tmpDeleteDate);
        isDeleted = in.readByte() != 0;
        // The Dispatch class loader lets the Parcel rebuild the nested object, and a null dispatch
        // written by writeParcelable reads back as null.
        dispatch = in.readParcelable(Dispatch.class.getClassLoader());
        long tmpNextIssueDate = in.readLong();
        nextIssueDate = tmpNextIssueDate == -1 ? null : new Date(tmpNextIssueDate);
    }

    /**
     * A missing or wrongly typed required key (Id, EmployeeId, Type, Status, Remarks, InsertDate,
     * IsDeleted) throws JSONException, and a bad date throws ParseException. In either case,
     * fields assigned before the failure keep their new values.
     */
    public void parseFromJson(JSONObject object) throws JSONException, ParseException {
        id = object.getString("Id");
        employeeId = object.getString("EmployeeId");

        type = object.getInt("Type");
        status = object.getInt("Status");
        remarks = object.getString("Remarks");

        // Timestamps are month/day/year with 24-hour time and milliseconds, read as UTC. A fresh
        // formatter per call keeps SimpleDateFormat, which is not thread-safe, from being shared.
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        insertDate = simpleDateFormat.parse(object.getString("InsertDate"));

        // An absent, JSON-null or empty value leaves the field untouched: null on a new instance,
        // but the earlier value if the same object is parsed again.
        if (object.has("UpdateDate") && !object.isNull("UpdateDate") && !TextUtils.isEmpty(object.getString("UpdateDate"))) {
            updateDate = simpleDateFormat.parse(object.getString("UpdateDate"));
        }

        if (object.has("DeleteDate") && !object.isNull("DeleteDate") && !TextUtils.isEmpty(object.getString("DeleteDate"))) {
            deleteDate = simpleDateFormat.parse(object.getString("DeleteDate"));
        }

        isDeleted = object.getBoolean("IsDeleted");

        if (object.has("Dispatch") && !object.isNull("Dispatch")) {
            JSONObject dispatchObject = object.getJSONObject("Dispatch");
            dispatch = new Dispatch();
            dispatch.parseFromJson(dispatchObject);
        }

        if (object.has("NextIssueDate") && !object.isNull("NextIssueDate") && !TextUtils.isEmpty(object.getString("NextIssueDate"))) {
            nextIssueDate = simpleDateFormat.parse(object.getString("NextIssueDate"));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(employeeId);
        dest.writeInt(type);
        dest.writeInt(status);
        dest.writeString(remarks);
        dest.writeLong(insertDate != null ? insertDate.getTime() : -1);
        dest.writeLong(updateDate != null ? updateDate.getTime() : -1);
        dest.writeLong(deleteDate != null ? deleteDate.getTime() : -1);
        dest.writeByte((byte) (isDeleted ? 1 : 0));
        dest.writeParcelable(dispatch, flags);
        dest.writeLong(nextIssueDate != null ? nextIssueDate.getTime() : -1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UniformRequest> CREATOR = new Creator<UniformRequest>() {
        @Override
        public UniformRequest createFromParcel(Parcel in) {
            return new UniformRequest(in);
        }

        @Override
        public UniformRequest[] newArray(int size) {
            return new UniformRequest[size];
        }
    };
}
