package com.galmerio.kyoprint.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galmerio.kyoprint.FilesProvider;
import com.galmerio.kyoprint.jpdflib.Devmode;
import com.galmerio.kyoprint.jpdflib.PdfDefs;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.security.SecureRandom;

/**
 * Helpers shared by the screens.
 */
public class Common {

    public static void showSnackBar(String message, View view) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * No menu entry is marked as new in this version, so there is nothing left to discover.
     */
    public static boolean isNewFeatureIsAccessed() {
        return true;
    }

    // The file the next print job sends, or the files of a multi-file job.
    private static String sPrintFileName = null;
    private static final ArrayList<String> sPrintFileNameList = new ArrayList<String>();
    private static String sFileEncoding = null;

    public static void setPrintFileName(String fileName) {
        sPrintFileName = fileName;
    }

    public static String getPrintFileName() {
        return sPrintFileName;
    }

    public static ArrayList<String> getPrintFileNameList() {
        return sPrintFileNameList;
    }

    // A null name or one already in the list is not added.
    public static void addPrintFileNameToList(String fileName) {
        if (fileName != null && !sPrintFileNameList.contains(fileName)) {
            sPrintFileNameList.add(fileName);
        }
    }

    public static void resetPrintFileList() {
        sPrintFileNameList.clear();
    }

    public static boolean IsPDFFile(String fileName) {
        return fileName != null && fileName.toLowerCase().endsWith(".pdf");
    }

    // The text encoding of the file to print (a text file's detected or chosen charset).
    public static String getFileEncoding() {
        return sFileEncoding;
    }

    public static void setFileEncoding(String encoding) {
        sFileEncoding = encoding;
    }

    // ---- Preview and Documents ----

    private static int sNumPrintPages = 0;
    private static int sNumPagesReprocessPDF = 0;
    public static int numOfCopies = 1;
    // The password of the encrypted PDF being printed, or null.
    public static String pdfPrintPassword = null;
    private static String sOriginalWebEncoding;
    // The WebView that shows the text file being printed.
    public static WebView webView;
    private static Matrix sMatrixBlt;
    // The edited photos of a print job, each with the matrix that places it on the paper.
    private static final List<String> sFilesPath = new ArrayList<>();
    private static final List<Matrix> sMatrixes = new ArrayList<>();
    private static ProgressDialog sProgress;
    private static Activity sProgressActivity;

    private static boolean hasExtension(String name, String... extensions) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    public static boolean IsTextFile(String name) {
        return hasExtension(name, ".txt");
    }

    public static boolean IsXPSFile(String name) {
        return hasExtension(name, ".xps");
    }

    public static boolean IsTIFFFile(String name) {
        return hasExtension(name, ".tif", ".tiff");
    }

    public static boolean IsJPGFile(String name) {
        return hasExtension(name, ".jpg", ".jpeg");
    }

    public static boolean IsPNGFile(String name) {
        return hasExtension(name, ".png");
    }

    public static boolean IsBMPFile(String name) {
        return hasExtension(name, ".bmp");
    }

    public static boolean IsImageFile(String name) {
        return IsJPGFile(name) || IsPNGFile(name) || IsBMPFile(name) || IsTIFFFile(name);
    }

    /** Photos can be edited (moved, rotated, cropped); a TIFF's pages cannot. */
    public static boolean isImageEditable(String name) {
        return IsImageFile(name) && !IsTIFFFile(name);
    }

