/*
 * Feeds Department names into a spinner using the platform's simple_spinner_dropdown_item row.
 * BaseAdapter's default drop-down view delegates to getView, so the closed spinner and its open
 * list share this one layout. Each row shows only the department's name, and callers get the
 * selected Department back with getItem.
 */
package com.brivotix.emri.vcare.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivotix.emri.vcare.model.Department;

import java.util.ArrayList;

public class DepartmentAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<Department> departments;

    public DepartmentAdapter(Context context, ArrayList<Department> departments){
        this.context=context;
        this.departments=departments;
        inflater= LayoutInflater.from(this.context);
    }


    @Override
    public int getCount() {
        return departments.size();
    }

    @Override
    public Department getItem(int position) {
        return departments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView==null){
            // The platform layout holds a single TextView with id android.R.id.text1, which the
            // holder looks up below.
            convertView= inflater.inflate(android.R.layout.simple_spinner_dropdown_item,parent,false);
        }
        // The holder is cached in the view tag so recycled rows skip findViewById.
        DepartmentHolder holder= (DepartmentHolder) convertView.getTag();
        if(holder==null){
            holder=new DepartmentHolder();
            holder.labelName=convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        }

        Department item=getItem(position);
        // item.name is passed straight to setText, so a null name shows an empty row.
        holder.labelName.setText(item.name);

        return convertView;
    }

    public class DepartmentHolder{
        TextView labelName;
    }
}
