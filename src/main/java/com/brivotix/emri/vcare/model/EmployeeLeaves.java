/*
 * Holds a list of Leave records and a last-update time. It is built from a server JSON object and
 * passed between Android components as a Parcelable. parseFromJson fills each Leave through
 * Leave's own parseFromJson. writeToParcel and the Parcel constructor then move the list followed
 * by a millisecond timestamp, and they must keep that order.
 */
package com.brivotix.emri.vcare.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmployeeLeaves implements Parcelable {
    public ArrayList<Leave> leaves;
    public Date lastUpdateDate;

    public void parseFromJson(JSONObject obj) throws JSONException, ParseException {
        if (obj.has("Leaves") && !obj.isNull("Leaves")) {
            JSONArray leaveArray = obj.getJSONArray("Leaves");
            // A fresh list replaces the earlier one only when "Leaves" is present and non-null.
            // Otherwise leaves keeps its prior value, which is null on a new object.
            leaves = new ArrayList<>();
            for (int i = 0; i < leaveArray.length(); i ++) {
                JSONObject leaveObj = leaveArray.getJSONObject(i);
                Leave leave = new Leave();
                leave.parseFromJson(leaveObj);
                leaves.add(leave);
            }
        }
        // No time zone is set on this format, unlike the Leave timestamps, so LastUpdatedDate is
        // read in the device's default zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS",
                Locale.getDefault());
        if (obj.has("LastUpdatedDate") && !obj.isNull("LastUpdatedDate") &&
                !TextUtils.isEmpty(obj.getString("LastUpdatedDate"))) {
            lastUpdateDate = dateFormat.parse(obj.getString("LastUpdatedDate"));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.leaves);
        // -1 marks a missing date and the constructor turns it back into null; a Date at 1500 ms
        // travels as 1500.
        dest.writeLong(this.lastUpdateDate != null ? this.lastUpdateDate.getTime() : -1);
    }

    public EmployeeLeaves() {
    }

    protected EmployeeLeaves(Parcel in) {
        this.leaves = in.createTypedArrayList(Leave.CREATOR);
        long tmpLastUpdateDate = in.readLong();
        // A null list written by writeTypedList comes back null from createTypedArrayList, so
        // leaves may be null after unparcelling.
        this.lastUpdateDate = tmpLastUpdateDate == -1 ? null : new Date(tmpLastUpdateDate);
    }

    public static final Parcelable.Creator<EmployeeLeaves> CREATOR = new Parcelable.Creator<EmployeeLeaves>() {
        @Override
        public EmployeeLeaves createFromParcel(Parcel source) {
            return new EmployeeLeaves(source);
        }

        @Override
        public EmployeeLeaves[] newArray(int size) {
            return new EmployeeLeaves[size];
        }
    };
}
