package com.qoppa.android.pdfProcess;

import android.app.Activity;
import android.graphics.Bitmap;

import com.qoppa.viewer.QPDFViewerView;
import com.qoppa.viewer.listeners.DocumentListener;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;

/**
 * Images to PDF as the cloud print path does it (one 612 x 792 page an image, scaled to fit and
 * centred), then the PDF opened in the viewer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesToPdfTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void imagesToPdfAndView() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QPDFViewerView viewer = new QPDFViewerView(activity);
        Bitmap tall = Bitmap.createBitmap(500, 1000, Bitmap.Config.RGB_565);
        tall.eraseColor(0xFFFF0000);
        Bitmap wide = Bitmap.createBitmap(1000, 500, Bitmap.Config.RGB_565);
        wide.eraseColor(0xFF0000FF);
        PDFDocument doc = new PDFDocument();
        for (Bitmap bm : new Bitmap[] {tall, wide}) {
            PDFPage page = doc.appendNewPage(612f, 792f);
            float w = bm == tall ? 396 : 612;
            float h = bm == tall ? 792 : 306;
            page.createCanvas().drawBitmap(bm, (int) (306 - w / 2), (int) (396 - h / 2), w, h, null);
            doc.appendPage(page);
        }
        File pdf = new File(tmp.getRoot(), "Photos.pdf");
        doc.saveCopy(pdf.getAbsolutePath());

        int[] opened = {0};
        viewer.addDocumentListener(new DocumentListener() {
            public void documentOpened() { opened[0]++; }
            public void documentSaved(String path) { }
            public void zoomChanged(float scale) { }
        });
        viewer.loadDocument(pdf.getAbsolutePath());
        assertEquals(1, opened[0]);
        PDFDocument shown = viewer.getDocument();
        assertEquals(2, shown.getPageCount());
        assertEquals(612f, shown.getPage(1).getPaperWidth(), 0.01);
        assertEquals(792f, shown.getPage(1).getPaperHeight(), 0.01);

        // At half size: the tall image spans x 54..252, the wide one y 121..274.
        PDFRenderer renderer = new PDFRenderer(shown.getPDDocument());
        Bitmap first = renderer.renderImage(0, 0.5f);
        assertColor(0xFFFFFF, first.getPixel(20, 198));
        assertColor(0xFF0000, first.getPixel(153, 198));
        Bitmap second = renderer.renderImage(1, 0.5f);
        assertColor(0xFFFFFF, second.getPixel(153, 60));
        assertColor(0x0000FF, second.getPixel(153, 198));
        viewer.releaseDocument();
    }

    private static void assertColor(int expected, int actual) {
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals(expected >> shift & 0xFF, actual >> shift & 0xFF, 16);
        }
    }
}
