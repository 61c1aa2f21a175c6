/*
 * Shows the signed-in employee's transfer request status from the server and lets the user create
 * or cancel a request, open an attachment, or file a ticket. Each onResume checks connectivity and
 * enqueues a status call. Its callback fills the status layout on 200, shows the empty layout on
 * 404, and otherwise shows a dialog that closes the screen. The parsed TransferRequest is kept in
 * a field and decides what the floating button does. onStart and onStop bind and unbind
 * NetworkService, whose binder downloads attachments and whose SUCCESS_CREATE_TRANSFER_REQUEST
 * event finishes this screen.
 */
package com.brivotix.emri.vcare;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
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
import com.brivotix.emri.vcare.model.TransferRequest;
import com.brivotix.emri.vcare.model.User;
import com.brivotix.emri.vcare.networking.NetworkService;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Allows to make transfer request.
 */
public class TransferRequestActivity extends Activity {
  /**
   * Non-null only between onServiceConnected and onServiceDisconnected, so the attachment click
   * handler checks it before use.
   */
  private NetworkService.NetworkBinder networkBinder;

  /**
   * Read once in onCreate from preferences; when null, onResume never requests the status and both
   * layouts keep their inflated visibility.
   */
  private User user;
  /**
   * Assigned only after a 200 response parses; the floating button treats null as no existing
   * request and goes straight to the create screen.
   */
  private TransferRequest transferRequest;

  private ServiceConnection networkConnection;
  /**
   * Handed to the binder as its notifier once the service connects, so service events reach this
   * screen only while bound.
   */
  private NetworkService.ServiceConnection serviceConnection;

  /**
   * Built once in bindEvents and reused by every status call that onResume enqueues.
   */
  private retrofit2.Callback<String> transferRequestStatusCallback;

  /**
   * layoutEmpty and layoutStatus are always set to opposite visibilities: status on 200, empty on
   * 404.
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
  private AppCompatTextView labelCurrentDistrict;
  private AppCompatTextView labelTransferDistrict;
  private AppCompatTextView labelLastUpdateDate;
  private AppCompatTextView labelQueueNumber;
  private AppCompatTextView labelStatus;
  private AppCompatTextView labelAttachment;
  private AppCompatTextView labelLinkCreateTicket;
  private FloatingActionButton buttonCreateRequest;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Initialize layout.
    setContentView(R.layout.activity_transfer_request);

    // Set up the action bar.
    setTitle(R.string.transfer);

    // Get user context.
    user = PreferenceHelper.getUserContext(context);

    // Add clickable text "Create Ticket".
    SpannableString spannableString = new SpannableString("Have any issues? Create Ticket");
    // The span runs from 0 to 30, the full length of the text (17 characters for "Have any issues?
    // " plus 13 for "Create Ticket"), so the whole label is clickable.
    spannableString.setSpan(new ClickableSpan() {
      @Override public void onClick(View widget) {
        Intent intent = new Intent(context, CreateTicketActivity.class);
        // Re-reads the user at click time instead of using the field, so the latest stored context
        // is used.
        User user = PreferenceHelper.getUserContext(context);
        // Without an employee the click does nothing; with one, the project id is added only when
        // a project is set, while the three fixed identifiers below are always sent.
        if (user != null && user.employee != null) {
          if (user.employee.project != null) {
            intent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_PROJECT_ID",
                user.employee.project.id);
          }
          intent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_DEPARTMENT_ID",
                  "20E794D7-BDCE-41C2-B5F9-167E2CEC936E");
          intent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_TYPE_ID",
                  "85FA3988-E1D0-4F2B-B212-B73DABA532FC");
          intent.putExtra("com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_SUB_TYPE_ID",
                  "FFB38419-FB75-4757-9D43-749F9689A705");
          startActivity(intent);
        }
      }
    }, 0, 30, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    labelLinkCreateTicket.setText(spannableString);
    // LinkMovementMethod is what routes touches on the text to the ClickableSpan; without it the
    // span would not react.
    labelLinkCreateTicket.setMovementMethod(LinkMovementMethod.getInstance());
  }

  /**
   * Initialize components.
   */
  @Override protected void initializeComponents() {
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
    labelCurrentDistrict = (AppCompatTextView) findViewById(R.id.labelCurrentDistrict);
    labelTransferDistrict = (AppCompatTextView) findViewById(R.id.labelTransferDistrict);
    labelLastUpdateDate = (AppCompatTextView) findViewById(R.id.labelLastUpdateDate);
    labelQueueNumber = (AppCompatTextView) findViewById(R.id.labelQueueNumber);
    labelStatus = (AppCompatTextView) findViewById(R.id.labelStatus);
    labelAttachment = (AppCompatTextView) findViewById(R.id.labelAttachment);
    labelLinkCreateTicket = (AppCompatTextView) findViewById(R.id.labelLinkCreateTicket);

    buttonCreateRequest = (FloatingActionButton) findViewById(R.id.buttonCreateRequest);
  }

