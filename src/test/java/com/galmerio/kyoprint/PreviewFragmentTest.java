/*
 * Robolectric tests that build a PDF, text files in three encodings, a JPEG, a three-page TIFF and
 * an XPS header in memory, then hand each to DocumentsTest.pick. They check how the resulting
 * PreviewFragment shows the file and what page count and encoding Common reports. Pages render in
 * background tasks, so checks on shown pages go through waitFor, which pumps the main looper.
 * Common's getters are static and are read right after each open, so each assertion on them
 * describes the file opened last.
 */
package com.galmerio.kyoprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galmerio.kyoprint.print.DocumentsTest;
import com.galmerio.kyoprint.print.PrintMenuActivity;
import com.galmerio.kyoprint.utils.Common;
import com.neutobo.timelinesample.view.TimelineGallery;
import com.qoppa.viewer.QPDFViewerView;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** A file picked on the Documents screen opens in the preview, each type in its own way. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewFragmentTest {

    /**
     * Every test opens its file here. The check that the preview exists under its tag, with the
     * cache-copy path and zero print and menu-option arguments, makes a wrong fragment or argument
     * fail before any display check runs.
     */
    private PreviewFragment open(String name, byte[] content) throws Exception {
        PrintMenuActivity activity = DocumentsTest.pick(name, content);
        PreviewFragment preview = (PreviewFragment) activity.getSupportFragmentManager().findFragmentByTag(PreviewFragment.TAG);
        assertNotNull(preview);
        assertEquals(new File(activity.getCacheDir(), name).getAbsolutePath(), preview.getArguments().getString("file-fullPath"));
        assertEquals(0, preview.getArguments().getInt("print"));
        assertEquals(0, preview.getArguments().getInt("menu-option"));
        return preview;
    }

    // Work done in background tasks reaches the screen through the main looper.
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Makes up to 200 rounds of idling plus 50 ms sleep, about ten seconds, before the final
        // assertion fails the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Counts the pages the viewer has drawn: each ImageView that holds a drawable counts one, at
     * any depth of nesting. An ImageView with no drawable yet counts zero, so the count rises as
     * rendering finishes.
     */
    private static int shownPages(ViewGroup group) {
        int shown = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ImageView && ((ImageView) child).getDrawable() != null) {
                shown++;
            } else if (child instanceof ViewGroup) {
                shown += shownPages((ViewGroup) child);
            }
        }
        return shown;
    }

    @Test
    public void aPdfShowsItsPagesAndCountsThem() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.addPage(new PDPage());
            document.save(pdf);
        }
        PreviewFragment preview = open("two.pdf", pdf.toByteArray());
        QPDFViewerView viewer = preview.getView().findViewById(R.id.scrollview);
        assertEquals(View.VISIBLE, viewer.getVisibility());
        // The two pages saved above must both appear; waiting on the count rather than on
        // visibility catches a viewer that shows only its first page.
        waitFor(() -> shownPages(viewer) == 2);
        assertEquals(2, Common.getNumPrintPages());
    }

    @Test
    public void aTextFileIsCountedInItsEncoding() throws Exception {
        // 100 lines of 40 wide characters: a line each in UTF-8, two lines each if read byte by byte.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 100; i++) {
            // The source string has 13 characters, so repeat(4) gives 52 and the slice keeps the
            // first 40.
            text.append("日本語の文章を印刷します。".repeat(4), 0, 40).append('\n');
        }
        // 100 lines at 64 per page gives 2 pages. Read byte by byte it would be 200 rows and 4
        // pages, so the count also tells which reading was used.
        PreviewFragment preview = open("notes.txt", text.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(View.VISIBLE, preview.getView().findViewById(R.id.docs_textWebview).getVisibility());
        assertEquals("UTF-8", Common.getFileEncoding());
        // 64 lines fit on an A4 page at 10 points.
        assertEquals(2, Common.getNumPrintPages());

        // "é»«" is three narrow characters in Latin-1, one wide one to a UTF-8 reader: 65 rows, or 33.
        byte[] latin1 = ("Café crème\n" + ("é»«".repeat(40) + "\n").repeat(32)).getBytes(StandardCharsets.ISO_8859_1);
        // 65 rows over 64 per page gives 2 pages; the 33 rows a UTF-8 reading would give fit on 1
        // page, so the count separates the two encodings.
        open("menu.txt", latin1);
        assertEquals("Latin-1", Common.getFileEncoding());
        assertEquals(2, Common.getNumPrintPages());
        // Every file decodes as Latin-1; a Shift_JIS one still reads as Shift_JIS.
        open("memo.txt", "日本語の文章".getBytes("Shift_JIS"));
        // Any byte sequence decodes as Latin-1, so this checks that the encoding detection still
        // picks Shift_JIS for Shift_JIS text.
        assertEquals("Shift_JIS", Common.getFileEncoding());
    }

    /** A 40 x 30 JPEG, "photo.jpg", in the preview once its picture shows. */
    private PreviewFragment openPhoto() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The 40-pixel width is checked after decoding, to show the picture was not scaled down
        // when loaded.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        PreviewFragment preview = open("photo.jpg", jpeg.toByteArray());
        ImageView page = preview.getView().findViewById(R.id.page);
        // Decoding runs off the main thread; the drawable becomes a BitmapDrawable only once the
        // picture is set.
        waitFor(() -> page.getDrawable() instanceof BitmapDrawable);
        return preview;
    }

    @Test
    public void aJpegOpensAsAnImage() throws Exception {
        PreviewFragment preview = openPhoto();
        ImageView page = preview.getView().findViewById(R.id.page);
        assertEquals(40, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
        // The print file is the cache copy made by the pick, not a file elsewhere on the device.
        assertEquals(new File(preview.getContext().getCacheDir(), "photo.jpg").getAbsolutePath(), Common.getPrintFileName());
        assertEquals(1, Common.getNumPrintPages());
    }

    @Test
    public void aOneFingerDragMovesThePhoto() throws Exception {
        PreviewFragment preview = openPhoto();
        ImageView page = preview.getView().findViewById(R.id.page);
        float[] before = new float[9];
        page.getImageMatrix().getValues(before);
        // All four events share this down time and are 20 ms apart. Only y changes, from 100
        // through 110 to 120, so the drag is 20 pixels straight down.
        long down = SystemClock.uptimeMillis();
        int[][] moves = {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 110}, {MotionEvent.ACTION_MOVE, 120},
                {MotionEvent.ACTION_UP, 120}};
        for (int i = 0; i < moves.length; i++) {
            // x stays at the view's centre on every event, so only the vertical translation is
            // expected to change.
            MotionEvent event = MotionEvent.obtain(down, down + 20 * i, moves[i][0], page.getWidth() / 2f, moves[i][1], 0);
            page.dispatchTouchEvent(event);
            event.recycle();
        }
        float[] after = new float[9];
        page.getImageMatrix().getValues(after);
        // A one-finger drag must pan by exactly the finger's travel, within half a pixel, with no
        // zoom.
        assertEquals(before[Matrix.MTRANS_Y] + 20, after[Matrix.MTRANS_Y], 0.5);
    }

    @Test
    public void aTiffOfThreePagesFillsTheGallery() throws Exception {
        // Three 8 x 8 gray pages, uncompressed.
        int tags = 9;
        // An IFD is a 2-byte entry count, 12 bytes per entry and a 4-byte next-IFD offset: 2 + 108
        // + 4 = 114 bytes. With 64 bytes of pixels per page, the buffer is 8 + 3 * 178 = 542
        // bytes.
        int ifdSize = 2 + tags * 12 + 4;
        ByteBuffer tiff = ByteBuffer.allocate(8 + 3 * (ifdSize + 64)).order(ByteOrder.LITTLE_ENDIAN);
        // "II" marks little-endian order and 42 is the TIFF magic number. The first IFD begins at
        // offset 8, right after this header.
        tiff.put(new byte[]{'I', 'I', 42, 0}).putInt(8);
        for (int p = 0; p < 3; p++) {
            // Each page's pixels sit right after its IFD, so the first page's data is at 8 + 114 =
            // 122.
            int data = tiff.position() + ifdSize;
            // These are TIFF tags for width, height, bits per sample, compression (1 is none),
            // photometric interpretation, strip offset, samples per pixel, rows per strip and
            // strip byte count; 8 * 8 one-byte pixels make 64 bytes.
            int[][] entries = {{256, 8}, {257, 8}, {258, 8}, {259, 1}, {262, 1}, {273, data}, {277, 1}, {278, 8}, {279, 64}};
            tiff.putShort((short) tags);
            for (int[] e : entries) {
                // Each entry has type 4 (LONG) and count 1, so its value fits in the 4-byte value
                // field.
                tiff.putShort((short) e[0]).putShort((short) 4).putInt(1).putInt(e[1]);
            }
            // The next IFD starts after this page's pixels, so the second page begins at 122 + 64
            // = 186. A zero offset on the third page ends the chain.
            tiff.putInt(p == 2 ? 0 : data + 64);
            tiff.put(new byte[64]);
        }
        PreviewFragment preview = open("scan.tif", tiff.array());
        TimelineGallery gallery = preview.getView().findViewById(R.id.gallery);
        waitFor(() -> gallery.getAdapter() != null && gallery.getVisibility() == View.VISIBLE);
        assertEquals(3, gallery.getAdapter().getCount());
        assertEquals(3, Common.getNumPrintPages());
    }

    @Test
    public void anXpsFileShowsThePlaceholder() throws Exception {
        // Only the four opening bytes of a ZIP entry, the container format XPS uses; no page can
        // be drawn from them, which is the case under test.
        PreviewFragment preview = open("form.xps", new byte[]{'P', 'K', 3, 4});
        ImageView page = preview.getView().findViewById(R.id.page);
        assertEquals(View.VISIBLE, page.getVisibility());
        // The shadow records which resource the drawable came from, so this shows it is the
        // placeholder image itself and not a rendered page.
        assertEquals(R.drawable.xps_placeholder, shadowOf(page.getDrawable()).getCreatedFromResId());
        assertEquals("No preview is available for this file.", ShadowToast.getTextOfLatestToast());
    }
}
