/*
 * Shows the home grid of feature tiles for the stored user and links the screen to NetworkService
 * for push-token registration and logout. onCreate reads the stored user and returns to
 * LoginActivity if there is none. Otherwise it fills the list that initializeComponents made and
 * gave to the grid: five tiles always, plus up to three more chosen by the employee's role name.
 * bindEvents builds the service callbacks and a tile click handler that opens an activity chosen
 * by the tile's name. The service is bound in onStart and unbound in onStop; once connected, the
 * device token is registered for the employee, and logout removes it before clearing the stored
 * session.
 */
package com.brivotix.emri.vcare;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;

import com.brivotix.android.library.Activity;
import com.brivotix.emri.vcare.adapter.FeatureAdapter;
import com.brivotix.emri.vcare.helper.Helper;
import com.brivotix.emri.vcare.helper.PreferenceHelper;
import com.brivotix.emri.vcare.model.DeviceInstance;
import com.brivotix.emri.vcare.model.Feature;
import com.brivotix.emri.vcare.model.User;
import com.brivotix.emri.vcare.networking.NetworkService;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;

public class DashboardActivity extends Activity {
    private GridView gridFeatures;
    /**
     * Backing list shared with featureAdapter. onCreate adds the tiles and then refreshes the
     * adapter, and the click handler reads entries by position.
     */
    private ArrayList<Feature> features;
    private FeatureAdapter featureAdapter;
    private User user;
    private ServiceConnection networkConnection;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; logout checks it to
     * decide whether the device instance can be removed remotely.
     */
    private NetworkService.NetworkBinder networkBinder;
    /**
     * Notifier handed to the binder on connect and detached on disconnect; its onEvent ignores
     * every event.
     */
    private NetworkService.ServiceConnection serviceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        this.setTitle("");
        this.shouldShowBackButton(false);

