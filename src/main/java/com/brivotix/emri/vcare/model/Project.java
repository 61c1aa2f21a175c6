/*
 * Holds one project record that arrives as a JSON object and can be passed between Android
 * components as a Parcelable. parseFromJson fills id, name, the three timestamps and the deleted
 * flag. insertDate and IsDeleted are required, while UpdateDate and DeleteDate are read only when
 * present, non-null and non-empty. The Parcel constructor and writeToParcel must move the fields
 * in exactly the same order, with a null Date written as -1 and turned back into null on read.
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

public class Project implements Parcelable{
    public String id;
    public String parentId;
    public String name;
    public Date insertDate;
    public Date updateDate;
    public Date deleteDate;
    public boolean isDeleted;

    public Project() {
    }

    public void parseFromJson(JSONObject jsonObject) throws JSONException, ParseException {
        id = jsonObject.getString("Id");
        name = jsonObject.getString("Name");
        // The pattern is numeric with milliseconds and the zone is forced to UTC, so a time such
        // as 14:05:09.250 is taken as UTC rather than device local time. Text that does not match
        // the pattern throws ParseException.
        final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        insertDate = sdf.parse(jsonObject.getString("InsertDate"));
        // Each optional date passes three checks: the key must exist, must not hold JSON null and
        // must not be an empty string. Otherwise the field is left as it was, which is null on a
        // fresh instance.
        if(jsonObject.has("UpdateDate") && !jsonObject.isNull("UpdateDate") && !TextUtils.isEmpty(jsonObject.getString("UpdateDate"))){
            updateDate = sdf.parse(jsonObject.getString("UpdateDate"));
        }
        if(jsonObject.has("DeleteDate") && !jsonObject.isNull("DeleteDate") && !TextUtils.isEmpty(jsonObject.getString("DeleteDate"))){
            deleteDate = sdf.parse(jsonObject.getString("DeleteDate"));
        }
        isDeleted = jsonObject.getBoolean("IsDeleted");
    }

    protected Project(Parcel in) {
        id = in.readString();
        parentId = in.readString();
        name = in.readString();
        long tmpInsertDate = in.readLong();
        insertDate = tmpInsertDate == -1 ? null : new Date(tmpInsertDate);
        long tmpUpdateDate = in.readLong();
        updateDate = tmpUpdateDate == -1 ? null : new Date(tmpUpdateDate);
        long tmpDeleteDate = in.readLong();
        deleteDate = tmpDeleteDate == -1 ? null : new Date(tmpDeleteDate);
        isDeleted = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(parentId);
        dest.writeString(name);
        dest.writeLong(insertDate != null ? insertDate.getTime() : -1L);
        dest.writeLong(updateDate != null ? updateDate.getTime() : -1L);
        dest.writeLong(deleteDate != null ? deleteDate.getTime() : -1L);
        dest.writeByte((byte) (isDeleted ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Project> CREATOR = new Creator<Project>() {
        @Override
        public Project createFromParcel(Parcel in) {
            return new Project(in);
        }

        @Override
        public Project[] newArray(int size) {
            return new Project[size];
        }
    };
}
