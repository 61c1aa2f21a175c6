/*
 * Holds one dispatch record: its ids, two numeric codes and audit dates, filled from JSON and sent
 * between Android components as a Parcel. parseFromJson requires the three ids, AssociationType,
 * Status, InsertDate and IsDeleted, and it parses each date in UTC. It sets UpdateDate and
 * DeleteDate only when their values are non-empty. The parcel carries three strings, two ints,
 * three dates with -1 meaning null, and one flag byte, and the Parcel constructor reads them back
 * in that same order.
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

public class Dispatch implements Parcelable {
    public String id;
    public String publicId;
    public String associatedId;
    /**
     * Kept as the raw JSON int; the codes are not interpreted in this class.
     */
    public int associationType;
    public int status;
    public Date insertDate;
    public Date updateDate;
    public Date deleteDate;
    public boolean isDeleted;

    public static final Creator<Dispatch> CREATOR = new Creator<Dispatch>() {
        @Override
        public Dispatch createFromParcel(Parcel source) {
            return new Dispatch(source);
        }

        @Override
        public Dispatch[] newArray(int size) {
            return new Dispatch[size];
        }
    };

    /**
     * Missing required keys raise JSONException, and malformed date strings raise ParseException.
     * The object is then left partly updated.
     */
    public void parseFromJson(JSONObject jsonObject) throws JSONException, ParseException {
        this.id = jsonObject.getString("Id");
        this.publicId = jsonObject.getString("PublicId");
        this.associatedId = jsonObject.getString("AssociatedId");
        // Both codes go through getInt, which throws JSONException when the key is absent or the
        // value is not numeric.
        this.associationType = jsonObject.getInt("AssociationType");
        this.status = jsonObject.getInt("Status");

        // One formatter per call parses all three dates in UTC using month/day/year, 24-hour time
        // and milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        this.insertDate = sdf.parse(jsonObject.getString("InsertDate"));
        // UpdateDate is read only when the key exists, is not JSON null and is non-empty;
        // otherwise updateDate is left alone.
        if (jsonObject.has("UpdateDate") && !jsonObject.isNull("UpdateDate") && !TextUtils.isEmpty(jsonObject.getString("UpdateDate"))) {
            this.updateDate = sdf.parse(jsonObject.getString("UpdateDate"));
        }
        if (jsonObject.has("DeleteDate") && !jsonObject.isNull("DeleteDate") && !TextUtils.isEmpty(jsonObject.getString("DeleteDate"))) {
            this.deleteDate = sdf.parse(jsonObject.getString("DeleteDate"));
        }
        this.isDeleted = jsonObject.getBoolean("IsDeleted");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.publicId);
        dest.writeString(this.associatedId);
        // Written after the three strings and before the dates; the Parcel constructor reads the
        // two ints at the same position.
        dest.writeInt(this.associationType);
        dest.writeInt(this.status);
        // Null dates become -1 so the reader can tell them apart from real times.
        dest.writeLong(this.insertDate != null ? this.insertDate.getTime() : -1);
        dest.writeLong(this.updateDate != null ? this.updateDate.getTime() : -1);
        dest.writeLong(this.deleteDate != null ? this.deleteDate.getTime() : -1);
        dest.writeByte(this.isDeleted ? (byte) 1 : (byte) 0);
    }

    public Dispatch() {
    }

    /**
     * Any change to the write order in writeToParcel must be made here too, or values land in the
     * wrong fields.
     */
    protected Dispatch(Parcel in) {
        this.id = in.readString();
        this.publicId = in.readString();
        this.associatedId = in.readString();
        this.associationType = in.readInt();
        this.status = in.readInt();
        long tmpInsertDate = in.readLong();
        this.insertDate = tmpInsertDate == -1 ? null : new Date(tmpInsertDate);
        long tmpUpdateDate = in.readLong();
        this.updateDate = tmpUpdateDate == -1 ? null : new Date(tmpUpdateDate);
        long tmpDeleteDate = in.readLong();
        this.deleteDate = tmpDeleteDate == -1 ? null : new Date(tmpDeleteDate);
        this.isDeleted = in.readByte() != 0;
    }
}
