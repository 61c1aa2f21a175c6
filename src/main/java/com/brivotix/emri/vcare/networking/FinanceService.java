/*
 * Declares Retrofit form-encoded POST calls for salary slips and provident fund details.
 */
package com.brivotix.emri.vcare.networking;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Streaming;

public interface FinanceService {
    @FormUrlEncoded
    @POST("PayRoll/Employee/SalarySlip")
    @Streaming
    Call<ResponseBody> getSalarySlip(
            @Field("EmployeeId") String employeeId,
            @Field("Month") String salaryMonth,
            @Field("Year") String salaryYear);

    @FormUrlEncoded
    @POST("ProvidentFund/Employee")
    Call<String> getProvidentFundDetails(@Field("EmployeeId") String employeeId);
}
