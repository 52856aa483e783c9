/*
 * Stand-in for the Qoppa PDF library's PDFDocument (not served by any registry), done with
 * pdfbox-android: opens a PDF (with an optional password), gives its pages and permissions, makes
 * new pages, copies pages from other documents and saves a copy.
 */
package com.qoppa.android.pdfProcess;

import com.qoppa.android.pdf.PDFException;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;
import java.io.IOException;

public class PDFDocument {

    /** What the opening password allows. */
    public static class Permissions {
        private final boolean mOwner;

        Permissions(boolean owner) {
            mOwner = owner;
        }

        /** True when the document was opened with its owner password, or has none. */
        public boolean ownerPasswordEntered() {
            return mOwner;
        }
    }

    private final PDDocument mDocument;

    /** A new document without pages. */
    public PDFDocument() {
        mDocument = new PDDocument();
    }

    /**
     * Opens the PDF at path. A null password tries the empty one; a wrong password, or none for a
     * locked file, gives a PDFException, and so does a file that is not a PDF.
     */
    public PDFDocument(String path, String password) throws PDFException, IOException {
        File file = new File(path);
        if (!file.canRead()) {
            throw new IOException("Can't read " + path);
        }
        try {
            mDocument = PDDocument.load(file, password == null ? "" : password);
        } catch (InvalidPasswordException e) {
            throw new PDFException("Wrong password for " + path, e);
        } catch (IOException e) {
            throw new PDFException("Not a readable PDF: " + path, e);
        }
    }

    /** The page at index (0-based), or null when there is none. */
    public PDFPage getPage(int index) {
        if (index < 0 || index >= mDocument.getNumberOfPages()) {
            return null;
        }
        return new PDFPage(this, mDocument.getPage(index));
    }

    public int getPageCount() {
        return mDocument.getNumberOfPages();
    }

    public Permissions getPermissions() {
        return new Permissions(mDocument.getCurrentAccessPermission().isOwnerPermission());
    }

    /** Adds an empty page of the given size in points at the end and returns it. */
    public PDFPage appendNewPage(float width, float height) throws PDFException {
        PDPage page = new PDPage(new PDRectangle(width, height));
        mDocument.addPage(page);
        return new PDFPage(this, page);
    }

    /**
     * Adds page at the end: a page of another document is copied in; a page that this document
     * already holds (as appendNewPage gives) stays where it is.
     */
    public void appendPage(PDFPage page) throws PDFException {
        if (page.getDocument() == this) {
            if (mDocument.getPages().indexOf(page.getPDPage()) < 0) {
                mDocument.addPage(page.getPDPage());
            }
            return;
        }
        try {
            mDocument.importPage(page.getPDPage());
        } catch (IOException e) {
            throw new PDFException("Can't copy the page", e);
        }
    }

    /** Writes the document to path; this document stays open and unchanged. */
    public void saveCopy(String path) throws IOException, PDFException {
        mDocument.save(new File(path));
    }

    /** The pdfbox document behind this one, for the viewer and the canvas. */
    public PDDocument getPDDocument() {
        return mDocument;
    }
}
