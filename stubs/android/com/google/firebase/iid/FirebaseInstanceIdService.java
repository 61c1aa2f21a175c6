/*
 * Stand-in for the push service's token refresh service, which no registry here serves: an
 * Android service whose onTokenRefresh the host calls when the push service issues a token.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
