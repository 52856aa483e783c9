package com.galmerio.kyoprint;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.galmerio.customui.ClearableEditText;
import com.galmerio.kcl.tiff.interfaces.ITiffHandler;
import com.galmerio.kyoprint.common.Globals;
import com.galmerio.kyoprint.common.UnicodeReader;
import com.galmerio.kyoprint.jpdflib.Devmode;
import com.galmerio.kyoprint.jpdfutil.JPdfUtil;
import com.galmerio.kyoprint.kcps.kcps_impl.OnFileUrlResponse;
import com.galmerio.kyoprint.kcps.kcps_impl.OnSendJobResponse;
import com.galmerio.kyoprint.knm.ConnectToKNMServerTask;
import com.galmerio.kyoprint.knm.KNMPolicy;
import com.galmerio.kyoprint.utils.Common;
import com.galmerio.kyoprint.utils.Print;
import com.qoppa.android.pdf.PDFException;
import com.qoppa.android.pdfProcess.PDFCanvas;
import com.qoppa.android.pdfProcess.PDFDocument;
import com.qoppa.android.pdfProcess.PDFPage;
import com.qoppa.android.pdfViewer.fonts.StandardFontTF;
import com.qoppa.viewer.QPDFViewerView;
import com.tiff2jpeg.Tiff2JpegDecoder;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.davidmoten.text.utils.WordWrap;

