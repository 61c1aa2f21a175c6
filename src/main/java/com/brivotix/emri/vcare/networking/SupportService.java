/*
 * Declares Retrofit calls for support tickets: file download, department and ticket type lookups,
 * listing and fetching tickets, and creating, responding to, closing or reopening them. Creation
 * and responses take caller-built part maps, while close and reopen send a ticket id with a
 * message.
 */
package com.brivotix.emri.vcare.networking;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

public interface SupportService {

    /**
     * Streams the file unbuffered, and the caller must consume and close the ResponseBody.
     */
    @GET("File/{Id}")
    @Streaming
    Call<ResponseBody> getFile(
            @Path("Id") String id);

    /**
     * ParentId selects which level of the department hierarchy is returned.
     */
    @Multipart
    @POST("Department")
    Call<String> getDepartments(
            @Part("ParentId") String parentId);

    @Multipart
    @POST("Department/TicketType")
    Call<String> getDepartmentTicketTypes(
            @Part("DepartmentId") String departmentId);

    @Multipart
    @POST("TicketType")
    Call<String> getTicketTypes(
            @Part("ParentId") String parentId);

    @Multipart
    @POST("Ticket")
    Call<String> getTickets(
            @Part("CreatorId") String creatorId);

    /**
     * The ticket id goes into the URL path, URL-encoded, and no request body is sent.
     */
    @POST("Ticket/{Id}")
    Call<String> getTicket(
            @Path("Id") String id);

    /**
     * Each map entry becomes one multipart part, and its key is the part name.
     */
    @Multipart
    @POST("Ticket/Respond")
    Call<String> addTicketResponse(
            @PartMap Map<String, RequestBody> partMap);

    @Multipart
    @POST("Ticket/Create")
    Call<String> createTicket(
            @PartMap Map<String, RequestBody> partMap);

    /**
     * Close and reopen share the same two parts and differ only in path.
     */
    @Multipart
    @POST("Ticket/Close")
    Call<String> closeTicket(
            @Part("TicketId") String ticketId,
            @Part("Message") String message);

    @Multipart
    @POST("Ticket/Reopen")
    Call<String> reopenTicket(
            @Part("TicketId") String ticketId,
            @Part("Message") String message);
}
