/*
 * Runs network work for the app as a bound Android service: registering the device and its
 * instances, posting tickets, messages and transfer requests as multipart forms, and downloading
 * attachments and salary slips to external storage. Each operation that notifies first posts an
 * ongoing progress notification under a fixed id, then posts the final result under the same id so
 * it replaces the progress one. Outcomes also go to a single ServiceConnection listener as integer
 * event codes, but only while a client has called onConnected and set a listener through
 * NetworkBinder. Retrofit calls are enqueued, so every result arrives later in a Callback rather
 * than as a return value.
 */
package com.brivotix.emri.vcare.networking;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.crashlytics.android.Crashlytics;
import com.brivotix.android.library.Helper.IO;
import com.brivotix.android.library.Service;
import com.brivotix.emri.vcare.R;
import com.brivotix.emri.vcare.helper.Helper;
import com.brivotix.emri.vcare.helper.PreferenceHelper;
import com.brivotix.emri.vcare.io.FileProvider;
import com.brivotix.emri.vcare.model.Device;
import com.brivotix.emri.vcare.model.DeviceInstance;
import com.brivotix.emri.vcare.model.Employee;
import com.brivotix.emri.vcare.model.File;
import com.brivotix.emri.vcare.model.Message;
import com.brivotix.emri.vcare.model.Ticket;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The context, getString and getResources used throughout come from the parent Service class,
 * since no such field or method is declared here.
 */
