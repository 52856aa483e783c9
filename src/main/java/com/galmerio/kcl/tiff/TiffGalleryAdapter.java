/*
 * Serves each decoded JPEG page of a TIFF as one gallery item: an ImageView that fills the gallery
 * and fits the page inside it. Each page file is decoded twice. The first pass reads only its
 * size, to pick a power-of-two sample size that keeps the longer side at most MAX_SIDE, and the
 * second decodes the downsampled bitmap itself. The Tiff supplies the page count for each item's
 * content description.
 */
package com.galmerio.kcl.tiff;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.File;

/**
 * The decoded pages of a TIFF for a gallery: one item a page, each filling the gallery.
 */
@SuppressWarnings("deprecation")
public class TiffGalleryAdapter extends BaseAdapter {
    // Pages are decoded at most this wide or high for the screen.
    private static final int MAX_SIDE = 1600;
    private final Context mContext;
    private final File[] mPages;
    private final Tiff mTiff;

    public TiffGalleryAdapter(Context context, File[] pages, Tiff tiff) {
        mContext = context;
        mPages = pages;
        mTiff = tiff;
    }

    @Override
    public int getCount() {
        // A null page array gives an empty gallery.
        return mPages == null ? 0 : mPages.length;
    }

    @Override
    public Object getItem(int position) {
        return mPages[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is an ImageView; its layout params and scale type
        // are set again every time.
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(mContext);
        view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Position is 0-based, so the third of twelve pages reads "3 / 12".
        view.setContentDescription((position + 1) + " / " + mTiff.getPageCount());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mPages[position].getAbsolutePath(), options);
        // Without this reset, the second decode would again fill in only the size and return no
        // bitmap.
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits: for a 4000 px side, 4000/1 and
        // 4000/2 are too large, while 4000/4 = 1000 fits, so inSampleSize is 4.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        view.setImageBitmap(BitmapFactory.decodeFile(mPages[position].getAbsolutePath(), options));
        return view;
    }
}