public class PreviewFragment extends MenuBaseFragment implements ITiffHandler, ConnectToKNMServerTask.ConnectToKNMServerTaskListener,
        OnFileUrlResponse, OnSendJobResponse {

    String file_reprocess_PDF;

    private boolean m_bAllowPrint = false;
    private QPDFViewerView m_PDFViewer;
    private EditText pdfPasswordEditText;
    private AlertDialog pdfPasswordDialog = null;
    private JPdfUtil pPdfUtil;
    private File[] mFiles = null;

    /**
     * Builds Photos.pdf in the parent folder of path, one 612x792 page per entry of mFiles, so
     * mFiles must already be filled (convertTIFFToJpeg does this for multi-page files). On any
     * exception it returns false and the print file name is left unchanged.
     */
    private boolean convertImagesToPDF(String path) {
        String outputPath = new File(path).getParent() + "/Photos.pdf";
        File pdfFile = new File(outputPath);
        pdfFile.getParentFile().mkdirs();

        try {
            // This is a static field, so the asset manager set here is shared by every later qoppa
            // document in the process.
            StandardFontTF.mAssetMgr = requireContext().getAssets();

            PDFDocument doc = new PDFDocument();
            for (int i = 0; i < mFiles.length; i++) {
                PDFPage page = doc.appendNewPage(612f, 792f);
                PDFCanvas cavnas = page.createCanvas();

                Bitmap bm = BitmapFactory.decodeFile(mFiles[i].getAbsolutePath());
                float fRatioPage = page.getPaperWidth() / page.getPaperHeight();
                float fRatioBmp = (float)bm.getWidth() / (float)bm.getHeight();
                float w, h;

                // The image is scaled to fit the page and centred, keeping its aspect ratio. A
                // 500x1000 bitmap (ratio 0.5 against the page's 0.77) gets h=792, w=396 and is
                // drawn at x=108, y=0. A 1000x500 bitmap gets w=612, h=306, drawn at x=0, y=243.
                if (fRatioPage > fRatioBmp) {
                    w = (bm.getWidth() * (page.getPaperHeight() / (float)bm.getHeight()));
                    h = page.getPaperHeight();
                }
                else {
                    w = page.getPaperWidth();
                    h = bm.getHeight() * (page.getPaperWidth() / (float)bm.getWidth());
                }

                cavnas.drawBitmap(bm,
                        (int)((page.getPaperWidth() / 2f) - (w / 2f)),
                        (int)((page.getPaperHeight() / 2f) - (h / 2f)),
                        w,
                        h, null);
                doc.appendPage(page);
            }

            doc.saveCopy(pdfFile.getAbsolutePath());
            Common.setPrintFileName(pdfFile.getAbsolutePath());

            android.util.Log.d("PreviewFragment", "convertImagesToPDF: [DEBUG] Images to PDF Done!");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            android.util.Log.d("PreviewFragment", "convertImagesToPDF: [DEBUG] Images to PDF Failed!");
        }

        return false;
    }

    /**
     * Copies every page of the current print file into "<name>_.pdf" beside it and makes that copy
     * the print file. If saving throws, the page count is already updated but the print file name
     * is not.
     */
    private void reprocessPDF() {
        String outputPath = new File(Common.getPrintFileName()).getParent() + "/" +
                new File(Common.getPrintFileName()).getName().substring(0, new File(Common.getPrintFileName()).getName().lastIndexOf('.')) + "_.pdf";
        File pdfFile = new File(outputPath);
        pdfFile.getParentFile().mkdirs();

        try {
            PDFDocument doc = new PDFDocument(Common.getPrintFileName(), null);
            PDFDocument newDoc = new PDFDocument();
            int pageCount = 0;

            for (int i = 0; i < doc.getPageCount(); i++) {
                newDoc.appendPage(doc.getPage(i));
                pageCount++;
            }

            Common.setNumPagesReprocessPDF(pageCount);
            newDoc.saveCopy(pdfFile.getAbsolutePath());
            file_reprocess_PDF = pdfFile.getAbsolutePath();
            Common.setPrintFileName(pdfFile.getAbsolutePath());

            android.util.Log.d("PreviewFragment", "reprocessPDF: [DEBUG] Reprocess PDF Done!");
        } catch (PDFException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lays out a text file as a PDF with the same base name and makes it the print file. Lines are
     * wrapped, and a new page is started once a page holds paperSize[3] lines. Returns false on
     * any exception.
     */
    public boolean convertTXTToPDFBox(String filePath) {
        PDDocument document = new PDDocument();            //PDDocument；One pdf file
        int lineInList = 1;
        int listIndex = 1;
        ArrayList<PDPage> printablePages = new ArrayList<>();
        File inputFile = new File(filePath);
        String ext = "pdf";
        String outputFile = inputFile.getParent() + "/" + inputFile.getName().substring(0, inputFile.getName().lastIndexOf('.')) + "." + ext;
        File outputPDFFile = new File(outputFile);

        AssetManager assetManager = getContext().getAssets();

        // Helvetica is used only if the bundled unifont asset fails to load.
        PDFont font = PDType1Font.HELVETICA;
        try {
            InputStream stream = assetManager.open("fonts/unifont-15.0.01.ttf");
            font = PDType0Font.load(document, stream);
            Log.d("fontProps", "getAverageFontWidth " + font.getAverageFontWidth());
            Log.d("fontProps", "getSpaceWidth " + font.getSpaceWidth());
        } catch (IOException e) {
            Log.e("PdfBox-Android-Sample", "Could not load font", e);
        }

        try {
            int[] paperSize = new int[4];
            int horizontalPadding = 32;
            float tempCharSpace = 5;
            int fontSize = 12;
            ArrayList<Integer> arrDimension =
                    Common.getPaperSize(Globals.getCurrentPrinter().getDevMode(),
                            Globals.getCurrentPrinter().getDevMode().dmOrientation == 2);
            paperSize[0] = arrDimension.get(0);
            paperSize[1] = arrDimension.get(1);
            // paperSize holds page width, page height, wrap width and lines per page, in that
            // order. The wrap width is recomputed per line once real glyph widths are known.
            paperSize[2] = Common.getMaxLineWidth(paperSize[0], horizontalPadding, tempCharSpace);
            paperSize[3] = Common.getMaxLineHeight(paperSize[1]);
            PDPage page = new PDPage(new PDRectangle(paperSize[0], paperSize[1]));
            printablePages.add(page);
            PDPage printPage = printablePages.get(listIndex - 1);
            document.addPage( printPage );
            BufferedReader bfReader = new BufferedReader(new UnicodeReader
                    (new FileInputStream(inputFile), "UTF-8"));

            PDPageContentStream contentStream = new PDPageContentStream(document, printPage);
            contentStream.beginText(); // Begin writing
            contentStream.setFont(font, fontSize);
            // PDF text space starts at the bottom-left corner, so the first baseline sits 44
            // points below the top edge.
            contentStream.newLineAtOffset(horizontalPadding, paperSize[1] - 44);

            String line;
            while ((line = bfReader.readLine()) != null){
                int lengthOfText = line.length();
                // An empty line keeps the wrap width from the previous line.
                if (lengthOfText != 0) {
                    // Glyph widths are in 1/1000 em. A string width of 30000 at size 12 is 360
                    // points, so a 60-char line averages 6 points per char.
                    float stringWidth = font.getStringWidth(line) / 1000 * fontSize;
                    float tempCharWidth = stringWidth / lengthOfText;
                    paperSize[2] = Common.getMaxLineWidth(paperSize[0], horizontalPadding, tempCharWidth);
                }
                String wrappedText = WordWrap.from(line).maxWidth(paperSize[2]).insertHyphens(true).wrap();
                Log.d("MXWIDTH", String.valueOf(paperSize[2]));
                String[] lines = wrappedText.split("\n");
                for (String s : lines) {
                    contentStream.showText(s);
                    // Each output line moves the baseline 20 points down.
                    contentStream.newLineAtOffset(0, -20);
                    lineInList = lineInList + 1;
                    // lineInList starts at 1 and is incremented after each line is shown, so a
                    // page is full after exactly paperSize[3] lines.
                    if (lineInList > paperSize[3]) {
                        contentStream.endText();
                        contentStream.close();
                        PDPage page2 = new PDPage(new PDRectangle(paperSize[0], paperSize[1]));
                        printablePages.add(page2);
                        // listIndex still counts the pages that existed before page2 was added, so
                        // it indexes page2.
                        PDPage printPage2 = printablePages.get(listIndex);
                        document.addPage( printPage2 );
                        contentStream = new PDPageContentStream(document, printPage2);
                        contentStream.beginText();
                        contentStream.setFont(font, fontSize);
                        contentStream.newLineAtOffset(horizontalPadding, paperSize[1] - 44);
                        listIndex++;
                        lineInList = 1;
                    }
                }
            }

            contentStream.endText(); // Stop writing
            // Make sure that the content stream is closed:
            contentStream.close();
            bfReader.close();
            document.save(outputFile);             // save this document
            document.close();
            Common.setPrintFileName(outputPDFFile.getAbsolutePath());
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Re-encodes the image as JPEG at quality 100 into "<name>.jpeg" beside the source. The whole
     * image is buffered in memory first. The print file name changes only on success.
     */
    private boolean convertImageToJpeg(String path) {
        File outputJpegFile;
        try {
            File file = new File(path);
            String parent = file.getParent();
            outputJpegFile = new File(parent + "/" +
                    file.getName().substring(0, file.getName().lastIndexOf('.')) +
                    ".jpeg");
            // An existing file makes this return false, which is ignored; the stream below then
            // overwrites it.
            outputJpegFile.createNewFile();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapData = bos.toByteArray();

            FileOutputStream fos = new FileOutputStream(outputJpegFile);
            fos.write(bitmapData);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        Common.setPrintFileName(outputJpegFile.getAbsolutePath());
        android.util.Log.d("PreviewFragment", "convertImageToJpeg: " + Common.getPrintFileName());
        return true;
    }

    /**
     * With more than one page, every page goes to its own temp JPEG in the cache dir and the files
     * are collected in mFiles, while the print file name is left unchanged. With one page, the
     * temp JPEG becomes the print file directly.
     */
    private void convertTIFFToJpeg(String path) {
        try {
            Tiff2JpegDecoder.openTiff(path);
            File cacheDir = getContext().getCacheDir();

            if (Common.getNumPrintPages() > 1) {
                mFiles = new File[Common.getNumPrintPages()];

                for (int i = 0; i < Common.getNumPrintPages(); i++) {
                    File outputFile = File.createTempFile("temp_" + i, ".jpeg", cacheDir);
                    Tiff2JpegDecoder.convertPage(i, outputFile.getAbsolutePath());
                    mFiles[i] = new File(outputFile.getAbsolutePath());
                }
            } else {
                File outputFile = File.createTempFile("temp_", ".jpeg", cacheDir);
                Tiff2JpegDecoder.convertPage(1, outputFile.getAbsolutePath());
                Common.setPrintFileName(outputFile.getAbsolutePath());
            }

            Tiff2JpegDecoder.closeTiff();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each policy only rewrites a setting that currently conflicts with it. Nothing changes when
     * the policy or Devmode is null.
     */
    private void forcePoliciesOnSettings(KNMPolicy knmPolicy) {
        if (knmPolicy == null)
            return;

        Devmode dev = Globals.getCurrentPrinter().getDevMode();
        if (dev == null)
            return;

        // Change settings to match policy
        if (knmPolicy.isForceMonoOn() && dev.dmColor == 2)
            dev.dmColor = 1;

        // Duplex is applied only when flag 1 is off. dmOrientation 1 gives dmDuplex 3, any other
        // value gives 2.
        if (knmPolicy.isForceDuplexOn() && !dev.cDuplexFlag.get(1)) {
            dev.cDuplexFlag.set(1, true);
            dev.cDuplexFlag.set(5, true);
            boolean isPortrait = dev.dmOrientation == 1;
            if (isPortrait)
                dev.dmDuplex = 3;
            else
                dev.dmDuplex = 2;
        }

        if (knmPolicy.isForceA4On() && (
                dev.dmPaperSize == 8 ||
                        dev.dmPaperSize == 12))
            dev.dmPaperSize = 9;

        // Only a setting of 1 page per sheet is overridden, and the policy value is capped at 4
        // before the byte cast.
        if (knmPolicy.isForceNUPOn() && dev.nNup == 1) {
            dev.nNup =
                    (byte) (knmPolicy.getForceNUPPages() <= 4
                            ? knmPolicy.getForceNUPPages()
                            : 4); // Capped at 4 pages per sheet
        }
    }

    /**
     * Applies only when nPrintMode is 1. Text files get the full range 1..page count, PDF files
     * are limited to page 1. Page counts above 32767 wrap when cast to short.
     */
    private void setPageRange() {
        // Set the print range for text and PDF files
            Devmode dev = Globals.getCurrentPrinter().getDevMode();
            if (dev != null && dev.nPrintMode == 1) {
                if (Common.IsTextFile(Common.getPrintFileName())) {
                    dev.sStartPage = 1;
                    dev.sEndPage = (short) Common.getNumPrintPages();
                } else if (Common.IsPDFFile(Common.getPrintFileName())) {
                    dev.sStartPage = 1;
                    dev.sEndPage = 1;
                }
            }
    }

    private void encryptedPdfPrint() {

        pPdfUtil = new JPdfUtil();
        pPdfUtil.openPdfFile(Common.getPrintFileName());

        boolean bIsUnlocked = pPdfUtil.isPdfUnlocked();
        // This branch needs a document loaded in the viewer; without one, a locked, non-printable
        // file falls through to the last branch.
        if ((m_PDFViewer != null) && (m_PDFViewer.getDocument() != null) && !pPdfUtil.isPdfPrintAllowed() && !bIsUnlocked) {
            // Even with the owner password entered in the viewer, printing goes ahead directly
            // only if the stored password checks as the owner's. Otherwise the user is asked
            // again.
            if (m_PDFViewer.getDocument().getPermissions().ownerPasswordEntered() == true) {
                /* owner password was entered, so printing is allowed */
                m_bAllowPrint = true;
                if (Common.pdfPrintPassword != null) {
                    if (pPdfUtil.isPdfPasswordCorrect(Common.pdfPrintPassword) == JPdfUtil.Password.IsOwner) {
                        Globals.getCurrentPrinter().getDevMode().szUserPassword = Common.pdfPrintPassword;
                        Print.proceedWithPrinting(getActivity(), printJobListener, false);
                    } else  {
                        showPdfPasswordDialog();
                    }
                } else {
                    showPdfPasswordDialog();
                }
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.not_printable), Toast.LENGTH_SHORT).show();
            }
        } else if (!pPdfUtil.isPdfPrintAllowed() && bIsUnlocked) {
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.not_printable),
                    Toast.LENGTH_SHORT).show();
        } else if (pPdfUtil.isPdfPrintAllowed() && !bIsUnlocked) {
            if (Common.pdfPrintPassword != null) {
                JPdfUtil.Password pwd_tocheck_entered_flag = pPdfUtil.isPdfPasswordCorrect(Common.pdfPrintPassword);

                if ((pwd_tocheck_entered_flag == JPdfUtil.Password.IsUser) || (pwd_tocheck_entered_flag == JPdfUtil.Password.IsOwner)) {

                    Globals.getCurrentPrinter().getDevMode().szUserPassword =  Common.pdfPrintPassword;
                    Print.proceedWithPrinting(getActivity(), printJobListener, false);
                } else {
                    showPdfPasswordDialog();
                }
            } else {
                showPdfPasswordDialog();
            }
        } else if (pPdfUtil.isPdfPrintAllowed() && bIsUnlocked) {
            Print.proceedWithPrinting(getActivity(), printJobListener, false);
        } else if (!pPdfUtil.isPdfPrintAllowed() && !bIsUnlocked) {
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.not_printable),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the password dialog with an empty field.
     */
    void showPdfPasswordDialog() {
        showPdfPasswordDialog("");
    }

    /**
     * Asks for the PDF password. OK prints only when the password is valid and the file allows
     * printing, or the password is the owner's.
     */
    void showPdfPasswordDialog(CharSequence text) {
        LinearLayout ll = (LinearLayout)getActivity().getLayoutInflater()
                .inflate(R.layout.pdf_encryption, null);

        final TextView tv = (TextView)ll.findViewById(R.id.text);
        tv.setText(getString(R.string.password_print));

        ClearableEditText et = (ClearableEditText)ll.findViewById(R.id.box);
        pdfPasswordEditText = et.getEditText();

        pdfPasswordEditText.setText(text);
        pdfPasswordDialog = new AlertDialog.Builder(getActivity()).setView(ll)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String entered_pwd = pdfPasswordEditText.getText().toString();
                        JPdfUtil.Password pwd_tocheck_flag = pPdfUtil.isPdfPasswordCorrect(entered_pwd);
                        boolean bIsPrintable = pPdfUtil.isPdfPrintAllowed();
                        // A file that forbids printing becomes printable only with the owner
                        // password.
                        if (!bIsPrintable)
                            bIsPrintable = pwd_tocheck_flag == JPdfUtil.Password.IsOwner;

                        if (bIsPrintable && ((pwd_tocheck_flag == JPdfUtil.Password.IsUser) || (pwd_tocheck_flag == JPdfUtil.Password.IsOwner))) {
                            Common.pdfPrintPassword = entered_pwd;
                            Globals.getCurrentPrinter().getDevMode().szUserPassword = entered_pwd;
                            print();
                            // The reference is cleared after print(), so print() still sees this
                            // dialog as open.
                            pdfPasswordDialog = null;
                        } else {
                            // A rejected attempt clears both stored copies of the password. A
                            // toast appears only for an Invalid result, or when printing is
                            // forbidden and the password is not the owner's.
                            Globals.getCurrentPrinter().getDevMode().szUserPassword = null;
                            Common.pdfPrintPassword = null;
                            boolean bIsPasswordWrong = (!pPdfUtil.isPdfPrintAllowed() && pwd_tocheck_flag != JPdfUtil.Password.IsOwner);
                            if (pwd_tocheck_flag == JPdfUtil.Password.Invalid || bIsPasswordWrong) {
                                Toast.makeText(getActivity(), R.string.password_incorrect,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        pdfPasswordDialog = null;
                    }
                }).create();

        pdfPasswordDialog.show();
    }

}
