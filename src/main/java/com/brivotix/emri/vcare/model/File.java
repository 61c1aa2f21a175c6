/*
 * Describes one stored file linked to another record through associatedId and associationType. It
 * is parsed from a JSON object and carried across Android components as a Parcelable.
 * parseFromJson requires most keys, including InsertDate, and treats UpdateDate and DeleteDate as
 * optional. writeToParcel and the Parcel constructor must write and read the twelve fields in
 * exactly the same order and types, because Parcel data carries no field names.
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

public class File implements Parcelable {
    public String id;
    public String associatedId;
    public int associationType;
    public String type;
    public String name;
    public String contentType;
    public String location;
    /**
     * parseFromJson does not read size, so a File built from JSON holds 0 here.
     */
    public long size;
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
        dest.writeString(this.associatedId);
        dest.writeInt(this.associationType);
        dest.writeString(this.type);
        dest.writeString(this.name);
        dest.writeString(this.contentType);
        dest.writeString(this.location);
        dest.writeLong(this.size);
        // Each nullable Date travels as epoch milliseconds, with -1 standing for null. A Date at
        // 1500 ms is written as 1500 and rebuilt as new Date(1500).
        dest.writeLong(this.insertDate != null ? this.insertDate.getTime() : -1);
        dest.writeLong(this.updateDate != null ? this.updateDate.getTime() : -1);
        dest.writeLong(this.deleteDate != null ? this.deleteDate.getTime() : -1);
        // The flag is stored as byte 1 or 0, and the reader treats any nonzero byte as true.
        dest.writeByte(this.isDeleted ? (byte) 1 : (byte) 0);
    }

    public File() {
    }

    protected File(Parcel in) {
        this.id = in.readString();
        this.associatedId = in.readString();
        this.associationType = in.readInt();
        this.type = in.readString();
        this.name = in.readString();
        this.contentType = in.readString();
        this.location = in.readString();
        this.size = in.readLong();
        long tmpInsertDate = in.readLong();
        this.insertDate = tmpInsertDate == -1 ? null : new Date(tmpInsertDate);
        long tmpUpdateDate = in.readLong();
        this.updateDate = tmpUpdateDate == -1 ? null : new Date(tmpUpdateDate);
        long tmpDeleteDate = in.readLong();
        this.deleteDate = tmpDeleteDate == -1 ? null : new Date(tmpDeleteDate);
        this.isDeleted = in.readByte() != 0;
    }

    public static final Creator<File> CREATOR = new Creator<File>() {
        @Override
        public File createFromParcel(Parcel source) {
            return new File(source);
        }

        @Override
        public File[] newArray(int size) {
            return new File[size];
        }
    };

    public void parseFromJson(JSONObject obj) throws JSONException, ParseException {
        // getString and getInt throw JSONException when a key is absent. A missing Id,
        // AssociatedId, AssociationType, Type, Name, ContentType, Location, InsertDate or
        // IsDeleted therefore aborts the parse, leaving the fields before it already set.
        this.id = obj.getString("Id");
        this.associatedId = obj.getString("AssociatedId");
        this.associationType = obj.getInt("AssociationType");
        this.type = obj.getString("Type");
        this.name = obj.getString("Name");
        this.contentType = obj.getString("ContentType");
        this.location = obj.getString("Location");
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS",
                Locale.getDefault());
        // All three timestamps here are read as UTC; without this call they would be interpreted
        // in the device's default zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.insertDate = dateFormat.parse(obj.getString("InsertDate"));
        // An absent, null or empty UpdateDate leaves the field null, so parse never sees an empty
        // string.
        if (obj.has("UpdateDate") && !obj.isNull("UpdateDate") && !TextUtils.isEmpty(obj.getString("UpdateDate"))) {
            this.updateDate = dateFormat.parse(obj.getString("UpdateDate"));
        }
        if (obj.has("DeleteDate") && !obj.isNull("DeleteDate") && !TextUtils.isEmpty(obj.getString("DeleteDate"))) {
            this.deleteDate = dateFormat.parse(obj.getString("DeleteDate"));
        }
        this.isDeleted = obj.getBoolean("IsDeleted");
    }
}
