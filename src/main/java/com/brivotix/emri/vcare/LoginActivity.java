/*
 * Signs the user in with an employee id and a password. bindEvents builds the authentication
 * callback and one click listener, shared by the login button and the forgot-password image, which
 * tells them apart by view id. A login tap checks both fields and the network, shows progress and
 * enqueues the request. A successful reply is stored as the user context before the dashboard
 * replaces this screen, while a rejected or unreadable reply hides progress and shows a short
 * message.
 */
package com.brivotix.emri.vcare;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.brivotix.android.library.Activity;
import com.brivotix.emri.vcare.helper.Helper;
import com.brivotix.emri.vcare.helper.PreferenceHelper;
import com.brivotix.emri.vcare.model.User;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends Activity
{
    private TextInputLayout inputEmail;
    private TextInputLayout inputPassword;

    private ImageView imageForgotPassword;

    private Button buttonLogin;

    private Callback<String> authenticateCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void initializeComponents()
    {
        super.initializeComponents();

        inputEmail = findViewById(R.id.inputEmail);
        inputPassword = findViewById(R.id.inputPassword);

        imageForgotPassword = findViewById(R.id.imageForgotPassword);
        // Made clickable so the shared click listener fires for this image.
        imageForgotPassword.setClickable(true);

        buttonLogin = findViewById(R.id.buttonLogin);
    }

    @Override
    protected void bindEvents()
    {
        super.bindEvents();

        authenticateCallback = new Callback<String>()
        {
            @Override
            public void onResponse(Call<String> call, Response<String> response)
            {
                try
                {
                    // isSuccessful accepts any 2xx status; every other status is reported as wrong
                    // credentials.
                    if(response.isSuccessful())
                    {
                        String result = response.body();
                        User user = new User();
                        // Parsing comes first, so a body that is not valid user JSON throws before
                        // setUserContext and is never stored; the parsed object is not used
                        // otherwise.
                        user.parseFromJson(new JSONObject(result));
                        PreferenceHelper.setUserContext(context, result);

                        Intent intent = new Intent(context, DashboardActivity.class);
                        startActivity(intent);
                        // finish removes the login screen from the back stack, and progress is not
                        // hidden on this path because the screen is closing.
                        finish();
                    } else {
                        showProgress(false);
                        notifySimple("Invalid Employee id or Password.");
                    }
                } catch (JSONException | ParseException e) {
                    showProgress(false);
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    notifySimple("Cannot login. Try later.");
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t)
            {
                showProgress(false);
                // A transport failure gets the same message as a parse error, not the
                // wrong-credentials message.
                notifySimple("Cannot login. Try later.");
            }
        };

        View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switch (v.getId())
                {
                    case R.id.buttonLogin:
                        String en = inputEmail.getEditText().getText().toString();
                        String pw = inputPassword.getEditText().getText().toString();

                        // Checks run in order: employee id, then password, then network. The first
                        // failure sets an error or a message and returns, so at most one problem
                        // is reported per tap.
                        if(TextUtils.isEmpty(en)) {
                            inputEmail.setError("Enter Employee Id");
                            return;
                        }
                        if(TextUtils.isEmpty(pw)) {
                            inputPassword.setError("Enter password");
                            return;
                        }

                        if(!isNetworkReady()) {
                            notifySimple("Internet not available");
                            return;
                        }

                        showProgress(true);
                        Helper.getCoreRetrofit()
                                .authenticateUser(en, pw, true)
                                .enqueue(authenticateCallback);
                        break;
                    case R.id.imageForgotPassword:
                        Intent intent = new Intent(context, ForgotPasswordActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        };

        imageForgotPassword.setOnClickListener(clickListener);
        buttonLogin.setOnClickListener(clickListener);
    }
}