public class NetworkService extends Service {
    /**
     * Set and cleared only through NetworkBinder; every callback checks it together with
     * connection before raising an event, so results that arrive while it is false still post
     * their notifications but no event is sent.
     */
    private boolean connected;
    /**
     * The one listener for events, replaced by each setNotifier call; onDisconnected does not
     * clear it, so the connected flag alone decides whether events go out.
     */
    private ServiceConnection connection;

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made on each bind, but it holds no state and forwards to the enclosing
        // service, so all bound clients share the same listener and flag.
        return new NetworkBinder();
    }

    /**
     * Registers this device with the management API; a 2xx reply marks the device active in
     * preferences before the listener hears SUCCESS_REGISTER_DEVICE, while a non-2xx reply or a
     * transport failure sends FAIL_REGISTER_DEVICE and leaves the preference as it was.
     */
    public void addDevice(Device device) {
        Helper.getManagementRetrofit().addDevice(device.deviceId, device.type, device.manufacturer,
                device.model, device.build).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if(response.isSuccessful()) {
                    // Written whether or not a listener is attached, so the stored state is kept
                    // even when the event is dropped.
                    PreferenceHelper.setDeviceActive(context, true);
                    if(connected && connection != null) {
                        connection.onEvent(ServiceConnection.SUCCESS_REGISTER_DEVICE, null);
                    }
                } else if(connected && connection != null) {
                    connection.onEvent(ServiceConnection.FAIL_REGISTER_DEVICE, null);
                }
            }

            // The device stays inactive in preferences.
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if(connected && connection != null) {
                    connection.onEvent(ServiceConnection.FAIL_REGISTER_DEVICE, null);
                }
            }
        });
    }

    /**
     * Activates this device instance for an employee; only a 2xx reply has an effect, setting the
     * instance-active preference and sending SUCCESS_ACTIVATE_DEVICE, and no notification is shown
     * in any case.
     */
    public void addDeviceInstance(DeviceInstance deviceInstance) {
        Helper.getManagementRetrofit().addDeviceInstance(deviceInstance.deviceId, 1, deviceInstance.instanceId,
                deviceInstance.employeeId).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if(response.isSuccessful()) {
                    PreferenceHelper.setDeviceInstanceActive(context, true);
                    if(connected && connection != null) {
                        connection.onEvent(ServiceConnection.SUCCESS_ACTIVATE_DEVICE, null);
                    }
                }
            }

            // A transport failure leaves the preference unchanged and raises no event;
            // ServiceConnection has no fail code for activation.
            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
    }

    /**
     * Sends the same fields as addDeviceInstance to the update endpoint; a 2xx reply sets the
     * instance-active preference to true, and no event or notification follows either way.
     */
    public void updateDeviceInstance(DeviceInstance deviceInstance) {
        Helper.getManagementRetrofit().updateDeviceInstance(deviceInstance.deviceId, 1,
                deviceInstance.instanceId, deviceInstance.employeeId).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if(response.isSuccessful()) {
                    PreferenceHelper.setDeviceInstanceActive(context, true);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
    }

    /**
     * Clears the instance-active preference only on a 2xx reply, so after a rejected or failed
     * call the stored flag stays as it was.
     */
    public void removeDeviceInstance(DeviceInstance deviceInstance) {
        Helper.getManagementRetrofit().removeDeviceInstance(deviceInstance.deviceId, 1, deviceInstance.instanceId,
                deviceInstance.employeeId).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if(response.isSuccessful()) {
                    PreferenceHelper.setDeviceInstanceActive(context, false);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
    }

    /**
     * Downloads a support attachment into VCare/Attachments on external storage, reporting
     * progress and result through notification id 7403; the progress notification goes up first so
     * each later notify with that id replaces it.
     */
    public void downloadFile(File file) {
        showProgressiveNotification(file.name, 7403, 1);
        // Enqueue returns at once, so this task finishes almost immediately and its Boolean result
        // is always null; the real work happens in the Retrofit callbacks.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                Helper.getSupportRetrofit().getFile(file.id).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                        if(response.isSuccessful()) {
                            // Resolved against the external storage root on each call, so the
                            // folder is created again if it was deleted since the last download.
                            java.io.File folder = new java.io.File(Environment.getExternalStorageDirectory(),
                                    "VCare/Attachments");
                            if(!folder.exists()) {
                                folder.mkdirs();
                            }
                            // The server-side file name is used as the local name; a second
                            // download with the same name targets the same path.
                            final java.io.File downloadedFile = new java.io.File(folder, file.name);
                            // Rejects names that resolve outside the folder: a name such as
                            // "../x.pdf" canonicalises to VCare/x.pdf, which lacks the
                            // VCare/Attachments/ prefix, so the failure notification replaces the
                            // progress one and nothing is written.
                            if(!isInsideFolder(folder, downloadedFile)) {
                                showNotification(getString(R.string.file_not_downloaded) + ": " +
                                        file.name, 7403, 1);
                                return;
                            }
                            // The body stream is read here, on a background task, rather than in
                            // onResponse.
                            new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... voids) {
                                    // The body is read only at this point; a false result from the
                                    // write takes the failure branch below.
                                    if(IO.writeInputStreamToFile(response.body().byteStream(), downloadedFile)) {
                                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "v_care_notifications");
                                        builder.setContentTitle(getString(R.string.app_name));
                                        builder.setContentText(getString(R.string.file_downloaded) + ": " +
                                                file.name);
                                        builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/notification"));
                                        // Colour, on-time and off-time are given as red, 0 and 0.
                                        builder.setLights(Color.RED, 0, 0);
                                        builder.setOngoing(false);
                                        builder.setAutoCancel(true);
                                        // Clears the indeterminate bar left by the progress
                                        // notification, which this one replaces under the same id.
                                        builder.setProgress(0, 0, false);
                                        builder.setTicker(getString(R.string.file_downloaded));
                                        builder.setSmallIcon(R.drawable.ic_notification);
                                        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_notification));
                                        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        // A content URI from the FileProvider is handed out
                                        // instead of the raw path, and the authority string must
                                        // be the one the provider is registered under, or
                                        // getUriForFile throws.
                                        intent.setDataAndType(FileProvider.getUriForFile(context,
                                                "com.brivotix.emri.vcare.io.FileProvider", downloadedFile),
                                                IO.getFileType(context, downloadedFile));
                                        // Lets whichever app is picked from the chooser read the
                                        // content URI without holding storage permission.
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        // Request code 7403 together with FLAG_ONE_SHOT lets the
                                        // chooser open once. FLAG_UPDATE_CURRENT puts this file in
                                        // a pending intent that an earlier download left, so a
                                        // later download that uses the same id opens its own file.
                                        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                                                7403, Intent.createChooser(intent, "Open with"),
                                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                                        builder.setContentIntent(pendingIntent);

                                        // Replaces the progress notification; auto-cancel removes
                                        // it once the user taps it to open the file.
                                        notificationManager.notify(7403, builder.build());
                                    } else {
                                        showNotification(getString(R.string.file_not_downloaded) + ": " +
                                                file.name, 7403, 1);
                                    }
                                    return null;
                                }
                            }.execute();
                        } else {
                            // Any non-2xx status ends the download here, with nothing written to
                            // disk.
                            showNotification(getString(R.string.file_not_downloaded) + ": " +
                                    file.name, 7403, 1);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Network or conversion errors end up here with the same text as a
                        // rejected response, so the user cannot tell them apart.
                        showNotification(getString(R.string.file_not_downloaded) + ": " +
                                file.name, 7403, 1);
                    }
                });
                return null;
            }
        }.execute();
    }

    public void downloadResourceFile(File file) {
        // This is the same flow as downloadFile, but for a file of the resource service, with its
        // own notification and request id, 7503. The files are saved to the same
        // "VCare/Attachments" folder, so a file of the same name is written over.
        showProgressiveNotification(file.name, 7503, 1);
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                // Only the API differs from downloadFile: the resource service is asked for the
                // file id.
                Helper.getResourceRetrofit().getFile(file.id).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                        if(response.isSuccessful()) {
                            java.io.File folder = new java.io.File(Environment.getExternalStorageDirectory(),
                                    "VCare/Attachments");
                            if(!folder.exists()) {
                                folder.mkdirs();
                            }
                            final java.io.File downloadedFile = new java.io.File(folder, file.name);
                            // Same containment check as in downloadFile, reported under id 7503.
                            if(!isInsideFolder(folder, downloadedFile)) {
                                showNotification(getString(R.string.file_not_downloaded) + ": " +
                                        file.name, 7503, 1);
                                return;
                            }
                            new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... voids) {
                                    // The stream is written and the notification is built exactly
                                    // as in downloadFile.
                                    if(IO.writeInputStreamToFile(response.body().byteStream(), downloadedFile)) {
                                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "v_care_notifications");
                                        builder.setContentTitle(getString(R.string.app_name));
                                        builder.setContentText(getString(R.string.file_downloaded) + ": " +
                                                file.name);
                                        builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/notification"));
                                        builder.setLights(Color.RED, 0, 0);
                                        builder.setOngoing(false);
                                        builder.setAutoCancel(true);
                                        builder.setProgress(0, 0, false);
                                        builder.setTicker(getString(R.string.file_downloaded));
                                        builder.setSmallIcon(R.drawable.ic_notification);
                                        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_notification));
                                        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setDataAndType(FileProvider.getUriForFile(context,
                                                "com.brivotix.emri.vcare.io.FileProvider", downloadedFile),
                                                IO.getFileType(context, downloadedFile));
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        // A different request code from downloadFile keeps these
                                        // pending intents apart, so a resource download never
                                        // swaps the file that a support download's chooser opens.
                                        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                                                7503, Intent.createChooser(intent, "Open with"),
                                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                                        builder.setContentIntent(pendingIntent);

                                        notificationManager.notify(7503, builder.build());
                                    } else {
                                        showNotification(getString(R.string.file_not_downloaded) + ": " +
                                                file.name, 7503, 1);
                                    }
                                    return null;
                                }
                            }.execute();
                        } else {
                            showNotification(getString(R.string.file_not_downloaded) + ": " +
                                    file.name, 7503, 1);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        showNotification(getString(R.string.file_not_downloaded) + ": " +
                                file.name, 7503, 1);
                    }
                });
                return null;
            }
        }.execute();
    }

    /**
     * Fetches a salary slip PDF from the finance API into VCare/PaySlip and reports through
     * notification id 7404; unlike the other downloads it branches on the exact status code.
     */
    public void downloadSalarySlip(final Employee employee, final String month, final String year) {
        // The local name joins the employee's public id, month and year: public id "E12", month
        // "03" and year "2024" give "E12_03-2024.pdf".
        final String fileName = String.format(Locale.getDefault(), "%s_%s-%s.pdf", employee.publicId, month, year);
        showProgressiveNotification(fileName, 7404, 1);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                Helper.getFinanceRetrofit().getSalarySlip(employee.id, month, year).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                        // Only 200 counts as success, so another 2xx status falls to the default
                        // branch and shows the generic failure text.
                        switch (response.code()) {
                            case 200:
                                java.io.File folder = new java.io.File(Environment.getExternalStorageDirectory(),
                                        "VCare/PaySlip");
                                if(!folder.exists()) {
                                    folder.mkdirs();
                                }
                                final java.io.File downloadedFile = new java.io.File(folder, fileName);
                                // The month and year from the caller become part of the name, so
                                // the same containment check is applied before writing.
                                if(!isInsideFolder(folder, downloadedFile)) {
                                    showNotification(getString(R.string.file_not_downloaded) + ": " +
                                            fileName, 7404, 1);
                                    return;
                                }
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... voids) {
                                        if(IO.writeInputStreamToFile(response.body().byteStream(), downloadedFile)) {
                                            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "v_care_notifications");
                                            builder.setContentTitle(getString(R.string.app_name));
                                            builder.setContentText(getString(R.string.file_downloaded) + ": " +
                                                    fileName);
                                            builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/notification"));
                                            builder.setLights(Color.RED, 0, 0);
                                            builder.setOngoing(false);
                                            builder.setAutoCancel(true);
                                            builder.setProgress(0, 0, false);
                                            builder.setTicker(getString(R.string.file_downloaded));
                                            builder.setSmallIcon(R.drawable.ic_notification);
                                            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_notification));
                                            builder.setPriority(NotificationCompat.PRIORITY_HIGH);

                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setDataAndType(FileProvider.getUriForFile(context,
                                                    "com.brivotix.emri.vcare.io.FileProvider", downloadedFile),
                                                    IO.getFileType(context, downloadedFile));
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                                                    7404, Intent.createChooser(intent, "Open with"),
                                                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                                            builder.setContentIntent(pendingIntent);

                                            notificationManager.notify(7404, builder.build());
                                        } else {
                                            showNotification(getString(R.string.file_not_downloaded) + ": " +
                                                    fileName, 7404, 1);
                                        }
                                        return null;
                                    }
                                }.execute();
                                // Without this break, a 200 would fall through into the 400 branch
                                // and overwrite the queued success with the "not generated"
                                // notice.
                                break;
                            case 400:
                                // A 400 is shown as the slip not being ready yet rather than as a
                                // download error; the text is fixed here instead of coming from a
                                // string resource.
                                showNotification("Pay Slip has not generated yet", 7404, 1);
                                break;
                            default:
                                showNotification(getString(R.string.file_not_downloaded) + ": " +
                                        fileName, 7404, 1);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        showNotification(getString(R.string.file_not_downloaded) + ": " +
                                fileName, 7404, 1);
                    }
                });
                return null;
            }
        }.execute();
    }

    /**
     * Builds a multipart transfer request with employee id, target district and one document, and
     * posts it to the resource API; both outcomes raise an event and then post a notification
     * under id 9401.
     */
    public void createTransferRequest(String employeeId, String districtId, File file) {
        showProgressiveNotification(getString(R.string.creating_transfer_request), 9401, 1);
        HashMap<String, RequestBody> requestBodyMap = new HashMap<>();
        RequestBody requestBody;

        // Each plain field becomes a text/plain part, keyed by the form field name the server
        // reads.
        requestBody = RequestBody.create(MediaType.parse("text/plain"), employeeId);
        requestBodyMap.put("EmployeeId", requestBody);
        requestBody = RequestBody.create(MediaType.parse("text/plain"), districtId);
        requestBodyMap.put("TransferDistrictId", requestBody);

        // The location must hold a colon, and only the text between the first and second colon is
        // used as the path: "raw:/storage/emulated/0/a.pdf" gives "/storage/emulated/0/a.pdf".
        java.io.File workingFile = new java.io.File(file.location.split(":")[1]);
        // The part's media type is taken from the file's stated content type, not worked out from
        // the file's contents.
        requestBody = RequestBody.create(MediaType.parse(file.contentType), workingFile);
        // The key closes the quoted part name and appends a filename attribute, so the multipart
        // header built from it both names the field "file" and carries the original file name.
        requestBodyMap.put("file\"; filename=\"" + file.name + "\"", requestBody);

        Helper.getResourceRetrofit().createTransferRequest(requestBodyMap).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if(response.isSuccessful()) {
                    // The listener hears the outcome before the notification is posted; no payload
                    // goes with transfer-request events.
                    if(connected && connection != null) {
                        connection.onEvent(ServiceConnection.SUCCESS_CREATE_TRANSFER_REQUEST, null);
                    }
                    showNotification(getString(R.string.transfer_request_created), 9401, 1);
                } else {
                    if(connected && connection != null) {
                        connection.onEvent(ServiceConnection.FAIL_CREATE_TRANSFER_REQUEST, null);
                    }
                    showNotification(getString(R.string.cannot_create_transfer_request), 9401, 1);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if(connected && connection != null) {
                    connection.onEvent(ServiceConnection.FAIL_CREATE_TRANSFER_REQUEST, null);
                }
                showNotification(getString(R.string.cannot_create_transfer_request), 9401, 1);
            }
        });
    }

    /**
     * Cancels the employee's transfer request, with its own notification texts and
     * CANCEL_TRANSFER_REQUEST events. The id goes in the "EmployeeId" part.
     */
    public void cancelTransferRequest(String id, File file) {
        // Shares id 9401 with createTransferRequest, so a cancel notification replaces any create
        // notification still showing.
        showProgressiveNotification(getString(R.string.cancelling_transfer_request), 9401, 1);
        HashMap<String, RequestBody> requestBodyMap = new HashMap<>();
        RequestBody requestBody;

        requestBody = RequestBody.create(MediaType.parse("text/plain"), id);
        requestBodyMap.put("EmployeeId", requestBody);

        // Same colon-split path rule as in createTransferRequest.
        java.io.File workingFile = new java.io.File(file.location.split(":")[1]);
        requestBody = RequestBody.create(MediaType.parse(file.contentType), workingFile);
        requestBodyMap.put("file\"; filename=\"" + file.name + "\"", requestBody);

        Helper.getResourceRetrofit().cancelTransferRequest(requestBodyMap).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if(response.isSuccessful()) {
                    if(connected && connection != null) {
                        connection.onEvent(ServiceConnection.SUCCESS_CANCEL_TRANSFER_REQUEST, null);
                    }
                    showNotification(getString(R.string.transfer_request_cancelled), 9401, 1);
                } else {
                    if(connected && connection != null) {
                        connection.onEvent(ServiceConnection.FAIL_CANCEL_TRANSFER_REQUEST, null);
                    }
                    showNotification(getString(R.string.cannot_cancel_transfer_request), 9401, 1);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if(connected && connection != null) {
                    connection.onEvent(ServiceConnection.FAIL_CANCEL_TRANSFER_REQUEST, null);
                }
                showNotification(getString(R.string.cannot_cancel_transfer_request), 9401, 1);
            }
        });
    }

    /**
     * Posts a new support ticket as a multipart form: text parts from the ticket, the first
     * message and its type, then one file part per attachment; the result goes out under
     * notification id 7401.
     */
    public void createTicket(final Ticket finalTicket, String message, int type, final ArrayList<File> attachments) {
        showProgressiveNotification(getString(R.string.creating_ticket), 7401, 1);
        HashMap<String, RequestBody> requestBodyMap = new HashMap<>();
        RequestBody requestBody;

        requestBody = RequestBody.create(MediaType.parse("text/plain"), finalTicket.creatorId);
        requestBodyMap.put("CreatorId", requestBody);
        // The ticket's project and vehicle must both be set, as their fields are read directly.
        requestBody = RequestBody.create(MediaType.parse("text/plain"), finalTicket.project.id);
        requestBodyMap.put("ProjectId", requestBody);
        requestBody = RequestBody.create(MediaType.parse("text/plain"), finalTicket.vehicle.registration);
        requestBodyMap.put("VehicleNumber", requestBody);
        requestBody = RequestBody.create(MediaType.parse("text/plain"), finalTicket.departmentId);
        requestBodyMap.put("DepartmentId", requestBody);
        requestBody = RequestBody.create(MediaType.parse("text/plain"), finalTicket.typeId);
        requestBodyMap.put("TypeId", requestBody);
        requestBody = RequestBody.create(MediaType.parse("text/plain"), finalTicket.subTypeId);
        requestBodyMap.put("SubTypeId", requestBody);
        requestBody = RequestBody.create(MediaType.parse("text/plain"), message);
        requestBodyMap.put("Message", requestBody);
        // The numeric message type is sent as its decimal text, for example 2 becomes "2".
        requestBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(type));
        requestBodyMap.put("Type", requestBody);

        // Every attachment key differs only by file name, so two attachments with the same name
        // map to one key in the HashMap and only the later one is sent.
        for(int i = 0; i < attachments.size(); i++) {
            File f = attachments.get(i);
            java.io.File workingFile = new java.io.File(f.location.split(":")[1]);
            requestBody = RequestBody.create(MediaType.parse(f.contentType), workingFile);
            requestBodyMap.put("file\"; filename=\"" + f.name + "\"", requestBody);
        }

        Helper.getSupportRetrofit().createTicket(requestBodyMap).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if(response.isSuccessful()) {
                    try {
                        // A 2xx reply counts as success only if its body parses as a ticket; the
                        // event then carries the server's ticket, not the one passed in.
                        JSONObject jTicket = new JSONObject(response.body());
                        Ticket ticket = new Ticket();
                        ticket.parseFromJson(jTicket);
                        if(connected && connection != null) {
                            connection.onEvent(ServiceConnection.SUCCESS_CREATE_TICKET, ticket);
                        }
                        showNotification(getString(R.string.ticket_created), 7401, 1);
                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                        if(connected && connection != null) {
                            // Every failure path hands back the caller's ticket object unchanged.
                            connection.onEvent(ServiceConnection.FAIL_CREATE_TICKET, finalTicket);
                        }
                        showNotification(getString(R.string.ticket_not_created), 7401, 1);
                    }
                } else {
                    if(connected && connection != null) {
                        connection.onEvent(ServiceConnection.FAIL_CREATE_TICKET, finalTicket);
                    }
                    showNotification(getString(R.string.ticket_not_created), 7401, 1);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if(connected && connection != null) {
                    connection.onEvent(ServiceConnection.FAIL_CREATE_TICKET, finalTicket);
                }
                showNotification(getString(R.string.ticket_not_created), 7401, 1);
            }
        });
    }

    /**
     * Adds a reply to an existing ticket with the same multipart layout as createTicket; the
     * message's attachments list must be non-null, and the result goes out under notification id
     * 7402.
     */
    public void sendMessage(String ticketId, Message message) {
        showProgressiveNotification(getString(R.string.sending_message), 7402, 1);
        HashMap<String, RequestBody> requestBodyMap = new HashMap<>();
        RequestBody requestBody;

        requestBody = RequestBody.create(MediaType.parse("text/plain"), ticketId);
        requestBodyMap.put("TicketId", requestBody);
        requestBody = RequestBody.create(MediaType.parse("text/plain"), message.senderId);
        requestBodyMap.put("SenderId", requestBody);
        requestBody = RequestBody.create(MediaType.parse("text/plain"), message.recipientId);
        requestBodyMap.put("RecipientId", requestBody);
        requestBody = RequestBody.create(MediaType.parse("text/plain"), message.message);
        requestBodyMap.put("Message", requestBody);
        requestBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(message.type));
        requestBodyMap.put("Type", requestBody);

        // Attachment parts follow the same colon-split path rule and the same one-key-per-name
        // rule as in createTicket.
        for(int i = 0; i < message.attachments.size(); i++) {
            File f = message.attachments.get(i);
            java.io.File workingFile = new java.io.File(f.location.split(":")[1]);
            requestBody = RequestBody.create(MediaType.parse(f.contentType), workingFile);
            requestBodyMap.put("file\"; filename=\"" + f.name + "\"", requestBody);
        }

        Helper.getSupportRetrofit().addTicketResponse(requestBodyMap).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if(response.isSuccessful()) {
                    try {
                        // The reply body is the updated ticket, parsed and sent as the
                        // SUCCESS_SEND_MESSAGE payload.
                        JSONObject jTicket = new JSONObject(response.body());
                        Ticket ticket = new Ticket();
                        ticket.parseFromJson(jTicket);
                        if(connected && connection != null) {
                            connection.onEvent(ServiceConnection.SUCCESS_SEND_MESSAGE, ticket);
                        }
                        showNotification(getString(R.string.ticket_responded), 7402, 1);
                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                        if(connected && connection != null) {
                            // Failure events carry the Message that was sent, not a ticket, so the
                            // listener must cast the payload by event code.
                            connection.onEvent(ServiceConnection.FAIL_SEND_MESSAGE, message);
                        }
                        showNotification(getString(R.string.ticket_not_responded), 7402, 1);
                    }
                } else {
                    if(connected && connection != null) {
                        connection.onEvent(ServiceConnection.FAIL_SEND_MESSAGE, message);
                    }
                    showNotification(getString(R.string.ticket_not_responded), 7402, 1);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if(connected && connection != null) {
                    connection.onEvent(ServiceConnection.FAIL_SEND_MESSAGE, message);
                }
                showNotification(getString(R.string.ticket_not_responded), 7402, 1);
            }
        });
    }

    /**
     * Tells whether a file resolves to a path inside a folder, with ".", ".." and symbolic links
     * resolved by canonicalisation.
     */
    private static boolean isInsideFolder(java.io.File folder, java.io.File file) {
        try {
            // The trailing separator stops a sibling with a longer name from matching: base
            // "/s/VCare/Attachments/" rejects "/s/VCare/Attachments2/x.pdf", which a plain prefix
            // test would accept.
            String base = folder.getCanonicalPath() + java.io.File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (java.io.IOException e) {
            // A path that cannot be resolved is treated as outside the folder, so the caller
            // refuses to write.
            return false;
        }
    }

    /**
     * Posts an ongoing notification with an indeterminate bar; since it is ongoing and not
     * auto-cancelled, it stays until a later notify with the same id replaces it.
     */
    private void showProgressiveNotification(String content, int notificationId ,int priority) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "v_care_notifications");
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(content);
        builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/notification"));
        builder.setLights(Color.RED, 0, 0);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        // With indeterminate set to true, the max of 100 and progress of 0 are ignored, and the
        // bar just animates.
        builder.setProgress(100, 0, true);
        builder.setTicker(content);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_notification));
        // The priority comes straight from the caller, and every call site in this class passes 1.
        builder.setPriority(priority);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Posts a final status notification that replaces the progress one under the same id; with no
     * content intent and auto-cancel off, tapping it does nothing and it stays until swiped away.
     */
    private void showNotification(String content, int notificationId ,int priority) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "v_care_notifications");
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(content);
        builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/notification"));
        builder.setLights(Color.RED, 0, 0);
        builder.setAutoCancel(false);
        builder.setOngoing(false);
        builder.setProgress(0, 0, false);
        builder.setTicker(content);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_notification));
        builder.setPriority(priority);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Gives bound clients access to the service: the operation methods forward to the service
     * unchanged, and the last three set up event delivery.
     */
    public class NetworkBinder extends Binder {
        public void createTicket(Ticket ticket, String message, int type, ArrayList<File> attachments) {
            NetworkService.this.createTicket(ticket, message, type, attachments);
        }

        public void createTransferRequest(String id, String districtId, File file) {
            NetworkService.this.createTransferRequest(id, districtId, file);
        }

        public void cancelTransferRequest(String id, File file) {
            NetworkService.this.cancelTransferRequest(id, file);
        }

        public void sendMessage(String ticketId, Message message) {
            NetworkService.this.sendMessage(ticketId, message);
        }

        public void addDevice(Device device) {
            NetworkService.this.addDevice(device);
        }

        public void addDeviceInstance(DeviceInstance deviceInstance) {
            NetworkService.this.addDeviceInstance(deviceInstance);
        }

        public void updateDeviceInstance(DeviceInstance deviceInstance) {
            NetworkService.this.updateDeviceInstance(deviceInstance);
        }

        public void removeDeviceInstance(DeviceInstance deviceInstance) {
            NetworkService.this.removeDeviceInstance(deviceInstance);
        }

        public void downloadFile(File file) {
            NetworkService.this.downloadFile(file);
        }

        public void downloadResourceFile(File file) {
            NetworkService.this.downloadResourceFile(file);
        }

        public void downloadSalarySlip(Employee employee, String month, String year) {
            NetworkService.this.downloadSalarySlip(employee, month, year);
        }

        /**
         * Only one listener is kept; a second client calling this replaces the first one's
         * listener for every pending callback too.
         */
        public void setNotifier(ServiceConnection notifier) {
            NetworkService.this.connection = notifier;
        }

        /**
         * Events flow only after both this call and setNotifier; the order between the two does
         * not matter.
         */
        public void onConnected() {
            NetworkService.this.connected = true;
        }

        /**
         * Stops events while keeping the listener, so a later onConnected resumes delivery to the
         * same listener.
         */
        public void onDisconnected() {
            NetworkService.this.connected = false;
        }
    }

    /**
     * Listener for operation results, each identified by one of the codes below.
     */
    public interface ServiceConnection {
        int SUCCESS_CREATE_TICKET = 10001;
        int FAIL_CREATE_TICKET = 10002;
        int SUCCESS_SEND_MESSAGE = 10003;
        int FAIL_SEND_MESSAGE = 10004;
        int SUCCESS_REGISTER_DEVICE = 10005;
        int FAIL_REGISTER_DEVICE = 10006;
        int SUCCESS_ACTIVATE_DEVICE = 10007;
        int SUCCESS_CREATE_TRANSFER_REQUEST = 10008;
        int FAIL_CREATE_TRANSFER_REQUEST = 10009;
        int SUCCESS_CANCEL_TRANSFER_REQUEST = 10010;
        int FAIL_CANCEL_TRANSFER_REQUEST = 10011;
        /**
         * The payload depends on the code: a Ticket from the server for SUCCESS_CREATE_TICKET and
         * SUCCESS_SEND_MESSAGE, the caller's Ticket for FAIL_CREATE_TICKET, the sent Message for
         * FAIL_SEND_MESSAGE, and null for all the others.
         */
        void onEvent(int code, Object object);
    }
}
