/*
 * Models an insurance policy for an employee, with policy dates, an amount and a list of
 * beneficiary Person records. It is parsed from JSON and passed between components as a
 * Parcelable. parseFromJson reads the scalar fields first, then the dates, then builds each
 * beneficiary through Person's parseFromJson. writeToParcel and the Parcel constructor keep one
 * field order, with dates as milliseconds and the beneficiary list written and read last.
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
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Insurance implements Parcelable {
    public String id;
    public String employeeId;
    public int type;
    public String provider;
    public String policyNumber;
    public Date insuredDate;
    public Date expiryDate;
    public double amount;
    public Date insertDate;
    public Date updateDate;
    public Date deleteDate;
    public boolean isDeleted;
    /**
     * Stays null when the JSON has no Beneficiaries array; a present but empty array gives an
     * empty list instead.
     */
    public ArrayList<Person> beneficiaries;

    public void parseFromJson(JSONObject obj) throws JSONException, ParseException {
        this.id = obj.getString("Id");
        this.employeeId = obj.getString("EmployeeId");
        this.type = obj.getInt("Type");
        this.provider = obj.getString("Provider");
        // policyNumber is left null, not set to an empty string, when the key is missing, null or
        // blank.
        if (obj.has("PolicyNumber") && !obj.isNull("PolicyNumber") && !TextUtils.isEmpty(obj.getString("PolicyNumber"))) {
            this.policyNumber = obj.getString("PolicyNumber");
        }
        // One format serves two zones. The policy dates below are parsed in the device's default
        // zone, and only after setTimeZone are the record timestamps parsed as UTC, so moving that
        // call changes which dates shift.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS",
                Locale.getDefault());
        if (obj.has("InsuredDate") && !obj.isNull("InsuredDate") && !TextUtils.isEmpty(obj.getString("InsuredDate"))) {
            this.insuredDate = dateFormat.parse(obj.getString("InsuredDate"));
        }
        if (obj.has("ExpiryDate") && !obj.isNull("ExpiryDate") && !TextUtils.isEmpty(obj.getString("ExpiryDate"))) {
            this.expiryDate = dateFormat.parse(obj.getString("ExpiryDate"));
        }
        // getString turns a numeric Amount into text for the emptiness check. When the key is
        // absent, amount stays 0.0 and is still parcelled as 0.0.
        if (obj.has("Amount") && !obj.isNull("Amount") && !TextUtils.isEmpty(obj.getString("Amount"))) {
            this.amount = obj.getDouble("Amount");
        }
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // InsertDate is required. A missing key throws JSONException and an unparseable value
        // throws ParseException, which stops the parse with the earlier fields already set.
        this.insertDate = dateFormat.parse(obj.getString("InsertDate"));
        if (obj.has("UpdateDate") && !obj.isNull("UpdateDate") && !TextUtils.isEmpty(obj.getString("UpdateDate"))) {
            this.updateDate = dateFormat.parse(obj.getString("UpdateDate"));
        }
        if (obj.has("DeleteDate") && !obj.isNull("DeleteDate") && !TextUtils.isEmpty(obj.getString("DeleteDate"))) {
            this.deleteDate = dateFormat.parse(obj.getString("DeleteDate"));
        }
        this.isDeleted = obj.getBoolean("IsDeleted");
        if (obj.has("Beneficiaries") && !obj.isNull("Beneficiaries")) {
            JSONArray beneficiariesArray = obj.getJSONArray("Beneficiaries");
            this.beneficiaries = new ArrayList<>();
            for (int i = 0; i < beneficiariesArray.length(); i ++) {
                JSONObject beneficiariesObj = beneficiariesArray.getJSONObject(i);
                Person person = new Person();
                person.parseFromJson(beneficiariesObj);
                this.beneficiaries.add(person);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.employeeId);
        dest.writeInt(this.type);
        dest.writeString(this.provider);
        dest.writeString(this.policyNumber);
        // Dates go out as epoch milliseconds with -1 for null, matching the reads in the Parcel
        // constructor.
        dest.writeLong(this.insuredDate != null ? this.insuredDate.getTime() : -1);
        dest.writeLong(this.expiryDate != null ? this.expiryDate.getTime() : -1);
        dest.writeDouble(this.amount);
        dest.writeLong(this.insertDate != null ? this.insertDate.getTime() : -1);
        dest.writeLong(this.updateDate != null ? this.updateDate.getTime() : -1);
        dest.writeLong(this.deleteDate != null ? this.deleteDate.getTime() : -1);
        dest.writeByte(this.isDeleted ? (byte) 1 : (byte) 0);
        // Written last so that the constructor's createTypedArrayList is the final read. A null
        // list is written as length -1 and comes back null.
        dest.writeTypedList(this.beneficiaries);
    }

    public Insurance() {
    }

    protected Insurance(Parcel in) {
        this.id = in.readString();
        this.employeeId = in.readString();
        this.type = in.readInt();
        this.provider = in.readString();
        this.policyNumber = in.readString();
        long tmpInsuredDate = in.readLong();
        this.insuredDate = tmpInsuredDate == -1 ? null : new Date(tmpInsuredDate);
        long tmpExpiryDate = in.readLong();
        this.expiryDate = tmpExpiryDate == -1 ? null : new Date(tmpExpiryDate);
        this.amount = in.readDouble();
        long tmpInsertDate = in.readLong();
        this.insertDate = tmpInsertDate == -1 ? null : new Date(tmpInsertDate);
        long tmpUpdateDate = in.readLong();
        this.updateDate = tmpUpdateDate == -1 ? null : new Date(tmpUpdateDate);
        long tmpDeleteDate = in.readLong();
        this.deleteDate = tmpDeleteDate == -1 ? null : new Date(tmpDeleteDate);
        this.isDeleted = in.readByte() != 0;
        // Person.CREATOR rebuilds each beneficiary in the order writeTypedList stored them.
        this.beneficiaries = in.createTypedArrayList(Person.CREATOR);
    }

    public static final Parcelable.Creator<Insurance> CREATOR = new Parcelable.Creator<Insurance>() {
        @Override
        public Insurance createFromParcel(Parcel source) {
            return new Insurance(source);
        }

        @Override
        public Insurance[] newArray(int size) {
            return new Insurance[size];
        }
    };
}
