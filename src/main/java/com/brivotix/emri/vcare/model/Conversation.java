/*
 * Represents a conversation thread with its messages and participants, parsed from the server's
 * JSON and passed between Android components as a Parcelable. parseFromJson hands each array entry
 * to the Message and Employee parsers, so a failure in any nested item aborts the whole parse. The
 * parcel writes the two lists as typed lists and the three dates as longs, with -1 for null. The
 * Parcel constructor must read them back in that same order.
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

public class Conversation implements Parcelable {

    public String id;
    public String associatedId;
    public int associationType;
    /**
     * These stay null when the JSON lacks the key or holds null, so check them before iterating;
     * an empty JSON array gives an empty list instead.
     */
    public ArrayList<Message> messages;
    public ArrayList<Employee> participants;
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
        // writeTypedList accepts a null list and createTypedArrayList then returns null, so a
        // missing list survives the round trip as null, not as an empty list.
        dest.writeTypedList(this.messages);
        dest.writeTypedList(this.participants);
        dest.writeLong(this.insertDate != null ? this.insertDate.getTime() : -1);
        dest.writeLong(this.updateDate != null ? this.updateDate.getTime() : -1);
        dest.writeLong(this.deleteDate != null ? this.deleteDate.getTime() : -1);
        dest.writeByte(this.isDeleted ? (byte) 1 : (byte) 0);
    }

    public Conversation() {
    }

    protected Conversation(Parcel in) {
        this.id = in.readString();
        this.associatedId = in.readString();
        this.associationType = in.readInt();
        // Message.CREATOR and Employee.CREATOR must read exactly what those classes write, element
        // by element in list order.
        this.messages = in.createTypedArrayList(Message.CREATOR);
        this.participants = in.createTypedArrayList(Employee.CREATOR);
        long tmpInsertDate = in.readLong();
        this.insertDate = tmpInsertDate == -1 ? null : new Date(tmpInsertDate);
        long tmpUpdateDate = in.readLong();
        this.updateDate = tmpUpdateDate == -1 ? null : new Date(tmpUpdateDate);
        long tmpDeleteDate = in.readLong();
        this.deleteDate = tmpDeleteDate == -1 ? null : new Date(tmpDeleteDate);
        this.isDeleted = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Conversation> CREATOR = new Parcelable.Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel source) {
            return new Conversation(source);
        }

        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };

    public void parseFromJson(JSONObject jsonObject) throws JSONException,
            ParseException {
        this.id = jsonObject.getString("Id");
        this.associatedId = jsonObject.getString("AssociatedId");
        this.associationType = jsonObject.getInt("AssociationType");
        // Each message object is parsed into a new Message and appended in array order; a parse
        // error in one element propagates and leaves this conversation partly filled.
        if (jsonObject.has("Messages") && !jsonObject.isNull("Messages")) {
            JSONArray messagesArray = jsonObject.getJSONArray("Messages");
            this.messages = new ArrayList<>();
            for (int index = 0; index < messagesArray.length(); index++) {
                JSONObject messageObject = messagesArray.getJSONObject(index);
                Message message = new Message();
                message.parseFromJson(messageObject);
                this.messages.add(message);
            }
        }
        if (jsonObject.has("Participants") && !jsonObject.isNull("Participants")) {
            JSONArray employeesArray = jsonObject.getJSONArray("Participants");
            this.participants = new ArrayList<>();
            for (int index = 0; index < employeesArray.length(); index++) {
                JSONObject employeeObject = employeesArray.getJSONObject(index);
                Employee employee = new Employee();
                employee.parseFromJson(employeeObject);
                this.participants.add(employee);
            }
        }
        // Dates are parsed after the nested lists, so a bad nested item stops the parse before any
        // date is set.
        SimpleDateFormat dateParser = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS", Locale.getDefault());
        dateParser.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.insertDate = dateParser.parse(jsonObject.getString("InsertDate"));
        if (jsonObject.has("UpdateDate") && !jsonObject.isNull("UpdateDate") &&
                !TextUtils.isEmpty(jsonObject.getString("UpdateDate"))) {
            this.updateDate = dateParser.parse(jsonObject.getString("UpdateDate"));
        }
        if (jsonObject.has("DeleteDate") && !jsonObject.isNull("DeleteDate") &&
                !TextUtils.isEmpty(jsonObject.getString("DeleteDate"))) {
            this.deleteDate = dateParser.parse(jsonObject.getString("DeleteDate"));
        }
        // IsDeleted must be present; a missing key throws JSONException after every other field
        // has been assigned.
        this.isDeleted = jsonObject.getBoolean("IsDeleted");
    }
}
