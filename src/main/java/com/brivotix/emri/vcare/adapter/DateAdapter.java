/*
 * Shows a RecyclerView list of dates, one row each, labelled by month and year, and each row has a
 * download button. A tap on the button reports the row's current adapter position to
 * ClickListener. The caller can map that position back to a Date with getItem.
 */
package com.brivotix.emri.vcare.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivotix.emri.vcare.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DateAdapter extends RecyclerView.Adapter<DateAdapter.DateHolder> {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<Date> dates;
    private SimpleDateFormat dateFormat;
    private ClickListener clickListener;

    public interface ClickListener{
        void onDownloadClick(int position);
    }

    public DateAdapter(Context context, ArrayList<Date> dates) {
        this.context = context;
        this.dates = dates;
        this.inflater = LayoutInflater.from(this.context);
        // Formats as a short month name, a hyphen and a four-digit year, using the device locale.
        // So month names follow the user's language.
        dateFormat=new SimpleDateFormat("MMM-yyyy", Locale.getDefault());
    }

    public Date getItem(int position){
        return this.dates.get(position);
    }

    @Override
    public DateHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView=this.inflater.inflate(R.layout.partial_date_item,parent,false);
        return new DateHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final DateHolder holder, int position) {
        Date item=getItem(position);
        // Only month and year are shown, so two dates in the same month produce identical labels.
        holder.labelName.setText(this.dateFormat.format(item));
        // A new listener is set on every bind, which replaces the one left on a recycled holder.
        holder.imageDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener!=null){
                    // The position is read at click time rather than captured at bind time, so it
                    // stays correct after insertions or removals. It is RecyclerView.NO_POSITION
                    // (-1) if the row was removed before the tap.
                    clickListener.onDownloadClick(holder.getAdapterPosition());
                }
            }
        });
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener= clickListener;
    }

    @Override
    public long getItemId(int position) {
        // Returns the position as the id; this matters only if stable ids are enabled elsewhere.
        return position;
    }

    @Override
    public int getItemCount() {
        return dates.size();
    }

    public class DateHolder extends RecyclerView.ViewHolder {
        AppCompatImageButton imageDownload;
        AppCompatTextView labelName;

        public DateHolder(View itemView) {
            super(itemView);
            imageDownload=itemView.findViewById(R.id.imageDownload);
            labelName=itemView.findViewById(R.id.labelName);
        }
    }
}
