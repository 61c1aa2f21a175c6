/*
 * Holds one record that links an employee id, a device id and an instance id, plus audit dates. It
 * is filled from JSON and carried between Android components as a Parcel. parseFromJson requires
 * all four ids, InsertDate and IsDeleted, reads the optional dates only when non-empty, and parses
 * every date as UTC. writeToParcel and the Parcel constructor share one fixed layout: four
 * strings, three dates as epoch milliseconds with -1 for null, and one byte for isDeleted.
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

public class DeviceInstance implements Parcelable {
    public String id;
    public String employeeId;
    public String deviceId;
    public String instanceId;
    public Date insertDate;
    public Date updateDate;
    public Date deleteDate;
    public boolean isDeleted;

    public static final Creator<DeviceInstance> CREATOR = new Creator<DeviceInstance>() {
        @Override
        public DeviceInstance createFromParcel(Parcel source) {
            return new DeviceInstance(source);
        }

        @Override
        public DeviceInstance[] newArray(int size) {
            return new DeviceInstance[size];
        }
    };

    /**
     * Assigns fields in place as it goes, so a JSONException or ParseException partway leaves the
     * earlier fields updated and the later ones as they were.
     */
    public void parseFromJson(JSONObject jsonObject) throws JSONException, ParseException {
        this.id = jsonObject.getString("Id");
        this.employeeId = jsonObject.getString("EmployeeId");
        this.deviceId = jsonObject.getString("DeviceId");
        this.instanceId = jsonObject.getString("InstanceId");

        // Pattern is month/day/year and 24-hour time with milliseconds; with UTC set, equal
        // strings parse to the same instant in any device zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // InsertDate is required: a missing key throws JSONException and an empty or malformed
        // value throws ParseException.
        this.insertDate = sdf.parse(jsonObject.getString("InsertDate"));
        if (jsonObject.has("UpdateDate") && !jsonObject.isNull("UpdateDate") && !TextUtils.isEmpty(jsonObject.getString("UpdateDate"))) {
            this.updateDate = sdf.parse(jsonObject.getString("UpdateDate"));
        }
        // DeleteDate is optional: an absent, JSON null or empty value leaves deleteDate as it was.
        if (jsonObject.has("DeleteDate") && !jsonObject.isNull("DeleteDate") && !TextUtils.isEmpty(jsonObject.getString("DeleteDate"))) {
            this.deleteDate = sdf.parse(jsonObject.getString("DeleteDate"));
        }
        // Read last, so any earlier failure leaves isDeleted unchanged.
        this.isDeleted = jsonObject.getBoolean("IsDeleted");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.employeeId);
        dest.writeString(this.deviceId);
        dest.writeString(this.instanceId);
        // -1 is the null marker for each date; a non-null date travels as its epoch milliseconds.
        dest.writeLong(this.insertDate != null ? this.insertDate.getTime() : -1);
        dest.writeLong(this.updateDate != null ? this.updateDate.getTime() : -1);
        dest.writeLong(this.deleteDate != null ? this.deleteDate.getTime() : -1);
        dest.writeByte(this.isDeleted ? (byte) 1 : (byte) 0);
    }

    public DeviceInstance() {
    }

    /**
     * Must read in the same order writeToParcel writes: id, employeeId, deviceId, instanceId, the
     * three dates, then the flag byte.
     */
    protected DeviceInstance(Parcel in) {
        this.id = in.readString();
        this.employeeId = in.readString();
        this.deviceId = in.readString();
        this.instanceId = in.readString();
        long tmpInsertDate = in.readLong();
        this.insertDate = tmpInsertDate == -1 ? null : new Date(tmpInsertDate);
        long tmpUpdateDate = in.readLong();
        this.updateDate = tmpUpdateDate == -1 ? null : new Date(tmpUpdateDate);
        long tmpDeleteDate = in.readLong();
        this.deleteDate = tmpDeleteDate == -1 ? null : new Date(tmpDeleteDate);
        // Any non-zero byte reads as true; writeToParcel only ever writes 1 or 0.
        this.isDeleted = in.readByte() != 0;
    }
}