  /**
   * Bind events.
   */
  @Override protected void bindEvents() {
    super.bindEvents();

    /**
     * Handles network service related events.
     */
    serviceConnection = new NetworkService.ServiceConnection() {
      // Only SUCCESS_CREATE_TRANSFER_REQUEST is handled here. Every other event from the network
      // service is ignored by this screen.
      @Override public void onEvent(int eventId, Object data) {
        // SUCCESS_CREATE_TRANSFER_REQUEST closes this screen.
        if (eventId == SUCCESS_CREATE_TRANSFER_REQUEST) {
          finish();
        }
      }
    };

    networkConnection = new ServiceConnection() {
      @Override public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast requires NetworkService to return a NetworkBinder from onBind.
        networkBinder = (NetworkService.NetworkBinder) service;
        if (networkBinder != null) {
          // onConnected is called before setNotifier, and the notifier is this screen's
          // serviceConnection, which finishes the activity on a successful create.
          networkBinder.onConnected();
          networkBinder.setNotifier(serviceConnection);
        }
      }

      @Override public void onServiceDisconnected(ComponentName name) {
        // Clearing the binder makes later attachment clicks do nothing instead of using a dead
        // connection.
        networkBinder = null;
      }
    };

    /**
     * GET transfer request status.
     */
    transferRequestStatusCallback = new retrofit2.Callback<String>() {
      // Routes on the HTTP status code: 200 fills the screen, 404 means no request exists, and any
      // other code shows a dialog that closes the screen.
      @Override public void onResponse(Call<String> call, Response<String> response) {
        switch (response.code()) {
          case HttpURLConnection.HTTP_OK: {
            try {
              // A malformed body or a parse failure jumps to the catch block before progress is
              // hidden or any layout changes.
              JSONObject jsonObject = new JSONObject(response.body());
              transferRequest = new TransferRequest();
              transferRequest.parseFromJson(jsonObject);

              // Hide progress.
              showProgress(false);

              layoutEmpty.setVisibility(View.GONE);
              layoutStatus.setVisibility(View.VISIBLE);

              if (user != null && user.employee != null) {
                // Day-first pattern with two-digit day and month, read in the device's own locale
                // and time zone.
                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                format.setTimeZone(TimeZone.getDefault());

                // Builds the full name by adding middle and last names only when they are
                // non-empty, each after one space; first "A", no middle, last "B" gives "A B".
                String employeeName = user.employee.person.firstName;
                if (!TextUtils.isEmpty(user.employee.person.middleName)) {
                  employeeName += " " + user.employee.person.middleName;
                }
                if (!TextUtils.isEmpty(user.employee.person.lastName)) {
                  employeeName += " " + user.employee.person.lastName;
                }
                labelEmployeeName.setText(employeeName);
                labelEmployeeId.setText(user.employee.publicId);
                if (user.employee.hireDate != null) {
                  labelJoiningDate.setText(format.format(user.employee.hireDate));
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
              // District labels are set only when the parsed objects exist; otherwise they keep
              // their earlier text.
              if (transferRequest.currentDistrict != null) {
                labelCurrentDistrict.setText(transferRequest.currentDistrict.name);
              }
              if (transferRequest.transferDistrict != null) {
                labelTransferDistrict.setText(transferRequest.transferDistrict.name);
              }
              SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
              format.setTimeZone(TimeZone.getDefault());
              labelLastUpdateDate.setText(format.format(transferRequest.updateDate));

              // Status 1 shows "Not assigned"; every other status shows the numeric queue number,
              // for example queue 7 shows "7".
              if (transferRequest.status != 1) {
                labelQueueNumber.setText(String.valueOf(transferRequest.queueNumber));
              } else {
                labelQueueNumber.setText("Not assigned");
              }

              // Set status label.
              switch (transferRequest.status) {
                case 1: {
                  labelStatus.setText(R.string.requested);

                  break;
                }

                case 2: {
                  labelStatus.setText(R.string.waiting);

                  break;
                }

                case 3: {
                  labelStatus.setText(R.string.approved);

                  break;
                }

                case 4: {
                  labelStatus.setText(R.string.rejected);

                  break;
                }

                case 5: {
                  labelStatus.setText("Cancelled");

                  break;
                }

                default: {
                  // Do nothing.

                  break;
                }
              }

              // Set attached file link.
              if (transferRequest.attachment != null) {
                SpannableString spannableString = new SpannableString("Attachment");
                // The span covers 0 to 10, the whole ten-character word "Attachment".
                spannableString.setSpan(new ClickableSpan() {
                  @Override public void onClick(View widget) {
                    // Download file.
                    if (networkBinder != null) {
                      // Uses the binder current at click time, so clicking before the service
                      // connects or after it disconnects does nothing.
                      networkBinder.downloadResourceFile(transferRequest.attachment);
                    }
                  }
                }, 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                labelAttachment.setText(spannableString);
                labelAttachment.setMovementMethod(LinkMovementMethod.getInstance());
              } else {
                labelAttachment.setText("Attachment not available");
              }

              // Both branches make the button visible and differ only in icon; the click handler
              // reads the same canRequest flag to choose between a create/cancel choice and a
              // direct cancel.
              if (transferRequest.canRequest) {
                buttonCreateRequest.setImageResource(R.drawable.ic_transfer);
                buttonCreateRequest.setVisibility(View.VISIBLE);
              } else {
                buttonCreateRequest.setImageResource(R.drawable.ic_cancel);
                buttonCreateRequest.setVisibility(View.VISIBLE);
              }
            } catch (JSONException | ParseException e) {
              // The parse-failure dialog can't be cancelled, so the user must press OK, which
              // finishes the activity.
              e.printStackTrace();
              // Show dialog.
              AlertDialog.Builder builder =
                  new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
              builder.setMessage(
                  "Cannot get transfer request status at this time. Please try again later.");
              builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                  // Close dialog.
                  dialog.dismiss();
                  finish();
                }
              });
              builder.setCancelable(false);
              // Skips the dialog when the activity is already finishing, since showing a dialog on
              // a finishing activity can fail.
              if (!isFinishing()) {
                builder.show();
              }
            }

            break;
          }

          // 404 is treated as no transfer request: the empty layout and the create button are
          // shown, and transferRequest is left as it was.
          case HttpURLConnection.HTTP_NOT_FOUND: {
            // Hide progress.
            showProgress(false);

            layoutEmpty.setVisibility(View.VISIBLE);
            layoutStatus.setVisibility(View.GONE);

            buttonCreateRequest.setVisibility(View.VISIBLE);

            break;
          }

          // Any other status code gets the same closing dialog as a parse failure.
          default: {
            // Hide progress.
            showProgress(false);
            // Show dialog.
            AlertDialog.Builder builder =
                new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
            builder.setMessage(
                "Cannot get transfer request status at this time. Please try again later.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                // Close dialog.
                dialog.dismiss();
                finish();
              }
            });
            builder.setCancelable(false);
            if (!isFinishing()) {
              builder.show();
            }

            break;
          }
        }
      }

      // Called when the call itself fails, for example no connection or timeout; like the error
      // codes, it hides progress and shows a dialog whose OK closes the screen.
      @Override public void onFailure(Call<String> call, Throwable t) {
        // Hide progress.
        showProgress(false);
        // Show dialog.
        AlertDialog.Builder builder =
            new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
        builder.setMessage(
            "Cannot get transfer request status at this time. Please try again later.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            // Close dialog.
            dialog.dismiss();
            finish();
          }
        });
        builder.setCancelable(false);
        if (!isFinishing()) {
          builder.show();
        }
      }
    };

    View.OnClickListener onClickListener = new View.OnClickListener() {
      @Override public void onClick(View view) {
        switch (view.getId()) {
          // Three paths: no parsed request opens the create screen; canRequest offers a
          // create-or-cancel choice; otherwise the cancel screen opens with the current request.
          case R.id.buttonCreateRequest: {
            if (transferRequest == null) {
              // Create transfer request.
              Intent intent = new Intent(context, CreateTransferRequestActivity.class);
              startActivity(intent);
            } else {
              if (transferRequest.canRequest) {
                AlertDialog.Builder builder =
                    new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
                builder.setItems(new String[] { "Create request", "Cancel request" },
                    new DialogInterface.OnClickListener() {
                      @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // which is the index into the items array, so 0 is "Create request" and 1
                        // is "Cancel request".
                        switch (which) {
                          case 0: {
                            Intent intent = new Intent(context, CreateTransferRequestActivity.class);
                            startActivity(intent);

                            break;
                          }

                          case 1: {
                            Intent intent = new Intent(context, CancelTransferRequestActivity.class);
                            // Passing the request as an extra requires TransferRequest to be
                            // Serializable or Parcelable for this putExtra overload to compile.
                            intent.putExtra("extra_transfer_request", transferRequest);
                            startActivity(intent);

                            break;
                          }
                        }
                      }
                    });
                if (!isFinishing()) {
                  builder.show();
                }
              } else {
                // Cancel transfer request.
                Intent intent = new Intent(context, CancelTransferRequestActivity.class);
                intent.putExtra("extra_transfer_request", transferRequest);
                startActivity(intent);
              }
            }

            break;
          }

          default: {
            break;
          }
        }
      }
    };

    buttonCreateRequest.setOnClickListener(onClickListener);
  }

  /**
   * Initialize data.
   */
  @Override protected void onResume() {
    // Runs on every return to the screen, so the status is fetched again after the create or
    // cancel screens close.
    super.onResume();

    // Without a network the user gets a non-cancellable dialog whose OK finishes the screen, and
    // the early return skips the status request.
    if (!isNetworkReady()) {
      // Show dialog.
      AlertDialog.Builder builder =
          new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
      builder.setMessage(
          "V Care requires an active internet connection to function. Please enable WiFi or "
              + "Mobile Data in order for V Care to function correctly.");
      builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          // Close dialog.
          dialog.dismiss();
          finish();
        }
      });
      builder.setCancelable(false);
      if (!isFinishing()) {
        builder.show();
      }
      return;
    }

    // Check transfer request status.
    if (user != null) {
      // Progress is shown before enqueue; each branch of the callback hides it except a failed
      // parse, whose dialog ends the screen instead.
      showProgress(true);
      // enqueue is asynchronous; Retrofit on Android delivers the callback on the main thread,
      // which is why it can touch views directly.
      Helper.getResourceRetrofit()
          .getTransferRequestStatus(user.employeeId)
          .enqueue(transferRequestStatusCallback);
    }
  }

  @Override protected void onStart() {
    super.onStart();

    // Bind to network service.
    Intent networkServiceIntent = new Intent(context, NetworkService.class);
    // Binding here and unbinding in onStop keeps the connection limited to the time the screen is
    // visible.
    bindService(networkServiceIntent, networkConnection, BIND_IMPORTANT);
  }

  @Override protected void onStop() {
    super.onStop();
    unbindService(networkConnection);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The action bar's home button acts the same as the system back button.
      case android.R.id.home: {
        onBackPressed();

        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }
}
