/*
 * Renders Feature entries as cards with an icon and a name, inside an AdapterView such as a grid
 * or list. A tap on a card reports that card's position to ClickListener. Each getView call sets a
 * fresh click listener, so a recycled card always reports the position it was last bound to.
 */
package com.brivotix.emri.vcare.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brivotix.emri.vcare.R;
import com.brivotix.emri.vcare.model.Feature;

import java.util.ArrayList;

public class FeatureAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<Feature> features;
    /**
     * This field is read when a card is tapped, not when the card is bound, so it can be set after
     * the list is shown.
     */
    private ClickListener clickListener;

    public interface ClickListener {
        void onClick(int position);
    }

    public FeatureAdapter(Context context, ArrayList<Feature> features){
        this.context=context;
        inflater= LayoutInflater.from(this.context);
        this.features=features;
    }


    @Override
    public int getCount() {
        return features.size();
    }

    @Override
    public Feature getItem(int position) {
        return features.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int finalPosition, View convertView, ViewGroup parent) {
        if(convertView==null){
            convertView= inflater.inflate(R.layout.partial_feature_item,parent,false);
        }

        // The tag holds the FeatureHolder so its three findViewById lookups run only once per
        // inflated view.
        FeatureHolder holder=(FeatureHolder) convertView.getTag();
        if(holder==null){
            holder=new FeatureHolder(convertView);
            convertView.setTag(holder);
        }

        Feature item=features.get(finalPosition);
        // item.icon is used as a drawable resource id, so it must refer to an existing drawable.
        holder.imageIcon.setImageResource(item.icon);
        holder.labelName.setText(item.name);
        // The listener is placed on the card container, so taps on the icon or the label both fall
        // through to it.
        holder.layoutCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener!=null){
                    clickListener.onClick(finalPosition);
                }
            }
        });

        return convertView;
    }

    public class FeatureHolder{
        CardView layoutCard;
        AppCompatImageView imageIcon;
        AppCompatTextView labelName;

        public FeatureHolder(View v) {
            layoutCard=v.findViewById(R.id.layoutCard);
            imageIcon=v.findViewById(R.id.imageIcon);
            labelName=v.findViewById(R.id.labelName);
        }
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener= clickListener;
    }
}
