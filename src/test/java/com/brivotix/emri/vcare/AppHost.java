package com.brivotix.emri.vcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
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

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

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
        // Each test has a new external storage folder; FileProvider keeps the roots it found first.
        Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        networkService = Robolectric.buildService(NetworkService.class).create().get();
        messagingInterfaceService = Robolectric.buildService(MessagingInterfaceService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, NetworkService.class),
                new ComponentName(app, NetworkService.class), networkService.onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MessagingInterfaceService.class),
                new ComponentName(app, MessagingInterfaceService.class), messagingInterfaceService.onBind(new Intent()));
    }

    /** Lets the app's background work end inside its own test, then forgets the session. */
    @After
    public void stopHost() throws Exception {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("the background work", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        PreferenceHelper.removeUserContext(app);
    }

    static VCareServer server() {
        return server;
    }

    /** Takes the stub server away; the next test starts another. */
    protected static void stopServer() {
        server.stop();
        server = null;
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

    /** Hands each intent the app started a service with to that service, as the system does. */
    protected void deliverStartedServices() {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(MessagingInterfaceService.class.getName())) {
                messagingInterfaceService.onStartCommand(intent, 0, 1);
            } else {
                networkService.onStartCommand(intent, 0, 1);
            }
        }
        idle();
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

    /** Answers the activity's document picker with a new file of that name, as a user's pick. */
    protected File pick(android.app.Activity activity, String name, String content) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return file;
    }

    /** A row of the list, laid out as on a screen tall enough to show it. */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the first link in the text, as a user would. */
    protected static void tapLink(TextView view) {
        Spanned text = (Spanned) view.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view);
    }

    /** The notification with that id, or null. */
    protected Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The text of the notification with that id, or "". */
    protected String notificationText(int id) {
        Notification notification = notification(id);
        return notification == null ? "" : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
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
