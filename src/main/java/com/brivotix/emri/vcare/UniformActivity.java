/*
 * Shows the signed-in employee's uniform issue status: profile details from the stored user and,
 * for each of three item kinds (apron, shoes, jacket), the last issue date, dispatch id and next
 * issue date. onCreate reads the user from preferences and turns a label into a tappable link to
 * CreateTicketActivity. initializeComponents looks up the views, and bindEvents builds the single
 * Retrofit callback that onResume hands to getUniformRequestStatus every time the screen resumes.
 * The callback fills the status layout, shows the empty layout when no usable record comes back or
 * the server answers 404, and otherwise shows a non-cancelable error dialog whose OK closes the
 * screen. The user field is shared by onResume and the callback, and the fields set in
 * initializeComponents and bindEvents must exist before onCreate and onResume use them.
 */
package com.brivotix.emri.vcare;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;

import com.brivotix.android.library.Activity;
import com.brivotix.emri.vcare.helper.Helper;
import com.brivotix.emri.vcare.helper.PreferenceHelper;
import com.brivotix.emri.vcare.model.UniformRequest;
import com.brivotix.emri.vcare.model.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * UniformActivity Class
 * Implements the Uniform status activity interface functionality
 */

public class UniformActivity extends Activity
{
    /**
     * Shown in place of layoutStatus when no apron, shoes or jacket record is found or the server
     * answers 404; the 200 and 404 paths always toggle the two together, so only one of them is
     * visible afterwards.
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
     * Each item kind owns three labels (issue date, dispatch id, next issue date), filled through
     * string resources with either real values or N/A.
     */
    private AppCompatTextView labelApronIssueDate;
    private AppCompatTextView labelApronDispatchDetail;
    private AppCompatTextView labelApronNextIssueDate;
    private AppCompatTextView labelShoesIssueDate;
    private AppCompatTextView labelShoesDispatchDetail;
    private AppCompatTextView labelShoesNextIssueDate;
    private AppCompatTextView labelJacketIssueDate;
    private AppCompatTextView labelJacketDispatchDetail;
    private AppCompatTextView labelJacketNextIssueDate;
    /**
     * Its whole text becomes one clickable span in onCreate.
     */
    private AppCompatTextView labelLinkCreateTicket;

