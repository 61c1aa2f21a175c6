/*
 * Represents a named role record with audit timestamps and a deleted flag, built either from a
 * server JSON object or from a Parcel. parseFromJson reads the required Id, Name, InsertDate and
 * IsDeleted and the two optional dates, all dates in UTC. The Parcel constructor reads the same
 * seven values in the order writeToParcel writes them: two strings, three longs, then one byte.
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

public class Role implements Parcelable{
    public String id;
    public String name;
    public Date insertDate;
    public Date updateDate;
    public Date deleteDate;
    public boolean isDeleted;

    public Role() {
    }

    public void parseFromJson(JSONObject jsonObject) throws JSONException, ParseException {
        id = jsonObject.getString("Id");
        name = jsonObject.getString("Name");
        final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        insertDate = sdf.parse(jsonObject.getString("InsertDate"));
        if(jsonObject.has("UpdateDate") && !jsonObject.isNull("UpdateDate") && !TextUtils.isEmpty(jsonObject.getString("UpdateDate"))){
            updateDate = sdf.parse(jsonObject.getString("UpdateDate"));
        }
        if(jsonObject.has("DeleteDate") && !jsonObject.isNull("DeleteDate") && !TextUtils.isEmpty(jsonObject.getString("DeleteDate"))){
            deleteDate = sdf.parse(jsonObject.getString("DeleteDate"));
        }
        isDeleted = jsonObject.getBoolean("IsDeleted");
    }

    /**
     * The read sequence must mirror writeToParcel exactly. Adding or reordering a field on only
     * one side shifts every later value, so that, for example, a string would be read where a long
     * was written.
     */
    protected Role(Parcel in) {
        id = in.readString();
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
        dest.writeString(name);
        dest.writeLong(insertDate != null ? insertDate.getTime() : -1L);
        dest.writeLong(updateDate != null ? updateDate.getTime() : -1L);
        dest.writeLong(deleteDate != null ? deleteDate.getTime() : -1L);
        // The flag is stored as a single byte, 1 for true and 0 for false, and the constructor
        // treats any non-zero byte as true.
        dest.writeByte((byte) (isDeleted ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Role> CREATOR = new Creator<Role>() {
        @Override
        public Role createFromParcel(Parcel in) {
            return new Role(in);
        }

        @Override
        public Role[] newArray(int size) {
            return new Role[size];
        }
    };
}
