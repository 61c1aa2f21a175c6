/*
 * Binds a list of attachment files to ListView rows and shows each file's name as a tappable link.
 * A tap is reported through AttachmentClickListener. The listener is read when the tap happens, so
 * it can be set or changed after rows are bound, and a null listener makes taps do nothing.
 */
package com.brivotix.emri.vcare.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivotix.emri.vcare.R;
import com.brivotix.emri.vcare.model.File;

import java.util.ArrayList;

public class AttachmentAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Holds the caller's list by reference, so later changes to that list show up on the next
     * refresh.
     */
    private ArrayList<File> files;
    private AttachmentClickListener clickListener;

    public interface AttachmentClickListener {
        void onAttachmentClicked(File file);
    }

    public AttachmentAdapter(Context context, ArrayList<File> files) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.files = files;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public File getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the row position as the id, so ids are not stable when the list is reordered or
        // items are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its holder in the view tag, so the findViewById lookup runs only
        // once per inflated row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.partial_attachment_item, parent, false);
        }
        AttachmentHolder holder = (AttachmentHolder) convertView.getTag();
        if (holder == null) {
            holder = new AttachmentHolder(convertView);
            convertView.setTag(holder);
        }

        // Declared final so the anonymous span below captures the file for this exact row.
        final File file = files.get(position);
        SpannableString spannableString = new SpannableString(file.name);
        // The span covers the whole name, from 0 to its length, so a tap anywhere on the text
        // counts as a click on this file.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (clickListener != null) {
                    clickListener.onAttachmentClicked(file);
                }
            }
        }, 0, file.name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // A ClickableSpan only gets taps when the TextView uses LinkMovementMethod; without this
        // line, clicks on the name would never reach the listener.
        holder.textName.setMovementMethod(LinkMovementMethod.getInstance());
        holder.textName.setText(spannableString);

        return convertView;
    }

    public void setOnAttachmentClickListener(AttachmentClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public class AttachmentHolder {
        TextView textName;

        public AttachmentHolder(View itemView) {
            textName = itemView.findViewById(R.id.textName);
        }
    }
}