        // A null user means no session is stored. The same flags and user context are cleared here
        // as on logout, and the return stops tile setup so nothing below reads user.
        user = PreferenceHelper.getUserContext(context);
        if (user == null) {
            PreferenceHelper.setDeviceInstanceActive(context, false);
            PreferenceHelper.setDeviceActive(context, false);
            PreferenceHelper.removeUserContext(context);
            Intent intent = new Intent(context, LoginActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing LoginActivity in the
            // task instead of stacking a new one over them.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        // features is only assigned in initializeComponents, so that method must have run before
        // these adds. The five base tiles always take positions 0 to 4 in this order, and role
        // tiles follow them.
        features.add(new Feature(R.drawable.ic_person, "Profile"));
        features.add(new Feature(R.drawable.ic_insurance, "Insurance"));
        features.add(new Feature(R.drawable.ic_leave, "Leaves"));
        features.add(new Feature(R.drawable.ic_pay_slip, "Pay Slip"));
        features.add(new Feature(R.drawable.ic_pf, "PF"));

        // Role names are compared exactly, including case. For example, a Driver matches all three
        // lists and gets eight tiles, an ERO gets only Uniform, a Trainer only Support, and a user
        // with no employee or role keeps just the five base tiles.
        if (user.employee != null &&
                user.employee.role != null &&
                (user.employee.role.name.equals("Captain") ||
                        user.employee.role.name.equals("Data Entry Operator") ||
                        user.employee.role.name.equals("Driver") ||
                        user.employee.role.name.equals("EME") ||
                        user.employee.role.name.equals("EMT") ||
                        user.employee.role.name.equals("Laboratory Technician") ||
                        user.employee.role.name.equals("Medical Officer") ||
                        user.employee.role.name.equals("Outreach Counsellor") ||
                        user.employee.role.name.equals("Paramedic") ||
                        user.employee.role.name.equals("Pharmacist") ||
                        user.employee.role.name.equals("Pilot") ||
                        user.employee.role.name.equals("PM") ||
                        user.employee.role.name.equals("Project Coordinator") ||
                        user.employee.role.name.equals("Trainer"))) {
            features.add(new Feature(R.drawable.ic_ticket, "Support"));
        }

        // Transfer roles differ from the Support roles: Telephonic Counsellor is added, and Data
        // Entry Operator, EME, PM, Project Coordinator and Trainer are left out.
        if (user.employee != null &&
                user.employee.role != null &&
                (user.employee.role.name.equals("Captain") ||
                        user.employee.role.name.equals("Driver") ||
                        user.employee.role.name.equals("EMT") ||
                        user.employee.role.name.equals("EMT") ||
                        user.employee.role.name.equals("Laboratory Technician") ||
                        user.employee.role.name.equals("Medical Officer") ||
                        user.employee.role.name.equals("Outreach Counsellor") ||
                        user.employee.role.name.equals("Paramedic") ||
                        user.employee.role.name.equals("Pharmacist") ||
                        user.employee.role.name.equals("Pilot") ||
                        user.employee.role.name.equals("Telephonic Counsellor"))) {
            features.add(new Feature(R.drawable.ic_transfer, "Transfer"));
        }

        // Uniform roles are the Transfer roles plus ERO and PCO.
        if (user.employee != null &&
                user.employee.role != null &&
                (user.employee.role.name.equals("Captain") ||
                        user.employee.role.name.equals("Driver") ||
                        user.employee.role.name.equals("EMT") ||
                        user.employee.role.name.equals("ERO") ||
                        user.employee.role.name.equals("Laboratory Technician") ||
                        user.employee.role.name.equals("Medical Officer") ||
                        user.employee.role.name.equals("Outreach Counsellor") ||
                        user.employee.role.name.equals("Paramedic") ||
                        user.employee.role.name.equals("PCO") ||
                        user.employee.role.name.equals("Pharmacist") ||
                        user.employee.role.name.equals("Pilot") ||
                        user.employee.role.name.equals("Telephonic Counsellor"))) {
            features.add(new Feature(R.drawable.ic_uniform, "Uniform"));
        }

        // One refresh after all adds is enough, because the adapter wraps this same list instance.
        featureAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initializeComponents() {
        super.initializeComponents();
        gridFeatures = (GridView) findViewById(R.id.gridFeatures);

        features = new ArrayList<>();
        // The adapter receives the list that onCreate fills later, so those adds appear once
        // notifyDataSetChanged is called.
        featureAdapter = new FeatureAdapter(context, features);
        gridFeatures.setAdapter(featureAdapter);
    }

    @Override
    protected void bindEvents() {
        super.bindEvents();

        networkConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The notifier lets the service report events. serviceConnection is assigned
                // further down in bindEvents and is read only when this callback runs after
                // bindService in onStart.
                networkBinder = (NetworkService.NetworkBinder) service;
                if (networkBinder != null) {
                    networkBinder.onConnected();
                    networkBinder.setNotifier(serviceConnection);
                }

                // The cached token is preferred. Only when it is empty is the Firebase token
                // fetched, and it is cached only if non-empty, so a token not yet issued is tried
                // again on the next connect.
                String deviceToken = PreferenceHelper.getDeviceToken(context);
                if(TextUtils.isEmpty(deviceToken)){
                    deviceToken = FirebaseInstanceId.getInstance().getToken();
                    if(!TextUtils.isEmpty(deviceToken))
                        PreferenceHelper.setDeviceToken(context, deviceToken);
                }
                // Registration runs at most once per session. It is skipped when offline, unbound,
                // without a token or already flagged active, and that flag is cleared only on
                // logout or a missing user.
                if (!isNetworkReady() || networkBinder == null || TextUtils.isEmpty(deviceToken) || PreferenceHelper.isDeviceInstanceActive(context))
                    return;

                // Ties this device's identifier and push token to the employee; logout builds the
                // same three values to remove the instance.
                DeviceInstance deviceInstance = new DeviceInstance();
                deviceInstance.deviceId = Helper.getDeviceUniqueIdentifier(context);
                deviceInstance.employeeId = user.employeeId;
                deviceInstance.instanceId = deviceToken;

                networkBinder.addDeviceInstance(deviceInstance);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the binder makes logout skip remote removal while the service is gone.
                networkBinder.onDisconnected();
                networkBinder.setNotifier(null);
                networkBinder = null;
            }
        };

        serviceConnection = new NetworkService.ServiceConnection() {
            @Override
            public void onEvent(final int type, final Object data) {
            }
        };

        FeatureAdapter.ClickListener clickListener = new FeatureAdapter.ClickListener() {
            @Override
            public void onClick(int position) {
                    // Dispatch is by tile name, not position, so role tiles can be present or
                    // absent without shifting targets; a name with no case does nothing.
                    switch(features.get(position).name){
                        case "Profile":
                            Intent intentProfile = new Intent(DashboardActivity.this.context, ProfileActivity.class);
                            startActivity(intentProfile);
                            break;
                        case "Insurance":
                            Intent intentInsurance = new Intent(DashboardActivity.this.context, InsuranceActivity.class);
                            startActivity(intentInsurance);
                            break;
                        case "Leaves":
                            Intent intentLeave = new Intent(DashboardActivity.this.context, LeaveActivity.class);
                            startActivity(intentLeave);
                            break;
                        case "Pay Slip":
                            Intent intentPaySlip = new Intent(DashboardActivity.this.context, PaySlipActivity.class);
                            startActivity(intentPaySlip);
                            break;
                        case "PF":
                            Intent intentProvidentFund = new Intent(DashboardActivity.this.context, ProvidentFundActivity.class);
                            startActivity(intentProvidentFund);
                            break;
                        case "Support":
                            Intent intentSupport = new Intent(DashboardActivity.this.context, SupportActivity.class);
                            startActivity(intentSupport);
                            break;
                        case "Transfer":
                            Intent intentTransferRequest = new Intent(DashboardActivity.this.context, TransferRequestActivity.class);
                            startActivity(intentTransferRequest);
                            break;
                        case "Uniform":
                            Intent intentUniform = new Intent(DashboardActivity.this.context, UniformActivity.class);
                            startActivity(intentUniform);
                            break;
                    }
            }
        };

        featureAdapter.setClickListener(clickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The service is bound on every start and unbound on every stop, pairing the binding with
        // the visible lifetime. BIND_IMPORTANT marks the service as important to this client.
        bindService(new Intent(context, NetworkService.class), networkConnection, Context.BIND_IMPORTANT);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(networkConnection);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.navigation, menu);
        // The menu is inflated first, and super supplies the return value.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuAbout:
                Intent intentAbout = new Intent(context, AboutActivity.class);
                startActivity(intentAbout);
                // About breaks out to super.onOptionsItemSelected rather than returning true as
                // the other items do.
                break;

            case R.id.menuLogout:

                // Logout is refused while offline so that the device instance can be removed
                // remotely before the local session is cleared.
                if (!isNetworkReady()) {
                    notifySimple("Internet not available");
                    return true;
                }

                String deviceToken = PreferenceHelper.getDeviceToken(context);
                if(TextUtils.isEmpty(deviceToken)){
                    deviceToken = FirebaseInstanceId.getInstance().getToken();
                    if(!TextUtils.isEmpty(deviceToken))
                        PreferenceHelper.setDeviceToken(context, deviceToken);
                }
                // Remote removal is attempted only when the service is bound and the instance is
                // flagged active; either way the local state is cleared below.
                if (networkBinder != null && !TextUtils.isEmpty(deviceToken) && PreferenceHelper.isDeviceInstanceActive(context)) {
                    DeviceInstance deviceInstance = new DeviceInstance();
                    deviceInstance.deviceId = Helper.getDeviceUniqueIdentifier(context);
                    deviceInstance.employeeId = user.employeeId;
                    deviceInstance.instanceId = deviceToken;

                    networkBinder.removeDeviceInstance(deviceInstance);
                }

                // Clears the same flags and user as the no-user path in onCreate, then returns to
                // login with CLEAR_TOP and closes the dashboard.
                PreferenceHelper.setDeviceInstanceActive(context, false);
                PreferenceHelper.setDeviceActive(context, false);
                PreferenceHelper.removeUserContext(context);
                Intent intentLogout = new Intent(context, LoginActivity.class);
                intentLogout.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentLogout);
                finish();
                return true;

            case R.id.menuSettings:
                Intent intentSettings = new Intent(context, SettingsActivity.class);
                startActivity(intentSettings);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
