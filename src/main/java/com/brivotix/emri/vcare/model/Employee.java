/*
 * Builds an employee record from JSON, including ids, an optional hire date, audit dates and
 * nested department, designation, project, person and role objects plus a list of attributes. For
 * each nested object present, parseFromJson creates an instance of that type and hands it the
 * matching sub-object. The Parcel form writes the scalars and four dates first, then the nested
 * objects, then the attribute list. The Parcel constructor reads them back in exactly that order.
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

public class Employee implements Parcelable {
    public String id;
    public String personId;
    public String publicId;
    public String projectDesignationId;
    public String departmentRoleId;
    public String locationId;
    public Date hireDate;
    public Date insertDate;
    public Date updateDate;
    public Date deleteDate;
    public boolean isDeleted;

    /**
     * Each nested record stays null unless its JSON key holds an object.
     */
    public Department department;
    public Designation designation;
    public Project project;
    public Person person;
    public Role role;

    /**
     * Null when Attributes is absent or JSON null; an empty JSON array gives an empty list.
     */
    public ArrayList<Attribute> attributes;

    public static final Creator<Employee> CREATOR = new Creator<Employee>() {
        @Override
        public Employee createFromParcel(Parcel source) {
            return new Employee(source);
        }

        @Override
        public Employee[] newArray(int size) {
            return new Employee[size];
        }
    };

    /**
     * Reads the top-level ids first, then the optional ids, then the hire date, the nested objects
     * and finally the audit dates and flag. An exception at any step leaves the fields already
     * assigned in place.
     */
    public void parseFromJson(JSONObject jsonObject) throws JSONException, ParseException {
        this.id = jsonObject.getString("Id");
        this.personId = jsonObject.getString("PersonId");
        this.publicId = jsonObject.getString("PublicId");

        // Absent or JSON null leaves the id null; an empty string is stored as is, since these
        // three ids have no emptiness check.
        if (jsonObject.has("ProjectDesignationId") && !jsonObject.isNull("ProjectDesignationId")) {
            this.projectDesignationId = jsonObject.getString("ProjectDesignationId");
        }
        if (jsonObject.has("DepartmentRoleId") && !jsonObject.isNull("DepartmentRoleId")) {
            this.departmentRoleId = jsonObject.getString("DepartmentRoleId");
        }
        if (jsonObject.has("LocationId") && !jsonObject.isNull("LocationId")) {
            this.locationId = jsonObject.getString("LocationId");
        }
        // One formatter serves the hire date and the audit dates.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS", Locale.getDefault());
        // HireDate is optional: an absent, null or empty value leaves hireDate unset.
        if (jsonObject.has("HireDate") && !jsonObject.isNull("HireDate") && !TextUtils.isEmpty(jsonObject.getString("HireDate"))) {
            this.hireDate = sdf.parse(jsonObject.getString("HireDate"));
        }

        if (jsonObject.has("Department") && !jsonObject.isNull("Department")) {
            // getJSONObject throws JSONException if Department holds something other than an
            // object.
            JSONObject departmentObject = jsonObject.getJSONObject("Department");
            this.department = new Department();
            this.department.parseFromJson(departmentObject);
        }

        if (jsonObject.has("Designation") && !jsonObject.isNull("Designation")) {
            JSONObject designationObject = jsonObject.getJSONObject("Designation");
            this.designation = new Designation();
            this.designation.parseFromJson(designationObject);
        }

        if (jsonObject.has("Attributes") && !jsonObject.isNull("Attributes")) {
            JSONArray attributeArray = jsonObject.getJSONArray("Attributes");
            // The list is assigned before the loop, so an element that fails to parse leaves a
            // partly filled list on this instance.
            this.attributes = new ArrayList<>();
            // Attributes are added in array order, so index i in the list matches index i in the
            // JSON array.
            for (int i = 0; i < attributeArray.length(); i++) {
                JSONObject attributeObject = attributeArray.getJSONObject(i);
                Attribute attribute = new Attribute();
                attribute.parseFromJson(attributeObject);
                this.attributes.add(attribute);
            }
        }

        if (jsonObject.has("Project") && !jsonObject.isNull("Project")) {
            JSONObject projectObject = jsonObject.getJSONObject("Project");
            this.project = new Project();
            this.project.parseFromJson(projectObject);
        }

        if (jsonObject.has("Person") && !jsonObject.isNull("Person")) {
            JSONObject personObject = jsonObject.getJSONObject("Person");
            this.person = new Person();
            this.person.parseFromJson(personObject);
        }

        if (jsonObject.has("Role") && !jsonObject.isNull("Role")) {
            JSONObject roleObject = jsonObject.getJSONObject("Role");
            this.role = new Role();
            this.role.parseFromJson(roleObject);
        }

        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // InsertDate is required here, unlike HireDate.
        this.insertDate = sdf.parse(jsonObject.getString("InsertDate"));
        if (jsonObject.has("UpdateDate") && !jsonObject.isNull("UpdateDate") && !TextUtils.isEmpty(jsonObject.getString("UpdateDate"))) {
            this.updateDate = sdf.parse(jsonObject.getString("UpdateDate"));
        }
        if (jsonObject.has("DeleteDate") && !jsonObject.isNull("DeleteDate") && !TextUtils.isEmpty(jsonObject.getString("DeleteDate"))) {
            this.deleteDate = sdf.parse(jsonObject.getString("DeleteDate"));
        }
        // Read last, so any earlier failure leaves isDeleted unchanged.
        this.isDeleted = jsonObject.getBoolean("IsDeleted");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.personId);
        dest.writeString(this.publicId);
        dest.writeString(this.projectDesignationId);
        dest.writeString(this.departmentRoleId);
        dest.writeString(this.locationId);
        // The hire date shares the -1 null marker with the audit dates.
        dest.writeLong(this.hireDate != null ? this.hireDate.getTime() : -1);
        dest.writeLong(this.insertDate != null ? this.insertDate.getTime() : -1);
        dest.writeLong(this.updateDate != null ? this.updateDate.getTime() : -1);
        dest.writeLong(this.deleteDate != null ? this.deleteDate.getTime() : -1);
        dest.writeByte(this.isDeleted ? (byte) 1 : (byte) 0);
        // writeParcelable accepts null and records the object's class, so the reader needs a
        // matching class loader.
        dest.writeParcelable(this.department, flags);
        dest.writeParcelable(this.designation, flags);
        dest.writeParcelable(this.project, flags);
        dest.writeParcelable(this.person, flags);
        dest.writeParcelable(this.role, flags);
        // The list is written without per-element class names, which is why the reader must use
        // Attribute.CREATOR; a null list comes back as null.
        dest.writeTypedList(this.attributes);
    }

    public Employee() {
    }

    /**
     * Must follow writeToParcel exactly: six strings, four dates, the flag, five nested objects,
     * then the list.
     */
    protected Employee(Parcel in) {
        this.id = in.readString();
        this.personId = in.readString();
        this.publicId = in.readString();
        this.projectDesignationId = in.readString();
        this.departmentRoleId = in.readString();
        this.locationId = in.readString();
        long tmpHireDate = in.readLong();
        this.hireDate = tmpHireDate == -1 ? null : new Date(tmpHireDate);
        long tmpInsertDate = in.readLong();
        this.insertDate = tmpInsertDate == -1 ? null : new Date(tmpInsertDate);
        long tmpUpdateDate = in.readLong();
        this.updateDate = tmpUpdateDate == -1 ? null : new Date(tmpUpdateDate);
        long tmpDeleteDate = in.readLong();
        this.deleteDate = tmpDeleteDate == -1 ? null : new Date(tmpDeleteDate);
        this.isDeleted = in.readByte() != 0;
        // The class loader of each expected type lets the platform find the class recorded in the
        // parcel.
        this.department = in.readParcelable(Department.class.getClassLoader());
        this.designation = in.readParcelable(Designation.class.getClassLoader());
        this.project = in.readParcelable(Project.class.getClassLoader());
        this.person = in.readParcelable(Person.class.getClassLoader());
        this.role = in.readParcelable(Role.class.getClassLoader());
        this.attributes = in.createTypedArrayList(Attribute.CREATOR);
    }
}
