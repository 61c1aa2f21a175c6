/*
 * Shows the signed-in employee's insurance record, fetched from the server each time the screen
 * resumes. onCreate loads the stored user. initializeComponents caches the views, and bindEvents
 * builds the Retrofit callback. onResume checks connectivity and enqueues the request with that
 * callback. The callback parses the JSON into an Insurance and fills in the employee summary. It
 * then shows either the Mediclaim section, with a card for the employee and one per beneficiary,
 * or the ESIC section with the policy number. Both sections get a link that opens
 * CreateTicketActivity with preset ids. A 404 shows the empty layout, and any other status or a
 * failure shows a blocking dialog that closes the screen.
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
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.brivotix.android.library.Activity;
import com.brivotix.emri.vcare.helper.Helper;
import com.brivotix.emri.vcare.helper.PreferenceHelper;
import com.brivotix.emri.vcare.model.Insurance;
import com.brivotix.emri.vcare.model.Person;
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

public class InsuranceActivity extends Activity {
    /**
     * Stored user read once in onCreate; when it is null, onResume sends no request and the screen
     * keeps its initial layout.
     */
    private User user;
    private View layoutEmpty;
    private View layoutStatus;
    private View layoutMediclaim;
    private View layoutESIC;
    /**
     * Container that receives the inflated person cards, cast to ViewGroup when cards are added,
     * so its layout element must be a ViewGroup.
     */
    private View layoutWrapper;
    private AppCompatTextView labelEmployeeName;
    private AppCompatTextView labelEmployeeId;
    private AppCompatTextView labelLinkCreateTicket;
    private AppCompatTextView labelLinkSuggestion;
    private AppCompatTextView labelJoiningDate;
    private AppCompatTextView labelDepartment;
    private AppCompatTextView labelDesignation;
    private AppCompatTextView labelRole;
    private AppCompatTextView labelProject;

    private AppCompatTextView labelAmount;
    private AppCompatTextView labelType;
    private AppCompatTextView labelESINumber;

    /**
     * Shared handler for every insurance request. It is created in bindEvents and used in
     * onResume, so bindEvents must run before the first onResume or enqueue receives null.
     */
    private Callback<String> insuranceCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insurance);
        setTitle("Insurance");
        // Read after setContentView so that the context field inherited from the base Activity is
        // used; a null result disables loading in onResume.
        user = PreferenceHelper.getUserContext(this.context);
    }

    @Override
    protected void initializeComponents() {
        super.initializeComponents();
        // These lookups only work once the activity_insurance layout has been set in onCreate; all
        // later UI updates rely on these fields being assigned.
        layoutEmpty = findViewById(R.id.layoutEmpty);
        layoutStatus = findViewById(R.id.layoutStatus);
        layoutMediclaim = findViewById(R.id.layoutMediclaim);
        layoutESIC = findViewById(R.id.layoutESIC);
        layoutWrapper = findViewById(R.id.layoutWrapper);
        labelEmployeeName = (AppCompatTextView) findViewById(R.id.labelEmployeeName);
        labelEmployeeId = (AppCompatTextView) findViewById(R.id.labelEmployeeId);
        labelJoiningDate = (AppCompatTextView) findViewById(R.id.labelJoiningDate);
        labelDepartment = (AppCompatTextView) findViewById(R.id.labelDepartment);
        labelDesignation = (AppCompatTextView) findViewById(R.id.labelDesignation);
        labelRole = (AppCompatTextView) findViewById(R.id.labelRole);
        labelProject = (AppCompatTextView) findViewById(R.id.labelProject);
        labelType = (AppCompatTextView) findViewById(R.id.labelType);
        labelAmount = (AppCompatTextView) findViewById(R.id.labelAmount);
        labelESINumber = (AppCompatTextView) findViewById(R.id.labelESINumber);
        labelLinkSuggestion = (AppCompatTextView) findViewById(R.id.labelLinkSuggestion);
        labelLinkCreateTicket = (AppCompatTextView) findViewById(R.id.labelLinkCreateTicket);

    }

    @Override
    protected void bindEvents() {
        super.bindEvents();
        // Retrofit delivers these callbacks on the main thread on Android, which is why views are
        // touched directly without posting to the UI thread.
        insuranceCallback = new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Dispatches on the HTTP status: 200 renders the record, 404 means the employee
                // has no insurance and shows the empty layout, and anything else is treated as an
                // error.
                switch (response.code()) {
                    case 200:
                        try {
                            JSONObject obj = new JSONObject(response.body());
                            Insurance info = new Insurance();
                            info.parseFromJson(obj);
                            SimpleDateFormat out = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                            out.setTimeZone(TimeZone.getDefault());

                            // Hides the spinner started in onResume before switching from the
                            // empty layout to the status layout.
                            showProgress(false);
                            layoutEmpty.setVisibility(View.GONE);
                            layoutStatus.setVisibility(View.VISIBLE);
                            // The header is filled only when both the user and its employee exist;
                            // when either is missing, the header labels keep their layout
                            // defaults.
                            if (user != null && user.employee != null) {
                                SimpleDateFormat displayFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

                                // Builds the full name by appending middle and last names only
                                // when they are non-empty. For example, first "Ravi", middle "",
                                // last "Shah" gives "Ravi Shah" with a single space.
                                String name = user.employee.person.firstName;
                                if(!TextUtils.isEmpty(user.employee.person.middleName)) {
                                    name = name + " " + user.employee.person.middleName;
                                }

                                if(!TextUtils.isEmpty(user.employee.person.lastName)) {
                                    name = name + " " + user.employee.person.lastName;
                                }
                                labelEmployeeName.setText(name);
                                labelEmployeeId.setText(user.employee.publicId);
                                // Hire date and the named sub-objects are optional, so each label
                                // is set only when its source is non-null and otherwise keeps its
                                // previous text.
                                if (user.employee.hireDate != null)
                                    labelJoiningDate.setText(displayFormat.format(user.employee.hireDate));

                                if (user.employee.department != null)
                                    labelDepartment.setText(user.employee.department.name);

                                if (user.employee.designation != null)
                                    labelDesignation.setText(user.employee.designation.name);

                                if (user.employee.role != null)
                                    labelRole.setText(user.employee.role.name);

                                if (user.employee.project != null)
                                    labelProject.setText(user.employee.project.name);
                            }

                            // The provider string picks the section to show; it must be exactly
                            // "Mediclaim" or "ESIC" (case-sensitive), and any other value shows
                            // neither section's details or links.
                            labelType.setText(info.provider);
                            if (info.provider.equals("Mediclaim")) {
                                layoutMediclaim.setVisibility(View.VISIBLE);
                                layoutESIC.setVisibility(View.GONE);

                                labelAmount.setText(String.valueOf(info.amount));

                                // Each card is inflated from the same person-relation layout
                                // without a parent, then attached to layoutWrapper, emptied of an
                                // earlier response's cards; the employee's own card is added
                                // first, followed by the beneficiaries in list order.
                                ((ViewGroup) layoutWrapper).removeAllViews();
                                // The employee's card needs the stored employee, under the same
                                // check that guards the header above.
                                if (user.employee != null) {
                                    View employeeCard = View.inflate(context, R.layout.partial_person_relation_item, null);

                                    AppCompatTextView lblName = (AppCompatTextView) employeeCard.findViewById(R.id.labelName);
                                    AppCompatTextView lblGender = (AppCompatTextView) employeeCard.findViewById(R.id.labelGender);
                                    AppCompatTextView lblRelation = (AppCompatTextView) employeeCard.findViewById(R.id.labelRelation);

                                    String name = user.employee.person.firstName;
                                    if(!TextUtils.isEmpty(user.employee.person.middleName)) {
                                        name = name + " " + user.employee.person.middleName;
                                    }

                                    if(!TextUtils.isEmpty(user.employee.person.lastName)) {
                                        name = name + " " + user.employee.person.lastName;
                                    }
                                    lblName.setText(name);

                                    // Gender code 0 leaves the label blank, 1 shows "Male", and every
                                    // other non-zero value shows "Female".
                                    if(user.employee.person.gender != 0) {
                                        lblGender.setText(user.employee.person.gender == 1 ? "Male" : "Female");
                                    }

                                    // The first card always describes the employee, so its relation is
                                    // fixed rather than taken from a code.
                                    lblRelation.setText("Self");

                                    ((ViewGroup) layoutWrapper).addView(employeeCard);
                                }

                                // One card per beneficiary, built the same way as the employee
                                // card, with the name, gender and relation taken from the Person.
                                for (Person beneficiary : info.beneficiaries) {
                                    View beneficiaryCard = View.inflate(context, R.layout.partial_person_relation_item, null);

                                    AppCompatTextView lblBName = (AppCompatTextView) beneficiaryCard.findViewById(R.id.labelName);
                                    AppCompatTextView lblBGender = (AppCompatTextView) beneficiaryCard.findViewById(R.id.labelGender);
                                    AppCompatTextView lblBRelation = (AppCompatTextView) beneficiaryCard.findViewById(R.id.labelRelation);

                                    String bname = beneficiary.firstName;
                                    if (!TextUtils.isEmpty(beneficiary.middleName))
                                        bname = bname + " " + beneficiary.middleName;
                                    if (!TextUtils.isEmpty(beneficiary.lastName))
                                        bname = bname + " " + beneficiary.lastName;

                                    lblBName.setText(bname);

                                    if (beneficiary.gender != 0) {
                                        lblBGender.setText(beneficiary.gender == 1 ? "Male" : "Female");
                                    }

                                    // Relation codes 1 to 6 map to family roles; any other code
                                    // matches no case and leaves the relation label empty.
                                    switch (beneficiary.relation) {
                                        case 1:
                                            lblBRelation.setText("Father");
                                            break;
                                        case 2:
                                            lblBRelation.setText("Mother");
                                            break;
                                        case 3:
                                            lblBRelation.setText("Son");
                                            break;
                                        case 4:
                                            lblBRelation.setText("Daughter");
                                            break;
                                        case 5:
                                            lblBRelation.setText("Husband");
                                            break;
                                        case 6:
                                            lblBRelation.setText("Wife");
                                            break;
                                    }

                                    ((ViewGroup) layoutWrapper).addView(beneficiaryCard);
                                }
                                // The clickable span runs from 0 to 30. "Have any issues? Create
                                // Ticket" is exactly 30 characters long, so the whole sentence is
                                // the link.
                                SpannableString ss = new SpannableString("Have any issues? Create Ticket");
                                ClickableSpan clickableSpan = new ClickableSpan() {
                                    public void onClick(View textView) {
                                        Intent createTicketIntent = new Intent(InsuranceActivity.this.context, CreateTicketActivity.class);

                                        // The user is read again at click time rather than taken
                                        // from the field, so the intent reflects whatever is
                                        // stored when the link is tapped.
                                        User currentUser = PreferenceHelper.getUserContext(InsuranceActivity.this.context);
                                        // Nothing opens when there is no stored employee. The
                                        // project id is optional, but the department, type and
                                        // sub-type ids are always sent.
                                        if (currentUser != null && currentUser.employee != null) {
                                            if (currentUser.employee.project != null) {
                                                createTicketIntent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_PROJECT_ID", currentUser.employee.project.id);
                                            }
                                            // Department, type and sub-type ids preselect the
                                            // ticket category; the Mediclaim link and the ESIC
                                            // link share the department but use different type and
                                            // sub-type ids.
                                            createTicketIntent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_DEPARTMENT_ID", "20E794D7-BDCE-41C2-B5F9-167E2CEC936E");
                                            createTicketIntent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_TYPE_ID", "5AD160E4-1B18-4A0B-8107-21395CD0B071");
                                            createTicketIntent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_SUB_TYPE_ID", "56A32D0D-5FBF-4C06-85DB-5A81E68F5B89");
                                            startActivity(createTicketIntent);
                                        }
                                    }
                                };
                                ss.setSpan(clickableSpan, 0, 30,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                labelLinkCreateTicket.setText(ss);
                                // LinkMovementMethod is required for the ClickableSpan to receive
                                // taps; without it the text renders but clicking does nothing.
                                labelLinkCreateTicket.setMovementMethod(LinkMovementMethod.getInstance());
                            } else if (info.provider.equals("ESIC")) {
                                // ESIC shows only the policy number and links, with no beneficiary
                                // cards.
                                layoutMediclaim.setVisibility(View.GONE);
                                layoutESIC.setVisibility(View.VISIBLE);
                                labelESINumber.setText(info.policyNumber);
                                SpannableString ss = new SpannableString("For further details, please click on this link");
                                // The span covers offsets 28 to 46. In "For further details,
                                // please click on this link", offset 28 is the start of "click"
                                // and 46 is the end of the string, so "click on this link" opens
                                // the URL.
                                ss.setSpan(new URLSpan("http://www.esic.nic.in/"), 28, 46, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                labelLinkSuggestion.setText(ss);
                                labelLinkSuggestion.setMovementMethod(LinkMovementMethod.getInstance());

                                // The ss variable is reused for the ticket link, whose span again
                                // covers all 30 characters.
                                ss = new SpannableString("Have any issues? Create Ticket");
                                ClickableSpan clickableSpan = new ClickableSpan() {
                                    public void onClick(View textView) {
                                        Intent createTicketIntent = new Intent(InsuranceActivity.this.context, CreateTicketActivity.class);

                                        User currentUser = PreferenceHelper.getUserContext(InsuranceActivity.this.context);
                                        if (currentUser != null && currentUser.employee != null) {
                                            if (currentUser.employee.project != null) {
                                                createTicketIntent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_PROJECT_ID", currentUser.employee.project.id);
                                            }
                                            createTicketIntent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_DEPARTMENT_ID", "20E794D7-BDCE-41C2-B5F9-167E2CEC936E");
                                            // The same extras keys as the Mediclaim branch, with
                                            // ESIC-specific type and sub-type ids.
                                            createTicketIntent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_TYPE_ID", "43D187BF-26D8-46D8-9748-296FC169EBDF");
                                            createTicketIntent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_SUB_TYPE_ID", "18D55A63-254A-42CE-98DC-139C819D9260");
                                            startActivity(createTicketIntent);
                                        }
                                    }
                                };
                                ss.setSpan(clickableSpan, 0, 30,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                labelLinkCreateTicket.setText(ss);
                                labelLinkCreateTicket.setMovementMethod(LinkMovementMethod.getInstance());
                            }
                        } catch (JSONException | ParseException e) {
                            // A parse error leaves the spinner state as set before the failure and
                            // offers only a dialog whose OK button closes the activity.
                            e.printStackTrace();
                            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
                            builder.setMessage("Cannot get insurance details at this time. Please try again later.");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                            // Not cancelable, so back or an outside tap cannot dismiss it; the
                            // user must press OK, which also calls finish.
                            builder.setCancelable(false);

                            // Showing a dialog on a finishing activity can throw a window-leak or
                            // bad-token error, so the dialog is skipped when the activity is
                            // already closing.
                            if (!isFinishing())
                                builder.show();
                        }
                        break;
                    // 404 is the normal "no record" case: the empty layout is shown instead of an
                    // error.
                    case 404:
                        showProgress(false);
                        layoutEmpty.setVisibility(View.VISIBLE);
                        layoutStatus.setVisibility(View.GONE);
                        break;
                    // Every other status, including server errors and authorization failures, gets
                    // the same message and closes the screen after OK.
                    default:
                        showProgress(false);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
                        builder.setMessage("Cannot get insurance details at this time. Please try again later.");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        builder.setCancelable(false);

                        if (!isFinishing())
                            builder.show();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Called for network or conversion failures where no HTTP response was handled;
                // the handling matches the default status branch.
                showProgress(false);
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
                builder.setMessage("Cannot get insurance details at this time. Please try again later.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.setCancelable(false);

                if (!isFinishing())
                    builder.show();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The check runs on every resume, so returning to the screen without connectivity blocks
        // it with a dialog that closes the activity.
        if (!isNetworkReady()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
            builder.setMessage("V Care requires an active internet connection to function. Please enable WiFi or Mobile Data in order for V Care to function correctly.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.setCancelable(false);

            if (!isFinishing())
                builder.show();
        } else {
            // Each resume starts a new request with no check for one already in flight, and the
            // cards from each response replace those in layoutWrapper.
            if (user != null) {
                showProgress(true);
                // The request is keyed by user.employeeId and answered asynchronously through
                // insuranceCallback.
                Helper.getResourceRetrofit().getInsuranceDetails(user.employeeId).enqueue(insuranceCallback);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button behaves like back; other items go to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
