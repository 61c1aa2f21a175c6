/*
 * Lets the signed-in user switch notification subscription on or off and request a test
 * notification. onCreate sets the switch from the employee's stored attributes. bindEvents
 * attaches the switch and label listeners, which call the communication service; a subscription
 * change that the server refuses or never gets puts the switch back. A guard flag keeps the code's
 * own switch changes from triggering requests.
 */
package com.brivotix.emri.vcare;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brivotix.android.library.Activity;
import com.brivotix.emri.vcare.helper.Helper;
import com.brivotix.emri.vcare.helper.PreferenceHelper;
import com.brivotix.emri.vcare.model.Attribute;
import com.brivotix.emri.vcare.model.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsActivity extends Activity {
    private User user;

    private SwitchCompat switchNotifications;
    private TextView labelTestNotification;

    /**
     * Handles the test request. Both handler bodies are empty, so a reply or failure never changes
     * the switch or shows anything.
     */
    private Callback<String> notificationsCallback;

    /**
     * Handles the subscribe and unsubscribe requests: a refusal or a failure puts the switch back
     * and tells the user.
     */
    private Callback<String> subscriptionCallback;

    // Set while the switch is being reverted programmatically
    private boolean isAutomatic = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        //Init page title
        setTitle(R.string.settings);

        //Get user context
        user = PreferenceHelper.getUserContext(context);

        if (user != null && user.employee != null) {
            // Every attribute is scanned, so if several have type 1, the last one decides the
            // switch. The value is compared case-sensitively with "TRUE", and any other value
            // leaves the switch unchecked.
            if (user.employee.attributes != null && user.employee.attributes.size() > 0) {
                for (Attribute attribute : user.employee.attributes) {
                    // Type 1 holds the notifications setting
                    if (attribute.type == 1) {
                        switchNotifications.setChecked(attribute.value.equals("TRUE"));
                    }
                }
            }
        }
    }

    @Override
    protected void initializeComponents() {
        super.initializeComponents();

        switchNotifications = (SwitchCompat) findViewById(R.id.switchNotifications);
        labelTestNotification = (TextView) findViewById(R.id.labelTestNotification);
    }

    @Override
    protected void bindEvents() {
        super.bindEvents();

        notificationsCallback = new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
            }
        };

        subscriptionCallback = new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (!response.isSuccessful()) {
                    revertSubscription();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                revertSubscription();
            }
        };

        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Does nothing without a stored user, or while isAutomatic marks the change as
                // coming from the code rather than the user.
                if (user != null && !isAutomatic) {
                    if (!isNetworkReady()) {
                        // The flag must be raised before setChecked, because reverting the switch
                        // fires this listener again. Without the flag, that second call would run
                        // this branch once more and flip the switch back a second time.
                        isAutomatic = true;

                        notifySimple("Internet not available");

                        // Restores the position the user started from, so the switch never shows a
                        // state that was not sent to the server.
                        switchNotifications.setChecked(!isChecked);

                        // Cleared afterwards so the next real tap is handled normally.
                        isAutomatic = false;
                    } else {
                        // Checked subscribes and unchecked unsubscribes, both keyed by the
                        // employee id.
                        if (isChecked) {
                            Helper.getCommunicationRetrofit().subscribeNotifications(user.employeeId).enqueue(subscriptionCallback);
                        } else {
                            Helper.getCommunicationRetrofit().unsubscribeNotifications(user.employeeId).enqueue(subscriptionCallback);
                        }
                    }
                }
            }
        };

        // Set listeners
        switchNotifications.setOnCheckedChangeListener(checkedChangeListener);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.labelTestNotification:
                        if (!isNetworkReady()) {
                            notifySimple("Internet not available");
                        } else {
                            // The test request is keyed by the stored device token, not the
                            // employee id.
                            Helper.getCommunicationRetrofit().testNotifications(PreferenceHelper.getDeviceToken(context)).enqueue(notificationsCallback);
                        }
                        break;
                }
            }
        };

        labelTestNotification.setOnClickListener(clickListener);
    }

    /** Puts the switch back to the state the server still holds, as the offline branch does. */
    private void revertSubscription() {
        isAutomatic = true;
        notifySimple("Cannot change notifications. Try later.");
        switchNotifications.setChecked(!switchNotifications.isChecked());
        isAutomatic = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
