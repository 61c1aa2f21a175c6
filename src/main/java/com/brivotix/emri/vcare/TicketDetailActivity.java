/*
 * Shows one ticket taken from the intent extra EXTRA_TICKET. The title is built from the
 * department name, the type name and the public id. Labels show the project, department, type,
 * subtype, vehicle registration and a wait time in days, and each stays unset when its part of the
 * ticket is null.
 */
package com.brivotix.emri.vcare;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.brivotix.android.library.Activity;
import com.brivotix.emri.vcare.helper.Helper;
import com.brivotix.emri.vcare.model.Ticket;

public class TicketDetailActivity extends Activity {
	
	/**
	 * Intent key the caller must use to pass the Parcelable ticket.
	 */
	public static final String EXTRA_TICKET = "com.brivotix.emri.vcare.TicketDetailActivity.EXTRA_TICKET";
	
	private Ticket ticket;
	
	private TextView labelProject;
	private TextView labelDepartment;
	private TextView labelTicketType;
	private TextView labelTicketSubType;
	private TextView labelVehicleRegistration;
	private TextView labelWaitTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket_detail);
		ticket = getIntent().getParcelableExtra(EXTRA_TICKET);
		if(ticket != null) {
			// Each name is cut to its first three characters and upper-cased. For example,
			// department "Maintenance", type "Repair" and public id 42 give "# MAI-REP-42". A name
			// of three characters or fewer is only upper-cased, so "IT" stays "IT". A missing
			// department or type shows as "OTH", as in the ticket list.
			String departmentName = ticket.department != null ? ticket.department.name : "OTH";
			String typeName = ticket.type != null ? ticket.type.name : "OTH";
			String ticketPrefix = "# " + (departmentName.length() > 3 ? departmentName.substring(0, 3).toUpperCase() : departmentName.toUpperCase());
			ticketPrefix += "-";
			ticketPrefix += typeName.length() > 3 ? typeName.substring(0, 3).toUpperCase() : typeName.toUpperCase();
			ticketPrefix += "-";
			ticketPrefix += ticket.publicId;
			setTitle(ticketPrefix);
			if(ticket.project != null) {
				labelProject.setText(ticket.project.name);
			}
			if(ticket.department != null) {
				labelDepartment.setText(ticket.department.name);
			}
			if(ticket.type != null) {
				labelTicketType.setText(ticket.type.name);
			}
			if(ticket.subType != null) {
				labelTicketSubType.setText(ticket.subType.name);
			}
			if(ticket.vehicle != null) {
				labelVehicleRegistration.setText(ticket.vehicle.registration);
			}
			// Both dates are needed. The difference from Helper.getDifferenceInDays gets " days"
			// appended, so 3 shows as "3 days".
			if(ticket.insertDate != null && ticket.updateDate != null) {
				String waitTime = String.valueOf(Helper.getDifferenceInDays(ticket.insertDate, ticket.updateDate)) + " days";
				labelWaitTime.setText(waitTime);
			}
		}
	}
	
	@Override
	protected void initializeComponents() {
		super.initializeComponents();
		// The labels are looked up here by id from the activity_ticket_detail layout, and onCreate
		// writes ticket values into them.
		labelProject = (TextView)findViewById(R.id.labelProject);
		labelDepartment = (TextView)findViewById(R.id.labelDepartment);
		labelTicketType = (TextView)findViewById(R.id.labelTicketType);
		labelTicketSubType = (TextView)findViewById(R.id.labelTicketSubType);
		labelVehicleRegistration = (TextView)findViewById(R.id.labelVehicleRegistration);
		labelWaitTime = (TextView)findViewById(R.id.labelWaitTime);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no items and defers to the base class.
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The toolbar home arrow acts like the back button.
		if(id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
