/*
 * Holds one attribute record received as JSON and carries it between Android components as a
 * Parcelable. parseFromJson fills the fields from the server's capitalised keys. writeToParcel and
 * the Parcel constructor must handle the same fields in the same order, with a missing date
 * encoded as -1.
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

public class Attribute implements Parcelable {

    public String id;
    public String associatedId;
    public int associationType;
    public int type;
    public String value;
    public Date insertDate;
    public Date updateDate;
    public Date deleteDate;
    public boolean isDeleted;

    public void parseFromJson(JSONObject jsonObject) throws JSONException,
            ParseException {
        this.id = jsonObject.getString("Id");
        this.associatedId = jsonObject.getString("AssociatedId");
        this.associationType = jsonObject.getInt("AssociationType");
        this.type = jsonObject.getInt("Type");
        this.value = jsonObject.getString("Value");
        // Dates arrive as month/day/year with hours, minutes, seconds and milliseconds and are
        // read as UTC. A string in any other shape throws ParseException, leaving the later fields
        // unset.
        SimpleDateFormat dateParser = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS", Locale.getDefault());
        dateParser.setTimeZone(TimeZone.getTimeZone("UTC"));
        // InsertDate is required and a missing key throws JSONException; UpdateDate and DeleteDate
        // below are skipped when absent, JSON null or empty.
        this.insertDate = dateParser.parse(jsonObject.getString("InsertDate"));
        if (jsonObject.has("UpdateDate") && !jsonObject.isNull("UpdateDate") &&
                !TextUtils.isEmpty(jsonObject.getString("UpdateDate"))) {
            this.updateDate = dateParser.parse(jsonObject.getString("UpdateDate"));
        }
        if (jsonObject.has("DeleteDate") && !jsonObject.isNull("DeleteDate") &&
                !TextUtils.isEmpty(jsonObject.getString("DeleteDate"))) {
            this.deleteDate = dateParser.parse(jsonObject.getString("DeleteDate"));
        }
        // Read last, so a failure above aborts before it is set, while the fields already assigned
        // keep their new values.
        this.isDeleted = jsonObject.getBoolean("IsDeleted");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.associatedId);
        dest.writeInt(this.associationType);
        dest.writeInt(this.type);
        dest.writeString(this.value);
        // A null date is written as -1 and read back as null, so the parcel always holds exactly
        // one long per date.
        dest.writeLong(this.insertDate != null ? this.insertDate.getTime() : -1);
        dest.writeLong(this.updateDate != null ? this.updateDate.getTime() : -1);
        dest.writeLong(this.deleteDate != null ? this.deleteDate.getTime() : -1);
        dest.writeByte(this.isDeleted ? (byte) 1 : (byte) 0);
    }

    public Attribute() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; a new field must be added at the same
     * position in both.
     */
    protected Attribute(Parcel in) {
        this.id = in.readString();
        this.associatedId = in.readString();
        this.associationType = in.readInt();
        this.type = in.readInt();
        this.value = in.readString();
        long tmpInsertDate = in.readLong();
        this.insertDate = tmpInsertDate == -1 ? null : new Date(tmpInsertDate);
        long tmpUpdateDate = in.readLong();
        this.updateDate = tmpUpdateDate == -1 ? null : new Date(tmpUpdateDate);
        long tmpDeleteDate = in.readLong();
        this.deleteDate = tmpDeleteDate == -1 ? null : new Date(tmpDeleteDate);
        // The flag travels as a single byte, and any non-zero byte reads back as true.
        this.isDeleted = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Attribute> CREATOR = new Parcelable.Creator<Attribute>() {
        @Override
        public Attribute createFromParcel(Parcel source) {
            return new Attribute(source);
        }

        @Override
        public Attribute[] newArray(int size) {
            return new Attribute[size];
        }
    };
}
