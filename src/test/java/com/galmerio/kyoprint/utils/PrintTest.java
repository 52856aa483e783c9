/*
 * Robolectric tests of Print.proceedWithPrinting and GetFrontPanelMessageTask against a
 * StandinPrinter on local ports. setUp starts the device, points Print and SNMP discovery at it
 * and installs a matching current printer; tearDown stops it and restores those statics. The
 * listener appends each callback to events, and waitForEnd idles the main looper until a finish or
 * a failure is recorded. The tests then check the event order, the jobs the device received, and
 * the toasts shown for the front-panel text.
 */
package com.galmerio.kyoprint.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Toast;

import com.galmerio.kyoprint.Printer;
import com.galmerio.kyoprint.common.Globals;
import com.galmerio.mobilesdk.OnOperationListener;
import com.galmerio.mobilesdk.exceptions.KmSdkException;
import com.galmerio.mobilesdk.print.OnPrintListener;
import com.galmerio.snmpv1.KxSnmpDiscover;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import standin.printer.StandinPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {

    /**
     * JUnit makes a new test object per test, so each test gets its own device.
     */
    private final StandinPrinter device = new StandinPrinter("PRN-1", "", null);
    private Activity activity;
    private Printer printer;
    /**
     * Callbacks in call order, for example "started PRINT;finished;" for a print that works.
     */
    private final StringBuilder events = new StringBuilder();

    private final OnPrintListener listener = new OnPrintListener() {
        @Override
        public void onPrintFinished() {
            events.append("finished;");
        }

        @Override
        public void onOperationStarted(OnOperationListener.KmSdkOperation operation) {
            events.append("started ").append(operation).append(';');
        }

        @Override
        public void onOperationException(OnOperationListener.KmSdkOperation operation, KmSdkException e) {
            events.append("failed ").append(operation).append(';');
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 for both lets the system pick free ports, which are then read back from the
        // device.
        device.start(0, 0);
        Print.sRawPort = device.rawPort();
        KxSnmpDiscover.sPort = device.snmpPort();
        activity = Robolectric.setupActivity(Activity.class);
        printer = new Printer("Model", "127.0.0.1", "PRN-1", true, false);
        ReflectionHelpers.setStaticField(Globals.class, "sCurrentPrinter", printer);
    }

    @After
    public void tearDown() throws Exception {
        device.stop();
        Print.sRawPort = 9100;
        KxSnmpDiscover.sPort = 161;
        ReflectionHelpers.setStaticField(Globals.class, "sCurrentPrinter", null);
        Common.setPrintFileName(null);
        Common.resetPrintFileList();
    }

    private void waitForEnd() throws InterruptedException {
        // At most 200 waits of 25 ms, about five seconds; there is no assertion here, so the
        // caller's check on events reports a timeout.
        for (int i = 0; i < 200 && !events.toString().matches(".*(finished|failed).*"); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private File file(String name, String content) throws Exception {
        // Writes the content as UTF-8 into the activity's files folder and returns the file.
        File f = new File(activity.getFilesDir(), name);
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void sendsTheFileAsARawJobWithTheDevmodeSettings() throws Exception {
        File pdf = file("doc.pdf", "%PDF-1.4 body %%EOF");
        // Three copies and dmColor 1 come out below as QTY "3" and RENDERMODE GRAYSCALE.
        printer.getDevMode().dmCopies = 3;
        printer.getDevMode().dmColor = 1;
        Common.setPrintFileName(pdf.getPath());
        // With false, the single file set by setPrintFileName is sent.
        Print.proceedWithPrinting(activity, listener, false);
        waitForEnd();
        assertEquals("started PRINT;finished;", events.toString());
        List<StandinPrinter.Job> jobs = device.jobs();
        assertEquals(1, jobs.size());
        assertEquals("PDF", jobs.get(0).language);
        assertEquals("3", jobs.get(0).settings.get("QTY"));
        assertEquals("GRAYSCALE", jobs.get(0).settings.get("RENDERMODE"));
        // The job name is the file name without its folder.
        assertEquals("doc.pdf", jobs.get(0).settings.get("JOBNAME"));
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), jobs.get(0).document);

        // Multiple files: one job, duplicates and nulls left out of the list.
        events.setLength(0);
        Common.addPrintFileNameToList(file("1webview.jpg", "one").getPath());
        Common.addPrintFileNameToList(null);
        Common.addPrintFileNameToList(file("2webview.jpg", "two").getPath());
        // The same path as the file before, so the list keeps two entries: the null and the
        // duplicate are both dropped.
        Common.addPrintFileNameToList(new File(activity.getFilesDir(), "2webview.jpg").getPath());
        // With true, the file list is sent as one job of several documents.
        Print.proceedWithPrinting(activity, listener, true);
        waitForEnd();
        assertEquals("started PRINT;finished;", events.toString());
        jobs = device.jobs();
        // The device still holds the first job, so this one is the second.
        assertEquals(2, jobs.size());
        assertEquals(Arrays.asList("JPEG", "JPEG"), jobs.get(1).languages);
        // Documents keep the order in which they were added.
        assertEquals("two", new String(jobs.get(1).documents.get(1), "UTF-8"));
    }

    @Test
    public void unreachablePrinterReportsAnException() throws Exception {
        Common.setPrintFileName(file("doc.pdf", "%PDF").getPath());
        // With the device stopped, the connection fails after the start has already been reported.
        device.stop();
        Print.proceedWithPrinting(activity, listener, false);
        waitForEnd();
        assertEquals("started PRINT;failed PRINT;", events.toString());
    }

    @Test
    public void frontPanelTextIsShownWhileNotEmpty() throws Exception {
        device.setPanelText("Add paper to cassette 1");
        new GetFrontPanelMessageTask(activity).execute();
        // Polls up to 100 times, 20 ms apart, for the task's toast.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Add paper to cassette 1", ShadowToast.getTextOfLatestToast());

        // The next polls: the same text is not shown again, a blank panel not at all, a new text is.
        ShadowToast.reset();
        for (String text : new String[]{"Add paper to cassette 1", "   ", "Ready"}) {
            device.setPanelText(text);
            GetFrontPanelMessageTask task = new GetFrontPanelMessageTask(activity);
            task.execute();
            // get() waits for the background part, and the idle that follows delivers its result
            // on the main thread.
            task.get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Of the repeated text, the blank text and the new one, only the new one was shown.
        assertTrue(ShadowToast.shownToastCount() == 1);
        assertEquals("Ready", ShadowToast.getTextOfLatestToast());
    }
}
