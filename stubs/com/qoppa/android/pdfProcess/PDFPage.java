/*
 * Stand-in for the Qoppa PDF library's PDFPage (not served by any registry), done with
 * pdfbox-android: a page's paper size and rotation, and a canvas to draw images on it.
 */
package com.qoppa.android.pdfProcess;

import com.tom_roush.pdfbox.pdmodel.PDPage;

public class PDFPage {
    private final PDFDocument mDocument;
    private final PDPage mPage;

    PDFPage(PDFDocument document, PDPage page) {
        mDocument = document;
        mPage = page;
    }

    /** Width of the page's media box in points, before rotation. */
    public float getPaperWidth() {
        return mPage.getMediaBox().getWidth();
    }

    /** Height of the page's media box in points, before rotation. */
    public float getPaperHeight() {
        return mPage.getMediaBox().getHeight();
    }

    /** The page's rotation in degrees (0, 90, 180 or 270). */
    public int getPageRotation() {
        return mPage.getRotation();
    }

    public PDFCanvas createCanvas() {
        return new PDFCanvas(this);
    }

    PDFDocument getDocument() {
        return mDocument;
    }

    PDPage getPDPage() {
        return mPage;
    }
}
