/*
 * Shows files as rows of name and last-modified date, with the absolute path written into a hidden
 * text view. All rows share one click listener, which can read that path from the clicked row to
 * learn which file was tapped.
 */
package com.galmerio.kyoprint.adapters;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galmerio.kyoprint.R;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Rows of files: name and date, and the file's path in the hidden listItemID. A tap hands the
 * row to the listener.
 */
public class FileRecyclerViewAdapter extends RecyclerView.Adapter<FileRecyclerViewAdapter.ViewHolder> {

    /**
     * Held as given, not copied; the count and the rows follow this list.
     */
    private final List<File> mFiles;
    private final View.OnClickListener mListener;

    public FileRecyclerViewAdapter(List<File> files, View.OnClickListener listener) {
        mFiles = files;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_row, parent, false);
        // Set once per created row; a recycled row keeps it, since a rebind changes only the
        // texts.
        view.setOnClickListener(mListener);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        File file = mFiles.get(position);
        holder.name.setText(file.getName());
        // Formatted in the device's short date format. File.lastModified gives 0 for a missing
        // file, so such a row shows the epoch date.
        holder.date.setText(DateFormat.getDateFormat(holder.itemView.getContext()).format(new Date(file.lastModified())));
        holder.path.setText(file.getAbsolutePath());
    }

    @Override
    public int getItemCount() {
        return mFiles.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView date;
        final TextView path;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.fileName);
            date = view.findViewById(R.id.fileDate);
            path = view.findViewById(R.id.listItemID);
        }
    }
}
