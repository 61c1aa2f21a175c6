/*
 * Describes a person with name parts, a gender code, a birth date, contacts and a relation code.
 * It is parsed from JSON and passed between components as a Parcelable; Insurance uses it for
 * beneficiaries. parseFromJson requires Id, FirstName, Gender, InsertDate and IsDeleted, treats
 * the rest as optional, and builds each contact through Contact's parseFromJson. writeToParcel and
 * the Parcel constructor must keep the same thirteen-field order.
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

public class Person implements Parcelable {
    public String id;
    public String title;
    public String firstName;
    public String middleName;
    public String lastName;
    public int gender;
    public Date birthDate;
    public Date insertDate;
    public Date updateDate;
    public Date deleteDate;
    public boolean isDeleted;
    public ArrayList<Contact> contacts;
    public int relation;


    public void parseFromJson(JSONObject obj) throws JSONException, ParseException {
        this.id = obj.getString("Id");
        // Title only has to be present and non-null, so an empty string is kept as "". Middle and
        // last names, by contrast, stay null when blank.
        if (obj.has("Title") && !obj.isNull("Title")) {
            this.title = obj.getString("Title");
        }
        this.firstName = obj.getString("FirstName");
        if (obj.has("MiddleName") && !obj.isNull("MiddleName") && !TextUtils.isEmpty(obj.getString("MiddleName"))) {
            this.middleName = obj.getString("MiddleName");
        }
        if (obj.has("LastName") && !obj.isNull("LastName") && !TextUtils.isEmpty(obj.getString("LastName"))) {
            this.lastName = obj.getString("LastName");
        }
        this.gender = obj.getInt("Gender");
        // BirthDate is parsed in the device's default zone before setTimeZone switches the same
        // format to UTC for the record timestamps. Reordering these lines changes how the birth
        // date is read.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS",
                Locale.getDefault());
        if (obj.has("BirthDate") && !obj.isNull("BirthDate") && !TextUtils.isEmpty(obj.getString("BirthDate"))) {
            this.birthDate = dateFormat.parse(obj.getString("BirthDate"));
        }
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.insertDate = dateFormat.parse(obj.getString("InsertDate"));
        if (obj.has("UpdateDate") && !obj.isNull("UpdateDate") && !TextUtils.isEmpty(obj.getString("UpdateDate"))) {
            this.updateDate = dateFormat.parse(obj.getString("UpdateDate"));
        }
        if (obj.has("DeleteDate") && !obj.isNull("DeleteDate") && !TextUtils.isEmpty(obj.getString("DeleteDate"))) {
            this.deleteDate = dateFormat.parse(obj.getString("DeleteDate"));
        }
        this.isDeleted = obj.getBoolean("IsDeleted");
        if (obj.has("Contacts") && !obj.isNull("Contacts")) {
            JSONArray contactsArray = obj.getJSONArray("Contacts");
            // Created only when Contacts is present; otherwise contacts stays null and is
            // parcelled as a null list.
            this.contacts = new ArrayList<>();
            for (int i = 0; i < contactsArray.length(); i ++) {
                JSONObject contactsObj = contactsArray.getJSONObject(i);
                Contact contact = new Contact();
                contact.parseFromJson(contactsObj);
                this.contacts.add(contact);
            }
        }
        // relation keeps its default of 0 when Relation is missing or null, and that 0 is what
        // gets parcelled.
        if (obj.has("Relation") && !obj.isNull("Relation")) {
            this.relation = obj.getInt("Relation");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.firstName);
        dest.writeString(this.middleName);
        dest.writeString(this.lastName);
        dest.writeInt(this.gender);
        // -1 is written for a null Date and turned back into null by the constructor; a birth date
        // at 1500 ms travels as 1500.
        dest.writeLong(this.birthDate != null ? this.birthDate.getTime() : -1);
        dest.writeLong(this.insertDate != null ? this.insertDate.getTime() : -1);
        dest.writeLong(this.updateDate != null ? this.updateDate.getTime() : -1);
        dest.writeLong(this.deleteDate != null ? this.deleteDate.getTime() : -1);
        dest.writeByte(this.isDeleted ? (byte) 1 : (byte) 0);
        // contacts and relation come last, and the constructor reads them in the same order after
        // the deleted flag.
        dest.writeTypedList(this.contacts);
        dest.writeInt(this.relation);
    }

    public Person() {
    }

    protected Person(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.firstName = in.readString();
        this.middleName = in.readString();
        this.lastName = in.readString();
        this.gender = in.readInt();
        long tmpBirthDate = in.readLong();
        this.birthDate = tmpBirthDate == -1 ? null : new Date(tmpBirthDate);
        long tmpInsertDate = in.readLong();
        this.insertDate = tmpInsertDate == -1 ? null : new Date(tmpInsertDate);
        long tmpUpdateDate = in.readLong();
        this.updateDate = tmpUpdateDate == -1 ? null : new Date(tmpUpdateDate);
        long tmpDeleteDate = in.readLong();
        this.deleteDate = tmpDeleteDate == -1 ? null : new Date(tmpDeleteDate);
        this.isDeleted = in.readByte() != 0;
        // Contact.CREATOR rebuilds each entry. A list written as null, with length -1, comes back
        // null rather than empty.
        this.contacts = in.createTypedArrayList(Contact.CREATOR);
        this.relation = in.readInt();
    }

    public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() {
        @Override
        public Person createFromParcel(Parcel source) {
            return new Person(source);
        }

        @Override
        public Person[] newArray(int size) {
            return new Person[size];
        }
    };
}
