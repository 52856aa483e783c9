/*
 * Stand-in for the Qoppa PDF library's PDFCanvas (not served by any registry), done with
 * pdfbox-android: draws bitmaps onto a page. Coordinates are in points from the page's top-left
 * corner, as on an Android canvas.
 */
package com.qoppa.android.pdfProcess;

import android.graphics.Bitmap;
import android.graphics.Paint;

import com.qoppa.android.pdf.PDFException;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.IOException;

public class PDFCanvas {
    private final PDFPage mPage;

    PDFCanvas(PDFPage page) {
        mPage = page;
    }

    /**
     * Draws bitmap scaled to width x height with its top-left corner at (x, y). Opaque bitmaps are
     * stored as JPEG, others losslessly so their transparency stays. The paint is not used (the
     * app passes null).
     */
    public void drawBitmap(Bitmap bitmap, int x, int y, float width, float height, Paint paint)
            throws PDFException {
        PDDocument doc = mPage.getDocument().getPDDocument();
        PDRectangle box = mPage.getPDPage().getMediaBox();
        try {
            PDImageXObject image = bitmap.hasAlpha()
                    ? LosslessFactory.createFromImage(doc, bitmap)
                    : JPEGFactory.createFromImage(doc, bitmap, 0.9f);
            PDPageContentStream stream = new PDPageContentStream(doc, mPage.getPDPage(),
                    PDPageContentStream.AppendMode.APPEND, true, true);
            stream.drawImage(image, box.getLowerLeftX() + x,
                    box.getUpperRightY() - y - height, width, height);
            stream.close();
        } catch (IOException e) {
            throw new PDFException("Can't draw the bitmap", e);
        }
    }
}
