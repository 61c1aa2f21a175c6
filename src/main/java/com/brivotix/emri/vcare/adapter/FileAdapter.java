/*
 * Lists files in a RecyclerView, one row per file. Each row shows the file name and a type badge
 * taken from the file's location. The badge is the extension in upper case, or "FILE" when none
 * can be taken from the location.
 */
package com.brivotix.emri.vcare.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.brivotix.emri.vcare.R;
import com.brivotix.emri.vcare.model.File;

import java.util.ArrayList;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileHolder> {
    static final int FILE_TYPE_IMAGE=0,FILE_TYPE_VIDEO=1,FILE_TYPE_PDF=2;
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<File> files;

    public FileAdapter(Context context, ArrayList<File> files){
        this.context= context;
        this.inflater= LayoutInflater.from(this.context);
        this.files=files;
    }
    @NonNull
    @Override
    public FileHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is ignored.
        View itemView= inflater.inflate(R.layout.partial_file_item,parent,false);
        return new FileHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull FileHolder holder, int position) {
        File file=files.get(position);
        // MimeTypeMap parses the location as a URL, dropping any query or fragment. For example, a
        // location ending in "scan.pdf?v=2" gives "pdf"; it returns an empty string when no
        // extension can be found.
        String extension= MimeTypeMap.getFileExtensionFromUrl(file.location);

        if(!TextUtils.isEmpty(extension)){
            // Upper-cases with the default locale, so "pdf" becomes "PDF" on the badge.
            holder.textType.setText(extension.toUpperCase());
        }else{
            // The fallback badge is used for an empty or null extension, since TextUtils.isEmpty
            // treats both as empty.
            holder.textType.setText("FILE");
        }
        holder.textName.setText(file.name);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public class FileHolder extends RecyclerView.ViewHolder {
        TextView textName;
        TextView textType;

        public FileHolder(View itemView) {
            super(itemView);

            textName=itemView.findViewById(R.id.textName);
            textType=itemView.findViewById(R.id.textType);
        }
    }
}
