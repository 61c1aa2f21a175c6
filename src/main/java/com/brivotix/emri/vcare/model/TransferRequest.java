/*
 * Models a district transfer request for an employee: the current and requested district ids, an
 * integer status, a queue number, a canRequest flag, audit timestamps and optional related
 * objects. parseFromJson requires the scalar keys. After the dates, it reads the two District
 * objects and the File attachment only when they are present and non-null. The Parcel constructor
 * and writeToParcel move two booleans as bytes, three dates as longs with -1 for null, and the
 * three nested Parcelables last, all in one shared order.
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

public class TransferRequest implements Parcelable {
    public String id;
    public String employeeId;
    public String currentDistrictId;
    public String requestedDistrictId;
    public int status;
    public int queueNumber;
    public boolean canRequest;
    public Date insertDate;
    public Date updateDate;
    public Date deleteDate;
    public boolean isDeleted;

    public District currentDistrict;
    public District transferDistrict;
    public File attachment;

    public TransferRequest() {
    }

    public void parseFromJson(JSONObject jsonObject) throws JSONException, ParseException {
        id = jsonObject.getString("Id");
        employeeId = jsonObject.getString("EmployeeId");
        currentDistrictId = jsonObject.getString("CurrentDistrictId");
        requestedDistrictId = jsonObject.getString("RequestedDistrictId");
        // Status and QueueNumber are required integers; a missing key throws JSONException before
        // any date is read.
        status = jsonObject.getInt("Status");
        queueNumber = jsonObject.getInt("QueueNumber");
        canRequest = jsonObject.getBoolean("CanRequest");

        final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        insertDate = sdf.parse(jsonObject.getString("InsertDate"));
        if(jsonObject.has("UpdateDate") && !jsonObject.isNull("UpdateDate") && !TextUtils.isEmpty(jsonObject.getString("UpdateDate"))){
            updateDate = sdf.parse(jsonObject.getString("UpdateDate"));
        }
        if(jsonObject.has("DeleteDate") && !jsonObject.isNull("DeleteDate") && !TextUtils.isEmpty(jsonObject.getString("DeleteDate"))){
            deleteDate = sdf.parse(jsonObject.getString("DeleteDate"));
        }
        // Nested objects are parsed after isDeleted. If one of them throws, the scalar fields and
        // dates are already set, while the later nested fields stay null on a new instance.
        isDeleted = jsonObject.getBoolean("IsDeleted");
        if(jsonObject.has("CurrentDistrict") && !jsonObject.isNull("CurrentDistrict")){
            JSONObject jObj = jsonObject.getJSONObject("CurrentDistrict");
            currentDistrict = new District();
            currentDistrict.parseFromJson(jObj);
        }
        // transferDistrict comes from the TransferDistrict key, separate from the
        // RequestedDistrictId string read earlier. Nothing here checks that the two agree.
        if(jsonObject.has("TransferDistrict") && !jsonObject.isNull("TransferDistrict")){
            JSONObject jObj = jsonObject.getJSONObject("TransferDistrict");
            transferDistrict = new District();
            transferDistrict.parseFromJson(jObj);
        }
        if(jsonObject.has("Attachment") && !jsonObject.isNull("Attachment")){
            JSONObject jObj = jsonObject.getJSONObject("Attachment");
            attachment = new File();
            attachment.parseFromJson(jObj);
        }

    }

    protected TransferRequest(Parcel in) {
        id = in.readString();
        employeeId = in.readString();
        currentDistrictId = in.readString();
        requestedDistrictId = in.readString();
        status = in.readInt();
        queueNumber = in.readInt();
        // canRequest is read right after the two ints because writeToParcel writes it there, and
        // any non-zero byte means true.
        canRequest = in.readByte() != 0;
        long tmpInsertDate = in.readLong();
        insertDate = tmpInsertDate == -1 ? null : new Date(tmpInsertDate);
        long tmpUpdateDate = in.readLong();
        updateDate = tmpUpdateDate == -1 ? null : new Date(tmpUpdateDate);
        long tmpDeleteDate = in.readLong();
        deleteDate = tmpDeleteDate == -1 ? null : new Date(tmpDeleteDate);
        isDeleted = in.readByte() != 0;
        // The three nested objects are read last, matching writeToParcel, and each comes back null
        // when null was written.
        currentDistrict = in.readParcelable(District.class.getClassLoader());
        transferDistrict = in.readParcelable(District.class.getClassLoader());
        attachment = in.readParcelable(District.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(employeeId);
        dest.writeString(currentDistrictId);
        dest.writeString(requestedDistrictId);
        dest.writeInt(status);
        dest.writeInt(queueNumber);
        // Both booleans are written as bytes, canRequest before the dates and isDeleted after
        // them, and the constructor depends on this placement.
        dest.writeByte((byte) (canRequest ? 1 : 0));
        dest.writeLong(insertDate != null ? insertDate.getTime() : -1L);
        dest.writeLong(updateDate != null ? updateDate.getTime() : -1L);
        dest.writeLong(deleteDate != null ? deleteDate.getTime() : -1L);
        dest.writeByte((byte) (isDeleted ? 1 : 0));
        dest.writeParcelable(currentDistrict, flags);
        dest.writeParcelable(transferDistrict, flags);
        dest.writeParcelable(attachment, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TransferRequest> CREATOR = new Creator<TransferRequest>() {
        @Override
        public TransferRequest createFromParcel(Parcel in) {
            return new TransferRequest(in);
        }

        @Override
        public TransferRequest[] newArray(int size) {
            return new TransferRequest[size];
        }
    };
}
