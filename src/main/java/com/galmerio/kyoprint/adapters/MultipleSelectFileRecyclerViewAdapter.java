/*
 * Binds FileItems, whose name is a full path, to grid cells with a name, a hidden path and a check
 * box. The cell click listener is attached once per created cell. The check box gets its listener,
 * checked state and position tag at every bind, so a recycled cell reflects the item it now shows.
 */
package com.galmerio.kyoprint.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galmerio.kyoprint.R;
import com.galmerio.kyoprint.items.FileItem;

import java.io.File;
import java.util.List;

/**
 * A grid of files, each with a check box. A tap on a file hands its row (path in listItemID) to
 * the item listener; a tap on a check box hands the box, tagged with its position, to the check
 * listener.
 */
public class MultipleSelectFileRecyclerViewAdapter extends RecyclerView.Adapter<MultipleSelectFileRecyclerViewAdapter.ViewHolder> {

    private List<FileItem> mItems;
    private final View.OnClickListener mItemListener;
    private final View.OnClickListener mCheckListener;

    public MultipleSelectFileRecyclerViewAdapter(List<FileItem> items, View.OnClickListener itemListener, View.OnClickListener checkListener) {
        mItems = items;
        mItemListener = itemListener;
        mCheckListener = checkListener;
    }

    /**
     * Swaps the list without notifying the RecyclerView; the shown rows change only once the
     * adapter is told of the change.
     */
    public void setItems(List<FileItem> items) {
        mItems = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_file_row, parent, false);
        view.setOnClickListener(mItemListener);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FileItem item = mItems.get(position);
        // Shows only the last path segment: "/sdcard/Docs/a.pdf" shows "a.pdf", while the full
        // path goes to the hidden view.
        holder.name.setText(new File(item.getName()).getName());
        holder.path.setText(item.getName());
        // The check listener receives only the box, so this tag is how it finds which item was
        // toggled. The tag holds the position at bind time.
        holder.check.setTag(position);
        holder.check.setChecked(item.isSelected());
        holder.check.setOnClickListener(mCheckListener);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView path;
        final CheckBox check;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.fileName);
            path = view.findViewById(R.id.listItemID);
            check = view.findViewById(R.id.fileCheck);
        }
    }
}
