/*
 * Turns the app's shared print state into one RAW print job. proceedWithPrinting reads the current
 * printer, its Devmode, the preferences and the Common file selection on the calling thread. It
 * builds the list of files to send, rendering an edited page to a JPEG first when needed, and
 * hands the list to a background thread. sendJob opens the socket, writes the PJL header built by
 * pjlHeader and set, streams each file under the language chosen from its extension, and ends the
 * job. Every outcome reaches the OnPrintListener through a main-looper Handler.
 */
package com.galmerio.kyoprint.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galmerio.kyoprint.Printer;
import com.galmerio.kyoprint.common.Globals;
import com.galmerio.kyoprint.device.SdkSettings;
import com.galmerio.kyoprint.jpdflib.Devmode;
import com.galmerio.kyoprint.jpdflib.PdfDefs;
import com.galmerio.kyoprint.knm.KNMQueue;
import com.galmerio.mobilesdk.AdvancedSettings;
import com.galmerio.mobilesdk.OnOperationListener;
import com.galmerio.mobilesdk.exceptions.KmSdkException;
import com.galmerio.mobilesdk.print.OnPrintListener;
import com.galmerio.mobilesdk.print.PrintSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sends the print file(s) to the current printer: the current printer's Devmode becomes the job's
 * print settings, which travel as PJL in front of the document over a RAW socket (port 9100).
 */
public class Print {

    public static final String TAG = "Print";

    // TCP port of the devices' RAW print service.
    public static int sRawPort = 9100;

    /**
     * Bounds only the TCP connect; no timeout is set for the writes that follow.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    /**
     * The PJL universal exit language sequence. It opens the job, closes each file's language
     * section and ends the job.
     */
    private static final String UEL = "\u001B%-12345X";
    private static final int ERROR_SEND = -1;

