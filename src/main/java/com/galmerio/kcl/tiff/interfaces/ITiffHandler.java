package com.galmerio.kcl.tiff.interfaces;

import java.io.File;

/**
 * Told by TiffSingleLoaderTask how the pages of a TIFF load, on the main thread.
 */
public interface ITiffHandler {
    /** Loading starts. */
    void displayTiffProgressDialog();

    /** progress pages are done. */
    void displayTiffProgressUpdate(int progress);

    /** All pages are done: one JPEG file a page, in page order. */
    void displayTiffViewer(File[] jpegs);

    /** A page could not be decoded; nothing is shown. */
    void onTiffLoadingFailed();

    /** The task was cancelled before it finished. */
    void onCancelledTask();
}
