/*
 * Runs start-up before routing the user to login or the dashboard. onStart binds to
 * NetworkService. Once it connects, the activity registers itself as the service's notifier and
 * requests the phone-state permission. When the permission is granted, registerDevice either skips
 * registration for an already active device or asks the service to add one. The service reports
 * the result through onEvent. Success schedules the navigation runnable after a delay, and a
 * missing network, a refused permission or failed registration shows a dialog that closes the app
 * screen.
 */
package com.brivotix.emri.vcare;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;

import com.crashlytics.android.Crashlytics;
import com.brivotix.android.library.Activity;
import com.brivotix.emri.vcare.helper.Helper;
import com.brivotix.emri.vcare.helper.PreferenceHelper;
import com.brivotix.emri.vcare.model.Device;
import com.brivotix.emri.vcare.networking.NetworkService;

public class SplashActivity extends Activity {
    /**
     * serviceConnection receives result codes from the service, while networkConnection is the
     * platform binding that supplies the binder.
     */
    private NetworkService.ServiceConnection serviceConnection;
    private ServiceConnection networkConnection;

    private NetworkService.NetworkBinder networkBinder;

    private Handler handler;

    private Runnable runnable;
    /**
     * Gates the delayed navigation. onPause clears it, and every path that posts the runnable sets
     * it back to true first.
     */
    private boolean shouldProceed = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        //Init handler
        handler = new Handler();

