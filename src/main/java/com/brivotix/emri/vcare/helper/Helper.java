/*
 * Static utilities for the app. It builds Retrofit service clients against the base URLs in
 * Constants, turns picked content or file URIs into filesystem paths and attachment descriptions,
 * and finds an app directory on external storage. It also computes whole-day date differences and
 * looks up device identity. getAttachmentFromUri builds on getPathFromUri and inherits its
 * empty-path result when a URI cannot be resolved. No state is shared; each call builds its own
 * client or reads the platform afresh.
 */
package com.brivotix.emri.vcare.helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.brivotix.emri.vcare.networking.CommunicationService;
import com.brivotix.emri.vcare.networking.CoreService;
import com.brivotix.emri.vcare.networking.FinanceService;
import com.brivotix.emri.vcare.networking.FleetService;
import com.brivotix.emri.vcare.networking.ManagementService;
import com.brivotix.emri.vcare.networking.ResourceService;
import com.brivotix.emri.vcare.networking.SupportService;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class Helper extends com.brivotix.android.library.Helper {

    /**
     * Builds a fresh OkHttp client and Retrofit instance on every call. A caller that wants to
     * reuse a client must keep the returned service. The other service factories below follow the
     * same recipe and change only the base URL and the interface.
     */
    public static CoreService getCoreRetrofit() {
        // Both timeouts are 600 seconds, ten minutes, before a slow connect or read fails the
        // call.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(600, TimeUnit.SECONDS)
                .connectTimeout(600, TimeUnit.SECONDS).build();
        // The scalars converter makes request bodies and responses plain strings or primitives, so
        // any JSON parsing is left to the caller.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constants.CORE_SERVICE_HOST)
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(okHttpClient).build();
        return retrofit.create(CoreService.class);
    }

    public static ManagementService getManagementRetrofit() {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(600, TimeUnit.SECONDS)
                .connectTimeout(600, TimeUnit.SECONDS).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constants.MANAGEMENT_SERVICE_HOST)
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(okHttpClient).build();
        return retrofit.create(ManagementService.class);
    }

    public static CommunicationService getCommunicationRetrofit() {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(600, TimeUnit.SECONDS)
                .connectTimeout(600, TimeUnit.SECONDS).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constants.COMMUNICATION_SERVICE_HOST)
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(okHttpClient).build();
        return retrofit.create(CommunicationService.class);
    }

    public static FinanceService getFinanceRetrofit() {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(600, TimeUnit.SECONDS)
                .connectTimeout(600, TimeUnit.SECONDS).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constants.FINANCE_SERVICE_HOST)
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(okHttpClient).build();
        return retrofit.create(FinanceService.class);
    }

    public static FleetService getFleetRetrofit() {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(600, TimeUnit.SECONDS)
                .connectTimeout(600, TimeUnit.SECONDS).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constants.FLEET_SERVICE_HOST)
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(okHttpClient).build();
        return retrofit.create(FleetService.class);
    }

    public static ResourceService getResourceRetrofit() {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(600, TimeUnit.SECONDS)
                .connectTimeout(600, TimeUnit.SECONDS).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constants.RESOURCE_SERVICE_HOST)
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(okHttpClient).build();
        return retrofit.create(ResourceService.class);
    }

    public static SupportService getSupportRetrofit() {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(600, TimeUnit.SECONDS)
                .connectTimeout(600, TimeUnit.SECONDS).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constants.SUPPORT_SERVICE_HOST)
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(okHttpClient).build();
        return retrofit.create(SupportService.class);
    }

    /**
     * Returns an empty string for any scheme other than content or file, and when the content
     * query yields no rows.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        String path = "";
        // Content URIs go through the content resolver and request only the media DATA column,
        // which holds the file path for media-store entries.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            String [] projection = {
                    MediaStore.Images.Media.DATA
            };
            try {
                cursor = context.getContentResolver().query(uri,
                        projection,
                        null,
                        null,
                        null);
                // A null or empty cursor leaves path as the empty string instead of failing.
                if (cursor != null && cursor.getCount()>0) {
                    if (cursor.moveToFirst()) {
                        // Throws IllegalArgumentException if the provider lacks the DATA column;
                        // the finally block still closes the cursor.
                        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        path = cursor.getString(columnIndex);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            path = uri.getPath();
        }
        return path;
    }

    /**
     * Describes a picked document as an attachment: its name, its type and "file:" + its path, the
     * form NetworkService reads the path back from.
     */
    public static com.brivotix.emri.vcare.model.File getAttachmentFromUri(Context context, Uri uri) {
        // An unresolvable URI yields an empty path here, which gives an empty name and a location
        // of just "file:".
        File picked = new File(getPathFromUri(context, uri));
        com.brivotix.emri.vcare.model.File attachment = new com.brivotix.emri.vcare.model.File();
        attachment.name = picked.getName();
        attachment.location = "file:" + picked.getPath();
        String type = IO.getFileType(context, picked);
        // A null type lookup falls back to the generic binary content type.
        attachment.contentType = type != null ? type : "application/octet-stream";
        return attachment;
    }

    /**
     * Returns the app directory under the external storage root, creating it if needed. The result
     * is an empty string when storage is not mounted, creation fails or anything throws.
     */
    public static String getDataStorePath(boolean isCacheDir) {
        String path = "";
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // The cache directory gets a dot-prefixed name so it is hidden; the other
                // directory gets a visible name.
                path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                        + (isCacheDir ? ".v-care" : "v-care");

                File appStore = new File(path);

                // Only a newly created directory gets the .nomedia marker; an existing directory
                // is returned without checking for one.
                if (!appStore.exists()) {
                    boolean storeCreated = appStore.mkdirs();
                    if (storeCreated) {
                        boolean noMedia = true;
                        // The .nomedia file tells the media scanner to skip the cache directory's
                        // files. If the marker cannot be created, the result is empty even though
                        // the directory now exists.
                        if (isCacheDir) {
                            noMedia = new File(appStore, ".nomedia").createNewFile();
                        }
                        if (noMedia) {
                            path = appStore.getAbsolutePath();
                        } else {
                            path = "";
                        }
                    } else {
                        path = "";
                    }
                } else {
                    path = appStore.getAbsolutePath();
                }
            }
        } catch (Exception e) {
            // Any exception is logged to Crashlytics and turned into an empty path.
            e.printStackTrace();
            Crashlytics.logException(e);
            path = "";
        }
        return path;
    }

    /**
     * Whole days from date1 to date2, truncated toward zero: 36 hours apart gives 129,600,000 /
     * 86,400,000 = 1, and date2 36 hours earlier than date1 gives -1.
     */
    public static long getDifferenceInDays(Date date1, Date date2) {
        long difference = date2.getTime() - date1.getTime();
        // The int product 86,400,000 stays well under the int limit, so it does not overflow
        // before the long division.
        return difference / (1000 * 60 * 60 * 24);
    }

    /**
     * Tries the hardware serial first, then the telephony device id, then the literal "unknown",
     * so a returned value is never null or empty.
     */
    public static String getDeviceUniqueIdentifier(Context context) {
        String identifier = null;
        try {
            // android.os.SystemProperties is a hidden platform class, so it is reached through
            // reflection; any failure is logged and falls through to the telephony lookup.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method method = systemProperties.getMethod("get", String.class, String.class);
            // get is static, so the receiver argument is ignored; the empty-string default sends a
            // missing ro.serialno to the fallback.
            identifier = (String) method.invoke(systemProperties, "ro.serialno", "");
        } catch (Exception exception) {
            exception.printStackTrace();
            Crashlytics.logException(exception);
        }
        if (TextUtils.isEmpty(identifier)) {
            TelephonyManager telephonyManager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);

            // A null manager skips straight to the "unknown" fallback.
            if (telephonyManager != null)
                identifier = telephonyManager.getDeviceId();
            if (TextUtils.isEmpty(identifier))
                identifier = "unknown";
        }
        return identifier;
    }

    /**
     * These getters return the platform Build values with no fallback.
     */
    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceBuild() {
        return Build.VERSION.RELEASE;
    }
}
