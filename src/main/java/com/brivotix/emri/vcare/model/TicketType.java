/*
 * Holds a ticket category record that can point to a parent through parentId, along with its name,
 * audit timestamps and deleted flag. parseFromJson fills it from JSON, and Ticket calls it for
 * both its type and its subtype. The Parcel constructor and writeToParcel copy it across
 * components and share one field order. ParentId is a required JSON key here, read with getString
 * like Id and Name.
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

public class TicketType implements Parcelable{
    public String id;
    public String parentId;
    public String name;
    public Date insertDate;
    public Date updateDate;
    public Date deleteDate;
    public boolean isDeleted;

    public TicketType() {
    }

    protected TicketType(Parcel in) {
        id = in.readString();
        parentId = in.readString();
        name = in.readString();
        // -1 marks a date that was null when written. Any other long, including 0, becomes a Date.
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

    public static final Creator<TicketType> CREATOR = new Creator<TicketType>() {
        @Override
        public TicketType createFromParcel(Parcel in) {
            return new TicketType(in);
        }

        @Override
        public TicketType[] newArray(int size) {
            return new TicketType[size];
        }
    };

    public void parseFromJson(JSONObject jsonObject) throws JSONException, ParseException {
        id = jsonObject.getString("Id");
        // getString throws JSONException when ParentId is absent, so every JSON object must carry
        // the key, whatever its value.
        parentId = jsonObject.getString("ParentId");
        name = jsonObject.getString("Name");
        // A new SimpleDateFormat is built on each call. With the zone set to UTC, the parsed Date
        // holds milliseconds since the epoch for the given UTC wall-clock time.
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
}
