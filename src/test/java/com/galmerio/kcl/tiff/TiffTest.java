/*
 * Writes small little-endian TIFF files byte by byte and checks Tiff and TiffSingleLoaderTask
 * against them under Robolectric. The tiff helper lays out one image file directory per page, puts
 * the strip right behind it and chains the directories. halves fills a 16 by 16 page whose two
 * halves differ, so the decoded colours can be checked on each side.
 */
package com.galmerio.kcl.tiff;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.galmerio.kcl.tiff.exceptions.InvalidTiffFileException;
import com.galmerio.kcl.tiff.interfaces.ITiffHandler;
import com.galmerio.kcl.tiff.tasks.TiffSingleLoaderTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes BitmapFactory decode real pixels, which the colour checks rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TiffTest {
    /**
     * Width, height and rows per strip of every page, so each page is a single strip.
     */
    private static final int W = 16;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    // Page data: {bits, samples, photometric, compression, strip bytes}; each page is 16 x 16.
    private File tiff(Object[]... pages) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {'I', 'I', 42, 0, 8, 0, 0, 0});
        for (int p = 0; p < pages.length; p++) {
            byte[] data = (byte[]) pages[p][4];
            int ifd = out.size();
            // A directory is a 2-byte count, 9 entries of 12 bytes and a 4-byte next offset, 114
            // bytes in all, so the first strip starts at 8 + 114 = 122.
            int dataAt = ifd + 2 + 9 * 12 + 4;
            int[][] tags = {{256, W}, {257, W}, {258, (int) pages[p][0]}, {259, (int) pages[p][3]},
                    {262, (int) pages[p][2]}, {273, dataAt}, {277, (int) pages[p][1]}, {278, W},
                    {279, data.length}};
            ByteBuffer b = ByteBuffer.allocate(2 + 9 * 12 + 4).order(ByteOrder.LITTLE_ENDIAN);
            b.putShort((short) 9);
            for (int[] t : tags) {
                // Each entry is type 4 (LONG) with count 1, so its value sits inside the entry.
                b.putShort((short) t[0]).putShort((short) 4).putInt(1).putInt(t[1]);
            }
            // The next directory starts where this strip ends: a 256-byte grey page at 122 puts it
            // at 378. A 0 ends the chain.
            b.putInt(p == pages.length - 1 ? 0 : dataAt + data.length);
            out.write(b.array());
            out.write(data);
        }
        // newFile fails when the name exists, so this helper can run once per test.
        File file = tmp.newFile("pages.tif");
        try (FileOutputStream f = new FileOutputStream(file)) {
            out.writeTo(f);
        }
        return file;
    }

    // Rows of 16 pixels, the left half of each pixel value a, the right half b.
    private static byte[] halves(int bytesPerPixel, byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < W * W; i++) {
            // Columns 0 to 7 take a and 8 to 15 take b, bytesPerPixel bytes each.
            out.write(i % W < W / 2 ? a : b, 0, bytesPerPixel);
        }
        return out.toByteArray();
    }

    @Test
    public void pageCountFromTheIfdChain() throws Exception {
        byte[] gray = halves(1, new byte[] {0}, new byte[] {0});
        Object[] page = {8, 1, 1, 1, gray};
        assertEquals(3, new Tiff(context, tiff(page, page, page), true).getPageCount());

        File text = tmp.newFile("text.tif");
        try (FileOutputStream f = new FileOutputStream(text)) {
            f.write("not a TIFF file".getBytes());
        }
        try {
            new Tiff(context, text, true);
            fail();
        } catch (InvalidTiffFileException expected) {
        }
        try {
            new Tiff(context, new File(tmp.getRoot(), "missing.tif"), true);
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void loaderDecodesEveryPageToJpeg() throws Exception {
        byte[] rgb = halves(3, new byte[] {(byte) 255, 0, 0}, new byte[] {0, 0, (byte) 255});
        // PackBits: each half row is one run of 8 (-7 repeats the next byte 8 times).
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        for (int y = 0; y < W; y++) {
            // Grey 0x20 on the left and 0xE0 on the right; with black as zero they should decode
            // as 0x202020 and 0xE0E0E0.
            packed.write(new byte[] {-7, 0x20, -7, (byte) 0xE0});
        }
        // Bilevel, white is zero: left half set bits (black).
        byte[] bilevel = new byte[2 * W];
        for (int y = 0; y < W; y++) {
            bilevel[2 * y] = (byte) 0xFF;
        }
        // Compression 1 means none and 32773 PackBits, giving an RGB page, a compressed grey page
        // and a bilevel page.
        Tiff tiff = new Tiff(context, tiff(new Object[] {8, 3, 2, 1, rgb},
                new Object[] {8, 1, 1, 32773, packed.toByteArray()},
                new Object[] {1, 1, 0, 1, bilevel}), true);
        List<Object> calls = new ArrayList<>();
        TiffSingleLoaderTask task = new TiffSingleLoaderTask(tiff, new ITiffHandler() {
            public void displayTiffProgressDialog() { calls.add("dialog"); }
            public void displayTiffProgressUpdate(int done) { calls.add(done); }
            public void displayTiffViewer(File[] jpegs) { calls.add(jpegs); }
            public void onTiffLoadingFailed() { calls.add("failed"); }
            public void onCancelledTask() { calls.add("cancelled"); }
        });
        task.execute();
        task.get();
        // get() only waits for the background work; idling the main looper runs the callbacks
        // posted there, which fill calls.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("dialog", calls.get(0));
        assertEquals(3, calls.get(3));
        File[] jpegs = (File[]) calls.get(4);
        int[][] expected = {{0xFF0000, 0x0000FF}, {0x202020, 0xE0E0E0}, {0x000000, 0xFFFFFF}};
        for (int p = 0; p < 3; p++) {
            byte[] jpeg = Files.readAllBytes(jpegs[p].toPath());
            Bitmap page = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertNotNull(page);
            // x = 3 and x = 12 lie well inside each half, away from the edge at x = 8, where JPEG
            // blurs the two colours together.
            assertColor(expected[p][0], page.getPixel(3, 8));
            assertColor(expected[p][1], page.getPixel(12, 8));
        }
    }

    private static void assertColor(int expected, int actual) {
        // Checks blue, green and red (shifts 0, 8 and 16) and ignores alpha; a gap under 40 per
        // channel absorbs JPEG loss, so ff0000 against fff80404 passes.
        for (int shift = 0; shift <= 16; shift += 8) {
            int d = Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF));
            assertTrue(String.format("%06x vs %08x", expected, actual), d < 40);
        }
    }
}