    /**
     * Reports onOperationStarted(PRINT), then sends Common.getPrintFileName() (or each file of
     * Common.getPrintFileNameList() when multipleFiles; for a web page's "webview.jpg", its
     * Common.getNumPrintPages() page images; for an image with a matrix, Common.getMatrixBlt(), a
     * page drawn by it) on a background thread as one job, each file in a language section of its
     * own, and reports onPrintFinished() or onOperationException(PRINT, e) on the UI thread. With
     * netManager on and a queue chosen, the job goes to the queue's address. The job name
     * (Devmode.strJobName, else the first file's name) and the matrix serve one job: both are cleared.
     */
    public static void proceedWithPrinting(Activity activity, final OnPrintListener listener, boolean multipleFiles) {
        // Reported on the calling thread before any work, so the listener sees the start even when
        // setup fails at once.
        listener.onOperationStarted(OnOperationListener.KmSdkOperation.PRINT);
        // Bound to the main looper, so the finished and failure callbacks land on the UI thread
        // whether they come from the worker or from this thread.
        final Handler uiThread = new Handler(Looper.getMainLooper());
        try {
            Printer printer = Globals.getCurrentPrinter();
            Devmode devmode = printer.getDevMode();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

            final PrintSettings printSettings = new PrintSettings();
            // No setting chooses the protocol, so it falls back to RAW.
            SdkSettings.setPrintSettings(printSettings, devmode, 0);
            final AdvancedSettings advancedSettings = new AdvancedSettings();
            SdkSettings.setAdvancedSettings(advancedSettings, prefs.getBoolean("userLoginSwitch", false),
                    prefs.getBoolean("jobAccountingSwitch", false), prefs.getBoolean("privatePrintSwitch", false),
                    devmode.bKMPM, printSettings.getMobileDeviceName(), printSettings.getPassword(), 0);

            KNMQueue queue = Globals.getCurrentQueue();
            // The queue's address is used only with netManager on (bKMPM) and a real queue chosen.
            // Either address gets the Wi-Fi scope when it is a bare link-local IPv6 one.
            final String host = ConnectionUtility.resolveLinkLocalAddress(
                    (devmode.bKMPM && queue != null && !queue.isDummy()) ? queue.getIP() : printer.getIP());
            final String jobName = devmode.strJobName;
            // Taken and cleared here, before anything is sent, so the next job starts without this
            // name even when this one fails.
            devmode.strJobName = null;
            Matrix matrix = Common.getMatrixBlt();
            // The matrix is cleared the same way; the local copy decides below whether a single
            // image is rendered.
            Common.setMatrixBlt(null);
            final ArrayList<String> files = new ArrayList<String>();
            File printFile = new File(String.valueOf(Common.getPrintFileName()));
            // The branches are tried in this order. A multi-file job ignores edited photos, and an
            // edited page wins over a web page or a matrix.
            if (multipleFiles) {
                files.addAll(Common.getPrintFileNameList());
            } else if (Globals.EDIT_PHOTOS && !Common.getmFilesPath().isEmpty()) {
                files.add(renderPage(activity, devmode, Common.getmFilesPath(), Common.getmMatrixes()));
            } else if (printFile.getName().equals("webview.jpg")) {
                // A web page goes as its page images 1webview.jpg ... Nwebview.jpg (Pages).
                for (int i = 1; i <= Common.getNumPrintPages(); i++) {
                    // Example: with printFile /cache/webview.jpg and 3 pages, the list is
                    // /cache/1webview.jpg, /cache/2webview.jpg, /cache/3webview.jpg.
                    files.add(new File(printFile.getParent(), i + "webview.jpg").getPath());
                }
            } else if (matrix != null) {
                files.add(renderPage(activity, devmode, Collections.singletonList(printFile.getPath()),
                        Collections.singletonList(matrix)));
            } else {
                files.add(Common.getPrintFileName());
            }
            // Counts the files actually queued, so a web page of N pages reports N and a rendered
            // page reports 1.
            printSettings.setPrintNumOfFiles(files.size());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An empty list sends nothing but still reports onPrintFinished.
                        if (!files.isEmpty()) {
                            sendJob(host, printSettings, advancedSettings, jobName, files);
                        }
                        uiThread.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onPrintFinished();
                            }
                        });
                    } catch (Exception e) {
                        reportFailure(uiThread, listener, e);
                    }
                }
            }, TAG).start();
        } catch (Exception e) {
            // Setup failures, such as a failed render, reach the listener the same way as send
            // failures, and no thread is started.
            reportFailure(uiThread, listener, e);
        }
    }

    private static void reportFailure(Handler uiThread, final OnPrintListener listener, Exception e) {
        Log.e(TAG, "print failed", e);
        // The message is the exception's text, and initCause keeps the original exception as the
        // cause.
        final KmSdkException error = new KmSdkException(ERROR_SEND, String.valueOf(e));
        error.initCause(e);
        uiThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onOperationException(OnOperationListener.KmSdkOperation.PRINT, error);
            }
        });
    }

    // One RAW job: PJL header, each file as it is in its own language section, PJL end of job.
    private static void sendJob(String host, PrintSettings settings, AdvancedSettings advanced, String jobName,
                                List<String> files) throws Exception {
        if (host == null || host.isEmpty()) {
            // Checked before connecting, so a missing address fails through reportFailure instead
            // of as a socket error.
            throw new IOException("no printer address");
        }
        if (jobName == null || jobName.isEmpty()) {
            // Falls back to the first file's name; for example, files [/cache/edited-page.jpg]
            // give the job name edited-page.jpg.
            jobName = new File(files.get(0)).getName();
        }
        jobName = clean(jobName);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, sRawPort), CONNECT_TIMEOUT_MS);
            OutputStream out = socket.getOutputStream();
            out.write(pjlHeader(settings, advanced, jobName).getBytes(StandardCharsets.UTF_8));
            byte[] buffer = new byte[8192];
            for (String name : files) {
                File file = new File(name);
                out.write(("@PJL ENTER LANGUAGE=" + language(file.getName()) + "\r\n").getBytes(StandardCharsets.UTF_8));
                try (InputStream in = new FileInputStream(file)) {
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
                // Closes this file's language section so the next file can enter another language.
                out.write(UEL.getBytes(StandardCharsets.UTF_8));
            }
            out.write(("@PJL EOJ NAME=\"" + jobName + "\"\r\n" + UEL).getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Half-closing the socket tells the printer the data is complete; the try block then
            // closes it fully.
            socket.shutdownOutput();
        }
    }

    private static String pjlHeader(PrintSettings s, AdvancedSettings a, String jobName) {
        // The header starts with the exit sequence and a JOB line whose NAME matches the final EOJ
        // line.
        StringBuilder pjl = new StringBuilder(UEL).append("@PJL JOB NAME=\"").append(jobName).append("\"\r\n");
        set(pjl, "JOBNAME", jobName);
        set(pjl, "QTY", s.getCopies());
        set(pjl, "RENDERMODE", s.getColorMode() == PrintSettings.KmSdkPrintColorSetting.COLOR ? "COLOR" : "GRAYSCALE");
        set(pjl, "DUPLEX", s.getDuplex() == PrintSettings.KmSdkPrintDuplexSetting.OFF ? "OFF" : "ON");
        // BINDING is sent only for two-sided printing: LONG_EDGE maps to LONGEDGE and any other
        // non-OFF value to SHORTEDGE.
        if (s.getDuplex() != PrintSettings.KmSdkPrintDuplexSetting.OFF) {
            set(pjl, "BINDING", s.getDuplex() == PrintSettings.KmSdkPrintDuplexSetting.LONG_EDGE ? "LONGEDGE" : "SHORTEDGE");
        }
        set(pjl, "ORIENTATION", s.getOrientation());
        set(pjl, "PAPER", s.getPaperSize());
        set(pjl, "MEDIASOURCE", s.getPaperSource());
        set(pjl, "MEDIATYPE", s.getMediaType());
        set(pjl, "QUALITY", s.getPrintQuality());
        set(pjl, "COLLATE", s.isCollate() ? "ON" : "OFF");
        set(pjl, "NUP", s.getPagesPerSheet());
        set(pjl, "STARTPAGE", s.getStartPage());
        set(pjl, "ENDPAGE", s.getEndPage());
        set(pjl, "STAPLE", s.getStaple());
        set(pjl, "PUNCH", s.getPunch());
        // Credentials go out when either user login or netManager is on; with netManager, the
        // queue name below is also sent.
        if (a.isUserLoginOn() || a.isNetManager()) {
            set(pjl, "USERNAME", a.getUserName());
            set(pjl, "USERPASSWORD", a.getPassword());
            set(pjl, "AUTHMODE", a.getAuthMode());
        }
        if (a.isJobAccountingOn()) {
            set(pjl, "JOBACCOUNTID", a.getJobAccountID());
        }
        if (a.isPrivatePrintOn()) {
            set(pjl, "HOLD", "ON");
            set(pjl, "HOLDTYPE", "PRIVATE");
            set(pjl, "HOLDKEY", a.getPrivatePrintId());
        }
        if (a.isNetManager()) {
            set(pjl, "QUEUENAME", s.getQueueName());
        }
        if (s.getMobileDeviceName() != null) {
            set(pjl, "MOBILEDEVICENAME", s.getMobileDeviceName());
        }
        // PDF orientation 0 sends nothing, 1 sends PORTRAIT, and any other value sends LANDSCAPE.
        if (s.getPdfOrientation() != 0) {
            set(pjl, "PDFORIENTATION", s.getPdfOrientation() == 1 ? "PORTRAIT" : "LANDSCAPE");
        }
        if (s.getEncryptedPassword() != null && !s.getEncryptedPassword().isEmpty()) {
            set(pjl, "PDFPASSWORD", s.getEncryptedPassword());
        }
        if (s.getEncoding() != null) {
            set(pjl, "TEXTENCODING", s.getEncoding());
        }
        return pjl.toString();
    }

    private static void set(StringBuilder pjl, String name, Object value) {
        // Every value passes through String.valueOf and clean, so numbers and enums are written as
        // text with control characters removed, one setting per CRLF-ended line; for example, QTY
        // 2 gives "@PJL SET QTY=2".
        pjl.append("@PJL SET ").append(name).append("=").append(clean(String.valueOf(value))).append("\r\n");
    }

    // A PJL value ends at the line end; the netManager buffers may carry trailing NULs.
    private static String clean(String value) {
        // The range also covers tab, CR and LF, so a value cannot end its line early: "Doc\r\n"
        // becomes "Doc".
        return value.replaceAll("[\\x00-\\x1f]", "");
    }

    private static String language(String fileName) {
        // Takes everything after the last dot, upper-cased; a name without a dot yields the whole
        // name, because lastIndexOf returns -1.
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toUpperCase();
        if (ext.equals("JPG")) {
            return "JPEG";
        } else if (ext.equals("TIF")) {
            return "TIFF";
        } else if (ext.equals("TXT")) {
            return "TEXT";
        }
        return ext;
    }

    /**
     * The page edited in the preview (Globals.EDIT_PHOTOS), or a single previewed image, as a JPEG
     * in the cache: each photo of paths drawn by its matrix of matrixes (photo pixels to 1/600
     * inch) on a white page of the devmode's paper and orientation, at 150 dpi.
     */
    private static String renderPage(Activity activity, Devmode devmode, List<String> paths, List<Matrix> matrixes)
            throws IOException {
        PdfDefs.MediaSize size = Mappings.paperSizeIdToDimensions.get(devmode.dmPaperSize);
        if (size == null) {
            // An unknown paper code falls back to A4 (code 9), so the page always gets a size.
            size = Mappings.paperSizeIdToDimensions.get((short) 9);
        }
        // Only dmOrientation 1 counts as portrait; any other value swaps the printable sides.
        boolean portrait = devmode.dmOrientation == 1;
        float width = portrait ? size.getPrintableX() : size.getPrintableY();
        float height = portrait ? size.getPrintableY() : size.getPrintableX();
        // Quarter size turns 1/600 inch into 150 dpi. A4 portrait, 4791 by 6850, gives a 1198 by
        // 1713 bitmap (Math.round of 1197.75 and 1712.5).
        Bitmap page = Bitmap.createBitmap(Math.round(width / 4), Math.round(height / 4), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        // Scaling the canvas by a quarter lets each matrix keep working in 1/600 inch units.
        canvas.scale(0.25f, 0.25f);
        for (int i = 0; i < paths.size(); i++) {
            Bitmap photo = BitmapFactory.decodeFile(paths.get(i));
            // A path that does not decode is skipped, and its area of the page stays white.
            if (photo != null) {
                canvas.drawBitmap(photo, matrixes.get(i), new Paint(Paint.FILTER_BITMAP_FLAG));
                // Each photo is recycled right after drawing, so only one full-size photo is held
                // at a time besides the page.
                photo.recycle();
            }
        }
        File file = new File(activity.getCacheDir(), "edited-page.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90; the .jpg name makes language() announce it as JPEG.
            page.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        page.recycle();
        return file.getPath();
    }
}
