/*
 * Models a ticket together with the ids of its creator, assignee, project, department, type and
 * subtype, an integer status, audit timestamps and, optionally, the full related objects.
 * parseFromJson reads all scalar fields as required keys, then parses each embedded object only
 * when its key is present and not null, and finally reads the dates and the deleted flag.
 * writeToParcel and the Parcel constructor carry the scalars first and the eight nested
 * Parcelables last, in matching order, so nested objects survive when a Ticket is passed between
 * components.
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

public class Ticket implements Parcelable {
    public String id;
    public String legacyPublicId;
    public String publicId;
    public String creatorId;
    public String projectId;
    public String departmentId;
    public String typeId;
    public String subTypeId;
    public String assigneeId;
    public int status;
    public Date insertDate;
    public Date updateDate;
    public Date deleteDate;
    public boolean isDeleted;

    public Employee assignee;
    public Employee creator;
    public Department department;
    public TicketType type;
    public TicketType subType;
    public Conversation conversation;
    public Project project;
    public Vehicle vehicle;

    public Ticket() {
    }

    public void parseFromJson(JSONObject jsonObject) throws JSONException, ParseException {
        // All nine id strings and Status are read with getString and getInt. Each key must
        // therefore exist, or a JSONException stops parsing before any nested object or date is
        // read.
        id = jsonObject.getString("Id");
        legacyPublicId = jsonObject.getString("LegacyPublicId");
        publicId = jsonObject.getString("PublicId");
        creatorId = jsonObject.getString("CreatorId");
        projectId = jsonObject.getString("ProjectId");
        departmentId = jsonObject.getString("DepartmentId");
        typeId = jsonObject.getString("TypeId");
        subTypeId = jsonObject.getString("SubTypeId");
        assigneeId = jsonObject.getString("AssigneeId");
        // Status is kept as the raw integer from the JSON, and no mapping to named values is done
        // here.
        status = jsonObject.getInt("Status");

        // Nested objects are optional: when a key is missing or JSON null, the field keeps its
        // current value, which is null on a new Ticket. The matching id string above is still
        // required.
        if(jsonObject.has("Assignee") && !jsonObject.isNull("Assignee") ){
            assignee = new Employee();
            assignee.parseFromJson(jsonObject.getJSONObject("Assignee"));
        }
        if(jsonObject.has("Creator") && !jsonObject.isNull("Creator") ){
            creator = new Employee();
            creator.parseFromJson(jsonObject.getJSONObject("Creator"));
        }
        if(jsonObject.has("Department") && !jsonObject.isNull("Department") ){
            department = new Department();
            department.parseFromJson(jsonObject.getJSONObject("Department"));
        }
        if(jsonObject.has("Type") && !jsonObject.isNull("Type") ){
            type = new TicketType();
            type.parseFromJson(jsonObject.getJSONObject("Type"));
        }
        if(jsonObject.has("SubType") && !jsonObject.isNull("SubType") ){
            subType = new TicketType();
            subType.parseFromJson(jsonObject.getJSONObject("SubType"));
        }
        if(jsonObject.has("Conversation") && !jsonObject.isNull("Conversation") ){
            conversation = new Conversation();
            conversation.parseFromJson(jsonObject.getJSONObject("Conversation"));
        }
        if(jsonObject.has("Project") && !jsonObject.isNull("Project") ){
            project = new Project();
            project.parseFromJson(jsonObject.getJSONObject("Project"));
        }
        if(jsonObject.has("Vehicle") && !jsonObject.isNull("Vehicle") ){
            vehicle = new Vehicle();
            vehicle.parseFromJson(jsonObject.getJSONObject("Vehicle"));
        }

        // Dates are parsed after the nested objects. An exception from a nested parse therefore
        // leaves insertDate, the optional dates and isDeleted unset.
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

    protected Ticket(Parcel in) {
        id = in.readString();
        legacyPublicId = in.readString();
        publicId = in.readString();
        creatorId = in.readString();
        projectId = in.readString();
        departmentId = in.readString();
        typeId = in.readString();
        subTypeId = in.readString();
        assigneeId = in.readString();
        // status travels as a plain int with no sentinel, unlike the dates, which use -1 for null.
        status = in.readInt();
        long tmpInsertDate = in.readLong();
        insertDate = tmpInsertDate == -1 ? null : new Date(tmpInsertDate);
        long tmpUpdateDate = in.readLong();
        updateDate = tmpUpdateDate == -1 ? null : new Date(tmpUpdateDate);
        long tmpDeleteDate = in.readLong();
        deleteDate = tmpDeleteDate == -1 ? null : new Date(tmpDeleteDate);
        isDeleted = in.readByte() != 0;
        // Each nested object is read with its own class's loader so the Parcel can instantiate the
        // right Parcelable. A null written by writeParcelable comes back as null.
        assignee = in.readParcelable(Employee.class.getClassLoader());
        creator = in.readParcelable(Employee.class.getClassLoader());
        department = in.readParcelable(Department.class.getClassLoader());
        type = in.readParcelable(TicketType.class.getClassLoader());
        subType = in.readParcelable(TicketType.class.getClassLoader());
        conversation = in.readParcelable(Conversation.class.getClassLoader());
        project = in.readParcelable(Project.class.getClassLoader());
        vehicle = in.readParcelable(Vehicle.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(legacyPublicId);
        dest.writeString(publicId);
        dest.writeString(creatorId);
        dest.writeString(projectId);
        dest.writeString(departmentId);
        dest.writeString(typeId);
        dest.writeString(subTypeId);
        dest.writeString(assigneeId);
        dest.writeInt(status);
        dest.writeLong(insertDate != null ? insertDate.getTime() : -1L);
        dest.writeLong(updateDate != null ? updateDate.getTime() : -1L);
        dest.writeLong(deleteDate != null ? deleteDate.getTime() : -1L);
        dest.writeByte((byte) (isDeleted ? 1 : 0));
        // Nested objects go last, in the same order the constructor reads them. writeParcelable
        // records the class name before the contents and accepts null, so unset nested fields can
        // be written here.
        dest.writeParcelable(assignee, flags);
        dest.writeParcelable(creator, flags);
        dest.writeParcelable(department, flags);
        dest.writeParcelable(type, flags);
        dest.writeParcelable(subType, flags);
        dest.writeParcelable(conversation, flags);
        dest.writeParcelable(project, flags);
        dest.writeParcelable(vehicle, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Ticket> CREATOR = new Creator<Ticket>() {
        @Override
        public Ticket createFromParcel(Parcel in) {
            return new Ticket(in);
        }

        @Override
        public Ticket[] newArray(int size) {
            return new Ticket[size];
        }
    };
}
