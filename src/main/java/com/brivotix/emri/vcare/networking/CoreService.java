/*
 * Declares Retrofit calls for user authentication, password reset and fetching districts and
 * projects. Each returns the raw response body as a String.
 */
package com.brivotix.emri.vcare.networking;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface CoreService {
    @Multipart
    @POST("User/Authenticate")
    Call<String> authenticateUser(
            @Part("PublicId") String publicId,
            @Part("Password") String password,
            @Part("ReturnEmployee") boolean returnEmployee);

    @Multipart
    @POST("User/Password/Reset")
    Call<String> resetUserPassword(
            @Part("PublicId") String publicId);

    @POST("District")
    Call<String> getDistricts();

    @POST("Project")
    Call<String> getProjects();
}
