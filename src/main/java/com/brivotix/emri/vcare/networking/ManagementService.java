/*
 * Declares Retrofit multipart POST calls that register a device and add, update or remove a device
 * instance. The three instance calls send the same four parts (DeviceId, Type, InstanceId,
 * EmployeeId), differing only in path.
 */
package com.brivotix.emri.vcare.networking;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ManagementService {
    /**
     * Registers the device itself, with manufacturer, model and build as separate parts and no
     * instance or employee.
     */
    @Multipart
    @POST("Device/Add")
    Call<String> addDevice(
            @Part("DeviceId") String deviceId,
            @Part("Type") int type,
            @Part("Manufacturer") String manufacturer,
            @Part("Model") String model,
            @Part("Build") String build);

    /**
     * Links an instance id on a device to an employee.
     */
    @Multipart
    @POST("Device/Instance/Add")
    Call<String> addDeviceInstance(
            @Part("DeviceId") String deviceId,
            @Part("Type") int type,
            @Part("InstanceId") String instanceId,
            @Part("EmployeeId") String employeeId);

    @Multipart
    @POST("Device/Instance/Update")
    Call<String> updateDeviceInstance(
            @Part("DeviceId") String deviceId,
            @Part("Type") int type,
            @Part("InstanceId") String instanceId,
            @Part("EmployeeId") String employeeId);

    @Multipart
    @POST("Device/Instance/Remove")
    Call<String> removeDeviceInstance(
            @Part("DeviceId") String deviceId,
            @Part("Type") int type,
            @Part("InstanceId") String instanceId,
            @Part("EmployeeId") String employeeId);
}
