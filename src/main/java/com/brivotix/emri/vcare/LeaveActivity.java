/*
 * Shows the signed-in employee's leave balances. onCreate loads the stored user context once and
 * builds a tappable "Create Ticket" link, initializeComponents looks up the views, and bindEvents
 * builds leavesCallback, which must exist before onResume enqueues the leave-status request for
 * user.employeeId. When the callback gets the JSON, it slots each entry by leave type and then
 * either shows the empty layout or fills the status layout with the employee's profile and
 * balances. An HTTP status other than 200, a parse error, a transport failure or a missing network
 * each ends in a non-cancelable dialog whose OK closes the screen.
 */
package com.brivotix.emri.vcare;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;

import com.brivotix.android.library.Activity;
import com.brivotix.emri.vcare.helper.Helper;
import com.brivotix.emri.vcare.helper.PreferenceHelper;
import com.brivotix.emri.vcare.model.EmployeeLeaves;
import com.brivotix.emri.vcare.model.Leave;
import com.brivotix.emri.vcare.model.User;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LeaveActivity extends Activity
{
    /**
     * Once a leave response has been parsed, exactly one of layoutEmpty and layoutStatus is made
     * visible.
     */
    private View layoutEmpty;
    private View layoutStatus;

    private AppCompatTextView labelEmployeeName;
    private AppCompatTextView labelEmployeeId;
    private AppCompatTextView labelJoiningDate;
    private AppCompatTextView labelDepartment;
    private AppCompatTextView labelDesignation;
    private AppCompatTextView labelRole;
    private AppCompatTextView labelProject;
    /**
     * A balance label is set only when its leave type is present in the response, so a missing
     * type keeps whatever text the layout gave the label.
     */
    private AppCompatTextView labelOpeningEL;
    private AppCompatTextView labelEarnedEL;
    private AppCompatTextView labelAvailedEL;
    private AppCompatTextView labelClosingEL;
    private AppCompatTextView labelOpeningPL;
    private AppCompatTextView labelEarnedPL;
    private AppCompatTextView labelAvailedPL;
    private AppCompatTextView labelClosingPL;

    private AppCompatTextView labelLastUpdated;
    private AppCompatTextView labelLinkCreateTicket;

    /**
     * Built in bindEvents and reused for every request that onResume enqueues.
     */
    private Callback<String> leavesCallback;

    /**
     * Loaded once in onCreate. While it is null onResume sends nothing, and the profile labels are
     * filled from it rather than from the leave response.
     */
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave);

        setTitle(R.string.leave_balance_details);

        user = PreferenceHelper.getUserContext(context);

        // The span covers the whole text: "Have any issues?" is 16 characters, plus a space and
        // the 13 of "Create Ticket", which gives the end index 30 used below.
        SpannableString text = new SpannableString("Have any issues? Create Ticket");
        text.setSpan(new ClickableSpan()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(context, CreateTicketActivity.class);

                // Reads the user context again at tap time instead of using the field; with no
                // user or no employee, nothing is started.
                User user = PreferenceHelper.getUserContext(context);
                if(user == null || user.employee == null) return;

                // The project extra is added only when the employee has a project, so
                // CreateTicketActivity can receive no project id.
                if(user.employee.project != null)
                    intent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_PROJECT_ID", user.employee.project.id);

                // Fixed IDs that preselect the ticket's department, type and sub type
                intent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_DEPARTMENT_ID", "20E794D7-BDCE-41C2-B5F9-167E2CEC936E");
                intent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_TYPE_ID", "CBBB51F5-582F-4A7C-8A11-A4E480C7B574");
                intent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_SUB_TYPE_ID", "F0E83771-DF69-4ED9-878C-071890012779");

                startActivity(intent);
            }
        }, 0, 30, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // labelLinkCreateTicket must already have been assigned by initializeComponents by this
        // point, or this call throws a NullPointerException.
        labelLinkCreateTicket.setText(text);
        // Without LinkMovementMethod the ClickableSpan is drawn as a link, but taps never reach
        // its onClick.
        labelLinkCreateTicket.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void initializeComponents()
    {
        super.initializeComponents();

        layoutEmpty = findViewById(R.id.layoutEmpty);
        layoutStatus = findViewById(R.id.layoutStatus);

        labelEmployeeName = findViewById(R.id.labelEmployeeName);
        labelEmployeeId = findViewById(R.id.labelEmployeeId);
        labelJoiningDate = findViewById(R.id.labelJoiningDate);
        labelDepartment = findViewById(R.id.labelDepartment);
        labelDesignation = findViewById(R.id.labelDesignation);
        labelRole = findViewById(R.id.labelRole);
        labelProject = findViewById(R.id.labelProject);
        labelOpeningEL = findViewById(R.id.labelOpeningEL);
        labelEarnedEL = findViewById(R.id.labelEarnedEL);
        labelAvailedEL = findViewById(R.id.labelAvailedEL);
        labelClosingEL = findViewById(R.id.labelClosingEL);
        labelOpeningPL = findViewById(R.id.labelOpeningPL);
        labelEarnedPL = findViewById(R.id.labelEarnedPL);
        labelAvailedPL = findViewById(R.id.labelAvailedPL);
        labelClosingPL = findViewById(R.id.labelClosingPL);
        labelLastUpdated = findViewById(R.id.labelLastUpdated);
        labelLinkCreateTicket = findViewById(R.id.labelLinkCreateTicket);
    }

    @Override
    protected void bindEvents()
    {
        super.bindEvents();

        leavesCallback = new Callback<String>()
        {
            @Override
            public void onResponse(Call<String> call, Response<String> response)
            {
                // Only exactly 200 is accepted; any other status, including other 2xx codes, is
                // handled as a failure.
                if(response.code() != HttpURLConnection.HTTP_OK)
                {
                    showProgress(false);

                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
                    builder.setMessage("Cannot get leave balance details at this time. Please try again later.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    // Not cancelable, so back or an outside tap cannot dismiss it; OK, which also
                    // finishes the activity, is the only way out.
                    builder.setCancelable(false);
                    // Skips the dialog when the activity is already finishing, because showing a
                    // dialog for a window that is going away can fail.
                    if(!isFinishing())
                        builder.show();
                } else {
                    try
                    {
                        JSONObject object = new JSONObject(response.body());
                        EmployeeLeaves leaves = new EmployeeLeaves();
                        // parseFromJson can throw JSONException or ParseException, and either one
                        // jumps to the catch below, which shows the same error dialog.
                        leaves.parseFromJson(object);

                        Leave openingEL = null, availedEL = null, closingEL = null;
                        Leave openingPL = null, availedPL = null, closingPL = null;
                        Leave earnedEL = null, earnedPL = null;
                        // Each entry is slotted by its type. If two entries share a type the later
                        // one wins, and types outside 1 to 8 are dropped.
                        for(int i = 0; i < leaves.leaves.size(); i++)
                        {
                            Leave leave = leaves.leaves.get(i);
                            // Leave type codes: 1-4 earned leave (EL), 5-8 privilege leave (PL)
                            switch (leave.type)
                            {
                                case 1: openingEL = leave; break;
                                case 2: availedEL = leave; break;
                                case 3: closingEL = leave; break;
                                case 4: earnedEL = leave; break;
                                case 5: openingPL = leave; break;
                                case 6: availedPL = leave; break;
                                case 7: closingPL = leave; break;
                                case 8: earnedPL = leave; break;
                            }
                        }

                        // Progress is hidden here only after parsing and the loop have finished
                        // without throwing.
                        showProgress(false);

                        // True when no entry matched any of the eight types, which covers an empty
                        // list as well as one holding only unknown types.
                        boolean isEmpty = (openingEL == null && availedEL == null && closingEL == null
                                && openingPL == null && availedPL == null && closingPL == null && earnedEL == null && earnedPL == null);

                        if(isEmpty)
                        {
                            layoutEmpty.setVisibility(View.VISIBLE);
                            layoutStatus.setVisibility(View.GONE);
                        } else {
                            layoutEmpty.setVisibility(View.GONE);
                            layoutStatus.setVisibility(View.VISIBLE);

                            if(user != null && user.employee != null)
                            {
                                // Two-digit day and month with a four-digit year, separated by
                                // slashes, rendered in the device's default time zone.
                                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                                formatter.setTimeZone(TimeZone.getDefault());

                                // Middle and last names are appended with one space only when
                                // non-empty, so first name X, an empty middle name and last name Y
                                // give "X Y"; firstName itself is used as is.
                                String name = user.employee.person.firstName;
                                if(!TextUtils.isEmpty(user.employee.person.middleName))
                                    name += " " + user.employee.person.middleName;
                                if(!TextUtils.isEmpty(user.employee.person.lastName))
                                    name += " " + user.employee.person.lastName;
                                labelEmployeeName.setText(name);

                                // publicId is shown without a null check, while the hire date and
                                // each named sub-object below are checked first.
                                labelEmployeeId.setText(user.employee.publicId);
                                if(user.employee.hireDate != null)
                                    labelJoiningDate.setText(formatter.format(user.employee.hireDate));

                                if(user.employee.department != null)
                                    labelDepartment.setText(user.employee.department.name);
                                if(user.employee.designation != null)
                                    labelDesignation.setText(user.employee.designation.name);
                                if(user.employee.role != null)
                                    labelRole.setText(user.employee.role.name);
                                if(user.employee.project != null)
                                    labelProject.setText(user.employee.project.name);
                            }

                            // Each balance is shown through String.valueOf, so the text follows
                            // Java's default rendering of the leaves field's type.
                            if(openingEL != null)
                                labelOpeningEL.setText(String.valueOf(openingEL.leaves));
                            if(earnedEL != null)
                                labelEarnedEL.setText(String.valueOf(earnedEL.leaves));
                            if(availedEL != null)
                                labelAvailedEL.setText(String.valueOf(availedEL.leaves));
                            if(closingEL != null)
                                labelClosingEL.setText(String.valueOf(closingEL.leaves));

                            if(openingPL != null)
                                labelOpeningPL.setText(String.valueOf(openingPL.leaves));
                            if(earnedPL != null)
                                labelEarnedPL.setText(String.valueOf(earnedPL.leaves));
                            if(availedPL != null)
                                labelAvailedPL.setText(String.valueOf(availedPL.leaves));
                            if(closingPL != null)
                                labelClosingPL.setText(String.valueOf(closingPL.leaves));

                            // Same pattern as the hire date, but no zone is set explicitly; it
                            // relies on SimpleDateFormat starting in the default zone.
                            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                            labelLastUpdated.setText(format.format(leaves.lastUpdateDate));
                        }

                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();

                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
                        builder.setMessage("Cannot get leave balance details at this time. Please try again later.");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        builder.setCancelable(false);
                        if(!isFinishing())
                            builder.show();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t)
            {
                // Reached when no HTTP response arrived at all, for example on a network error,
                // and it ends the same way as a bad status.
                showProgress(false);

                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
                builder.setMessage("Cannot get leave balance details at this time. Please try again later.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.setCancelable(false);
                if(!isFinishing())
                    builder.show();
            }
        };
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Checked on every resume before any request is made; without a network the dialog closes
        // the screen and no call goes out.
        if(!isNetworkReady())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
            builder.setMessage("V Care requires an active internet connection to function. " +
                    "Please enable WiFi or Mobile Data in order for V Care to function correctly.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.setCancelable(false);
            if(!isFinishing())
                builder.show();
            return;
        }

        // With no stored user nothing is requested, and the screen keeps the layout's initial
        // state.
        if(user != null)
        {
            showProgress(true);
            // Each resume, including a return from CreateTicketActivity, sends a fresh request, so
            // the balances are reloaded every time the screen comes back.
            Helper.getResourceRetrofit()
                    .getEmployeeLeaveStatus(user.employeeId)
                    .enqueue(leavesCallback);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar's home arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
