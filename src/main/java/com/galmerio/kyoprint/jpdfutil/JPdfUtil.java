package com.galmerio.kyoprint.jpdfutil;

import android.util.Log;

import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.io.RandomAccessBufferedFileInputStream;
import com.tom_roush.pdfbox.io.RandomAccessRead;
import com.tom_roush.pdfbox.pdfparser.PDFParser;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.pdmodel.encryption.PDEncryption;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Facts about a PDF or text file before it is printed: whether a PDF is encrypted, opens without
 * a password and allows printing, which password a string is, and how many pages a PDF or a text
 * file has.
 */
public class JPdfUtil {
    private static final String TAG = "JPdfUtil";
    // Text layout: page margins in points, line pitch as a multiple of the font size, tab stops.
    private static final float MARGIN = 36f;
    private static final float LINE_PITCH = 1.2f;
    private static final int TAB = 8;

    /** What a password is to the open PDF. */
    public enum Password { Invalid, IsUser, IsOwner }

    private String mPdfPath;
    private String mTxtPath;
    private boolean mEncrypted;
    private boolean mUnlocked;
    private boolean mPrintAllowed;
    private int mPageCount;

    /**
     * Reads the PDF at path. A file that can't be read counts as not encrypted, locked, not
     * printable and without pages.
     */
    public void openPdfFile(String path) {
        mPdfPath = path;
        mEncrypted = false;
        mUnlocked = false;
        mPrintAllowed = false;
        mPageCount = 0;
        File file = new File(path);
        try (PDDocument doc = PDDocument.load(file)) {
            mEncrypted = doc.isEncrypted();
            mUnlocked = true;
            mPrintAllowed = doc.getCurrentAccessPermission().canPrint();
            mPageCount = doc.getNumberOfPages();
        } catch (InvalidPasswordException e) {
            // A user password is set. The permission flags are not encrypted, so they are read
            // from the encryption dictionary.
            mEncrypted = true;
            mPrintAllowed = lockedPrintAllowed(file);
        } catch (IOException e) {
            Log.w(TAG, "Can't read " + path, e);
        }
    }

    private static boolean lockedPrintAllowed(File file) {
        try (RandomAccessBufferedFileInputStream in = new RandomAccessBufferedFileInputStream(file)) {
            PermissionReader reader = new PermissionReader(in);
            try {
                reader.parse();
                reader.getDocument().close();
            } catch (InvalidPasswordException e) {
                // Expected: the encryption dictionary is read before the password is tried.
            }
            return (reader.mPermissions & (1 << 2)) != 0;
        } catch (IOException e) {
            Log.w(TAG, "Can't read the permissions of " + file, e);
            return false;
        }
    }

    // Keeps the permission flags (P) of the encryption dictionary when the password fails.
    private static final class PermissionReader extends PDFParser {
        int mPermissions;

        PermissionReader(RandomAccessRead in) throws IOException {
            super(in, "");
        }

        @Override
        protected COSDictionary retrieveTrailer() throws IOException {
            try {
                return super.retrieveTrailer();
            } catch (InvalidPasswordException e) {
                PDEncryption encryption = getEncryption();
                mPermissions = encryption == null ? 0 : encryption.getPermissions();
                throw e;
            }
        }
    }

    /** The text file whose pages getTxtPageCount counts. */
    public void openTxtFile(String path) {
        mTxtPath = path;
    }

    public boolean isPdfEncrypted() {
        return mEncrypted;
    }

    /** True when the PDF opens without a password (it has no user password). */
    public boolean isPdfUnlocked() {
        return mUnlocked;
    }

    /** True when the PDF's permissions allow printing (an unencrypted PDF always does). */
    public boolean isPdfPrintAllowed() {
        return mPrintAllowed;
    }

