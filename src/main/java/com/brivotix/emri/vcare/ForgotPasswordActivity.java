/*
 * Lets a user request a password reset through the core Retrofit service. The click handler checks
 * that the field is non-empty and the network is up, shows progress and enqueues the call with a
 * callback built once in bindEvents. A successful response closes the screen. A non-successful
 * response, an exception or a transport failure hides progress and shows the same retry message.
 */
package com.brivotix.emri.vcare;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;
import com.brivotix.android.library.Activity;
import com.brivotix.emri.vcare.helper.Helper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPasswordActivity extends Activity {
    private TextInputLayout inputEmail;
    private Button buttonResetPassword;
    /**
     * Built once in bindEvents and reused for every reset request.
     */
    private Callback<String> resetPasswordCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
    }

    @Override
    protected void initializeComponents() {
        super.initializeComponents();
        inputEmail = (TextInputLayout) findViewById(R.id.inputEmail);
        buttonResetPassword = (Button) findViewById(R.id.buttonResetPassword);
    }

    @Override
    protected void bindEvents() {
        super.bindEvents();

        resetPasswordCallback = new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    // On success the activity finishes without hiding progress, since the screen
                    // is closing.
                    if (response.isSuccessful()) {
                        finish();
                    } else {
                        showProgress(false);
                        notifySimple("Cannot reset password. Try later.");
                    }
                } catch (Exception ex) {
                    // An exception while handling the response is logged to Crashlytics and
                    // reported to the user the same way as an error response.
                    showProgress(false);
                    ex.printStackTrace();
                    Crashlytics.logException(ex);
                    notifySimple("Cannot reset password. Try later.");
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Retrofit calls onFailure when no usable response arrived, such as a network
                // error.
                showProgress(false);
                notifySimple("Cannot reset password. Try later.");
            }
        };

        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.buttonResetPassword:
                        String email = inputEmail.getEditText().getText().toString();
                        // An empty field sets an error on the layout and sends nothing; otherwise
                        // the typed text is passed unchanged to resetUserPassword.
                        if (TextUtils.isEmpty(email)) {
                            inputEmail.setError("Enter Employee Id");
                            return;
                        }

                        if (!isNetworkReady()) {
                            notifySimple("Internet not available");
                            return;
                        }

                        // Progress is shown before enqueueing, and every callback branch except
                        // success hides it again.
                        showProgress(true);
                        Helper.getCoreRetrofit().resetUserPassword(email).enqueue(resetPasswordCallback);
                        break;
                }
            }
        };

        buttonResetPassword.setOnClickListener(onClick);
    }
}
