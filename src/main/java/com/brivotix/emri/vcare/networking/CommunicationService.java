/*
 * Declares Retrofit multipart POST calls for testing, subscribing and unsubscribing notifications.
 * Each returns the response body as a String.
 */
package com.brivotix.emri.vcare.networking;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface CommunicationService {
    /**
     * Sends the instance id as a single form part named InstanceId.
     */
    @Multipart
    @POST("Notification/Test")
    Call<String> testNotifications(
            @Part("InstanceId") String instanceId);

    @Multipart
    @POST("Notification/Subscribe")
    Call<String> subscribeNotifications(
            @Part("EmployeeId") String employeeId);

    @Multipart
    @POST("Notification/Unsubscribe")
    Call<String> unsubscribeNotifications(
            @Part("EmployeeId") String employeeId);
}