    public static void copyFile(File source, File destination) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }

    /** The folder, under the cache's MobilePrint folder, that files to send are copied to. */
    public static String getAlbumName() {
        return "KyoPrint";
    }

    public static boolean DeleteFile(String path) {
        return path != null && new File(path).delete();
    }

    /** The app's list of shared files (FilesProvider); each row holds one file in getKeyData(). */
    public static Uri getContentURI() {
        return FilesProvider.CONTENT_URI;
    }

    public static String getKeyData() {
        return FilesProvider.KEY_DATA;
    }

    /** Shows a progress dialog with the message; updateProgressIndicator moves it on. */
    public static void showProgressIndicator(int message, Activity activity) {
        if (sProgress != null && sProgress.isShowing()) {
            sProgress.dismiss();
        }
        sProgressActivity = activity;
        sProgress = new ProgressDialog(activity);
        sProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        sProgress.setMax(100);
        sProgress.setCancelable(false);
        sProgress.setMessage(activity.getString(message));
        sProgress.show();
    }

    /** At 100 the dialog closes and its last message shows as a toast. */
    public static void updateProgressIndicator(int percent, int message) {
        if (sProgress == null) {
            return;
        }
        if (percent >= 100) {
            sProgress.dismiss();
            sProgress = null;
            Toast.makeText(sProgressActivity, message, Toast.LENGTH_LONG).show();
            sProgressActivity = null;
        } else {
            sProgress.setProgress(percent);
            sProgress.setMessage(sProgressActivity.getString(message));
        }
    }

    public static int getNumPrintPages() {
        return sNumPrintPages;
    }

    public static void setNumPrintPages(int pages) {
        sNumPrintPages = pages;
    }

    public static int getNumPagesReprocessPDF() {
        return sNumPagesReprocessPDF;
    }

    public static void setNumPagesReprocessPDF(int pages) {
        sNumPagesReprocessPDF = pages;
    }

    /** The path of a file or media URI, or null when the provider gives none. */
    public static String getFilePath(Uri uri, Context context) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return column < 0 ? null : cursor.getString(column);
            }
        } catch (RuntimeException e) {
            // a provider without a data column
        }
        return null;
    }

    /**
     * For a picked image without a path: copies it into the cache as "photo<index>" with the
     * extension of its MIME type (of its name when it has none) and returns that path, or null
     * when it cannot be read.
     */
    public static String getImagePath(Context context, Uri uri, int index) {
        String type = context.getContentResolver().getType(uri);
        String name = String.valueOf(uri.getLastPathSegment());
        String extension = "image/png".equals(type) ? ".png" : "image/bmp".equals(type) ? ".bmp"
                : "image/tiff".equals(type) ? ".tif"
                : type == null && name.contains(".") ? name.substring(name.lastIndexOf('.'))
                : type == null || type.startsWith("image/") ? ".jpg" : "." + type.substring(type.indexOf('/') + 1);
        File file = new File(context.getCacheDir(), "photo" + index + extension);
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            copy(in, out);
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    public static String getFileNameFromFullPath(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The MIME type under which a scanned file is created in the folder the user picks. */
    public static String getFileExtensionForScanCreateFile(String fileName) {
        if (IsPDFFile(fileName)) {
            return "application/pdf";
        } else if (IsTIFFFile(fileName)) {
            return "image/tiff";
        } else if (IsJPGFile(fileName)) {
            return "image/jpeg";
        } else if (IsXPSFile(fileName)) {
            return "application/vnd.ms-xpsdocument";
        }
        return "application/octet-stream";
    }

    /** The storage document URI of a folder under the shared storage, for a picker's first folder. */
    public static Uri getLocationPathContentUri(String path) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String relative = path.startsWith(root) ? path.substring(root.length()) : path;
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        return DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:" + relative);
    }

    /** Writes the file at path into the document the user created (ACTION_CREATE_DOCUMENT). */
    public static void copySavedFileToFileSystem(String path, Uri destination, AppCompatActivity activity) {
        try (InputStream in = new FileInputStream(path);
             OutputStream out = activity.getContentResolver().openOutputStream(destination)) {
            copy(in, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * "UTF-8", "UTF-16BE" or "UTF-16LE" from the file's byte order mark; "UTF-8" also for a file
     * without one whose non-ASCII bytes are all valid UTF-8. Null otherwise.
     */
    public static String checkUTFFileEncoding(String path) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
            return "UTF-8";
        }
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
            return "UTF-16BE";
        }
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE) {
            return "UTF-16LE";
        }
        boolean ascii = true;
        for (byte b : bytes) {
            ascii &= b >= 0;
        }
        return !ascii && decodes(bytes, StandardCharsets.UTF_8) ? "UTF-8" : null;
    }

    /** The charset name of an encoding name that the preview tries: "Latin-1" is ISO-8859-1. */
    public static String charsetName(String encoding) {
        return "Latin-1".equals(encoding) ? "ISO-8859-1" : encoding;
    }

    /** The encoding back when the whole file decodes in it; null when not, or unknown here. */
    public static String getEncoding(String path, String encoding) throws IOException {
        Charset charset;
        try {
            charset = Charset.forName(charsetName(encoding));
        } catch (IllegalArgumentException e) {
            return null;
        }
        return decodes(Files.readAllBytes(new File(path).toPath()), charset) ? encoding : null;
    }

    private static boolean decodes(byte[] bytes, Charset charset) {
        try {
            charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes));
            return true;
        } catch (CharacterCodingException e) {
            return false;
        }
    }

    public static String getOriginalWebEncoding() {
        return sOriginalWebEncoding;
    }

    public static void setOriginalWebEncoding(String encoding) {
        sOriginalWebEncoding = encoding;
    }

    public static void setWebView(WebView view) {
        webView = view;
    }

    /** Characters on a line: the page width less a padding at each side, in character widths. */
    public static int getMaxLineWidth(int pageWidth, int padding, float charWidth) {
        return (int) ((pageWidth - 2 * padding) / charWidth);
    }

    /** Lines on a page: 20 points a line, with 44 points kept free at the top and the bottom. */
    public static int getMaxLineHeight(int pageHeight) {
        return (pageHeight - 2 * 44) / 20;
    }

    /** The print file and the matrix that places its image on the paper. */
    public static void setPrintFileName(String fileName, Matrix matrix) {
        setPrintFileName(fileName);
        sMatrixBlt = matrix;
    }

    /**
     * Width and height, in PDF points, of the printable area of the devmode's paper (A4 for a
     * paper the app has no size for), turned sideways for landscape.
     */
    public static ArrayList<Integer> getPaperSize(Devmode devmode, boolean landscape) {
        PdfDefs.MediaSize size = Mappings.paperSizeIdToDimensions.get(devmode.dmPaperSize);
        if (size == null) {
            size = Mappings.paperSizeIdToDimensions.get((short) 9);
        }
        // The sizes are in 1/600 inch; a point is 1/72 inch.
        int width = Math.round(size.getPrintableX() * 72 / 600);
        int height = Math.round(size.getPrintableY() * 72 / 600);
        ArrayList<Integer> dimensions = new ArrayList<>();
        dimensions.add(landscape ? height : width);
        dimensions.add(landscape ? width : height);
        return dimensions;
    }

    public static List<String> getmFilesPath() {
        return sFilesPath;
    }

    public static List<Matrix> getmMatrixes() {
        return sMatrixes;
    }

    public static void setMatrixBlt(Matrix matrix) {
        sMatrixBlt = matrix;
    }

    public static Matrix getMatrixBlt() {
        return sMatrixBlt;
    }

    /** The extensions (".tif", ".jpg", ...) hold a TIFF together with another image type. */
    public static boolean isTiffMixedWithOtherImageTypes(List<String> extensions) {
        int tiffs = countTiffs(extensions);
        return tiffs > 0 && tiffs < extensions.size();
    }

    public static boolean isMultipleTiffFileSelected(List<String> extensions) {
        return countTiffs(extensions) > 1;
    }

    private static int countTiffs(List<String> extensions) {
        int count = 0;
        for (String extension : extensions) {
            if (IsTIFFFile(extension)) {
                count++;
            }
        }
        return count;
    }

    public static byte[] generateRandom(int size) {
        byte[] random = new byte[size];
        new SecureRandom().nextBytes(random);
        return random;
    }

    public static byte[] HexStringToByteArray(String hex) {
        return Crypt.getAsByteArray(hex);
    }

    public static void showSnackBar(int messageId, View view) {
        Snackbar.make(view, messageId, Snackbar.LENGTH_LONG).show();
    }

    public static boolean isDarkModeEnabled(Context context) {
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }
}
