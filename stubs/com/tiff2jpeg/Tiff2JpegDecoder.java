/*
 * Stand-in for the tiff2jpeg library's Tiff2JpegDecoder (not served by any registry): decodes one
 * page of a TIFF file and writes it as a JPEG file.
 *
 * Pages are numbered from 0 (the first page is page 0). Read: baseline strips, uncompressed or
 * PackBits, 1-bit bilevel, 8-bit gray (either photometric), 8-bit palette and 8-bit RGB (extra
 * samples such as alpha are dropped), chunky planar layout. Other files (LZW, CCITT fax, JPEG,
 * tiles, 16-bit samples) are refused with an IOException. The open file belongs to the calling
 * thread, so two threads can each convert their own file.
 */
package com.tiff2jpeg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class Tiff2JpegDecoder {
    private static final ThreadLocal<ByteBuffer> sFile = new ThreadLocal<>();

    /** Reads the TIFF at path; it stays open for convertPage until closeTiff. */
    public static void openTiff(String path) throws IOException {
        byte[] data;
        try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
            if (in.length() > Integer.MAX_VALUE) {
                throw new IOException("TIFF too large: " + path);
            }
            data = new byte[(int) in.length()];
            in.readFully(data);
        }
        if (data.length < 8 || data[0] != data[1] || (data[0] != 'I' && data[0] != 'M')) {
            throw new IOException("Not a TIFF file: " + path);
        }
        ByteBuffer buf = ByteBuffer.wrap(data).order(data[0] == 'I'
                ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        if (buf.getShort(2) != 42) {
            throw new IOException("Not a TIFF file: " + path);
        }
        sFile.set(buf);
    }

    /** Writes page (0-based) of the open TIFF to outputPath as a JPEG. */
    public static void convertPage(int page, String outputPath) throws IOException {
        ByteBuffer buf = sFile.get();
        if (buf == null) {
            throw new IOException("No TIFF is open");
        }
        try {
            Bitmap bitmap = decode(buf, findPage(buf, page));
            try (OutputStream out = new FileOutputStream(outputPath)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    throw new IOException("JPEG encoding failed");
                }
            } finally {
                bitmap.recycle();
            }
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            throw new IOException("Damaged TIFF page " + page, e);
        }
    }

    public static void closeTiff() {
        sFile.remove();
    }

    private static int findPage(ByteBuffer buf, int page) throws IOException {
        long ifd = buf.getInt(4) & 0xFFFFFFFFL;
        for (int i = 0; i < page && ifd != 0; i++) {
            ifd = buf.getInt((int) ifd + 2 + 12 * (buf.getShort((int) ifd) & 0xFFFF)) & 0xFFFFFFFFL;
        }
        if (page < 0 || ifd == 0 || ifd >= buf.limit()) {
            throw new IOException("No page " + page);
        }
        return (int) ifd;
    }

    // The values of each tag in the directory at ifd (types BYTE, SHORT and LONG).
    private static Map<Integer, int[]> readTags(ByteBuffer buf, int ifd) {
        Map<Integer, int[]> tags = new HashMap<>();
        int n = buf.getShort(ifd) & 0xFFFF;
        for (int i = 0; i < n; i++) {
            int e = ifd + 2 + 12 * i;
            int tag = buf.getShort(e) & 0xFFFF;
            int type = buf.getShort(e + 2);
            int count = buf.getInt(e + 4);
            int size = type == 1 ? 1 : type == 3 ? 2 : type == 4 ? 4 : 0;
            if (size == 0 || count <= 0) {
                continue;
            }
            int at = size * count <= 4 ? e + 8 : buf.getInt(e + 8);
            int[] values = new int[count];
            for (int k = 0; k < count; k++) {
                values[k] = size == 1 ? buf.get(at + k) & 0xFF
                        : size == 2 ? buf.getShort(at + 2 * k) & 0xFFFF : buf.getInt(at + 4 * k);
            }
            tags.put(tag, values);
        }
        return tags;
    }

    private static int tag(Map<Integer, int[]> tags, int tag, int fallback) {
        int[] v = tags.get(tag);
        return v == null ? fallback : v[0];
    }

    private static Bitmap decode(ByteBuffer buf, int ifd) throws IOException {
        Map<Integer, int[]> tags = readTags(buf, ifd);
        int width = tag(tags, 256, 0);
        int height = tag(tags, 257, 0);
        int bits = tag(tags, 258, 1);
        int compression = tag(tags, 259, 1);
        int photometric = tag(tags, 262, 1);
        int samples = tag(tags, 277, 1);
        int rowsPerStrip = tag(tags, 278, height);
        int[] offsets = tags.get(273);
        int[] counts = tags.get(279);
        int[] colorMap = tags.get(320);
        boolean rgb = photometric == 2 && samples >= 3 && bits == 8;
        boolean palette = photometric == 3 && bits == 8 && colorMap != null && colorMap.length >= 768;
        boolean gray = photometric <= 1 && samples == 1 && (bits == 1 || bits == 8);
        if (width <= 0 || height <= 0 || offsets == null || counts == null
                || (compression != 1 && compression != 32773) || tag(tags, 284, 1) != 1
                || !(rgb || palette || gray)) {
            throw new IOException("Unsupported TIFF page (compression " + compression
                    + ", photometric " + photometric + ", " + samples + "x" + bits + " bits)");
        }
        int rowBytes = (width * samples * bits + 7) / 8;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] row = new int[width];
        int y = 0;
        for (int s = 0; s < offsets.length && y < height; s++) {
            int rows = Math.min(rowsPerStrip, height - y);
            byte[] strip = new byte[rows * rowBytes];
            if (compression == 1) {
                buf.position(offsets[s]);
                buf.get(strip, 0, Math.min(strip.length, counts[s]));
            } else {
                unpackBits(buf, offsets[s], counts[s], strip);
            }
            for (int r = 0; r < rows; r++, y++) {
                int base = r * rowBytes;
                for (int x = 0; x < width; x++) {
                    int v;
                    if (rgb) {
                        int p = base + x * samples;
                        v = (strip[p] & 0xFF) << 16 | (strip[p + 1] & 0xFF) << 8 | (strip[p + 2] & 0xFF);
                    } else if (palette) {
                        int i = strip[base + x] & 0xFF;
                        v = (colorMap[i] >> 8) << 16 | (colorMap[256 + i] >> 8) << 8 | colorMap[512 + i] >> 8;
                    } else {
                        int g = bits == 8 ? strip[base + x] & 0xFF
                                : (strip[base + x / 8] >> (7 - x % 8) & 1) * 255;
                        if (photometric == 0) {
                            g = 255 - g;
                        }
                        v = g << 16 | g << 8 | g;
                    }
                    row[x] = 0xFF000000 | v;
                }
                bitmap.setPixels(row, 0, width, 0, y, width, 1);
            }
        }
        return bitmap;
    }

    // PackBits: a count n >= 0 copies n + 1 bytes, -127..-1 repeats the next byte 1 - n times.
    private static void unpackBits(ByteBuffer buf, int at, int length, byte[] out) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(out.length);
        int end = at + length;
        while (at < end && bytes.size() < out.length) {
            int n = buf.get(at++);
            if (n >= 0) {
                for (int i = 0; i <= n; i++) {
                    bytes.write(buf.get(at++));
                }
            } else if (n != -128) {
                byte b = buf.get(at++);
                for (int i = 0; i < 1 - n; i++) {
                    bytes.write(b);
                }
            }
        }
        byte[] data = bytes.toByteArray();
        System.arraycopy(data, 0, out, 0, Math.min(data.length, out.length));
    }
}
