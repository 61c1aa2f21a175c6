/*
 * Shows a ticket's message thread in a RecyclerView. Each message is placed in an outgoing or
 * incoming bubble, depending on whether the current user from PreferenceHelper sent it. Binding
 * fills the text and timestamp, then uses the message's type to show a status banner, optional
 * Close/Reopen buttons and a nested attachment list. Button taps go to OnActionListener, and
 * attachment taps go to the AttachmentClickListener handed to each nested AttachmentAdapter. Both
 * listeners should be set before rows are bound, because the bind step reads them.
 */
package com.brivotix.emri.vcare.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.brivotix.emri.vcare.R;
import com.brivotix.emri.vcare.helper.PreferenceHelper;
import com.brivotix.emri.vcare.model.Message;
import com.brivotix.emri.vcare.model.Ticket;
import com.brivotix.emri.vcare.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageHolder> {
    /**
     * These values are compared with message.type to choose the banner. They are a separate scale
     * from the view-type constants below, even though both use the value 1.
     */
    public static final int TYPE_GENERIC=1;
    public static final int TYPE_TICKET_CREATED=0x02;
    public static final int TYPE_TICKET_ASSIGNED=0x03;
    public static final int TYPE_TICKET_FORWARDED=0x04;
    public static final int TYPE_TICKET_CLOSURE_REQUESTED=0x05;
    public static final int TYPE_TICKET_CLOSED=0x06;
    public static final int TYPE_TICKET_REOPENED=0x07;

    /**
     * These are view types returned by getItemViewType, and each selects a bubble layout in
     * onCreateViewHolder.
     */
    public static final int TYPE_TEXT_IN=1;
    public static final int TYPE_TEXT_OUT=2;

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<Message> messages;
    private SimpleDateFormat dateFormat;
    private User user;
    private AttachmentAdapter.AttachmentClickListener attachmentClickListener;
    private Ticket ticket;
    private OnActionListener actionListener;

    public interface OnActionListener{
        void onPositiveAction(Message message);
        void onNegativeAction(Message message);
    }

    public MessageAdapter(Context context, Ticket ticket, ArrayList<Message> messages){
        this.context= context;
        this.inflater= LayoutInflater.from(context);
        // The user is loaded once, here in the constructor. getItemViewType compares every sender
        // against this user's employeeId, so the user must not be null.
        this.user= PreferenceHelper.getUserContext(context);
        this.ticket=ticket;
        this.messages=messages;
        // Timestamps show a two-digit day, a short month name and 24-hour time, in the device's
        // time zone and locale.
        dateFormat=new SimpleDateFormat("dd MMM, HH:mm", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getDefault());
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView=null;
        // Only the two view types from getItemViewType reach this switch, so one of the two
        // layouts is always inflated.
        switch (viewType){
            case TYPE_TEXT_IN:
                itemView= inflater.inflate(R.layout.partial_messaging_in,parent,false);
                break;
            case TYPE_TEXT_OUT:
                itemView= inflater.inflate(R.layout.partial_messaging_out,parent,false);
                break;
        }

        return new MessageHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        final Message message=messages.get(position);
        // The raw text is set first, so it stays on screen when the forwarded case below fails to
        // parse it as JSON.
        holder.labelMessage.setText(message.message);
        holder.labelDate.setText(dateFormat.format(message.insertDate));

        // Generic messages hide the whole banner; every other type shows it, and the switch then
        // fills in its label and buttons.
        holder.layoutAction.setVisibility(message.type==TYPE_GENERIC?View.GONE:View.VISIBLE);
        switch (message.type){
            case TYPE_TICKET_ASSIGNED:
                holder.layoutActions.setVisibility(View.GONE);
                holder.labelAction.setText(R.string.action_ticket_assigned);
                break;
            case TYPE_TICKET_CREATED:
                holder.layoutActions.setVisibility(View.GONE);
                holder.labelAction.setText(R.string.action_ticket_created);
                break;
            case TYPE_TICKET_CLOSURE_REQUESTED:
                holder.labelAction.setText(R.string.action_ticket_closure_request);
                // Close/reopen choices are offered only while the ticket is in status 3
                if(ticket.status== 3){
                    holder.layoutActions.setVisibility(View.VISIBLE);
                    holder.labelPositiveAction.setText("Close");
                    holder.labelNegativeAction.setText("Reopen");

                    if(actionListener!=null){
                        // Click handlers are attached only if a listener is already set when this
                        // row is bound. Inside the handler, the listener is read again when the
                        // button is tapped.
                        holder.labelPositiveAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(actionListener!=null){
                                    actionListener.onPositiveAction(message);
                                }
                            }
                        });

                        holder.labelNegativeAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(actionListener!=null){
                                    actionListener.onNegativeAction(message);
                                }
                            }
                        });
                    }
                }else{
                    holder.layoutActions.setVisibility(View.GONE);
                }
                break;
            case TYPE_TICKET_CLOSED:
                holder.layoutActions.setVisibility(View.GONE);
                holder.labelAction.setText(R.string.action_ticket_closed);
                break;
            case TYPE_TICKET_FORWARDED:
                holder.layoutActions.setVisibility(View.GONE);
                // The banner names the ticket's department, so ticket.department must be non-null
                // for forwarded messages.
                holder.labelAction.setText(context.getString(R.string.action_ticket_forwarded)+" to "+ticket.department.name);

                try {
                    // For forwarded messages, the body is a JSON object whose "Message" field
                    // replaces the raw text. If parsing fails, or the field is missing, the
                    // exception is logged to Crashlytics and the raw text stays.
                    JSONObject object=new JSONObject(message.message);
                    holder.labelMessage.setText(object.getString("Message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }

                break;
            case TYPE_TICKET_REOPENED:
                holder.layoutActions.setVisibility(View.GONE);
                holder.labelAction.setText(R.string.action_ticket_reopened);
                break;
        }

        // A null or empty attachment list hides the nested ListView.
        if(message.attachments!=null&&message.attachments.size()>0){
            holder.listAttachments.setVisibility(View.VISIBLE);

            // A new nested adapter is built on every bind. It copies the listener held at that
            // moment, so setting a listener later does not affect rows already bound.
            AttachmentAdapter adapter=new AttachmentAdapter(context,message.attachments);

            if(attachmentClickListener !=null){
                adapter.setOnAttachmentClickListener(attachmentClickListener);
            }
            holder.listAttachments.setAdapter(adapter);
        }else{
            holder.listAttachments.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        Message message= messages.get(position);

        // A sender id equal to the current user's employee id selects the outgoing layout, and any
        // other id selects the incoming one. A null senderId throws here.
        return message.senderId.equals(user.employeeId)? TYPE_TEXT_OUT:TYPE_TEXT_IN;
    }

    public void setOnAttachmentClickListener(AttachmentAdapter.AttachmentClickListener attachmentClickListener){
        this.attachmentClickListener=attachmentClickListener;
    }

    public void setOnActionListener(OnActionListener actionListener) {
        this.actionListener= actionListener;
    }

    /**
     * Both bubble layouts are expected to contain all eight views looked up below, because
     * onBindViewHolder uses them without null checks.
     */
    public class MessageHolder extends RecyclerView.ViewHolder {
        View layoutActions;
        View layoutAction;
        Button labelPositiveAction;
        Button labelNegativeAction;
        TextView labelMessage,labelAction,labelDate;
        ListView listAttachments;
        public MessageHolder(View itemView) {

            super(itemView);

            layoutActions=itemView.findViewById(R.id.layoutActions);
            layoutAction=itemView.findViewById(R.id.layoutAction);
            labelPositiveAction=itemView.findViewById(R.id.labelPositiveAction);
            labelNegativeAction=itemView.findViewById(R.id.labelNegativeAction);
            labelMessage=itemView.findViewById(R.id.labelMessage);
            labelAction=itemView.findViewById(R.id.labelAction);
            labelDate=itemView.findViewById(R.id.labelDate);
            listAttachments=itemView.findViewById(R.id.listAttachments);
        }
    }
}
