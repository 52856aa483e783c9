/*
 * Feeds a Gallery with one ImageView per JPEG file, loading the file through
 * Memory.loadBitmapFromFile each time a page is shown. Item ids are just the positions.
 */
package com.galmerio.kyoprint.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.galmerio.kyoprint.utils.Memory;

import java.io.File;

/**
 * The pages of a gallery, one JPEG file each.
 */
public class JpegGalleryAdapter extends BaseAdapter {

    private final Context mContext;
    private final File[] mFiles;

    public JpegGalleryAdapter(Context context, File[] files) {
        mContext = context;
        // A null array becomes an empty one, so getCount returns 0 instead of throwing.
        mFiles = files == null ? new File[0] : files;
    }

    @Override
    public int getCount() {
        return mFiles.length;
    }

    @Override
    public Object getItem(int position) {
        return mFiles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The old view is reused only when it is an ImageView. Layout, scaling and bitmap are then
        // set again, so no earlier page shows through.
        ImageView page = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(mContext);
        page.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        page.setScaleType(ImageView.ScaleType.FIT_CENTER);
        page.setAdjustViewBounds(true);
        page.setImageBitmap(Memory.loadBitmapFromFile(mFiles[position]));
        return page;
    }
}
