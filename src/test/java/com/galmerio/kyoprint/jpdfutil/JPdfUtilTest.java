/*
 * Checks how JPdfUtil probes PDF and text files built in a temporary folder. PDFBox writes
 * two-page PDFs, either plain or encrypted with given user and owner passwords and a print
 * permission. A Shift_JIS text file is written for page counting. A single JPdfUtil is reused
 * across files, and each query answers for the file opened last, so every check follows its own
 * open call.
 */
package com.galmerio.kyoprint.jpdfutil;

import com.galmerio.kyoprint.jpdfutil.JPdfUtil.Password;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JPdfUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // PDFBox on Android needs its resources loaded from an application context before any
        // document is built.
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
    }

    // A 2-page PDF, encrypted when owner is not null.
    private String pdf(String user, String owner, boolean canPrint) throws Exception {
        File file = tmp.newFile();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.addPage(new PDPage());
            if (owner != null) {
                AccessPermission ap = new AccessPermission();
                ap.setCanPrint(canPrint);
                StandardProtectionPolicy policy = new StandardProtectionPolicy(owner, user, ap);
                policy.setEncryptionKeyLength(128);
                doc.protect(policy);
            }
            doc.save(file);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void plainPdf() throws Exception {
        JPdfUtil util = new JPdfUtil();
        // A null owner password leaves the file unencrypted, so it counts as unlocked and
        // printable with no password.
        util.openPdfFile(pdf(null, null, true));
        assertFalse(util.isPdfEncrypted());
        assertTrue(util.isPdfUnlocked());
        assertTrue(util.isPdfPrintAllowed());
        assertEquals(2, util.getPdfPageCount());
    }

    @Test
    public void encryptedPdfs() throws Exception {
        JPdfUtil util = new JPdfUtil();
        // User and owner password, printing forbidden.
        util.openPdfFile(pdf("usr", "own", false));
        assertTrue(util.isPdfEncrypted());
        assertFalse(util.isPdfUnlocked());
        assertFalse(util.isPdfPrintAllowed());
        // The user password and the owner password are told apart, and any other string is
        // Invalid.
        assertEquals(Password.IsUser, util.isPdfPasswordCorrect("usr"));
        assertEquals(Password.IsOwner, util.isPdfPasswordCorrect("own"));
        assertEquals(Password.Invalid, util.isPdfPasswordCorrect("x"));
        // Locked, but the permissions allow printing.
        util.openPdfFile(pdf("usr", "own", true));
        assertFalse(util.isPdfUnlocked());
        assertTrue(util.isPdfPrintAllowed());
        // Opens without a password; only the owner may print.
        util.openPdfFile(pdf("", "own", false));
        assertTrue(util.isPdfEncrypted());
        // An empty user password lets the encrypted file open unlocked. The print permission still
        // follows the access flags, which are false here.
        assertTrue(util.isPdfUnlocked());
        assertFalse(util.isPdfPrintAllowed());
        assertEquals(2, util.getPdfPageCount());
        assertEquals(Password.IsOwner, util.isPdfPasswordCorrect("own"));
    }

    @Test
    public void textPages() throws Exception {
        // A4 (9) at 10 points: 104 half-width columns, 64 lines portrait, 43 landscape.
        StringBuilder text = new StringBuilder();
        // 62 short lines take 62 rows, one each.
        for (int i = 0; i < 62; i++) {
            text.append("line\n");
        }
        // 60 full-width characters take two rows: 64 rows in all, one page portrait.
        text.append("\u3042".repeat(60)).append("\n");
        File file = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes are written in Shift_JIS and must be counted with the same charset name
            // passed to getTxtPageCount.
            out.write(text.toString().getBytes(Charset.forName("Shift_JIS")));
        }
        JPdfUtil util = new JPdfUtil();
        util.openTxtFile(file.getAbsolutePath());
        // With orientation 2, the same 64 rows overflow the 43-line page, so a second page holds
        // the last 21.
        assertEquals(1, util.getTxtPageCount(10, (short) 9, (short) 1, "Shift_JIS"));
        assertEquals(2, util.getTxtPageCount(10, (short) 9, (short) 2, "Shift_JIS"));
        // A form feed starts a page; one more row fills a page.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            // After the full 64-row first page, x is row 65 and opens page 2. The form feed then
            // starts page 3 for y, giving 3 pages in all.
            out.write("x\fy\n".getBytes("Shift_JIS"));
        }
        assertEquals(3, util.getTxtPageCount(10, (short) 9, (short) 1, "Shift_JIS"));
    }
}
