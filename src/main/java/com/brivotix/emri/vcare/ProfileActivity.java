/*
 * Fills a read-only profile screen from the user stored in PreferenceHelper and adds a tappable
 * line that opens CreateTicketActivity with ids prefilled. Views are looked up in
 * initializeComponents and filled once in onCreate. Optional fields are set only when present,
 * otherwise their labels keep the layout's own text.
 */
package com.brivotix.emri.vcare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;

import com.brivotix.android.library.Activity;
import com.brivotix.emri.vcare.helper.PreferenceHelper;
import com.brivotix.emri.vcare.model.Contact;
import com.brivotix.emri.vcare.model.User;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class ProfileActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setTitle("Personal Profile");
        // If there is no stored user or employee, no label is filled and the ticket link is not
        // set up.
        User user = PreferenceHelper.getUserContext(context);
        if (user != null && user.employee != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getDefault());

            // Joins the non-empty name parts with single spaces. For example, first "A", middle
            // "K" and last "B" gives "A K B".
            String name = user.employee.person.firstName;
            if (!TextUtils.isEmpty(user.employee.person.middleName)) name += " " + user.employee.person.middleName;
            if (!TextUtils.isEmpty(user.employee.person.lastName)) name += " " + user.employee.person.lastName;
            labelEmployeeName.setText(name);

            // 0 leaves the label unset, 1 shows "Male", and any other non-zero value shows
            // "Female".
            if (user.employee.person.gender != 0) labelGender.setText(user.employee.person.gender == 1 ? "Male" : "Female");
            labelEmployeeId.setText(user.employee.publicId);
            if (user.employee.person.birthDate != null) labelBirthDate.setText(sdf.format(user.employee.person.birthDate));
            // Only the first matching contact is used. With no such contact, or an empty or null
            // list, the phone label is left untouched.
            if (user.employee.person.contacts != null && user.employee.person.contacts.size() > 0) {
                Contact c = null;
                // contact type 3 holds the phone number
                for (Contact contact : user.employee.person.contacts) {
                    if (contact.type == 3) {
                        c = contact;
                        break;
                    }
                }
                if (c != null) labelPhone.setText(c.value);
            }
            if (user.employee.hireDate != null) labelJoiningDate.setText(sdf.format(user.employee.hireDate));
            if (user.employee.department != null) labelDepartment.setText(user.employee.department.name);
            if (user.employee.designation != null) labelDesignation.setText(user.employee.designation.name);
            if (user.employee.role != null) labelRole.setText(user.employee.role.name);
            if (user.employee.project != null) labelProject.setText(user.employee.project.name);

            String link = "Have any issues? Create Ticket";
            SpannableString ss = new SpannableString(link);
            // Looks the user up again at tap time. If there is no user or employee, the tap is
            // ignored.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(context, CreateTicketActivity.class);
                    User mUser = PreferenceHelper.getUserContext(context);
                    if (mUser != null && mUser.employee != null) {
                        if (mUser.employee.project != null) intent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_PROJECT_ID", mUser.employee.project.id);
                        // Fixed department, type and sub-type ids go with every ticket started
                        // here. The project id is added only when a project exists.
                        intent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_DEPARTMENT_ID","20E794D7-BDCE-41C2-B5F9-167E2CEC936E");
                        intent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_TYPE_ID","CBBB51F5-582F-4A7C-8A11-A4E480C7B574");
                        intent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_SUB_TYPE_ID","0A7A7994-890C-4837-B752-89913D137683");
                        startActivity(intent);
                    }
                }
            };
            // The span covers the whole text. LinkMovementMethod is what routes taps to it.
            ss.setSpan(clickableSpan, 0, link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            labelLinkCreateTicket.setText(ss);
            labelLinkCreateTicket.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Assigned in initializeComponents. They must be set before onCreate fills them, or setText
     * throws.
     */
    private AppCompatTextView labelEmployeeName;
    private AppCompatTextView labelEmployeeId;
    private AppCompatTextView labelGender;
    private AppCompatTextView labelBirthDate;
    private AppCompatTextView labelPhone;
    private AppCompatTextView labelJoiningDate;
    private AppCompatTextView labelDepartment;
    private AppCompatTextView labelDesignation;
    private AppCompatTextView labelRole;
    private AppCompatTextView labelProject;
    private AppCompatTextView labelLinkCreateTicket;

    @Override
    protected void initializeComponents() {
        super.initializeComponents();
        labelEmployeeName = (AppCompatTextView) findViewById(R.id.labelEmployeeName);
        labelEmployeeId = (AppCompatTextView) findViewById(R.id.labelEmployeeId);
        labelGender = (AppCompatTextView) findViewById(R.id.labelGender);
        labelBirthDate = (AppCompatTextView) findViewById(R.id.labelBirthDate);
        labelPhone = (AppCompatTextView) findViewById(R.id.labelPhone);
        labelJoiningDate = (AppCompatTextView) findViewById(R.id.labelJoiningDate);
        labelDepartment = (AppCompatTextView) findViewById(R.id.labelDepartment);
        labelDesignation = (AppCompatTextView) findViewById(R.id.labelDesignation);
        labelRole = (AppCompatTextView) findViewById(R.id.labelRole);
        labelProject = (AppCompatTextView) findViewById(R.id.labelProject);
        labelLinkCreateTicket = (AppCompatTextView) findViewById(R.id.labelLinkCreateTicket);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes back; every other item is passed to the superclass.
        switch (item.getItemId()){
            case android.R.id.home:{
                onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
