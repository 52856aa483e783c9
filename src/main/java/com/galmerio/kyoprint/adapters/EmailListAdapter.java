/*
 * Fills a list of sending apps. Each row shows the app name from the array given to ArrayAdapter
 * and the icon at the same index in a parallel Drawable array.
 */
package com.galmerio.kyoprint.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmerio.kyoprint.R;

/**
 * The apps that can send a file, each with its icon.
 */
public class EmailListAdapter extends ArrayAdapter<String> {

    /**
     * Indexed like the app names: icons[i] is drawn beside apps[i]. It needs at least as many
     * entries as there are names, or getView throws.
     */
    private final Drawable[] mIcons;

    public EmailListAdapter(Context context, String[] apps, Drawable[] icons) {
        super(context, R.layout.email_app_row, apps);
        mIcons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.email_app_row, parent, false);
        ((TextView) row.findViewById(R.id.appName)).setText(getItem(position));
        ((ImageView) row.findViewById(R.id.appIcon)).setImageDrawable(mIcons[position]);
        return row;
    }
}
