/*
 * Feeds TicketType entries to a spinner-style list, showing each type's name in the platform's
 * simple dropdown row. Rows are recycled through convertView, and a holder stored in the view's
 * tag keeps the row's text view so later calls skip the lookup. Item ids are positions.
 */
package com.brivotix.emri.vcare.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivotix.emri.vcare.model.TicketType;

import java.util.ArrayList;

public class TicketTypeAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<TicketType> ticketTypes;

    private LayoutInflater inflater;

    public TicketTypeAdapter(Context context, ArrayList<TicketType> ticketTypes) {
        this.context = context;
        this.ticketTypes = ticketTypes;

        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return ticketTypes.size();
    }

    @Override
    public TicketType getItem(int position) {
        return ticketTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an id refers to a different type once the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);


        // A recycled view can still have no tag, so the holder is built and attached on its first
        // use and read back from the tag after that.
        TicketTypeHolder holder = (TicketTypeHolder) convertView.getTag();

        if (holder == null) {
            holder = new TicketTypeHolder();
            holder.labelName = convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        }

        TicketType ticketType = getItem(position);

        holder.labelName.setText(ticketType.name);

        return convertView;
    }

    public class TicketTypeHolder {
        TextView labelName;
    }
}
