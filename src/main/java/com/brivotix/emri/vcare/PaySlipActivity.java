/*
 * Shows the signed-in employee's details and a list of the three previous months, each with a
 * download action for that month's salary slip. The user is read from PreferenceHelper; the month
 * list lives in dates and is shown through DateAdapter. A download click stores the row in
 * selectedPosition and asks for write-storage permission under request code 6602. The permission
 * callbacks either start the download through the NetworkService binder or reset selectedPosition.
 * The activity binds to NetworkService in onStart and unbinds in onStop, so a download only starts
 * while networkBinder is connected.
 */
package com.brivotix.emri.vcare;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;

import com.brivotix.android.library.Activity;
import com.brivotix.emri.vcare.adapter.DateAdapter;
import com.brivotix.emri.vcare.helper.PreferenceHelper;
import com.brivotix.emri.vcare.model.Employee;
import com.brivotix.emri.vcare.model.User;
import com.brivotix.emri.vcare.networking.NetworkService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PaySlipActivity extends Activity {
    /**
     * Backing list shared with dateAdapter. It is filled in place in onCreate, which is why
     * notifyDataSetChanged is enough to refresh the list.
     */
    private ArrayList<Date> dates;
    private DateAdapter dateAdapter;

    private User user;

    /**
     * Stays null until onServiceConnected runs and is cleared again on disconnect.
     * onPermissionGranted checks it before downloading.
     */
    private NetworkService.NetworkBinder networkBinder;
    private NetworkService.ServiceConnection serviceConnection;
    private ServiceConnection networkConnection;

    private AppCompatTextView labelEmployeeName;
    private AppCompatTextView labelEmployeeId;
    private AppCompatTextView labelJoiningDate;
    private AppCompatTextView labelDepartment;
    private AppCompatTextView labelDesignation;
    private AppCompatTextView labelRole;
    private AppCompatTextView labelProject;
    private AppCompatTextView labelLinkCreateTicket;
    private RecyclerView listPaySlips;

    /**
     * Row whose download waits on the permission result. -1 means no download is pending, and
     * every outcome of request 6602 resets it to -1.
     */
    private int selectedPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_slip);
        setTitle("Pay Slip");
        // dates and dateAdapter are only created in initializeComponents, so that must already
        // have run by this point or the loop below fails with NullPointerException.
        user = PreferenceHelper.getUserContext(context);
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
        // Each pass steps the same calendar back one more month, so the list holds the month
        // before the current one first, then two and three months back. Calendar.add keeps the
        // current day-of-month where it can and clamps it in shorter months.
        for (int i = 0; i < 3; i++) {
            calendar.add(Calendar.MONTH, -1);
            dates.add(calendar.getTime());
        }
        dateAdapter.notifyDataSetChanged();

        // With no stored user or employee, the labels and the ticket link stay unset, but the
        // month list still shows.
        if (user != null && user.employee != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getDefault());

            // Adds middle and last name only when they are non-empty, each after one space. For
            // example, first "A", empty middle and last "B" gives "A B".
            String name = user.employee.person.firstName;
            if (!TextUtils.isEmpty(user.employee.person.middleName)) name += " " + user.employee.person.middleName;
            if (!TextUtils.isEmpty(user.employee.person.lastName)) name += " " + user.employee.person.lastName;
            labelEmployeeName.setText(name);
            labelEmployeeId.setText(user.employee.publicId);

            if (user.employee.hireDate != null) labelJoiningDate.setText(sdf.format(user.employee.hireDate));
            if (user.employee.department != null) labelDepartment.setText(user.employee.department.name);
            if (user.employee.designation != null) labelDesignation.setText(user.employee.designation.name);
            if (user.employee.role != null) labelRole.setText(user.employee.role.name);
            if (user.employee.project != null) labelProject.setText(user.employee.project.name);

            String link = "Have any issues? Create Ticket";
            SpannableString ss = new SpannableString(link);
            // The user is read again at click time rather than taken from the field. If there is
            // no user or employee, the click does nothing.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(context, CreateTicketActivity.class);
                    User mUser = PreferenceHelper.getUserContext(context);
                    if (mUser != null && mUser.employee != null) {
                        // The project id is sent only when a project exists. The department, type
                        // and sub-type ids are fixed values sent with every ticket started from
                        // this screen.
                        if (mUser.employee.project != null) intent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_PROJECT_ID", mUser.employee.project.id);
                        intent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_DEPARTMENT_ID","20E794D7-BDCE-41C2-B5F9-167E2CEC936E");
                        intent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_TYPE_ID","CBBB51F5-582F-4A7C-8A11-A4E480C7B574");
                        intent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_SUB_TYPE_ID","3A738DB8-880B-4784-BB83-EB4E203B88ED");
                        startActivity(intent);
                    }
                }
            };
            // The span covers the whole sentence, so any tap on the text opens the ticket screen.
            // LinkMovementMethod is needed for the span to receive taps.
            ss.setSpan(clickableSpan, 0, link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            labelLinkCreateTicket.setText(ss);
            labelLinkCreateTicket.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    protected void initializeComponents() {
        super.initializeComponents();
        labelEmployeeName = (AppCompatTextView) findViewById(R.id.labelEmployeeName);
        labelEmployeeId = (AppCompatTextView) findViewById(R.id.labelEmployeeId);
        labelJoiningDate = (AppCompatTextView) findViewById(R.id.labelJoiningDate);
        labelDepartment = (AppCompatTextView) findViewById(R.id.labelDepartment);
        labelDesignation = (AppCompatTextView) findViewById(R.id.labelDesignation);
        labelRole = (AppCompatTextView) findViewById(R.id.labelRole);
        labelProject = (AppCompatTextView) findViewById(R.id.labelProject);
        labelLinkCreateTicket = (AppCompatTextView) findViewById(R.id.labelLinkCreateTicket);
        listPaySlips = (RecyclerView) findViewById(R.id.listPaySlips);
        dates = new ArrayList<>();
        dateAdapter = new DateAdapter(context, dates);
        listPaySlips.setLayoutManager(new LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false));
        listPaySlips.setAdapter(dateAdapter);
    }

    @Override
    protected void bindEvents() {
        super.bindEvents();
        // Registered with the binder as its notifier. It ignores every event, so results from the
        // service have no effect on this screen.
        serviceConnection = new NetworkService.ServiceConnection() {
            @Override
            public void onEvent(int eventId, Object o) { }
        };

        networkConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Calls onConnected and hands over the notifier as soon as the binder arrives.
                networkBinder = (NetworkService.NetworkBinder) service;
                if (networkBinder != null) {
                    networkBinder.onConnected();
                    networkBinder.setNotifier(serviceConnection);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                networkBinder = null;
            }
        };
        // Only remembers the row; the actual download happens in the permission callbacks.
        DateAdapter.ClickListener clickListener = new DateAdapter.ClickListener() {
            @Override
            public void onDownloadClick(int position) {
                selectedPosition = position;
                checkAndRequestPermission(6602, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        };
        dateAdapter.setClickListener(clickListener);
    }

    @Override
    protected void onPermissionGranted(int requestCode, String permission) {
        super.onPermissionGranted(requestCode, permission);
        if (requestCode == 6602) {
            if (networkBinder != null) {
                User user = PreferenceHelper.getUserContext(context);
                if (user != null && user.employee != null) {
                    // Uses the row saved by the click handler. This must run before
                    // selectedPosition is reset at the end of this block.
                    Date date = dateAdapter.getItem(selectedPosition);
                    Employee employee = user.employee;
                    SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.ENGLISH);
                    SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.ENGLISH);
                    // The month is sent as an upper-cased English short month name whatever the
                    // device language, for example "Jan" becomes "JAN", and the year as four digits.
                    networkBinder.downloadSalarySlip(employee, monthFormat.format(date).toUpperCase(Locale.ENGLISH), yearFormat.format(date));
                }
            }
            // Reset even when networkBinder is null. In that case the download is skipped with no
            // message.
            selectedPosition = -1;
        }
    }

    @Override
    protected void onPermissionDenied(int requestCode, String permission) {
        super.onPermissionDenied(requestCode, permission);
        if (requestCode == 6602) {
            selectedPosition = -1;
            notifySimple("File download cancelled.");
        }
    }

    @Override
    protected void onPermissionDisabled(int requestCode, String permission) {
        super.onPermissionDisabled(requestCode, permission);
        if (requestCode == 6602) {
            // The position is dropped before the dialog appears, so coming back from the settings
            // screen does not resume the download. The user has to tap download again.
            selectedPosition = -1;
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
            builder.setMessage("V Care requires the \"Storage\" permission to download file. Do you want to allow it?");
            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivityForResult(intent, 6501);
                }
            });
            builder.setNeutralButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    notifySimple("File download cancelled.");
                }
            });
            builder.setCancelable(false);
            if (!isFinishing()) builder.show();
        }
    }

    @Override
    protected void showPermissionExplanation(final int requestCode, final String permission) {
        super.showPermissionExplanation(requestCode, permission);
        // YES asks for the permission again with the same request code and keeps selectedPosition
        // for the retry. NO drops the pending row.
        if (requestCode == 6602) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
            builder.setMessage("V Care requires the \"Storage\" permission to download file. Do you want to allow it?");
            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    checkAndRequestPermission(requestCode, permission);
                }
            });
            builder.setNeutralButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    selectedPosition = -1;
                    notifySimple("File download cancelled.");
                }
            });
            builder.setCancelable(false);
            if (!isFinishing()) builder.show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // networkConnection is created in bindEvents, so that must have run before the first
        // onStart.
        bindService(new Intent(context, NetworkService.class), networkConnection, BIND_IMPORTANT);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(networkConnection);
        // Unbinding calls no onServiceDisconnected; onStart binds again and hands over a new binder.
        networkBinder = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button behaves like back; other items go to the superclass.
        switch (item.getItemId()){
            case android.R.id.home:{
                onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
