/*
 * Robolectric tests that open a file in the preview the way Documents does, press Print, and
 * inspect what reaches a StandinPrinter, a NetManagerServer or a CloudPrintServer. setUp starts
 * the printer on ports it reports and points the static ports of Print and KxSnmpDiscover at them.
 * tearDown closes the activity and restores those statics, along with the Globals printer and
 * queue and the stored PDF password, because statics outlive a single test. Most tests follow
 * open, then clickPrint, then waitForJobs or a wait for a toast. They call close between files, so
 * each file gets a fresh activity while the device keeps one growing job list.
 */
package com.galmerio.kyoprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.galmerio.customui.ClearableEditText;
import com.galmerio.kyoprint.common.Globals;
import com.galmerio.kyoprint.knm.KNMQueue;
import com.galmerio.kyoprint.print.PrintMenuActivity;
import com.galmerio.kyoprint.utils.Common;
import com.galmerio.kyoprint.utils.Print;
import com.galmerio.snmpv1.KxSnmpDiscover;
import com.google.gson.JsonObject;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import standin.cloudprint.CloudPrintServer;
import standin.netmanager.NetManagerServer;
import standin.printer.StandinPrinter;

/** The preview's Print button, as Documents opens the preview, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PreviewPrintTest {

    /**
     * Holds the generated PDFs, images and TIFFs; the cloud test also checks that nothing besides
     * its own files is left in it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * One device serves every test in the class. Its jobs list accumulates across the files a test
     * prints, which is why callers index into it by print order.
     */
    private final StandinPrinter device = new StandinPrinter("PRN-1", "", null);
    /**
     * The default shared preferences the app reads; tests write the job-accounting, NetManager and
     * cloud switches here with commit so the values are stored before the screen opens.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Set by open and cleared by close, so tearDown can shut down whatever activity a test left
     * running.
     */
    private ActivityController<PrintMenuActivity> controller;
    private PreviewFragment preview;
    private Printer printer;

    @Before
    public void setUp() throws Exception {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        // The device is started first because the port fields below are read from it.
        device.start(0, 0);
        // The app's raw print and SNMP code then connects to this device's ports instead of the
        // usual 9100 and 161.
        Print.sRawPort = device.rawPort();
        KxSnmpDiscover.sPort = device.snmpPort();
        printer = new Printer("Model", "127.0.0.1", "PRN-1", true, false);
        // As the menu screens do; a printer chosen after this is the one they find.
        Globals.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        // The activity is closed before the device stops, so nothing still running in it talks to
        // a device that has gone.
        close();
        device.stop();
        Print.sRawPort = 9100;
        KxSnmpDiscover.sPort = 161;
        // The current printer is cleared by reflection, so a later test that never sets one sees
        // no printer.
        ReflectionHelpers.setStaticField(Globals.class, "sCurrentPrinter", null);
        Globals.setCurrentQueue(null);
        // A password entered in the locked-PDF test would otherwise stay on the static field and
        // go with later jobs.
        Common.pdfPrintPassword = null;
    }

    private void close() {
        if (controller != null) {
            // Runs the lifecycle in Android's order. Nulling the field makes a second call a
            // no-op, since tests call close themselves and tearDown calls it again.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** Opens Documents from the print menu, then the preview of the file as Documents does. */
    private void open(File file) {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PrintMenuActivity.class).putExtra("print-menu", 0);
        // setup() takes the activity through create, start and resume; the idle that follows lets
        // the menu fragment's transaction finish before loadPreview looks it up.
        controller = Robolectric.buildActivity(PrintMenuActivity.class, start).setup();
        idle();
        ((MenuBaseFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.frameLayout))
                .loadPreview(file.getPath(), 0, false);
        idle();
        // Preview loading can show a ProgressDialog; waiting for it to close means the file is
        // loaded before the test presses Print.
        preview = (PreviewFragment) controller.get().getSupportFragmentManager().findFragmentByTag(PreviewFragment.TAG);
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing()));
    }

    private void clickPrint() {
        // The Print button is looked up on the activity; the idle afterwards runs whatever the
        // click posted to the main looper.
        controller.get().findViewById(R.id.action).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike the other test class's helper, this one never asserts. It returns after 15 seconds
     * either way, and callers make their own assertions on the result.
     */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs anything posted between the final check and the return.
        idle();
    }

    private List<StandinPrinter.Job> waitForJobs(int count) {
        // A job on the device is not enough: the latest dialog, the printing progress, must also
        // be closed, so the print flow has finished by the time the caller reads the list.
        waitFor(() -> device.jobs().size() >= count && ShadowDialog.getLatestDialog() != null
                && !ShadowDialog.getLatestDialog().isShowing());
        // Returns the whole list, which holds every job sent so far in the test; callers take the
        // entry at count - 1.
        return device.jobs();
    }

    private File pdf(String name, int pages, String password) throws Exception {
        File file = new File(tmp.getRoot(), name);
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage());
            }
            if (password != null) {
                // "owner-pw" is the owner password and the argument is the user password needed to
                // open the file. With a null argument the file is saved unencrypted.
                StandardProtectionPolicy policy = new StandardProtectionPolicy("owner-pw", password, new AccessPermission());
                policy.setEncryptionKeyLength(128);
                doc.protect(policy);
            }
            doc.save(file);
        }
        return file;
    }

    private File file(String name, byte[] content) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    private String snackbar() {
        TextView text = controller.get().findViewById(com.google.android.material.R.id.snackbar_text);
        // Gives null when no snackbar view is on screen, so a missing message fails the comparison
        // instead of throwing.
        return text == null ? null : text.getText().toString();
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void withoutAPrinterPrintAsksForOneAndSendsNothing() throws Exception {
        open(pdf("a.pdf", 1, null));
        // The button is off for the dummy printer; a click that still reaches it asks for a device.
        assertFalse(controller.get().findViewById(R.id.action).isEnabled());
        clickPrint();
        assertEquals(string(R.string.select_device), snackbar());
        // The click showed the prompt and nothing else; the device got no job.
        assertTrue(device.jobs().isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void printsAPdfAJpegAndATiffToThePrinterAsRawJobs() throws Exception {
        Globals.setCurrentPrinter(printer);
        // Copies 2 should arrive as QTY "2", and dmColor 2 as COLOR; dmColor is set to 1 later for
        // the GRAYSCALE case.
        printer.getDevMode().dmCopies = 2;
        printer.getDevMode().dmColor = 2;
        File pdf = pdf("report.pdf", 3, null);
        open(pdf);
        clickPrint();
        StandinPrinter.Job job = waitForJobs(1).get(0);
        Dialog printing = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.printing), shadowOf((ProgressDialog) printing).getMessage());
        assertFalse(printing.isShowing());
        assertEquals("PDF", job.language);
        assertEquals("2", job.settings.get("QTY"));
        assertEquals("COLOR", job.settings.get("RENDERMODE"));
        // The PDF is sent byte for byte as stored, not re-rendered.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), job.document);
        close();

        printer.getDevMode().dmColor = 1;
        // A black photo 40 wide and 30 high that its EXIF orientation 6 shows turned, 30 wide.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // createBitmap starts fully transparent, and JPEG has no alpha channel, so the saved photo
        // is black.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        File photo = file("photo.jpg", jpeg.toByteArray());
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        open(photo);
        clickPrint();
        // This is the second job of the test; the PDF's job is still at index 0.
        job = waitForJobs(2).get(1);
        assertEquals("JPEG", job.language);
        assertEquals("GRAYSCALE", job.settings.get("RENDERMODE"));
        // It goes as a page drawn by the preview's matrix: the photo turned, whole, fit to the paper.
        Bitmap page = BitmapFactory.decodeByteArray(job.document, 0, job.document.length);
        // Builds the bounding box of the dark pixels, starting from an empty box: left and top at
        // the far edges, right and bottom at 0.
        int left = page.getWidth(), top = page.getHeight(), right = 0, bottom = 0;
        for (int y = 0; y < page.getHeight(); y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                if (Color.red(page.getPixel(x, y)) < 128) {
                    left = Math.min(left, x);
                    right = Math.max(right, x + 1);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y + 1);
                }
            }
        }
        // Turned by the EXIF orientation, the 40 x 30 photo is 30 wide and 40 high, so the box's
        // width over height must be 0.75 within 0.02. An unturned photo would give 1.33.
        assertEquals(30 / 40f, (right - left) / (float) (bottom - top), 0.02);
        // One side must span over 90 % of the page, so the photo was scaled up to fit, not left at
        // 40 x 30.
        assertTrue(bottom - top > page.getHeight() * 0.9 || right - left > page.getWidth() * 0.9);
        close();

        // A printer of the Pictor line gets a TIFF page as a JPEG.
        printer.setIsPictorDevice(true);
        // One 16 x 16 page: an 8-byte header and a 114-byte IFD put the pixel data at 122,
        // followed by 256 one-byte pixels.
        ByteBuffer tiff = ByteBuffer.allocate(122 + 16 * 16).order(ByteOrder.LITTLE_ENDIAN);
        // The IFD starts at offset 8 with 9 entries. No next-IFD offset is written; allocate
        // leaves those four bytes zero, which ends the chain after this page.
        tiff.put(new byte[]{'I', 'I', 42, 0, 8, 0, 0, 0}).putShort((short) 9);
        int[][] tags = {{256, 16}, {257, 16}, {258, 8}, {259, 1}, {262, 1}, {273, 122}, {277, 1}, {278, 16}, {279, 256}};
        for (int[] tag : tags) {
            tiff.putShort((short) tag[0]).putShort((short) 4).putInt(1).putInt(tag[1]);
        }
        open(file("scan.tif", tiff.array()));
        clickPrint();
        job = waitForJobs(3).get(2);
        assertEquals("JPEG", job.language);
        // 0xFF is the first byte of a JPEG's start-of-image marker, so the TIFF page was converted
        // before sending.
        assertEquals((byte) 0xFF, job.document[0]);
    }

    @Test
    public void anUnreachablePrinterShowsThePrintErrorAndStopsPolling() throws Exception {
        Globals.setCurrentPrinter(printer);
        open(pdf("a.pdf", 1, null));
        // The device stops after loading, so the preview is complete and only the print connection
        // fails.
        device.stop();
        clickPrint();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(string(R.string.print_error), ShadowToast.getTextOfLatestToast());
        // The preview's private timer is read by reflection. Timer.schedule throws
        // IllegalStateException once a timer is cancelled, so that exception is the proof it
        // stopped.
        Timer timer = ReflectionHelpers.getField(preview, "timer");
        try {
            timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 0);
            throw new AssertionError("the front-panel timer still runs");
        } catch (IllegalStateException cancelled) {
            // the timer was cancelled
        }
    }

    @Test
    public void printingAgainLeavesOneFrontPanelTimer() throws Exception {
        Globals.setCurrentPrinter(printer);
        open(pdf("a.pdf", 1, null));
        clickPrint();
        waitForJobs(1);
        // The timer is taken after the first print; after the second print it must be cancelled,
        // whether or not the field now holds a new one.
        Timer first = ReflectionHelpers.getField(preview, "timer");
        clickPrint();
        waitForJobs(2);
        try {
            first.schedule(new TimerTask() {
                public void run() {
                }
            }, 0);
            throw new AssertionError("the first print's front-panel timer still runs");
        } catch (IllegalStateException cancelled) {
            // the timer was cancelled
        }
    }

    /** Pages of 8 x 8 gray, each in the given compression (1 none, 5 LZW, which the decoder refuses). */
    private File tiff(String name, int... compressions) throws Exception {
        int tags = 9;
        int ifdSize = 2 + tags * 12 + 4;
        // Same layout as the three-page TIFF in PreviewFragmentTest, sized for as many pages as
        // compressions given: 8 + n * (114 + 64) bytes.
        ByteBuffer tiff = ByteBuffer.allocate(8 + compressions.length * (ifdSize + 64)).order(ByteOrder.LITTLE_ENDIAN);
        tiff.put(new byte[]{'I', 'I', 42, 0}).putInt(8);
        for (int p = 0; p < compressions.length; p++) {
            int data = tiff.position() + ifdSize;
            // Only the compression entry varies, so one page with value 5 makes the file fail
            // while the other pages stay valid.
            int[][] entries = {{256, 8}, {257, 8}, {258, 8}, {259, compressions[p]}, {262, 1}, {273, data}, {277, 1}, {278, 8}, {279, 64}};
            tiff.putShort((short) tags);
            for (int[] e : entries) {
                tiff.putShort((short) e[0]).putShort((short) 4).putInt(1).putInt(e[1]);
            }
            tiff.putInt(p == compressions.length - 1 ? 0 : data + 64);
            tiff.put(new byte[64]);
        }
        return file(name, tiff.array());
    }

    private static boolean aDialogShows() {
        // Checks every dialog shown so far, not only the latest, since a loading dialog may sit
        // under a later one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aTiffPageThatCantBeDecodedEndsTheLoadingAndThePictorPrint() throws Exception {
        Globals.setCurrentPrinter(printer);
        printer.setIsPictorDevice(true);
        // Page one is uncompressed and decodes; page two is LZW and does not.
        open(tiff("mixed.tif", 1, 5));
        // The preview shows the placeholder, and its loading dialog goes.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(string(R.string.preview_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(aDialogShows());
        // The second page can't be made a JPEG for the printer: nothing is sent.
        clickPrint();
        // The wait is for this exact text, because the preview_unavailable toast from loading is
        // still the latest one until the print fails.
        waitFor(() -> string(R.string.print_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(string(R.string.print_error), ShadowToast.getTextOfLatestToast());
        assertTrue(device.jobs().isEmpty());
    }

    @Test
    public void theTiffLoadingDialogGoesWithTheScreenTurnedWhileLoading() throws Exception {
        File scan = tiff("scan.tif", 1, 1, 1);
        List<Runnable> held = new ArrayList<>();
        // Background tasks are collected instead of run, so the TIFF load is still in progress
        // when the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            Intent start = new Intent(RuntimeEnvironment.getApplication(), PrintMenuActivity.class).putExtra("print-menu", 0);
            controller = Robolectric.buildActivity(PrintMenuActivity.class, start).setup();
            idle();
            ((MenuBaseFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.frameLayout))
                    .loadPreview(scan.getPath(), 0, false);
            idle();
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading instanceof ProgressDialog && loading.isShowing());
            // Recreating the activity, as turning the screen does, must dismiss the loading dialog
            // shown by the old instance.
            controller.recreate();
            idle();
            assertFalse(loading.isShowing());
        } finally {
            // The default executor is restored in finally, even if an assertion failed, so later
            // tests run their tasks normally.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // The held loads now finish after the recreation. The check that follows shows their
        // completion leaves no dialog showing.
        for (Runnable task : held) {
            task.run();
        }
        waitFor(() -> !aDialogShows());
        assertFalse(aDialogShows());
    }

    @Test
    public void aLockedPdfPrintsWithItsPassword() throws Exception {
        Globals.setCurrentPrinter(printer);
        open(pdf("locked.pdf", 2, "user-pw"));
        // The viewer asks first, to show the pages; without them the preview still prints.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        clickPrint();
        answerPasswordDialog("wrong");
        assertEquals(string(R.string.password_incorrect), ShadowToast.getTextOfLatestToast());
        // A wrong password sends nothing and re-enables the button, so the user can try again.
        assertTrue(device.jobs().isEmpty() && controller.get().findViewById(R.id.action).isEnabled());
        clickPrint();
        answerPasswordDialog("user-pw");
        // The password goes to the printer as the PDFPASSWORD setting; the PDF is not decrypted
        // before sending.
        assertEquals("user-pw", waitForJobs(1).get(0).settings.get("PDFPASSWORD"));
    }

    private void answerPasswordDialog(String password) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the prompt text confirms this is the print password dialog and not the
        // viewer's.
        assertEquals(string(R.string.password_print), ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        ((ClearableEditText) dialog.findViewById(R.id.box)).getEditText().setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void jobAccountingAsksForTheAccountIdAndSendsIt() throws Exception {
        Globals.setCurrentPrinter(printer);
        // Both switches are set: job accounting on, and asking for the ID at print time.
        prefs.edit().putBoolean("jobAccountingSwitch", true).putBoolean("promptJobAccounting", true).commit();
        open(pdf("a.pdf", 1, null));
        clickPrint();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.account_id), shadowOf(dialog).getTitle().toString());
        // An empty ID keeps the OK button off.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        EditText id = ((ClearableEditText) dialog.findViewById(R.id.id_box)).getEditText();
        // Nine digits are refused: a toast explains, the dialog stays open and no job is sent.
        id.setText("123456789");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(string(R.string.job_account_id_desc), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing() && device.jobs().isEmpty());
        id.setText("");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Eight digits are accepted and sent as JOBACCOUNTID.
        id.setText("12345678");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("12345678", waitForJobs(1).get(0).settings.get("JOBACCOUNTID"));
    }

    private static String knmUser(String name, String policy) {
        // Builds one user's JSON member: password "pw", a token of the name plus "-token", the
        // given policy fields spliced in as raw text, and a registered device and queue "Q-" plus
        // the name, both at 127.0.0.1. The policy text must therefore be valid JSON members.
        return "\"" + name + "\": {\"password\": \"pw\", \"policy\": {\"mobileAccessToken\": \"" + name + "-token\", " + policy
                + "}, \"registeredDevices\": [{\"ip\": \"127.0.0.1\"}], \"queues\": [{\"queueName\": \"Q-" + name + "\", \"ip\": \"127.0.0.1\"}]}";
    }

    @Test
    public void netManagerPoliciesRefuseOrShapeTheJob() throws Exception {
        NetManagerServer server = new NetManagerServer("{\"users\": {"
                + knmUser("restricted", "\"printRestricted\": true") + ", "
                + knmUser("poor", "\"creditAccounting\": true, \"creditMinimum\": 5.0, \"creditRemaining\": 2.5") + ", "
                + knmUser("quota", "\"quotaAccounting\": true, \"disablePrint\": true") + ", "
                + knmUser("forced", "\"forceMono\": true, \"forceDuplex\": true, \"forceA4\": true, \"forceNUP\": true, \"forceNUPPages\": 4")
                + "}}");
        // Starting on port 0 returns the port actually used, which goes into the preferences as a
        // string.
        int port = server.start(0);
        try {
            Globals.setCurrentPrinter(printer);
            // No screen of the build picks a queue yet; choose one as the device list would.
            Globals.setCurrentQueue(new KNMQueue("Q-forced", "127.0.0.1"));
            prefs.edit().putBoolean("netManagerSwitch", true).putString("netManagerAddress", "127.0.0.1")
                    .putString("netManagerPort", String.valueOf(port)).putString("netManagerPassword", "pw").commit();
            File pdf = pdf("a.pdf", 1, null);
            String[][] refusals = {{"restricted", string(R.string.print_restricted)},
                    {"poor", string(R.string.credit_print_warning)}, {"quota", string(R.string.quota_reached_error)}};
            for (String[] refusal : refusals) {
                prefs.edit().putString("netManagerUserName", refusal[0]).commit();
                open(pdf);
                // The toast record is cleared after opening, so a toast from loading cannot
                // satisfy the wait below.
                ShadowToast.reset();
                clickPrint();
                waitFor(() -> ShadowToast.getLatestToast() != null);
                assertEquals(refusal[1], ShadowToast.getTextOfLatestToast());
                // Each refused user closes its activity, so the next user's settings are read by a
                // fresh screen.
                close();
            }
            assertTrue(device.jobs().isEmpty());

            prefs.edit().putString("netManagerUserName", "forced").commit();
            // Colour and A3 are chosen so the forced mono and A4 policies visibly replace the
            // printer's own settings.
            printer.getDevMode().dmColor = 2;
            printer.getDevMode().dmPaperSize = 8; // A3
            open(pdf);
            clickPrint();
            StandinPrinter.Job job = waitForJobs(1).get(0);
            assertEquals("GRAYSCALE", job.settings.get("RENDERMODE"));
            assertEquals("ON", job.settings.get("DUPLEX"));
            assertEquals("A4", job.settings.get("PAPER"));
            // forceNUPPages 4 arrives as NUP "FOUR", alongside the queue chosen above.
            assertEquals("FOUR", job.settings.get("NUP"));
            assertEquals("Q-forced", job.settings.get("QUEUENAME"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void cloudPrintWrapsPdfsInPjlAndConvertsTextAndPngs() throws Exception {
        CloudPrintServer server = new CloudPrintServer(tmp.newFolder("cloud"))
                .addOrg("Acme Print", "acme", "org-1001").addUser("acme", "alice", "alice-pw");
        server.start(0);
        try {
            ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            // The active network gets the internet capability.
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
            // A token the server does not know: the preview signs in again with the stored user,
            // first with a wrong password.
            prefs.edit().putBoolean("galmerioCloudPrintSwitch", true).putString("cloudApiUri", server.baseUrl())
                    .putString("cloudUserName", "alice").putString("cloudPassword", "wrong-pw")
                    .putString("cloudOrgCode", "acme").putString("cloudOrgId", "org-1001")
                    .putString("cloudToken", "stale").commit();
            File report = pdf("report.pdf", 3, null);
            open(report);
            clickPrint();
            waitFor(() -> string(R.string.error_file_upload).equals(ShadowToast.getTextOfLatestToast()));
            // The PJL copy is gone, and Print again wraps the document once.
            String[] left = tmp.getRoot().list();
            Arrays.sort(left);
            assertArrayEquals(new String[]{"cloud", "report.pdf"}, left);
            prefs.edit().putString("cloudPassword", "alice-pw").commit();
            clickPrint();
            waitFor(() -> server.jobs().size() == 1);
            JsonObject item = cloudItem(server, 0);
            assertEquals(3, item.get("rtPageCount").getAsInt());
            // heldPdf also checks that the second Print wrapped the document once: the bytes
            // between the PJL start and end equal the original file.
            assertArrayEquals(Files.readAllBytes(report.toPath()), heldPdf(server, item, "report"));
            close();

            StringBuilder text = new StringBuilder();
            for (int i = 0; i < 150; i++) {
                text.append("Café crème ").append(i).append('\n');
            }
            // 150 Latin-1 lines are sent converted to PDF. The checks below show the page count
            // matches the real PDF, more than one page was made, and the last line is in the text.
            open(file("notes.txt", text.toString().getBytes("ISO-8859-1")));
            clickPrint();
            waitFor(() -> server.jobs().size() == 2);
            item = cloudItem(server, 1);
            assertEquals("application/pdf", item.get("rtContentType").getAsString());
            try (PDDocument doc = PDDocument.load(heldPdf(server, item, "notes"))) {
                assertTrue(doc.getNumberOfPages() > 1);
                assertEquals(doc.getNumberOfPages(), item.get("rtPageCount").getAsInt());
                assertTrue(new PDFTextStripper().getText(doc).contains("Café crème 149"));
            }
            close();

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            open(file("photo.png", png.toByteArray()));
            clickPrint();
            waitFor(() -> server.jobs().size() == 3);
            item = cloudItem(server, 2);
            // A PNG is sent converted to JPEG as one page; the stored file's first byte is the
            // JPEG start marker.
            assertEquals("image/jpeg 1", item.get("rtContentType").getAsString() + " " + item.get("rtPageCount").getAsInt());
            assertEquals((byte) 0xFF, Files.readAllBytes(server.file(item.get("rtContentUrl").getAsString()).toPath())[0]);
        } finally {
            server.stop();
        }
    }

    private static JsonObject cloudItem(CloudPrintServer server, int job) {
        // Each job's request holds its items under params.rtItems; these tests send one item, so
        // index 0 is the document.
        return server.jobs().get(job).body.getAsJsonObject("params").getAsJsonArray("rtItems").get(0).getAsJsonObject();
    }

    /** The document in the uploaded file, checked to be wrapped in the job's PJL. */
    private static byte[] heldPdf(CloudPrintServer server, JsonObject item, String name) throws Exception {
        // ISO-8859-1 maps each byte to one character and back unchanged, so the PDF bytes come
        // through the string intact.
        String held = new String(Files.readAllBytes(server.file(item.get("rtContentUrl").getAsString()).toPath()), "ISO-8859-1");
        String start = "@PJL ENTER LANGUAGE=PDF\r\n", end = "\u001B%-12345X@PJL EOJ NAME = " + name;
        assertTrue(held, held.startsWith("\u001B%-12345X@PJL SET JOBNAME = " + name) && held.contains(start) && held.contains(end));
        // lastIndexOf takes the last end marker, so the extracted bytes end where the wrapping
        // ends.
        return held.substring(held.indexOf(start) + start.length(), held.lastIndexOf(end)).getBytes("ISO-8859-1");
    }
}
