/*
 * When Firebase reports a refreshed instance token, stores it in preferences and, if the device is
 * active and a user is signed in, binds to NetworkService to upload it. The upload runs inside the
 * ServiceConnection once the binder arrives, joining the stored token with the device identifier
 * and the user's employee id. The action field must be set to ACTION_UPDATE_INSTANCE before
 * binding, since the callback checks it. Each binding serves one update and is released straight
 * after.
 */
package com.brivotix.emri.vcare.communication;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.brivotix.emri.vcare.helper.Helper;
import com.brivotix.emri.vcare.helper.PreferenceHelper;
import com.brivotix.emri.vcare.model.DeviceInstance;
import com.brivotix.emri.vcare.model.User;
import com.brivotix.emri.vcare.networking.NetworkService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MessagingInstanceService extends FirebaseInstanceIdService {

    private NetworkService.NetworkBinder networkBinder;

    private final int ACTION_UPDATE_INSTANCE = 0;

    private int action = -1;
    private ServiceConnection networkConnection;

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        // The connection is built before the token is read so it exists by the time bindService
        // needs it.
        networkConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                networkBinder = (NetworkService.NetworkBinder) service;

                // The update is skipped when the token is empty.
                if (networkBinder != null && action == ACTION_UPDATE_INSTANCE) {
                    User user = PreferenceHelper.getUserContext(MessagingInstanceService.this);
                    // The token is read back from preferences, so it holds the earlier stored
                    // value when Firebase returned an empty one.
                    String instanceId = PreferenceHelper.getDeviceToken(MessagingInstanceService.this);

                    if (user != null && Helper.isNetworkAvailable(MessagingInstanceService.this) && networkBinder != null) {
                        if (!TextUtils.isEmpty(instanceId)) {
                            DeviceInstance deviceInstance = new DeviceInstance();
                            deviceInstance.deviceId = Helper.getDeviceUniqueIdentifier(MessagingInstanceService.this);
                            deviceInstance.employeeId = user.employeeId;
                            deviceInstance.instanceId = instanceId;

                            networkBinder.updateDeviceInstance(deviceInstance);
                        }
                    }
                }
                // Unbinds whether or not the upload ran, so this service never keeps
                // NetworkService bound.
                unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                networkBinder = null;
            }
        };
        String token = FirebaseInstanceId.getInstance().getToken();
        // An empty token leaves the previously stored token in place.
        if (!TextUtils.isEmpty(token)) {
            PreferenceHelper.setDeviceToken(this, token);
        }

        if (PreferenceHelper.isDeviceActive(this) && PreferenceHelper.hasUserContext(this)) {
            action = ACTION_UPDATE_INSTANCE;
            Intent intent = new Intent(this, NetworkService.class);
            bindService(intent, networkConnection, BIND_IMPORTANT);
        }
    }
}
