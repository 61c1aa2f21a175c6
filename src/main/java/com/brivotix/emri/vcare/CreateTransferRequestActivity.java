/*
 * Asks for a transfer: the district comes from the core service's list and one document must be
 * attached. The request goes through the bound NetworkService, whose
 * SUCCESS_CREATE_TRANSFER_REQUEST closes the screen and FAIL_CREATE_TRANSFER_REQUEST tells that it
 * failed.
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
import android.widget.Spinner;
import android.widget.TextView;

import com.brivotix.android.library.Activity;
import com.brivotix.emri.vcare.adapter.DistrictAdapter;
import com.brivotix.emri.vcare.helper.Helper;
import com.brivotix.emri.vcare.helper.PreferenceHelper;
import com.brivotix.emri.vcare.model.District;
import com.brivotix.emri.vcare.model.File;
import com.brivotix.emri.vcare.model.User;
import com.brivotix.emri.vcare.networking.NetworkService;
import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;

import java.text.ParseException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateTransferRequestActivity extends Activity {
    private Spinner spinnerDistrict;
    private TextView labelFile;
    private Button buttonAttach;
    private Button buttonSubmit;

    private ArrayList<District> districts;
    private DistrictAdapter districtAdapter;
    private File file;
    private User user;

    private NetworkService.NetworkBinder networkBinder;
    private ServiceConnection networkConnection;
    private NetworkService.ServiceConnection serviceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_transfer_request);
        setTitle(R.string.transfer);
        user = PreferenceHelper.getUserContext(context);

        if (!isNetworkReady()) {
            notifySimple("Internet not available");
            return;
        }
        showProgress(true);
        Helper.getCoreRetrofit().getDistricts().enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                showProgress(false);
                try {
                    if (response.isSuccessful()) {
                        JSONArray array = new JSONArray(response.body());
                        for (int index = 0; index < array.length(); index++) {
                            District district = new District();
                            district.parseFromJson(array.getJSONObject(index));
                            districts.add(district);
                        }
                        districtAdapter.notifyDataSetChanged();
                    } else {
                        notifySimple("Cannot get districts. Try later.");
                    }
                } catch (JSONException | ParseException e) {
                    Crashlytics.logException(e);
                    notifySimple("Cannot get districts. Try later.");
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showProgress(false);
                notifySimple("Cannot get districts. Try later.");
            }
        });
    }

    @Override
    protected void initializeComponents() {
        super.initializeComponents();
        spinnerDistrict = (Spinner) findViewById(R.id.spinnerDistrict);
        labelFile = (TextView) findViewById(R.id.labelFile);
        buttonAttach = (Button) findViewById(R.id.buttonAttach);
        buttonSubmit = (Button) findViewById(R.id.buttonSubmit);

        districts = new ArrayList<>();
        districtAdapter = new DistrictAdapter(context, districts);
        spinnerDistrict.setAdapter(districtAdapter);
    }

    @Override
    protected void bindEvents() {
        super.bindEvents();

        serviceConnection = new NetworkService.ServiceConnection() {
            @Override
            public void onEvent(int code, Object object) {
                if (code == SUCCESS_CREATE_TRANSFER_REQUEST) {
                    showProgress(false);
                    finish();
                } else if (code == FAIL_CREATE_TRANSFER_REQUEST) {
                    showProgress(false);
                    notifySimple("Cannot send transfer request. Try later.");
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
                        startActivityForResult(intent, 7801);
                        break;
                    case R.id.buttonSubmit:
                        District district = (District) spinnerDistrict.getSelectedItem();
                        if (district == null) {
                            notifySimple("Choose a district");
                            return;
                        }
                        if (file == null) {
                            notifySimple("Attach a document");
                            return;
                        }
                        if (!isNetworkReady() || networkBinder == null) {
                            notifySimple("Internet not available");
                            return;
                        }
                        showProgress(true);
                        networkBinder.createTransferRequest(user.employeeId, district.id, file);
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
        if (requestCode == 7801 && resultCode == RESULT_OK && data != null && data.getData() != null) {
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
