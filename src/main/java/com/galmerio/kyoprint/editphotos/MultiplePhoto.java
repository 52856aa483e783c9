package com.galmerio.kyoprint.editphotos;

import android.graphics.Bitmap;

/**
 * One of several photos picked at once, with the file it came from.
 */
public class MultiplePhoto {

    private Bitmap mBitmap;
    private String mFilePath;

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }
}
