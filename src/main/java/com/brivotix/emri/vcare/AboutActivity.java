/*
 * Shows the app's name and the version that is installed.
 */
package com.brivotix.emri.vcare;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.brivotix.android.library.Activity;
import com.crashlytics.android.Crashlytics;

public class AboutActivity extends Activity {
    private TextView labelName;
    private TextView labelVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle("About");

        labelName.setText(R.string.app_name);
        try {
            labelVersion.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void initializeComponents() {
        super.initializeComponents();
        labelName = (TextView) findViewById(R.id.labelName);
        labelVersion = (TextView) findViewById(R.id.labelVersion);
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
