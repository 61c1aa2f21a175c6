/*
 * Sets up process-wide state once when the app starts: crash reporting, AppCompat vector drawable
 * support, two services, and on Android 8.0 and later the notification channel that the app's
 * notifications must name.
 */
package com.brivotix.emri.vcare;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AppCompatDelegate;

import com.crashlytics.android.Crashlytics;
import com.brivotix.emri.vcare.communication.MessagingInterfaceService;
import com.brivotix.emri.vcare.networking.NetworkService;

import io.fabric.sdk.android.Fabric;

/**
 * VCareApplication Class
 * Implements the VCareApplication interface functionality
 */

public class VCareApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Initialised first so that crashes in the steps below are reported.
        Fabric.with(this, new Crashlytics());

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Started on every process launch; starting a service that is already running only
        // delivers another start command to it. Android 8.0 and later refuse the start when the
        // process is launched in the background (a push, a broadcast); the screens then bind
        // NetworkService and a ticket push starts MessagingInterfaceService itself.
        try
        {
            startService(new Intent(this, NetworkService.class));
            startService(new Intent(this, MessagingInterfaceService.class));
        }
        catch (IllegalStateException e)
        {
            Crashlytics.logException(e);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (notificationManager != null)
            {
                // Notifications must carry the id v_care_notifications to land on this channel;
                // IMPORTANCE_HIGH lets them play sound and appear as heads-up.
                NotificationChannel notificationChannel = new NotificationChannel("v_care_notifications", "V Care", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription("General Notifications");
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(true);

                AudioAttributes.Builder builder = new AudioAttributes.Builder();
                builder.setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT);
                builder.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);
                builder.setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED);

                // The sound comes from the raw resource named notification in this package. Once
                // the channel exists on a device, re-creating it with a changed sound or
                // importance does not change it there.
                notificationChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/notification"), builder.build());
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }
}