    /**
     * Read once in onCreate and used by onResume to decide whether to request and by the callback
     * for the profile labels; it is not re-read when the screen resumes.
     */
    private User user;
    /**
     * Built once in bindEvents and reused for every request enqueued in onResume, so bindEvents
     * must have run before the first onResume.
     */
    private Callback<String> uniformRequestStatusCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_uniform);
        setTitle(R.string.uniform_request_status);

        // May be null when no user is stored; then onResume never issues the request and no
        // progress is shown.
        this.user = PreferenceHelper.getUserContext(context);

        /*Styling Create ticket label*/
        SpannableString spannableString = new SpannableString("Have any issues? Create Ticket");
        // The span runs from index 0 to 30, which is the whole 30-character text (16 for the
        // question, 1 space, 13 for Create Ticket), so a tap anywhere on the label opens the
        // ticket screen. If the text changes, the end index must change with it: an end past the
        // text length makes setSpan throw, and a shorter end leaves part of the text unclickable.
        spannableString.setSpan(new ClickableSpan()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(context, CreateTicketActivity.class);

                // Re-reads the stored user at click time instead of using the field, and does
                // nothing at all when there is no user or employee.
                User user = PreferenceHelper.getUserContext(context);

                if (user == null || user.employee == null) {
                    return;
                }

                // The project id is optional; without a project this extra is simply absent from
                // the intent.
                if (user.employee.project != null) {
                    intent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_PROJECT_ID", user.employee.project.id);
                }

                // Fixed department and type identifier strings, sent with every ticket opened from
                // this screen under these extra keys.
                intent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_DEPARTMENT_ID", "20E794D7-BDCE-41C2-B5F9-167E2CEC936E");
                intent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_TYPE_ID", "916BE937-E0BA-41E6-9F75-13E432489E61");

                startActivity(intent);
            }
        }, 0, 30, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Only initializeComponents assigns this field, so it must already have run by this point
        // or this line throws a NullPointerException.
        this.labelLinkCreateTicket.setText(spannableString);
        // Without LinkMovementMethod the ClickableSpan never receives taps.
        this.labelLinkCreateTicket.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Every lookup reads views from activity_uniform, so this must run after that layout is set;
     * the casts assume each of these ids is an AppCompatTextView in the layout.
     */
    @Override
    protected void initializeComponents()
    {
        super.initializeComponents();

        this.layoutEmpty = findViewById(R.id.layoutEmpty);
        this.layoutStatus = findViewById(R.id.layoutStatus);
        this.labelEmployeeName = (AppCompatTextView)findViewById(R.id.labelEmployeeName);
        this.labelEmployeeId = (AppCompatTextView)findViewById(R.id.labelEmployeeId);
        this.labelJoiningDate = (AppCompatTextView)findViewById(R.id.labelJoiningDate);
        this.labelDepartment = (AppCompatTextView)findViewById(R.id.labelDepartment);
        this.labelDesignation = (AppCompatTextView)findViewById(R.id.labelDesignation);
        this.labelRole = (AppCompatTextView)findViewById(R.id.labelRole);
        this.labelProject = (AppCompatTextView)findViewById(R.id.labelProject);
        this.labelApronIssueDate = (AppCompatTextView)findViewById(R.id.labelApronIssueDate);
        this.labelApronDispatchDetail = (AppCompatTextView)findViewById(R.id.labelApronDispatchDetail);
        this.labelApronNextIssueDate = (AppCompatTextView)findViewById(R.id.labelApronNextIssueDate);
        this.labelShoesIssueDate = (AppCompatTextView)findViewById(R.id.labelShoesIssueDate);
        this.labelShoesDispatchDetail = (AppCompatTextView)findViewById(R.id.labelShoesDispatchDetail);
        this.labelShoesNextIssueDate = (AppCompatTextView)findViewById(R.id.labelShoesNextIssueDate);
        this.labelJacketIssueDate = (AppCompatTextView)findViewById(R.id.labelJacketIssueDate);
        this.labelJacketDispatchDetail = (AppCompatTextView)findViewById(R.id.labelJacketDispatchDetail);
        this.labelJacketNextIssueDate = (AppCompatTextView)findViewById(R.id.labelJacketNextIssueDate);
        this.labelLinkCreateTicket = (AppCompatTextView)findViewById(R.id.labelLinkCreateTicket);
    }

    @Override
    protected void bindEvents()
    {
        super.bindEvents();

        this.uniformRequestStatusCallback = new Callback<String>()
        {
            @Override
            public void onResponse(Call<String> call, Response<String> response)
            {
                // Only a 200 reply is parsed; 404 is treated as no record and shows the empty
                // layout, and any other code shows the error dialog.
                switch (response.code())
                {
                    case 200:
                        try
                        {
                            // The body must be a JSON array of request objects; anything else
                            // throws JSONException and ends in the error dialog.
                            JSONArray jsonArray = new JSONArray(response.body());
                            JSONObject jsonObject;
                            UniformRequest apronRequest = null;
                            UniformRequest shoesRequest = null;
                            UniformRequest jacketRequest = null;
                            UniformRequest uniformRequest;

                            // One slot per item kind: when several records share a type, the last
                            // one in the array wins, and types other than 1, 2 and 3 are dropped.
                            // For example, types [1, 3, 1] leave apronRequest as the third record,
                            // jacketRequest as the second and shoesRequest null.
                            for (int index = 0; index < jsonArray.length(); index++)
                            {
                                jsonObject = jsonArray.getJSONObject(index);
                                uniformRequest = new UniformRequest();
                                uniformRequest.parseFromJson(jsonObject);

                                switch (uniformRequest.type)
                                {
                                    case 1:
                                        apronRequest = uniformRequest;
                                        break;

                                    case 2:
                                        shoesRequest = uniformRequest;
                                        break;

                                    case 3:
                                        jacketRequest = uniformRequest;
                                        break;
                                }
                            }

                            // Prints dates as two-digit day, two-digit month and four-digit year
                            // separated by slashes.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                            dateFormat.setTimeZone(TimeZone.getDefault());

                            // Progress is hidden before either layout is shown.
                            showProgress(false);

                            // Emptiness depends only on whether a record of the three known types
                            // came back, so an array holding only other types also shows the empty
                            // layout.
                            if (apronRequest == null && shoesRequest == null && jacketRequest == null)
                            {
                                layoutEmpty.setVisibility(View.VISIBLE);
                                layoutStatus.setVisibility(View.GONE);
                            }
                            else
                            {
                                layoutEmpty.setVisibility(View.GONE);
                                layoutStatus.setVisibility(View.VISIBLE);

                                if (user != null && user.employee != null)
                                {
                                    // This second formatter replaces the first one for the rest of
                                    // the method, including the item dates below, but only when
                                    // both user and employee are present.
                                    dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

                                    // Joins the first name with the middle and last names using
                                    // single spaces and skips the empty parts: first A, empty
                                    // middle and last C gives A C.
                                    String employeeName = user.employee.person.firstName;

                                    if (!TextUtils.isEmpty(user.employee.person.middleName))
                                    {
                                        employeeName = employeeName + " " + user.employee.person.middleName;
                                    }

                                    if (!TextUtils.isEmpty(user.employee.person.lastName))
                                    {
                                        employeeName = employeeName + " " + user.employee.person.lastName;
                                    }

                                    labelEmployeeName.setText(employeeName);
                                    labelEmployeeId.setText(user.employee.publicId);

                                    // Each profile part is optional; a missing part leaves its
                                    // label with whatever text the layout gives it.
                                    if (user.employee.hireDate != null)
                                    {
                                        labelJoiningDate.setText(dateFormat.format(user.employee.hireDate));
                                    }

                                    if (user.employee.department != null)
                                    {
                                        labelDepartment.setText(user.employee.department.name);
                                    }

                                    if (user.employee.designation != null)
                                    {
                                        labelDesignation.setText(user.employee.designation.name);
                                    }

                                    if (user.employee.role != null)
                                    {
                                        labelRole.setText(user.employee.role.name);
                                    }

                                    if (user.employee.project != null)
                                    {
                                        labelProject.setText(user.employee.project.name);
                                    }
                                }

                                // For each item kind, a missing record or a record without a
                                // dispatch shows N/A in all three labels. A dispatched record
                                // shows the dispatch's insert date, the dispatch's public id and
                                // the next issue date that the request itself carries.
                                if (apronRequest != null)
                                {
                                    if (apronRequest.dispatch != null)
                                    {
                                        labelApronIssueDate.setText(getString(R.string.issue_date_holder, dateFormat.format(apronRequest.dispatch.insertDate)));
                                        labelApronDispatchDetail.setText(getString(R.string.dispatched_detail_holder, apronRequest.dispatch.publicId));
                                        labelApronNextIssueDate.setText(getString(R.string.next_issue_date_holder, dateFormat.format(apronRequest.nextIssueDate)));
                                    }
                                    else
                                    {
                                        labelApronIssueDate.setText(getString(R.string.issue_date_holder, "N/A"));
                                        labelApronDispatchDetail.setText(getString(R.string.dispatched_detail_holder, "N/A"));
                                        labelApronNextIssueDate.setText(getString(R.string.next_issue_date_holder, "N/A"));
                                    }
                                }
                                else
                                {
                                    labelApronIssueDate.setText(getString(R.string.issue_date_holder, "N/A"));
                                    labelApronDispatchDetail.setText(getString(R.string.dispatched_detail_holder, "N/A"));
                                    labelApronNextIssueDate.setText(getString(R.string.next_issue_date_holder, "N/A"));
                                }

                                if (shoesRequest != null)
                                {
                                    if (shoesRequest.dispatch != null)
                                    {
                                        labelShoesIssueDate.setText(getString(R.string.issue_date_holder, dateFormat.format(shoesRequest.dispatch.insertDate)));
                                        labelShoesDispatchDetail.setText(getString(R.string.dispatched_detail_holder, shoesRequest.dispatch.publicId));
                                        labelShoesNextIssueDate.setText(getString(R.string.next_issue_date_holder, dateFormat.format(shoesRequest.nextIssueDate)));
                                    }
                                    else
                                    {
                                        labelShoesIssueDate.setText(getString(R.string.issue_date_holder, "N/A"));
                                        labelShoesDispatchDetail.setText(getString(R.string.dispatched_detail_holder, "N/A"));
                                        labelShoesNextIssueDate.setText(getString(R.string.next_issue_date_holder, "N/A"));
                                    }
                                }
                                else
                                {
                                    labelShoesIssueDate.setText(getString(R.string.issue_date_holder, "N/A"));
                                    labelShoesDispatchDetail.setText(getString(R.string.dispatched_detail_holder, "N/A"));
                                    labelShoesNextIssueDate.setText(getString(R.string.next_issue_date_holder, "N/A"));
                                }

                                if (jacketRequest != null)
                                {
                                    if (jacketRequest.dispatch != null)
                                    {
                                        labelJacketIssueDate.setText(getString(R.string.issue_date_holder, dateFormat.format(jacketRequest.dispatch.insertDate)));
                                        labelJacketDispatchDetail.setText(getString(R.string.dispatched_detail_holder, jacketRequest.dispatch.publicId));
                                        labelJacketNextIssueDate.setText(getString(R.string.next_issue_date_holder, dateFormat.format(jacketRequest.nextIssueDate)));
                                    }
                                    else
                                    {
                                        labelJacketIssueDate.setText(getString(R.string.issue_date_holder, "N/A"));
                                        labelJacketDispatchDetail.setText(getString(R.string.dispatched_detail_holder, "N/A"));
                                        labelJacketNextIssueDate.setText(getString(R.string.next_issue_date_holder, "N/A"));
                                    }
                                }
                                else
                                {
                                    labelJacketIssueDate.setText(getString(R.string.issue_date_holder, "N/A"));
                                    labelJacketDispatchDetail.setText(getString(R.string.dispatched_detail_holder, "N/A"));
                                    labelJacketNextIssueDate.setText(getString(R.string.next_issue_date_holder, "N/A"));
                                }
                            }
                        }
                        catch (JSONException | ParseException e)
                        {
                            // A parse failure shows the same message as the other error paths; OK
                            // both dismisses the dialog and finishes the activity.
                            e.printStackTrace();
                            showProgress(false);

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
                            alertDialogBuilder.setMessage("Cannot get uniform request status at this time. Please try again later.");
                            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                    finish();
                                }
                            });

                            // Back presses and outside taps cannot close the dialog, so OK, which
                            // also finishes the screen, is the only way out.
                            alertDialogBuilder.setCancelable(false);

                            // Skips showing a dialog on an activity that is already closing, which
                            // the window manager would reject.
                            if (!isFinishing())
                            {
                                alertDialogBuilder.show();
                            }
                        }

                        break;

                    // No record at all for this employee is handled like an array with no usable
                    // entries.
                    case 404:
                        showProgress(false);
                        layoutEmpty.setVisibility(View.VISIBLE);
                        layoutStatus.setVisibility(View.GONE);
                        break;

                    default:
                        // Progress is hidden before the error dialog, so the spinner is never left
                        // running behind it.
                        showProgress(false);
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
                        alertDialogBuilder.setMessage("Cannot get uniform request status at this time. Please try again later.");
                        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                finish();
                            }
                        });

                        alertDialogBuilder.setCancelable(false);

                        if (!isFinishing())
                        {
                            alertDialogBuilder.show();
                        }
                        break;
                }
            }

            // A network or conversion failure gets the same message and behavior as a non-200
            // reply.
            @Override
            public void onFailure(Call<String> call, Throwable t)
            {
                showProgress(false);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
                alertDialogBuilder.setMessage("Cannot get uniform request status at this time. Please try again later.");
                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        finish();
                    }
                });

                alertDialogBuilder.setCancelable(false);

                if (!isFinishing())
                {
                    alertDialogBuilder.show();
                }
            }
        };
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Checked on every resume; with no connection the user can only leave the screen through
        // this dialog's OK.
        if (!isNetworkReady())
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
            alertDialogBuilder.setMessage("V Care requires an active internet connection to function. Please enable WiFi or Mobile Data in order for V Care to function correctly.");
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    finish();
                }
            });

            alertDialogBuilder.setCancelable(false);

            if (!isFinishing())
            {
                alertDialogBuilder.show();
            }
        }
        else
        {
            // Runs on every resume, so returning from the ticket screen fetches the status again
            // and refills the labels.
            if (this.user != null)
            {
                showProgress(true);
                Helper.getResourceRetrofit().getUniformRequestStatus(this.user.employeeId).enqueue(this.uniformRequestStatusCallback);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        switch (itemId)
        {
            // The toolbar's up arrow behaves exactly like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
