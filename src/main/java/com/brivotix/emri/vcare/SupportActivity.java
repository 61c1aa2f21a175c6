/*
 * Shows the support tickets of the user stored by PreferenceHelper as a vertical list. The list
 * reloads from the support Retrofit service on every resume, and again whenever the bound
 * NetworkService reports SUCCESS_CREATE_TICKET. initializeComponents builds one tickets ArrayList
 * that the adapter, the click listener and the response callback all share. bindEvents uses the
 * adapter and the add button, so it relies on initializeComponents having run first. The service
 * is bound in onStart and unbound in onStop, so service events only arrive while the activity is
 * started. Once bound, a device instance is registered if a push token exists and none is active
 * yet.
 */
package com.brivotix.emri.vcare;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.brivotix.android.library.Activity;
import com.brivotix.emri.vcare.adapter.TicketAdapter;
import com.brivotix.emri.vcare.helper.Helper;
import com.brivotix.emri.vcare.helper.PreferenceHelper;
import com.brivotix.emri.vcare.model.DeviceInstance;
import com.brivotix.emri.vcare.model.Ticket;
import com.brivotix.emri.vcare.model.User;
import com.brivotix.emri.vcare.networking.NetworkService;
import com.google.firebase.iid.FirebaseInstanceId;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SupportActivity extends Activity {
	
	private RecyclerView listTickets;
	/**
	 * This is the same instance passed to the adapter; the response callback clears and refills it
	 * in place, so the adapter keeps showing its contents after each load.
	 */
	private ArrayList<Ticket> tickets;
	
	/**
	 * Created once in bindEvents and enqueued again by every getTickets call.
	 */
	private Callback<String> ticketsCallback;
	
	private TicketAdapter adapter;
	private View emptyView;
	private FloatingActionButton buttonAddTicket;
	
	/**
	 * Holds the binder only between onServiceConnected and onServiceDisconnected; the connect path
	 * checks it for null before use.
	 */
	private NetworkService.NetworkBinder networkBinder;
	private ServiceConnection networkConnection;
	/**
	 * Handed to the binder as its notifier, so events from the service reach this activity.
	 */
	private NetworkService.ServiceConnection serviceConnection;
	
	private User user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support);
		setTitle(R.string.tickets);
		// Read once here and used for the device instance's employeeId; getTickets reads its own
		// copy on each call.
		user = PreferenceHelper.getUserContext(context);
	}
	
	@Override
	protected void initializeComponents() {
		super.initializeComponents();
		buttonAddTicket = (FloatingActionButton)findViewById(R.id.buttonAddTicket);
		emptyView = findViewById(R.id.emptyView);
		listTickets = (RecyclerView)findViewById(R.id.listTickets);
		listTickets.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
		tickets = new ArrayList<Ticket>();
		adapter = new TicketAdapter(context, tickets);
		listTickets.setAdapter(adapter);
	}
	
	@Override
	protected void bindEvents() {
		super.bindEvents();
		networkConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				networkBinder = (NetworkService.NetworkBinder)service;
				if(networkBinder != null) {
					networkBinder.onConnected();
					networkBinder.setNotifier(serviceConnection);
				}
				// The stored token comes first; Firebase is asked only when it is empty. Only a
				// non-empty result is saved, so an empty one is requested again on the next
				// connection.
				String deviceToken = PreferenceHelper.getDeviceToken(context);
				if(TextUtils.isEmpty(deviceToken)) {
					deviceToken = FirebaseInstanceId.getInstance().getToken();
					if(!TextUtils.isEmpty(deviceToken)) {
						PreferenceHelper.setDeviceToken(context, deviceToken);
					}
				}
				// All four conditions must hold. For example, a stored token with
				// isDeviceInstanceActive returning true sends nothing, and so does a missing
				// binder or a network that is not ready.
				if(isNetworkReady() && networkBinder != null && !TextUtils.isEmpty(deviceToken) && !PreferenceHelper.isDeviceInstanceActive(context)) {
					DeviceInstance deviceInstance = new DeviceInstance();
					deviceInstance.deviceId = Helper.getDeviceUniqueIdentifier(context);
					deviceInstance.employeeId = user.employeeId;
					deviceInstance.instanceId = deviceToken;
					networkBinder.addDeviceInstance(deviceInstance);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Clearing the notifier stops onEvent from being called after the service goes
				// away.
				networkBinder.onDisconnected();
				networkBinder.setNotifier(null);
				networkBinder = null;
			}
		};
		serviceConnection = new NetworkService.ServiceConnection() {
			@Override
			public void onEvent(int eventType, Object data) {
				// Every other event type is ignored.
				if(eventType == SUCCESS_CREATE_TICKET) {
					getTickets();
				}
			}
		};
		TicketAdapter.OnItemClickListener adapterListener = new TicketAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				Intent intentTicket = new Intent(context, TicketResponseActivity.class);
				// The position indexes the shared tickets list, so the ticket sent matches the row
				// the adapter drew.
				intentTicket.putExtra("com.brivotix.emri.vcare.TicketResponseActivity.EXTRA_TICKET", (Parcelable)tickets.get(position));
				startActivity(intentTicket);
			}
		};
		adapter.setOnItemClickListener(adapterListener);
		ticketsCallback = new Callback<String>() {
			@Override
			public void onResponse(Call<String> call, Response<String> response) {
				try {
					if(response.isSuccessful()) {
						// If parsing the body fails here, the exception is thrown before clear, so
						// the tickets already shown stay.
						JSONArray ticketsArray = new JSONArray(response.body());
						// Clearing before refilling keeps repeated loads from adding the same
						// tickets twice.
						tickets.clear();
						for(int index=0; index<ticketsArray.length(); index++) {
							JSONObject ticketJson = ticketsArray.optJSONObject(index);
							Ticket ticket = new Ticket();
							ticket.parseFromJson(ticketJson);
							tickets.add(ticket);
						}
						adapter.notifyDataSetChanged();
						// Exactly one of the list and the empty view is visible. An empty array
						// gives list GONE and emptyView VISIBLE; one or more tickets give the
						// reverse.
						listTickets.setVisibility(tickets.size() > 0 ? View.VISIBLE : View.GONE);
						emptyView.setVisibility(tickets.size() <= 0 ? View.VISIBLE : View.GONE);
						showProgress(false);
					} else {
						// A response that is not successful leaves the previous list and its
						// visibility as they were.
						showProgress(false);
						notifySimple("Cannot get tickets. Try later.");
					}
				} catch(JSONException | ParseException ex) {
					// A ticket that fails to parse leaves the list part filled; the adapter shows it.
					adapter.notifyDataSetChanged();
					showProgress(false);
					ex.printStackTrace();
					Crashlytics.logException(ex);
					notifySimple("Cannot get tickets. Try later.");
				}
			}

			@Override
			public void onFailure(Call<String> call, Throwable t) {
				// Transport failures end the same way as bad responses: progress hidden and a
				// message shown.
				showProgress(false);
				notifySimple("Cannot get tickets. Try later.");
			}
		};
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One listener is shared, so the view id picks the action.
				if(v.getId() == R.id.buttonAddTicket) {
					Intent intent = new Intent(context, CreateTicketActivity.class);
					startActivity(intent);
				}
			}
		};
		buttonAddTicket.setOnClickListener(clickListener);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(context, NetworkService.class);
		// Paired with the unbind in onStop; binding here and not in onCreate limits service events
		// to the started period.
		bindService(intent, networkConnection, Context.BIND_IMPORTANT);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindService(networkConnection);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so returning from CreateTicketActivity or TicketResponseActivity
		// refreshes the list.
		getTickets();
	}
	
	public void getTickets() {
		// The spinner is hidden only by the callback paths.
		showProgress(true);
		User user = PreferenceHelper.getUserContext(context);
		if(user != null) {
			// Tickets are requested by the current user's employeeId.
			Call<String> callback = Helper.getSupportRetrofit().getTickets(user.employeeId);
			callback.enqueue(ticketsCallback);
		}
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
