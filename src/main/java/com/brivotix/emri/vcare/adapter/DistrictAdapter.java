/*
 * Feeds District names into a spinner, with one platform simple_spinner_dropdown_item row per
 * district. BaseAdapter's default drop-down view reuses getView, so the collapsed and expanded
 * spinner look the same. Selection code reads the chosen District back through getItem(position).
 */
package com.brivotix.emri.vcare.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivotix.emri.vcare.model.District;

import java.util.ArrayList;

public class DistrictAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<District> districts;

    public DistrictAdapter(Context context, ArrayList<District> districts){
        this.context=context;
        this.districts=districts;
        inflater= LayoutInflater.from(this.context);
    }


    @Override
    public int getCount() {
        return districts.size();
    }

    @Override
    public District getItem(int position) {
        return districts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the position as the id, so the id identifies a slot in the list and not a
        // district.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView==null){
            convertView= inflater.inflate(android.R.layout.simple_spinner_dropdown_item,parent,false);
        }
        // A recycled row carries its holder in the tag; a freshly inflated row has none, so one is
        // built and stored once.
        DistrictHolder holder= (DistrictHolder) convertView.getTag();
        if(holder==null){
            holder=new DistrictHolder();
            holder.labelName=convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        }

        District item=getItem(position);
        holder.labelName.setText(item.name);

        return convertView;
    }

    public class DistrictHolder{
        TextView labelName;
    }
}
