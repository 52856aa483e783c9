package com.galmerio.kcl.tiff.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.galmerio.kcl.tiff.Tiff;
import com.galmerio.kcl.tiff.interfaces.ITiffHandler;
import com.tiff2jpeg.Tiff2JpegDecoder;

import java.io.File;
import java.io.IOException;

/**
 * Decodes every page of a TIFF into a JPEG file, in the background, and tells the handler: the
 * dialog at the start, the pages done, then the files, a failure or the cancellation.
 */
@SuppressWarnings("deprecation")
public class TiffSingleLoaderTask extends AsyncTask<Void, Integer, File[]> {
    private final Tiff mTiff;
    private final ITiffHandler mHandler;

    public TiffSingleLoaderTask(Tiff tiff, ITiffHandler handler) {
        mTiff = tiff;
        mHandler = handler;
    }

    @Override
    protected void onPreExecute() {
        mHandler.displayTiffProgressDialog();
    }

    /** The page files in order, or null when a page could not be decoded. */
    @Override
    protected File[] doInBackground(Void... params) {
        File[] pages = new File[mTiff.getPageCount()];
        try {
            Tiff2JpegDecoder.openTiff(mTiff.getFile().getAbsolutePath());
            for (int i = 0; i < pages.length && !isCancelled(); i++) {
                pages[i] = mTiff.getPageFile(i);
                Tiff2JpegDecoder.convertPage(i, pages[i].getAbsolutePath());
                publishProgress(i + 1);
            }
            return pages;
        } catch (IOException e) {
            Log.w("TiffSingleLoaderTask", "Can't decode " + mTiff.getFile(), e);
            return null;
        } finally {
            Tiff2JpegDecoder.closeTiff();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... done) {
        mHandler.displayTiffProgressUpdate(done[0]);
    }

    @Override
    protected void onPostExecute(File[] pages) {
        if (pages == null) {
            mHandler.onTiffLoadingFailed();
        } else {
            mHandler.displayTiffViewer(pages);
        }
    }

    @Override
    protected void onCancelled() {
        mHandler.onCancelledTask();
    }
}
