/*
 * Declares Retrofit calls for employee resources: file download, transfer requests, insurance,
 * leave and uniform status. Lookups post the employee id as a form field, and transfer creation
 * and cancellation send caller-built multipart maps.
 */
package com.brivotix.emri.vcare.networking;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

public interface ResourceService {

    /**
     * Streams the file body unbuffered, and the Id is URL-encoded into the path.
     */
    @GET("File/{Id}")
    @Streaming
    Call<ResponseBody> getFile(
            @Path("Id") String fileId);

    @FormUrlEncoded
    @POST("Employee/Transfer")
    Call<String> getTransferRequestStatus(@Field("EmployeeId") String employeeId);

    /**
     * Each map key becomes a part name with its RequestBody as content, so the caller chooses
     * every field.
     */
    @Multipart
    @POST("Employee/Transfer/Request")
    Call<String> createTransferRequest(@PartMap Map<String, RequestBody> partMap);

    @Multipart
    @POST("Employee/Transfer/Cancel")
    Call<String> cancelTransferRequest(@PartMap Map<String, RequestBody> partMap);

    @FormUrlEncoded
    @POST("Employee/Insurance")
    Call<String> getInsuranceDetails(@Field("EmployeeId") String employeeId);

    @FormUrlEncoded
    @POST("Employee/Leaves")
    Call<String> getEmployeeLeaveStatus(@Field("EmployeeId") String employeeId);

    /**
     * Returns the uniform request JSON as a String.
     */
    @FormUrlEncoded
    @POST("Employee/Uniform")
    Call<String> getUniformRequestStatus(@Field("EmployeeId") String employeeId);
}
