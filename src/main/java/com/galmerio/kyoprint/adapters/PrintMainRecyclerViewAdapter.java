package com.galmerio.kyoprint.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galmerio.kyoprint.R;
import com.galmerio.kyoprint.items.MenuItem;
import com.galmerio.kyoprint.print.PrintMenuFragment.OnListFragmentInteractionListener;

import java.util.List;

/**
 * Rows of a menu, as a list (icon, title, description) or as grid cells (icon, title). A tap
 * hands the row's item to the listener.
 */
public class PrintMainRecyclerViewAdapter extends RecyclerView.Adapter<PrintMainRecyclerViewAdapter.ViewHolder> {

    private final List<MenuItem> mValues;
    private final OnListFragmentInteractionListener mListener;
    private final boolean mListView;

    /**
     * @param isSubMenu  callers pass false for the top menus; it changes nothing in the rows
     * @param newFeature whether the user has already seen the newest entry
     */
    public PrintMainRecyclerViewAdapter(List<MenuItem> items, OnListFragmentInteractionListener listener,
                                        boolean listView, boolean isSubMenu, boolean newFeature) {
        mValues = items;
        mListener = listener;
        mListView = listView;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(mListView ? R.layout.menu_item_row : R.layout.menu_item_grid, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final MenuItem item = mValues.get(position);
        holder.mIcon.setImageResource(item.getIcon());
        holder.mTitle.setText(item.getTitle());
        if (holder.mDescription != null) {
            holder.mDescription.setText(item.getDescription());
        }
        holder.itemView.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onListFragmentInteraction(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView mIcon;
        final TextView mTitle;
        final TextView mDescription;

        ViewHolder(View view) {
            super(view);
            mIcon = view.findViewById(R.id.menuIcon);
            mTitle = view.findViewById(R.id.menuTitle);
            mDescription = view.findViewById(R.id.menuDescription);
        }
    }
}
