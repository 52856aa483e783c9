/*
 * Stand-in for the Qoppa PDF library's StandardFontTF (not served by any registry). The app hands
 * it its AssetManager before making PDFs; the stand-ins draw only images, so no font is read from
 * it.
 */
package com.qoppa.android.pdfViewer.fonts;

import android.content.res.AssetManager;

public class StandardFontTF {
    public static AssetManager mAssetMgr;
}
