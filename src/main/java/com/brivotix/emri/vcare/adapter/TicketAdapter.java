/*
 * Binds a list of Ticket models into RecyclerView rows inflated from partial_ticket, filling each
 * row's five labels: a composed public id, the update date, a department, type and subtype line, a
 * preview of the first conversation message and a status word. The adapter keeps the caller's list
 * by reference and reads it again on every bind and count. A tap on a row passes the position it
 * was bound at to the listener set through setOnItemClickListener, if one is set. One date
 * formatter is built in the constructor and reused by every bind.
 */
package com.brivotix.emri.vcare.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.brivotix.emri.vcare.R;
import com.brivotix.emri.vcare.model.Message;
import com.brivotix.emri.vcare.model.Ticket;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.TicketHolder> {

    public Context context;
    /**
     * The list passed to the constructor, not a copy, so changes the caller makes show after the
     * adapter is notified.
     */
    public ArrayList<Ticket> tickets;

    public LayoutInflater inflater;
    public OnItemClickListener clickListener;
    public SimpleDateFormat dateFormat;

    public TicketAdapter(Context context, ArrayList<Ticket> data) {
        this.context = context;
        tickets = data;

        inflater = LayoutInflater.from(this.context);

        // Formats in the default locale and time zone, e.g. 5 March at 14:30 becomes "05 Mar,
        // 14:30".
        dateFormat = new SimpleDateFormat("dd MMM, HH:mm", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getDefault());
    }

    @Override
    public TicketHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TicketHolder(inflater.inflate(R.layout.partial_ticket, parent, false));
    }

    @Override
    public void onBindViewHolder(TicketHolder holder, final int finalPosition) {
        Ticket ticket = tickets.get(finalPosition);

        // Prefix is the first three letters of the department name, uppercased: "Medical" gives
        // "MED" and "IT" gives "IT". A ticket with no department gets "OTH" and is logged with
        // both of its ids.
        String departmentId = "OTH";

        if (ticket.department != null) {
            if (ticket.department.name.length() > 3)
                departmentId = ticket.department.name.substring(0, 3).toUpperCase();
            else
                departmentId = ticket.department.name.toUpperCase();
        } else {
            Crashlytics.log("Department null for ticket id: " + ticket.id + " and old id: " + ticket.legacyPublicId);
        }

        // Builds e.g. "# MED-COM-123 / 456" from department, type, public id and legacy id; a
        // ticket with no type shows "OTH" there too.
        String publicId = "# " + departmentId + "-";
        String typeName = ticket.type != null ? ticket.type.name : "OTH";

        // The type name is shortened the same way as the department, e.g. "Complaint" gives "COM".
        if (typeName.length() > 3)
            publicId += typeName.substring(0, 3).toUpperCase();
        else
            publicId += typeName.toUpperCase();

        publicId += "-";
        publicId += ticket.publicId;

        publicId += " / ";
        publicId += ticket.legacyPublicId;

        holder.labelPublicId.setText(publicId);
        if (ticket.updateDate != null)
            holder.labelDate.setText(dateFormat.format(ticket.updateDate));
        // The type line shows the full department name, or "OTH" when there is none, e.g. "Medical
        // - Complaint - Billing".
        String departmentName = ticket.department != null ? ticket.department.name : departmentId;
        holder.labelTicketType.setText(departmentName + " - " + typeName + " - " + ticket.subType.name);

        // Only the first message of the conversation is previewed, and only when the list has at
        // least one entry.
        if (ticket.conversation != null && ticket.conversation.messages != null && ticket.conversation.messages.size() > 0) {
            Message m = ticket.conversation.messages.get(0);
            // Forwarded messages carry a JSON payload with the text under "Message"
            if (m.type == MessageAdapter.TYPE_TICKET_FORWARDED) {
                try {
                    JSONObject jo = new JSONObject(m.message);
                    holder.labelMessage.setText(jo.getString("Message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    holder.labelMessage.setText("");
                }
            } else {
                holder.labelMessage.setText(m.message);
            }
        }

        // Codes 1 to 5 map to status words; 0 and any other value give an empty label.
        String status = "";

        switch (ticket.status) {
            case 0:
                status = "";
                break;
            case 1:
                status = "OPEN";
                break;
            case 2:
                status = "ACTION TAKEN";
                break;
            case 3:
                status = "REQUESTED CLOSURE";
                break;
            case 4:
                status = "CLOSED";
                break;
            case 5:
                status = "REOPENED";
                break;
        }
        holder.labelStatus.setText(status);

        // The listener is read at tap time, so one set after binding still gets taps; the position
        // passed is the one captured at bind time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null)
                    clickListener.onItemClick(finalPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        return tickets.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Looks up the five labels once per inflated row, so later binds reuse them instead of
     * searching the view again.
     */
    public class TicketHolder extends RecyclerView.ViewHolder {
        TextView labelPublicId;
        TextView labelDate;
        TextView labelTicketType;
        TextView labelMessage;
        TextView labelStatus;

        public TicketHolder(View v) {
            super(v);

            labelPublicId = v.findViewById(R.id.labelPublicId);
            labelDate = v.findViewById(R.id.labelDate);
            labelTicketType = v.findViewById(R.id.labelTicketType);
            labelMessage = v.findViewById(R.id.labelMessage);
            labelStatus = v.findViewById(R.id.labelStatus);
        }
    }
}
