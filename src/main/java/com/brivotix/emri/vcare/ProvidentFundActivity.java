/*
 * Shows the signed-in employee's profile details next to a provident fund number fetched from the
 * finance service, plus links to an external web portal, an external app and ticket creation.
 * onCreate loads the stored user and wires the create-ticket link, initializeComponents looks up
 * the views, bindEvents builds the response callback, and onResume sends the request with that
 * callback each time the screen comes to the front. A non-200 status, a network failure, a body
 * that cannot be parsed and missing connectivity each show a non-cancelable dialog whose OK button
 * closes the screen. An empty body shows the empty layout instead.
 */
package com.brivotix.emri.vcare;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;

import com.brivotix.android.library.Activity;
import com.brivotix.emri.vcare.helper.Helper;
import com.brivotix.emri.vcare.helper.PreferenceHelper;
import com.brivotix.emri.vcare.model.ProvidentFund;
import com.brivotix.emri.vcare.model.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProvidentFundActivity extends Activity {
    /**
     * Read once in onCreate. The callback uses it to fill the profile labels, and onResume uses
     * its employeeId. If it is null, no request is ever sent.
     */
    private User user;

    private AppCompatTextView labelEmployeeName;
    private AppCompatTextView labelEmployeeId;
    private AppCompatTextView labelJoiningDate;
    private AppCompatTextView labelDepartment;
    private AppCompatTextView labelDesignation;
    private AppCompatTextView labelRole;
    private AppCompatTextView labelProject;
    private AppCompatTextView labelLinkSuggestion;
    private AppCompatTextView labelAppSuggestion;
    private AppCompatTextView labelUANumber;
    private AppCompatTextView labelLinkCreateTicket;
    private View layoutStatus;
    private View layoutEmpty;

    /**
     * Built in bindEvents and reused by every enqueue in onResume, so it must exist before the
     * first onResume.
     */
    private Callback<String> providentFundCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_provident_fund);

        //Init page title
        setTitle(R.string.provident_fund);

        //Get user context
        user = PreferenceHelper.getUserContext(context);

        // Set create ticket suggestion
        final SpannableString spannableStringCreateTicket = new SpannableString("Have any issues? Create Ticket");

        // Each tap re-reads the stored user context rather than using the field, so it reflects
        // the context saved at that moment. Nothing happens when there is no user or no employee.
        ClickableSpan clickableSpanCreateTicket = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent createTicketIntent = new Intent(context, CreateTicketActivity.class);

                User user = PreferenceHelper.getUserContext(context);

                if (user != null && user.employee != null) {
                    if (user.employee.project != null) {
                        // The project id is added only when the employee has a project; the ticket
                        // screen then receives the remaining extras without it.
                        createTicketIntent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_PROJECT_ID", user.employee.project.id);
                    }

                    // These three extras are always sent with the same fixed identifier strings,
                    // whoever the user is; only the project id depends on the employee.
                    createTicketIntent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_DEPARTMENT_ID", "20E794D7-BDCE-41C2-B5F9-167E2CEC936E");
                    createTicketIntent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_TYPE_ID", "5F86AA3D-B271-41DF-B9B1-3C61612A0642");
                    createTicketIntent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_SUB_TYPE_ID", "A2E38F15-9FC0-4B1B-B374-8792C11A168E");

                    startActivity(createTicketIntent);
                }
            }
        };

        // The span covers the whole text. "Have any issues?" is 16 characters, plus one space and
        // "Create Ticket" at 13 gives 30. If the text changes, the end index must change with it,
        // because an index past the length makes setSpan throw IndexOutOfBoundsException.
        spannableStringCreateTicket.setSpan(clickableSpanCreateTicket, 0, 30, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Assumes initializeComponents has already assigned this label; if it has not, this call
        // throws a NullPointerException.
        labelLinkCreateTicket.setText(spannableStringCreateTicket);
        // Without LinkMovementMethod, taps are not passed to the ClickableSpan and the link does
        // nothing.
        labelLinkCreateTicket.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void initializeComponents() {
        super.initializeComponents();

        layoutEmpty = findViewById(R.id.layoutEmpty);
        layoutStatus = findViewById(R.id.layoutStatus);

        labelEmployeeName = (AppCompatTextView) findViewById(R.id.labelEmployeeName);
        labelEmployeeId = (AppCompatTextView) findViewById(R.id.labelEmployeeId);
        labelJoiningDate = (AppCompatTextView) findViewById(R.id.labelJoiningDate);
        labelDepartment = (AppCompatTextView) findViewById(R.id.labelDepartment);
        labelDesignation = (AppCompatTextView) findViewById(R.id.labelDesignation);
        labelRole = (AppCompatTextView) findViewById(R.id.labelRole);
        labelProject = (AppCompatTextView) findViewById(R.id.labelProject);
        labelLinkSuggestion = (AppCompatTextView) findViewById(R.id.labelLinkSuggestion);
        labelAppSuggestion = (AppCompatTextView) findViewById(R.id.labelAppSuggestion);
        labelUANumber = (AppCompatTextView) findViewById(R.id.labelUANumber);
        labelLinkCreateTicket = (AppCompatTextView) findViewById(R.id.labelLinkCreateTicket);
    }

    @Override
    protected void bindEvents() {
        super.bindEvents();

        providentFundCallback = new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Any status other than exactly 200, including other 2xx codes, takes this error
                // path. Progress is hidden first so the spinner does not stay behind the dialog.
                if (response.code() != 200) {
                    showProgress(false);

                    AlertDialog.Builder dialogPasswordExpiring = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
                    dialogPasswordExpiring.setMessage("Cannot get provident fund details at this time. Please try again later.");
                    dialogPasswordExpiring.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            finish();
                        }
                    });
                    // The dialog is non-cancelable, so only OK can dismiss it, and OK also
                    // finishes the activity. The isFinishing check skips the dialog when the
                    // response arrives after the screen has already started closing.
                    dialogPasswordExpiring.setCancelable(false);
                    if (!isFinishing()) {
                        dialogPasswordExpiring.show();
                    }
                } else {
                    try {
                        String result = response.body();

                        // TextUtils.isEmpty is true for both a null body and an empty string, so
                        // both show the empty layout and hide the status layout.
                        if (TextUtils.isEmpty(result)) {
                            layoutEmpty.setVisibility(View.VISIBLE);
                            layoutStatus.setVisibility(View.GONE);

                            showProgress(false);
                        } else {
                            layoutEmpty.setVisibility(View.GONE);
                            layoutStatus.setVisibility(View.VISIBLE);

                            // The profile labels come from the stored user, not from the response.
                            // Any optional part that is null (hire date, department, designation,
                            // role, project) leaves its label unchanged. The person object itself
                            // is read without a null check.
                            if (user != null && user.employee != null) {
                                // Formats the hire date as two-digit day, two-digit month and
                                // four-digit year separated by slashes, in the device's default
                                // locale and time zone.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                                dateFormat.setTimeZone(TimeZone.getDefault());

                                // The name is the first name, followed by the middle and last
                                // names only when they are non-empty, each joined with a single
                                // space. For example, first "X", an empty middle name and last "Y"
                                // give "X Y".
                                String employeeName = user.employee.person.firstName;

                                if (!TextUtils.isEmpty(user.employee.person.middleName)) {
                                    employeeName += (" " + user.employee.person.middleName);
                                }

                                if (!TextUtils.isEmpty(user.employee.person.lastName)) {
                                    employeeName += (" " + user.employee.person.lastName);
                                }

                                labelEmployeeName.setText(employeeName);
                                labelEmployeeId.setText(user.employee.publicId);

                                if (user.employee.hireDate != null) {
                                    labelJoiningDate.setText(dateFormat.format(user.employee.hireDate));
                                }

                                if (user.employee.department != null) {
                                    labelDepartment.setText(user.employee.department.name);
                                }

                                if (user.employee.designation != null) {
                                    labelDesignation.setText(user.employee.designation.name);
                                }

                                if (user.employee.role != null) {
                                    labelRole.setText(user.employee.role.name);
                                }

                                if (user.employee.project != null) {
                                    labelProject.setText(user.employee.project.name);
                                }
                            }

                            // The status layout is already visible and the labels already filled
                            // before parsing. A body that is not valid JSON throws JSONException
                            // here and falls through to the error dialog with those views still
                            // set.
                            JSONObject jsonResult = new JSONObject(result);

                            ProvidentFund providentFund = new ProvidentFund();
                            // Because the catch below lists the checked ParseException, and the
                            // JSONObject constructor does not throw it, this model parse must be
                            // what can raise it.
                            providentFund.parseFromJson(jsonResult);

                            SpannableString spannableStringUMANGApp = new SpannableString("For further details, please click on this link");
                            // When tapped, the URLSpan opens its fixed web address through an
                            // ACTION_VIEW intent.
                            URLSpan urlSpanUMANGApp = new URLSpan("https://unifiedportal-mem.epfindia.gov.in/memberinterface/");

                            // Offsets 28 to 46 cover "click on this link". "For further details,
                            // please " is 28 characters long, and the whole text is 46.
                            spannableStringUMANGApp.setSpan(urlSpanUMANGApp, 28, 46, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            labelLinkSuggestion.setText(spannableStringUMANGApp);
                            labelLinkSuggestion.setMovementMethod(LinkMovementMethod.getInstance());

                            final SpannableString spannableStringUMANG = new SpannableString("Use UMANG App");

                            // Checks whether the app with the hard-coded package name is installed
                            // by asking the PackageManager for its info, then starts it from its
                            // launch intent. NameNotFoundException means it is absent.
                            ClickableSpan clickableSpanUMANG = new ClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    try {
                                        getPackageManager().getPackageInfo("in.gov.umang.negd.g2c", PackageManager.GET_META_DATA);
                                        startActivity(getPackageManager().getLaunchIntentForPackage("in.gov.umang.negd.g2c"));
                                    } catch (PackageManager.NameNotFoundException e) {
                                        // App not installed: open its store page, falling back to the web store
                                        try {
                                            // First tries the store's market: scheme. If no
                                            // activity can handle that, the
                                            // ActivityNotFoundException fallback opens the same
                                            // listing as an https web page.
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "in.gov.umang.negd.g2c")));
                                        } catch (ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "in.gov.umang.negd.g2c")));
                                        }
                                    }
                                }
                            };

                            // Offsets 4 to 13 cover the nine characters after "Use ", up to the
                            // end of the 13-character text.
                            spannableStringUMANG.setSpan(clickableSpanUMANG, 4, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            labelAppSuggestion.setText(spannableStringUMANG);
                            labelAppSuggestion.setMovementMethod(LinkMovementMethod.getInstance());

                            labelUANumber.setText(providentFund.uan);

                            // Progress is hidden only after every view has been updated, so the
                            // user never sees a half-filled screen without the spinner.
                            showProgress(false);
                        }
                    } catch (JSONException | ParseException jsonException) {
                        jsonException.printStackTrace();

                        showProgress(false);

                        AlertDialog.Builder dialogPasswordExpiring = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
                        dialogPasswordExpiring.setMessage("Cannot get provident fund details at this time. Please try again later.");
                        dialogPasswordExpiring.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                finish();
                            }
                        });
                        dialogPasswordExpiring.setCancelable(false);
                        if (!isFinishing()) {
                            dialogPasswordExpiring.show();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showProgress(false);

                AlertDialog.Builder dialogPasswordExpiring = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
                dialogPasswordExpiring.setMessage("Cannot get provident fund details at this time. Please try again later.");
                dialogPasswordExpiring.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        finish();
                    }
                });
                dialogPasswordExpiring.setCancelable(false);
                if (!isFinishing()) {
                    dialogPasswordExpiring.show();
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Connectivity is checked on every resume. When offline, the request is never sent and OK
        // closes the screen.
        if (!isNetworkReady()) {
            AlertDialog.Builder dialogNoInternet = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
            dialogNoInternet.setMessage("V Care requires an active internet connection to function. Please enable WiFi or Mobile Data in order for V Care to function correctly.");
            dialogNoInternet.setPositiveButton("OK", new DialogInterface.OnClickListener() {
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
            if (user != null) {
                showProgress(true);

                // The request is sent again on every resume, so returning to the screen refreshes
                // the data. The same callback instance handles each reply.
                Helper.getFinanceRetrofit().getProvidentFundDetails(user.employeeId).enqueue(providentFundCallback);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves exactly like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
