/*
 * Passes ticket pushes on to an in-app listener. Bound clients register a callback through
 * MessageInterfaceBinder, and a start with a "push" extra and the code TICKET_RESPONSE hands the
 * parcelled ticket to that callback. Only one callback is kept; a later registration replaces the
 * earlier one.
 */
package com.brivotix.emri.vcare.communication;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.brivotix.android.library.Service;
import com.brivotix.emri.vcare.model.Ticket;

public class MessagingInterfaceService extends Service {
    private OnMessageReceivedCallback callback;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but every binder writes the same callback field.
        return new MessageInterfaceBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("push")) {
            String code = intent.getStringExtra("code");

            // Other codes are ignored, and with no callback registered the ticket is dropped.
            switch (code) {
                case "TICKET_RESPONSE":
                    Ticket ticket = intent.getParcelableExtra("ticket");

                    if (callback != null)
                        callback.onMessageReceived(code, ticket);
                    break;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public interface OnMessageReceivedCallback {
        void onMessageReceived(String code, Object data);
    }

    public class MessageInterfaceBinder extends Binder {
        public void setOnMessageReceivedCallback(OnMessageReceivedCallback messageReceivedCallback) {
            callback = messageReceivedCallback;
        }
    }
}
