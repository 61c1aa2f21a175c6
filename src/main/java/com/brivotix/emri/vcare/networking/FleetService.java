/*
 * Declares a single Retrofit call that fetches a vehicle by registration.
 */
package com.brivotix.emri.vcare.networking;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface FleetService {
    /**
     * Retrofit URL-encodes the registration value into the path segment.
     */
    @POST("Vehicle/Registration/{Registration}")
    Call<String> getVehicle(
            @Path("Registration") String registration);
}
