package com.brivotix.android.library;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * Base screen of the apps: sets the layout, then finds the views (initializeComponents) and wires
 * them (bindEvents); shows the back arrow unless told not to; shows progress and short messages;
 * runs the runtime permission flow through the onPermission* callbacks.
 */
public class Activity extends AppCompatActivity {
    protected Context context;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        shouldShowBackButton(true);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initializeComponents();
        bindEvents();
    }

    protected void initializeComponents() {
    }

    protected void bindEvents() {
    }

    protected void shouldShowBackButton(boolean show) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(show);
        }
    }

    protected void showProgress(boolean show) {
        if (show) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
            }
            if (!isFinishing()) {
                progressDialog.show();
            }
        } else if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    protected void notifySimple(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    protected boolean isNetworkReady() {
        return Helper.isNetworkAvailable(context);
    }

    protected void checkAndRequestPermission(int requestCode, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted(requestCode, permission);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            showPermissionExplanation(requestCode, permission);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(requestCode, permissions[i]);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                onPermissionDenied(requestCode, permissions[i]);
            } else {
                onPermissionDisabled(requestCode, permissions[i]);
            }
        }
    }

    protected void showPermissionExplanation(int requestCode, String permission) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    protected void onPermissionGranted(int requestCode, String permission) {
    }

    protected void onPermissionDenied(int requestCode, String permission) {
    }

    protected void onPermissionDisabled(int requestCode, String permission) {
    }
}
