/*
 * Handles Firebase data messages by their "code" entry. TEST shows a fixed notification.
 * TICKET_RESPONSE fetches the ticket named by "identifier" from the support API, shows a
 * notification titled with the ticket's short id and starts MessagingInterfaceService with the
 * parsed ticket so a registered callback gets it. Any network, HTTP or parse failure falls back to
 * a generic "A ticket has been updated" notice under the same notification id. All notifications
 * share the builder setup in showNotification and open DashboardActivity when tapped.
 */
package com.brivotix.emri.vcare.communication;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.crashlytics.android.Crashlytics;
import com.brivotix.emri.vcare.DashboardActivity;
import com.brivotix.emri.vcare.R;
import com.brivotix.emri.vcare.helper.Helper;
import com.brivotix.emri.vcare.model.Ticket;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.ParseException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Map<String, String> map = message.getData();

        // Messages with no code, or with a code not listed below, produce nothing.
        if (map.containsKey("code")) {
            String code = map.get("code");

            switch (code) {
                case "TEST":
                    // The test notice uses a different id from ticket updates, so it is never
                    // replaced by a ticket notice.
                    showNotification("Test Notification", 7502, NotificationCompat.PRIORITY_HIGH);
                    break;
                case "TICKET_RESPONSE":
                    String identifier = map.get("identifier");

                    getUpdatedTicket(map.get("code"), identifier);

                    break;
            }
        }
    }

    private void getUpdatedTicket(final String code, String identifier) {
        // The fetch is queued and answered later, after onMessageReceived has returned.
        Helper.getSupportRetrofit().getTicket(identifier).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    try {
                        JSONObject jo = new JSONObject(response.body());
                        Ticket ticket = new Ticket();
                        // parseFromJson can throw ParseException as well as JSONException, and
                        // both land in the fallback below.
                        ticket.parseFromJson(jo);

                        // Title uses the same three-letter prefixes as the ticket list, e.g. "#
                        // MED-COM-123 has been updated", with "OTH" for a missing part.
                        String departmentName = ticket.department != null ? ticket.department.name : "OTH";
                        String typeName = ticket.type != null ? ticket.type.name : "OTH";
                        String title = "# " + ((departmentName.length() > 3) ? departmentName.substring(0, 3).toUpperCase() : departmentName.toUpperCase());
                        title += "-";
                        title += (typeName.length() > 3) ? typeName.substring(0, 3).toUpperCase() : typeName.toUpperCase();
                        title += "-";
                        title += ticket.publicId;

                        title += " has been updated";

                        showNotification(title, 7501, NotificationCompat.PRIORITY_HIGH);

                        // Delivery goes through onStartCommand, which needs the "push" extra and
                        // reads the code and the parcelled ticket.
                        Intent intent = new Intent(MessagingService.this, MessagingInterfaceService.class);
                        intent.putExtra("push", true);
                        intent.putExtra("code", code);
                        intent.putExtra("ticket", ticket);

                        startService(intent);
                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                        showNotification("A ticket has been updated", 7501, NotificationCompat.PRIORITY_HIGH);
                    }
                } else {
                    showNotification("A ticket has been updated", 7501, NotificationCompat.PRIORITY_HIGH);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showNotification("A ticket has been updated", 7501, NotificationCompat.PRIORITY_HIGH);
            }
        });
    }

    private void showNotification(String message, int id, int priority) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "v_care_notifications");
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(message);
        builder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/raw/notification"));
        builder.setLights(Color.RED, 0, 0);
        builder.setAutoCancel(false);
        builder.setOngoing(false);
        builder.setProgress(0, 0, false);
        builder.setTicker(message);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification));
        builder.setPriority(priority);

        Intent resultIntent = new Intent(this, DashboardActivity.class);
        // Every notification opens the dashboard through the one pending intent of request code
        // 5555, which stays usable for every tap, as the notifications are not auto-cancelled.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 5555, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        // Posting again with an id already shown replaces that notification, so repeated ticket
        // updates show one notice.
        notificationManager.notify(id, builder.build());
    }
}