    /**
     * Whether password opens the PDF, and as whose. An unencrypted PDF takes any password as the
     * owner's.
     */
    public Password isPdfPasswordCorrect(String password) {
        try (PDDocument doc = PDDocument.load(new File(mPdfPath), password)) {
            return doc.getCurrentAccessPermission().isOwnerPermission() ? Password.IsOwner : Password.IsUser;
        } catch (IOException e) {
            return Password.Invalid;
        }
    }

    /** The PDF's page count; 0 while it is locked or unreadable. */
    public int getPdfPageCount() {
        return mPageCount;
    }

    /**
     * The pages the text file fills when printed at fontSize points on the paper (a dmPaperSize
     * code; unknown codes count as Letter), landscape when orientation is 2, the file read in
     * encoding (a charset name; unknown names read as UTF-8). Half-width characters are half the
     * font size wide and full-width ones the font size; lines wrap at the margin; a form feed
     * starts a new page. Returns 0 when the file can't be read.
     */
    public int getTxtPageCount(int fontSize, short paperSize, short orientation, String encoding) {
        float[] paper = paperSize(paperSize);
        float width = orientation == 2 ? paper[1] : paper[0];
        float height = orientation == 2 ? paper[0] : paper[1];
        int columns = Math.max(1, (int) ((width - 2 * MARGIN) / (fontSize / 2f)));
        int linesPerPage = Math.max(1, (int) ((height - 2 * MARGIN) / (fontSize * LINE_PITCH)));
        int pages = 1;
        int lines = 0;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(mTxtPath), charset(encoding)))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] parts = line.split("\f", -1);
                for (int p = 0; p < parts.length; p++) {
                    if (p > 0) {
                        pages++;
                        lines = 0;
                    }
                    // A form feed ends its line: the empty text around it takes no row.
                    int rows = parts[p].isEmpty() && parts.length > 1 ? 0 : rows(parts[p], columns);
                    for (int r = 0; r < rows; r++) {
                        if (lines == linesPerPage) {
                            pages++;
                            lines = 0;
                        }
                        lines++;
                    }
                }
            }
            return pages;
        } catch (IOException e) {
            Log.w(TAG, "Can't read " + mTxtPath, e);
            return 0;
        }
    }

    private static int rows(String text, int columns) {
        int rows = 1;
        int column = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\t') {
                column = Math.min(columns, (column / TAB + 1) * TAB);
                continue;
            }
            int w = c == '\uFEFF' || Character.isLowSurrogate(c) ? 0 : isWide(c) ? 2 : 1;
            if (column + w > columns) {
                rows++;
                column = 0;
            }
            column += w;
        }
        return rows;
    }

    // East Asian wide and full-width characters (and characters outside the BMP).
    private static boolean isWide(char c) {
        return (c >= 0x1100 && c <= 0x115F) || (c >= 0x2E80 && c <= 0xA4CF && c != 0x303F)
                || (c >= 0xAC00 && c <= 0xD7A3) || (c >= 0xF900 && c <= 0xFAFF)
                || (c >= 0xFE30 && c <= 0xFE4F) || (c >= 0xFF00 && c <= 0xFF60)
                || (c >= 0xFFE0 && c <= 0xFFE6) || Character.isHighSurrogate(c);
    }

    private static Charset charset(String name) {
        if (name != null) {
            try {
                return Charset.forName(name.equalsIgnoreCase("Latin-1") ? "ISO-8859-1" : name);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Unknown encoding " + name);
            }
        }
        return StandardCharsets.UTF_8;
    }

    // Portrait width and height in points of the dmPaperSize codes the app offers.
    private static float[] paperSize(short code) {
        switch (code) {
            case 5: return new float[] {612, 1008};   // Legal
            case 8: return new float[] {842, 1191};   // A3
            case 9: return new float[] {595, 842};    // A4
            case 11: return new float[] {420, 595};   // A5
            case 12: return new float[] {729, 1032};  // B4
            case 13: return new float[] {516, 729};   // B5
            case 70: return new float[] {298, 420};   // A6
            case 88: return new float[] {363, 516};   // B6
            default: return new float[] {612, 792};   // Letter (1)
        }
    }
}
