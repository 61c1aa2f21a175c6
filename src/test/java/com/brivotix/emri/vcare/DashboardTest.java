package com.brivotix.emri.vcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.brivotix.emri.vcare.communication.MessagingInstanceService;
import com.brivotix.emri.vcare.helper.PreferenceHelper;
import com.brivotix.emri.vcare.model.Feature;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 4, 5 and 22: the dashboard, log out and the push token refresh. */
public class DashboardTest extends AppHost {

    private static String tiles(DashboardActivity dashboard) {
        ListAdapter adapter = ((GridView) dashboard.findViewById(R.id.gridFeatures)).getAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.append(i == 0 ? "" : ",").append(((Feature) adapter.getItem(i)).name);
        }
        return names.toString();
    }

    private JSONObject onlyInstance() throws Exception {
        JSONArray instances = server().data().getJSONArray("DeviceInstances");
        assertEquals(1, instances.length());
        return instances.getJSONObject(0);
    }

    @Test
    public void driverGetsEveryTileAndRegistersThePushToken() throws Exception {
        signIn(DRIVER, DRIVER_PASSWORD);
        DashboardActivity dashboard = launch(DashboardActivity.class);
        assertEquals("Profile,Insurance,Leaves,Pay Slip,PF,Support,Transfer,Uniform", tiles(dashboard));

        waitFor("the push token registration", () -> PreferenceHelper.isDeviceInstanceActive(app));
        JSONObject instance = onlyInstance();
        assertEquals("EMP-1001", instance.getString("EmployeeId"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), instance.getString("InstanceId"));

        GridView grid = dashboard.findViewById(R.id.gridFeatures);
        grid.getAdapter().getView(6, null, grid).performClick();
        assertEquals(TransferRequestActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eroGetsTheBaseTilesAndUniform() throws Exception {
        signIn(ERO, ERO_PASSWORD);
        assertEquals("Profile,Insurance,Leaves,Pay Slip,PF,Uniform", tiles(launch(DashboardActivity.class)));
    }

    @Test
    public void noStoredUserGoesBackToLogin() {
        // On a device a screen that finishes in onCreate is not started.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).create().get();
        assertTrue(dashboard.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutRemovesTheDeviceInstanceAndClearsTheSession() throws Exception {
        signIn(DRIVER, DRIVER_PASSWORD);
        DashboardActivity dashboard = launch(DashboardActivity.class);
        waitFor("the push token registration", () -> PreferenceHelper.isDeviceInstanceActive(app));

        shadowOf(dashboard).clickMenuItem(R.id.menuLogout);
        assertFalse(PreferenceHelper.hasUserContext(app));
        assertEquals(LoginActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        waitFor("the instance removal", () -> server().data().getJSONArray("DeviceInstances").length() == 0);
    }

    @Test
    public void menuOpensSettingsAndAbout() throws Exception {
        signIn(ERO, ERO_PASSWORD);
        DashboardActivity dashboard = launch(DashboardActivity.class);
        shadowOf(dashboard).clickMenuItem(R.id.menuSettings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        shadowOf(dashboard).clickMenuItem(R.id.menuAbout);
        assertEquals(AboutActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tokenRefreshUpdatesTheInstanceOfAnActiveDevice() throws Exception {
        signIn(DRIVER, DRIVER_PASSWORD);
        PreferenceHelper.setDeviceActive(app, true);
        MessagingInstanceService service = Robolectric.buildService(MessagingInstanceService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().get();
        service.onTokenRefresh();

        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, PreferenceHelper.getDeviceToken(app));
        waitFor("the instance update", () -> PreferenceHelper.isDeviceInstanceActive(app));
        assertEquals(token, onlyInstance().getString("InstanceId"));

        // Once registered, a refresh still reaches the server, which held an older token.
        onlyInstance().put("InstanceId", "older-token");
        service.onTokenRefresh();
        waitFor("the second update", () -> onlyInstance().getString("InstanceId").equals(token));
    }

    @Test
    public void tokenRefreshOnlyStoresTheTokenWithoutAnActiveDevice() throws Exception {
        signIn(DRIVER, DRIVER_PASSWORD);
        Robolectric.buildService(MessagingInstanceService.class).create().get().onTokenRefresh();
        idleFor(500);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), PreferenceHelper.getDeviceToken(app));
        assertEquals(0, server().data().getJSONArray("DeviceInstances").length());
    }
}
