/*
 * Represents one message in a conversation: text, a type code, optional file attachments and
 * optional sender and recipient Employee objects, plus UTC record timestamps. parseFromJson reads
 * the required identifiers and text, then builds each attachment through File's parseFromJson and
 * each participant through Employee's parseFromJson. writeToParcel and the Parcel constructor move
 * all thirteen fields in one fixed order. The attachment list is nested as typed entries and each
 * Employee as a self-describing Parcelable.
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

public class Message implements Parcelable {
    public String id;
    public String conversationId;
    public String senderId;
    public String recipientId;
    public String message;
    public int type;
    /**
     * Null when the JSON has no Attachments array; a present but empty array yields an empty list.
     */
    public ArrayList<File> attachments;
    /**
     * Both participants stay null when their JSON objects are absent or null, even though senderId
     * and recipientId are always read.
     */
    public Employee sender;
    public Employee recipient;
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
        dest.writeString(this.conversationId);
        dest.writeString(this.senderId);
        dest.writeString(this.recipientId);
        dest.writeString(this.message);
        dest.writeInt(this.type);
        dest.writeTypedList(this.attachments);
        // writeParcelable records the class name with the object, so the reader needs a class
        // loader that can find Employee. A null sender is written as null and read back as null.
        dest.writeParcelable(this.sender, flags);
        dest.writeParcelable(this.recipient, flags);
        dest.writeLong(this.insertDate != null ? this.insertDate.getTime() : -1);
        dest.writeLong(this.updateDate != null ? this.updateDate.getTime() : -1);
        dest.writeLong(this.deleteDate != null ? this.deleteDate.getTime() : -1);
        dest.writeByte(this.isDeleted ? (byte) 1 : (byte) 0);
    }

    public Message() {
    }

    protected Message(Parcel in) {
        this.id = in.readString();
        this.conversationId = in.readString();
        this.senderId = in.readString();
        this.recipientId = in.readString();
        this.message = in.readString();
        this.type = in.readInt();
        this.attachments = in.createTypedArrayList(File.CREATOR);
        // Must come right after the attachment list, since readParcelable consumes what
        // writeParcelable produced at that position.
        this.sender = in.readParcelable(Employee.class.getClassLoader());
        this.recipient = in.readParcelable(Employee.class.getClassLoader());
        long tmpInsertDate = in.readLong();
        this.insertDate = tmpInsertDate == -1 ? null : new Date(tmpInsertDate);
        long tmpUpdateDate = in.readLong();
        this.updateDate = tmpUpdateDate == -1 ? null : new Date(tmpUpdateDate);
        long tmpDeleteDate = in.readLong();
        this.deleteDate = tmpDeleteDate == -1 ? null : new Date(tmpDeleteDate);
        this.isDeleted = in.readByte() != 0;
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    public void parseFromJson(JSONObject obj) throws JSONException, ParseException {
        this.id = obj.getString("Id");
        this.conversationId = obj.getString("ConversationId");
        this.senderId = obj.getString("SenderId");
        this.recipientId = obj.getString("RecipientId");
        // Required: a missing Message key throws JSONException before any attachment or
        // participant is parsed.
        this.message = obj.getString("Message");
        this.type = obj.getInt("Type");
        if (obj.has("Attachments") && !obj.isNull("Attachments")) {
            JSONArray attachmentsArray = obj.getJSONArray("Attachments");
            this.attachments = new ArrayList<>();
            for (int i = 0; i < attachmentsArray.length(); i ++) {
                JSONObject fileObj = attachmentsArray.getJSONObject(i);
                File file = new File();
                // A failure inside one attachment's parse propagates out, leaving attachments
                // holding only the files added before it.
                file.parseFromJson(fileObj);
                this.attachments.add(file);
            }
        }
        if (obj.has("Sender") && !obj.isNull("Sender")) {
            this.sender = new Employee();
            // A JSONException or ParseException from the nested parse propagates, leaving sender
            // assigned but only partly filled.
            this.sender.parseFromJson(obj.getJSONObject("Sender"));
        }
        if (obj.has("Recipient") && !obj.isNull("Recipient")) {
            this.recipient = new Employee();
            this.recipient.parseFromJson(obj.getJSONObject("Recipient"));
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS",
                Locale.getDefault());
        // Set before the first parse, so all three timestamps are read as UTC.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.insertDate = dateFormat.parse(obj.getString("InsertDate"));
        if (obj.has("UpdateDate") && !obj.isNull("UpdateDate") && !TextUtils.isEmpty(obj.getString("UpdateDate"))) {
            this.updateDate = dateFormat.parse(obj.getString("UpdateDate"));
        }
        if (obj.has("DeleteDate") && !obj.isNull("DeleteDate") && !TextUtils.isEmpty(obj.getString("DeleteDate"))) {
            this.deleteDate = dateFormat.parse(obj.getString("DeleteDate"));
        }
        this.isDeleted = obj.getBoolean("IsDeleted");
    }
}
