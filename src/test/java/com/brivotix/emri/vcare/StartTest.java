/*
 * Starts the app the way the launcher does: it resolves the launcher activity for this package,
 * launches the splash with that intent and answers the phone permission it requests. The tests
 * then check what the splash does next: a new install registers the device and opens login, while
 * a stored user opens the dashboard without registering. A failed registration and a refused
 * permission each end in a dialog.
 */
package com.brivotix.emri.vcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.telephony.TelephonyManager;

import com.brivotix.emri.vcare.helper.PreferenceHelper;

import org.json.JSONArray;
import org.junit.Test;


/**
 * The start (README): launches the launcher activity with the app around it, grants the phone
 * permission when asked and ends on the screen the app opens.
 */
public class StartTest extends AppHost {

    /** Launches the app as the launcher does and answers the phone permission. */
    private SplashActivity start(boolean grant) {
        // setPackage limits resolution to this app's own activities, so the assertion checks this
        // app's launcher entry.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        assertEquals(SplashActivity.class.getName(), launcher.activityInfo.name);
        SplashActivity splash = launch(SplashActivity.class, main);
        deliverStartedServices();
        // The splash must ask for the phone permission before the test can answer it.
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(splash, 6601, grant);
        return splash;
    }

    @Test
    public void newInstallRegistersTheDeviceAndOpensLogin() throws Exception {
        // No serial number can be read here, so the device goes by its phone's id.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        // Grants the permission, then waits for the background registration to mark the device
        // active.
        final SplashActivity splash = start(true);
        waitFor("device registration", () -> PreferenceHelper.isDeviceActive(app));
        // Lets 2000 ms of scheduled work run before reading which screen the splash started.
        idleFor(2000);

        JSONArray devices = server().data().getJSONArray("Devices");
        assertEquals(1, devices.length());
        assertEquals(1, devices.getJSONObject(0).getInt("Type"));
        // The registered id is the one given to the telephony shadow above.
        assertEquals("358240051111110", devices.getJSONObject(0).getString("DeviceId"));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes after starting login, so back does not return to it.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void storedUserOpensTheDashboard() throws Exception {
        signIn(DRIVER, DRIVER_PASSWORD);
        // Marking the device active up front means the splash does not register again; the Devices
        // collection stays empty.
        PreferenceHelper.setDeviceActive(app, true);
        SplashActivity splash = start(true);
        idleFor(2000);

        assertEquals(DashboardActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, server().data().getJSONArray("Devices").length());
    }

    @Test
    public void failedRegistrationShowsTheDialog() throws Exception {
        // Without a Devices collection the server cannot store the registration, so the splash
        // ends in its failure dialog.
        server().data().remove("Devices");
        start(true);
        waitFor("the registration failure", () -> dialogMessage() != null);
        assertTrue(dialogMessage().startsWith("V Care failed to register the device."));
    }

    @Test
    public void refusedPhonePermissionShowsTheDialog() {
        // Refusing the phone permission shows the app's permission dialog, without any waiting.
        start(false);
        assertTrue(dialogMessage().startsWith("V Care requires the \"Phone\" permission"));
    }
}