        //Init runnable
        runnable = new Runnable() {
            @Override
            public void run() {
                // If the screen was paused after the runnable was posted, the flag is false and no
                // navigation happens. Otherwise it opens login when no user context is stored, or
                // the dashboard when one is. Finishing afterwards keeps back navigation from
                // returning to the splash screen.
                if (shouldProceed) {
                    if (!PreferenceHelper.hasUserContext(context)) {
                        Intent loginIntent = new Intent(context, LoginActivity.class);

                        startActivity(loginIntent);
                        finish();
                    } else {
                        Intent dashboardIntent = new Intent(context, DashboardActivity.class);

                        startActivity(dashboardIntent);
                        finish();
                    }
                }
            }
        };
    }

    @Override
    protected void bindEvents() {
        super.bindEvents();

        serviceConnection = new NetworkService.ServiceConnection() {
            @Override
            public void onEvent(int code, Object result) {
                switch (code) {
                    // Device registration complete
                    case SUCCESS_REGISTER_DEVICE:
                        Crashlytics.log("Device registered successfully");

                        // Reset before posting because an earlier onPause may have cleared it.
                        shouldProceed = true;

                        // Waits 1000 ms after a fresh registration, compared with 1500 ms on the
                        // already-active path in registerDevice.
                        handler.postDelayed(runnable, 1000);
                        break;
                    // Device registration failed
                    case FAIL_REGISTER_DEVICE:
                        Crashlytics.log("Device failed to register device");

                        AlertDialog.Builder dialogConnectionFailed = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
                        dialogConnectionFailed.setMessage("V Care failed to register the device. Please try again later or contact us if this error persists.");
                        dialogConnectionFailed.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                finish();
                            }
                        });
                        dialogConnectionFailed.setCancelable(false);
                        if (!isFinishing()) {
                            dialogConnectionFailed.show();
                        }
                        break;
                }
            }
        };

        networkConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast to the service's own type. Registration is started only when
                // that binder is present.
                networkBinder = (NetworkService.NetworkBinder) service;

                if (networkBinder != null) {
                    networkBinder.onConnected();

                    // The notifier is attached before the permission flow can reach addDevice, so
                    // the registration result has somewhere to arrive.
                    networkBinder.setNotifier(serviceConnection);

                    //Request phone state permission, then register device
                    checkAndRequestPermission(6601, Manifest.permission.READ_PHONE_STATE);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Cleared so a later registerDevice would not use a binder from a service that has
                // gone away.
                networkBinder = null;
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Prevents a runnable that is still pending from opening another screen while this one is
        // in the background. In the code shown, nothing re-posts the runnable on resume.
        shouldProceed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        //Bind to network service
        Intent intent = new Intent(context, NetworkService.class);
        // Bound on every start and unbound in onStop. Each new connection calls onServiceConnected
        // again, which repeats the permission request and registration.
        bindService(intent, networkConnection, BIND_IMPORTANT);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A restart binds again and posts the runnable anew, so the pending one goes.
        handler.removeCallbacks(runnable);
        unbindService(networkConnection);
    }

    @Override
    protected void onPermissionGranted(int requestCode, String permission) {
        super.onPermissionGranted(requestCode, permission);

        switch (requestCode) {
            case 6601:
                // Registration proceeds only after the phone-state permission is granted.
                registerDevice();
                break;
        }
    }

    @Override
    protected void onPermissionDenied(int requestCode, String permission) {
        super.onPermissionDenied(requestCode, permission);

        switch (requestCode) {
            case 6601:
                // A plain refusal leaves no way to continue, so OK closes the screen.
                AlertDialog.Builder dialogPhoneDenied = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
                dialogPhoneDenied.setMessage("V Care requires the \"Phone\" permission to make device compatible and cannot function without it.");
                dialogPhoneDenied.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        finish();
                    }
                });
                dialogPhoneDenied.setCancelable(false);
                if (!isFinishing()) {
                    dialogPhoneDenied.show();
                }
                break;
        }
    }

    @Override
    protected void onPermissionDisabled(int requestCode, String permission) {
        super.onPermissionDisabled(requestCode, permission);

        switch (requestCode) {
            case 6601:
                // In this case, instead of asking again, YES opens this app's system details page
                // so the permission can be enabled there, with request code 6501. NO closes the
                // screen.
                AlertDialog.Builder dialogPhoneDisabled = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
                dialogPhoneDisabled.setMessage("V Care requires the \"Phone\" permission to make device compatible and cannot function without it. Do you want to allow it?");
                dialogPhoneDisabled.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Intent allowPhoneIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        allowPhoneIntent.setData(Uri.fromParts("package", getPackageName(), null));

                        startActivityForResult(allowPhoneIntent, 6501);
                    }
                });
                dialogPhoneDisabled.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        finish();
                    }
                });
                dialogPhoneDisabled.setCancelable(false);
                if (!isFinishing()) {
                    dialogPhoneDisabled.show();
                }
                break;
        }
    }

    private void registerDevice() {
        //Register device if network available
        if (!isNetworkReady()) {
            AlertDialog.Builder dialogNoInternet = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
            dialogNoInternet.setMessage("V Care requires an active internet connection to function. Please enable WiFi or Mobile Data in order for V Care to function correctly.");
            dialogNoInternet.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    finish();
                }
            });
            dialogNoInternet.setCancelable(false);
            if (!isFinishing()) {
                dialogNoInternet.show();
            }
        } else {
            //Check if device is active
            if (PreferenceHelper.isDeviceActive(context)) {
                Crashlytics.log("Device registration not needed");

                shouldProceed = true;

                handler.postDelayed(runnable, 1500);
            } else {
                //If not proceed to add device
                Device device = new Device();
                // Describes this device using a fixed type value and the identifier, manufacturer,
                // model and build reported by Helper.
                device.type = 1;
                device.deviceId = Helper.getDeviceUniqueIdentifier(context);
                device.manufacturer = Helper.getDeviceManufacturer();
                device.model = Helper.getDeviceModel();
                device.build = Helper.getDeviceBuild();

                // Uses the binder directly, so this method must only run after onServiceConnected
                // has stored it. The outcome arrives later through onEvent as SUCCESS_REGISTER_DEVICE
                // or FAIL_REGISTER_DEVICE, not as a return value.
                networkBinder.addDevice(device);

                Crashlytics.log("Device registration needed");
            }
        }
    }
}
