package com.brivotix.emri.vcare;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.brivotix.emri.vcare.communication.MessagingInterfaceService;
import com.brivotix.emri.vcare.helper.Helper;
import com.brivotix.emri.vcare.helper.PreferenceHelper;
import com.brivotix.emri.vcare.networking.NetworkService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;

import java.util.concurrent.Callable;

import stub.VCareServer;

/**
 * The host side of a test: the stub server on the port the build points the app at, and the
 * system's part for the app's services (Robolectric binds no real service by itself).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    static final String DRIVER = "E1001";
    static final String DRIVER_PASSWORD = "driver@123";
    static final String ERO = "E2002";
    static final String ERO_PASSWORD = "ero@123";

    private static VCareServer server;

    protected Application app;
    protected NetworkService networkService;
    protected MessagingInterfaceService messagingInterfaceService;

    @Before
    public void startHost() throws Exception {
        if (server == null) {
            server = new VCareServer(Integer.parseInt(System.getProperty("vcare.stub.port")));
            server.start();
        }
        server.reset();
        app = RuntimeEnvironment.getApplication();
        networkService = Robolectric.buildService(NetworkService.class).create().get();
        messagingInterfaceService = Robolectric.buildService(MessagingInterfaceService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, NetworkService.class),
                new ComponentName(app, NetworkService.class), networkService.onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MessagingInterfaceService.class),
                new ComponentName(app, MessagingInterfaceService.class), messagingInterfaceService.onBind(new Intent()));
    }

    @After
    public void clearStorage() {
        PreferenceHelper.removeUserContext(app);
    }

    static VCareServer server() {
        return server;
    }

    /** Signs the employee in through the core service and stores the user, as LoginActivity does. */
    protected void signIn(String publicId, String password) throws Exception {
        PreferenceHelper.setUserContext(app, Helper.getCoreRetrofit().authenticateUser(publicId, password, true).execute().body());
    }

    /** Creates, starts and shows an activity, then lets its bindings and first calls settle. */
    protected <T extends android.app.Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    protected <T extends android.app.Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app, type));
    }

    /** Lets the user grant or refuse the permission the activity asked for last. */
    protected void answerPermission(android.app.Activity activity, int requestCode, boolean grant) {
        String permission = shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
        if (grant) {
            shadowOf(app).grantPermissions(permission);
        }
        activity.onRequestPermissionsResult(requestCode, new String[]{permission},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper, running what falls due. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 10000;
        main.idle();
        while (!condition.call()) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                fail("Timed out waiting for " + what);
            }
            main.poll(Math.min(left, 100));
            main.idle();
        }
    }

    /** The message of the dialog shown last, or null. */
    protected static String dialogMessage() {
        if (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) {
            return null;
        }
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    protected static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
