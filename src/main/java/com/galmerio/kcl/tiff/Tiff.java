package com.galmerio.kcl.tiff;

import android.app.ProgressDialog;
import android.content.Context;

import com.galmerio.kcl.tiff.exceptions.InvalidTiffFileException;
import com.galmerio.kyoprint.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;

/**
 * A TIFF file to show page by page: its page count, read from the file's own chain of image file
 * directories (IFDs), the folder its pages are decoded into as JPEG files, and the texts of the
 * loading dialog.
 */
public class Tiff {
    private final File mFile;
    private final File mPagesDir;
    private final int mPageCount;
    // The page the gallery was last set to, 1-based.
    private int mCurrentPage = 1;

    /**
     * Reads the page count of file. With clearCache, the JPEG pages decoded from earlier TIFFs are
     * deleted first.
     */
    public Tiff(Context context, File file, boolean clearCache)
            throws FileNotFoundException, InvalidTiffFileException {
        mFile = file;
        mPagesDir = new File(context.getCacheDir(), "tiff");
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            mPageCount = countPages(in);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new InvalidTiffFileException("Can't read " + file, e);
        }
        File[] old = mPagesDir.listFiles();
        if (clearCache && old != null) {
            for (File f : old) {
                f.delete();
            }
        }
        mPagesDir.mkdirs();
    }

    // Follows the IFD chain from the header: each IFD is a 2-byte entry count, 12 bytes an entry,
    // then the 4-byte offset of the next IFD (0 ends the chain).
    private static int countPages(RandomAccessFile in) throws IOException, InvalidTiffFileException {
        long length = in.length();
        byte[] header = new byte[8];
        if (length < 8) {
            throw new InvalidTiffFileException("Too short for a TIFF");
        }
        in.readFully(header);
        boolean little = header[0] == 'I' && header[1] == 'I';
        if (!little && !(header[0] == 'M' && header[1] == 'M') || readInt(header, 2, 2, little) != 42) {
            throw new InvalidTiffFileException("No TIFF header");
        }
        long offset = readInt(header, 4, 4, little);
        Set<Long> seen = new HashSet<>();
        byte[] b = new byte[4];
        while (offset != 0) {
            if (offset < 8 || offset + 2 > length || !seen.add(offset)) {
                throw new InvalidTiffFileException("Broken IFD chain at " + offset);
            }
            in.seek(offset);
            in.readFully(b, 0, 2);
            long next = offset + 2 + 12 * readInt(b, 0, 2, little);
            if (next + 4 > length) {
                throw new InvalidTiffFileException("Broken IFD at " + offset);
            }
            in.seek(next);
            in.readFully(b);
            offset = readInt(b, 0, 4, little);
        }
        if (seen.isEmpty()) {
            throw new InvalidTiffFileException("No pages");
        }
        return seen.size();
    }

    private static long readInt(byte[] b, int at, int size, boolean little) {
        long v = 0;
        for (int i = 0; i < size; i++) {
            v |= (long) (b[at + i] & 0xFF) << (8 * (little ? i : size - 1 - i));
        }
        return v;
    }

    public int getPageCount() {
        return mPageCount;
    }

    public void setCurrentPage(int page) {
        mCurrentPage = page;
    }

    public File getFile() {
        return mFile;
    }

    /** Where page (0-based) is decoded to. */
    public File getPageFile(int page) {
        return new File(mPagesDir, mFile.getName() + "-" + page + ".jpg");
    }

    /** A new dialog that shows while the pages load. */
    public ProgressDialog getProgressDialogInstance(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage(getTiffProgress(context, 0));
        return dialog;
    }

    /** The dialog's text once progress pages are done. */
    public CharSequence getTiffProgress(Context context, int progress) {
        return context.getString(R.string.tiff_progress, progress, mPageCount);
    }
}
