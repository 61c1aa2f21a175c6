/*
 * Raises a support ticket. The project, department, type and sub-type spinners are filled from the
 * core and support services, each type list following the choice above it; the EXTRA_* ids that a
 * caller sends are chosen as soon as their lists arrive. A vehicle registration, when given, must
 * be known to the fleet service. The ticket, its first message and the picked attachments go
 * through the bound NetworkService, which reports SUCCESS_CREATE_TICKET (the screen closes) or
 * FAIL_CREATE_TICKET.
 */
package com.brivotix.emri.vcare;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.brivotix.android.library.Activity;
import com.brivotix.emri.vcare.adapter.DepartmentAdapter;
import com.brivotix.emri.vcare.adapter.FileAdapter;
import com.brivotix.emri.vcare.adapter.MessageAdapter;
import com.brivotix.emri.vcare.adapter.ProjectAdapter;
import com.brivotix.emri.vcare.adapter.TicketTypeAdapter;
import com.brivotix.emri.vcare.helper.Helper;
import com.brivotix.emri.vcare.helper.PreferenceHelper;
import com.brivotix.emri.vcare.model.Department;
import com.brivotix.emri.vcare.model.File;
import com.brivotix.emri.vcare.model.Project;
import com.brivotix.emri.vcare.model.Ticket;
import com.brivotix.emri.vcare.model.TicketType;
import com.brivotix.emri.vcare.model.User;
import com.brivotix.emri.vcare.model.Vehicle;
import com.brivotix.emri.vcare.networking.NetworkService;
import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateTicketActivity extends Activity {
    public static final String EXTRA_PROJECT_ID = "com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_PROJECT_ID";
    public static final String EXTRA_DEPARTMENT_ID = "com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_DEPARTMENT_ID";
    public static final String EXTRA_TYPE_ID = "com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_TYPE_ID";
    public static final String EXTRA_SUB_TYPE_ID = "com.brivotix.emri.vcare.CreateTicketActivity.EXTRA_SUB_TYPE_ID";

    private Spinner spinnerProject;
    private Spinner spinnerDepartment;
    private Spinner spinnerType;
    private Spinner spinnerSubType;
    private TextInputLayout inputVehicle;
    private TextInputLayout inputMessage;
    private RecyclerView listFiles;
    private Button buttonAttach;
    private Button buttonSubmit;

    private ArrayList<Project> projects;
    private ArrayList<Department> departments;
    private ArrayList<TicketType> types;
    private ArrayList<TicketType> subTypes;
    private ArrayList<File> attachments;
    private ProjectAdapter projectAdapter;
    private DepartmentAdapter departmentAdapter;
    private TicketTypeAdapter typeAdapter;
    private TicketTypeAdapter subTypeAdapter;
    private FileAdapter fileAdapter;

    private User user;

    private NetworkService.NetworkBinder networkBinder;
    private ServiceConnection networkConnection;
    private NetworkService.ServiceConnection serviceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_ticket);
        setTitle("Create Ticket");
        user = PreferenceHelper.getUserContext(context);

        if (!isNetworkReady()) {
            notifySimple("Internet not available");
            return;
        }
        Helper.getCoreRetrofit().getProjects().enqueue(new ListCallback(spinnerProject, projects, EXTRA_PROJECT_ID) {
            @Override
            void add(JSONObject jsonObject) throws JSONException, ParseException {
                Project project = new Project();
                project.parseFromJson(jsonObject);
                projects.add(project);
            }
        });
        Helper.getSupportRetrofit().getDepartments("").enqueue(new ListCallback(spinnerDepartment, departments, EXTRA_DEPARTMENT_ID) {
            @Override
            void add(JSONObject jsonObject) throws JSONException, ParseException {
                Department department = new Department();
                department.parseFromJson(jsonObject);
                departments.add(department);
            }
        });
    }

    @Override
    protected void initializeComponents() {
        super.initializeComponents();
        spinnerProject = (Spinner) findViewById(R.id.spinnerProject);
        spinnerDepartment = (Spinner) findViewById(R.id.spinnerDepartment);
        spinnerType = (Spinner) findViewById(R.id.spinnerType);
        spinnerSubType = (Spinner) findViewById(R.id.spinnerSubType);
        inputVehicle = (TextInputLayout) findViewById(R.id.inputVehicle);
        inputMessage = (TextInputLayout) findViewById(R.id.inputMessage);
        listFiles = (RecyclerView) findViewById(R.id.listFiles);
        buttonAttach = (Button) findViewById(R.id.buttonAttach);
        buttonSubmit = (Button) findViewById(R.id.buttonSubmit);

        projects = new ArrayList<>();
        departments = new ArrayList<>();
        types = new ArrayList<>();
        subTypes = new ArrayList<>();
        attachments = new ArrayList<>();
        projectAdapter = new ProjectAdapter(context, projects);
        departmentAdapter = new DepartmentAdapter(context, departments);
        typeAdapter = new TicketTypeAdapter(context, types);
        subTypeAdapter = new TicketTypeAdapter(context, subTypes);
        fileAdapter = new FileAdapter(context, attachments);
        spinnerProject.setAdapter(projectAdapter);
        spinnerDepartment.setAdapter(departmentAdapter);
        spinnerType.setAdapter(typeAdapter);
        spinnerSubType.setAdapter(subTypeAdapter);
        listFiles.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        listFiles.setAdapter(fileAdapter);
    }

    @Override
    protected void bindEvents() {
        super.bindEvents();

        serviceConnection = new NetworkService.ServiceConnection() {
            @Override
            public void onEvent(int code, Object object) {
                if (code == SUCCESS_CREATE_TICKET) {
                    showProgress(false);
                    finish();
                } else if (code == FAIL_CREATE_TICKET) {
                    showProgress(false);
                    notifySimple("Cannot create ticket. Try later.");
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

        // A department brings its ticket types, and a type its sub-types.
        spinnerDepartment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Helper.getSupportRetrofit().getDepartmentTicketTypes(departments.get(position).id)
                        .enqueue(new TypeCallback(spinnerType, types, EXTRA_TYPE_ID));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Helper.getSupportRetrofit().getTicketTypes(types.get(position).id)
                        .enqueue(new TypeCallback(spinnerSubType, subTypes, EXTRA_SUB_TYPE_ID));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.buttonAttach:
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("*/*");
                        startActivityForResult(intent, 7701);
                        break;
                    case R.id.buttonSubmit:
                        submit();
                        break;
                }
            }
        };
        buttonAttach.setOnClickListener(clickListener);
        buttonSubmit.setOnClickListener(clickListener);
    }

    private void submit() {
        final String registration = inputVehicle.getEditText().getText().toString().trim();
        final String message = inputMessage.getEditText().getText().toString();
        inputVehicle.setError(null);
        inputMessage.setError(null);

        if (TextUtils.isEmpty(message)) {
            inputMessage.setError("Enter message");
            return;
        }
        if (spinnerProject.getSelectedItem() == null || spinnerSubType.getSelectedItem() == null) {
            notifySimple("Choose project, department, type and sub-type");
            return;
        }
        if (!isNetworkReady() || networkBinder == null) {
            notifySimple("Internet not available");
            return;
        }

        final Ticket ticket = new Ticket();
        ticket.creatorId = user.employeeId;
        ticket.project = (Project) spinnerProject.getSelectedItem();
        ticket.projectId = ticket.project.id;
        ticket.departmentId = ((Department) spinnerDepartment.getSelectedItem()).id;
        ticket.typeId = ((TicketType) spinnerType.getSelectedItem()).id;
        ticket.subTypeId = ((TicketType) spinnerSubType.getSelectedItem()).id;
        ticket.vehicle = new Vehicle();
        ticket.vehicle.registration = registration;

        showProgress(true);
        if (TextUtils.isEmpty(registration)) {
            networkBinder.createTicket(ticket, message, MessageAdapter.TYPE_TICKET_CREATED, attachments);
            return;
        }
        // A given registration must belong to a known vehicle.
        Helper.getFleetRetrofit().getVehicle(registration).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    if (response.isSuccessful()) {
                        ticket.vehicle.parseFromJson(new JSONObject(response.body()));
                        networkBinder.createTicket(ticket, message, MessageAdapter.TYPE_TICKET_CREATED, attachments);
                        return;
                    }
                } catch (JSONException | ParseException e) {
                    Crashlytics.logException(e);
                }
                showProgress(false);
                inputVehicle.setError("Unknown vehicle registration");
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showProgress(false);
                notifySimple("Cannot check the vehicle. Try later.");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 7701 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            attachments.add(Helper.getAttachmentFromUri(context, data.getData()));
            fileAdapter.notifyDataSetChanged();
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

    /**
     * Fills a spinner's list anew from a JSON array answer, then chooses the item whose id the
     * caller sent under the given extra.
     */
    private abstract class ListCallback implements Callback<String> {
        private final Spinner spinner;
        private final ArrayList<?> list;
        private final String extra;

        ListCallback(Spinner spinner, ArrayList<?> list, String extra) {
            this.spinner = spinner;
            this.list = list;
            this.extra = extra;
        }

        abstract void add(JSONObject jsonObject) throws JSONException, ParseException;

        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            try {
                if (response.isSuccessful()) {
                    JSONArray array = new JSONArray(response.body());
                    String presetId = getIntent().getStringExtra(extra);
                    int selection = 0;
                    list.clear();
                    for (int index = 0; index < array.length(); index++) {
                        JSONObject jsonObject = array.getJSONObject(index);
                        if (jsonObject.getString("Id").equalsIgnoreCase(String.valueOf(presetId))) {
                            selection = index;
                        }
                        add(jsonObject);
                    }
                    ((BaseAdapter) spinner.getAdapter()).notifyDataSetChanged();
                    spinner.setSelection(selection);
                } else {
                    notifySimple("Cannot get ticket choices. Try later.");
                }
            } catch (JSONException | ParseException e) {
                Crashlytics.logException(e);
                notifySimple("Cannot get ticket choices. Try later.");
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            notifySimple("Cannot get ticket choices. Try later.");
        }
    }

    /**
     * A ListCallback for ticket types.
     */
    private class TypeCallback extends ListCallback {
        private final ArrayList<TicketType> types;

        TypeCallback(Spinner spinner, ArrayList<TicketType> types, String extra) {
            super(spinner, types, extra);
            this.types = types;
        }

        @Override
        void add(JSONObject jsonObject) throws JSONException, ParseException {
            TicketType type = new TicketType();
            type.parseFromJson(jsonObject);
            types.add(type);
        }
    }
}
