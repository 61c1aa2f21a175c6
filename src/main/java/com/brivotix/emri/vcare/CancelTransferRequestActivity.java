/*
 * Cancels the employee's transfer request given as "extra_transfer_request": shows its districts
 * and needs one attached document. The cancellation goes through the bound NetworkService, which
 * reports SUCCESS_CANCEL_TRANSFER_REQUEST (the screen closes) or FAIL_CANCEL_TRANSFER_REQUEST (it
 * tells that it failed).
 */
package com.brivotix.emri.vcare;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivotix.android.library.Activity;
import com.brivotix.emri.vcare.helper.Helper;
import com.brivotix.emri.vcare.model.File;
import com.brivotix.emri.vcare.model.TransferRequest;
import com.brivotix.emri.vcare.networking.NetworkService;

public class CancelTransferRequestActivity extends Activity {
    private TextView labelCurrentDistrict;
    private TextView labelTransferDistrict;
    private TextView labelFile;
    private Button buttonAttach;
    private Button buttonSubmit;

    private TransferRequest transferRequest;
    private File file;

    private NetworkService.NetworkBinder networkBinder;
    private ServiceConnection networkConnection;
    private NetworkService.ServiceConnection serviceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_transfer_request);
        setTitle(R.string.transfer);

        transferRequest = getIntent().getParcelableExtra("extra_transfer_request");
        if (transferRequest.currentDistrict != null) {
            labelCurrentDistrict.setText(transferRequest.currentDistrict.name);
        }
        if (transferRequest.transferDistrict != null) {
            labelTransferDistrict.setText(transferRequest.transferDistrict.name);
        }
    }

    @Override
    protected void initializeComponents() {
        super.initializeComponents();
        labelCurrentDistrict = (TextView) findViewById(R.id.labelCurrentDistrict);
        labelTransferDistrict = (TextView) findViewById(R.id.labelTransferDistrict);
        labelFile = (TextView) findViewById(R.id.labelFile);
        buttonAttach = (Button) findViewById(R.id.buttonAttach);
        buttonSubmit = (Button) findViewById(R.id.buttonSubmit);
    }

    @Override
    protected void bindEvents() {
        super.bindEvents();

        serviceConnection = new NetworkService.ServiceConnection() {
            @Override
            public void onEvent(int code, Object object) {
                if (code == SUCCESS_CANCEL_TRANSFER_REQUEST) {
                    showProgress(false);
                    finish();
                } else if (code == FAIL_CANCEL_TRANSFER_REQUEST) {
                    showProgress(false);
                    notifySimple("Cannot cancel transfer request. Try later.");
                }
            }
        };

        networkConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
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

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.buttonAttach:
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("*/*");
                        startActivityForResult(intent, 7802);
                        break;
                    case R.id.buttonSubmit:
                        if (file == null) {
                            notifySimple("Attach a document");
                            return;
                        }
                        if (!isNetworkReady() || networkBinder == null) {
                            notifySimple("Internet not available");
                            return;
                        }
                        showProgress(true);
                        // The service sends this id in the EmployeeId part.
                        networkBinder.cancelTransferRequest(transferRequest.employeeId, file);
                        break;
                }
            }
        };
        buttonAttach.setOnClickListener(clickListener);
        buttonSubmit.setOnClickListener(clickListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 7802 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            file = Helper.getAttachmentFromUri(context, data.getData());
            labelFile.setText(file.name);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(context, NetworkService.class), networkConnection, BIND_IMPORTANT);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(networkConnection);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
