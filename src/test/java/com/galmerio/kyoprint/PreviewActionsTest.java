/*
 * Robolectric tests of the preview's action buttons: each opens a preview through
 * DocumentsTest.pick or scanResults, taps buttons, and checks the intents started (mostly for
 * result), the files written, toasts and snackbars, and the jobs received by a StandinPrinter.
 * setUp starts that printer and points Print.sRawPort and KxSnmpDiscover.sPort at its ports;
 * tearDown stops it and restores 9100 and 161 along with the current printer and photo editor
 * statics, because these statics outlive each test. Some work finishes off the main thread, so
 * await and snackbarShows poll while idling the main looper, and results of started activities are
 * fed back by hand with receiveResult.
 */
package com.galmerio.kyoprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.galmerio.kyoprint.common.Globals;
import com.galmerio.kyoprint.device.Destination;
import com.galmerio.kyoprint.dropbox.DropboxMainFragmentActivity;
import com.galmerio.kyoprint.editphotos.EditPhoto;
import com.galmerio.kyoprint.editphotos.Layer;
import com.galmerio.kyoprint.editphotos.ViewPort;
import com.galmerio.kyoprint.items.FileItem;
import com.galmerio.kyoprint.print.DocumentsTest;
import com.galmerio.kyoprint.print.PrintMenuActivity;
import com.galmerio.kyoprint.scan.ScanBottomSheetFragment;
import com.galmerio.kyoprint.sharedfolder.SmbLoginActivity;
import com.galmerio.kyoprint.utils.Common;
import com.galmerio.kyoprint.utils.Print;
import com.galmerio.snmpv1.KxSnmpDiscover;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.printer.StandinPrinter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The preview's other buttons, as the print menu shows it: save scan results, e-mail, open in and
 * the photo editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewActionsTest {

    /**
     * A solid red image, so the printed sheet check later can tell photo pixels from the white
     * paper; JPEG at quality 90 keeps the colour close to pure red but not exact.
     */
    private static byte[] jpg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * The name may hold a subfolder, which must already exist under the cache directory or the
     * stream constructor throws.
     */
    private static File file(Activity activity, String name, byte[] content) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    /**
     * Polls up to 250 times with a 20 ms sleep, about 5 s, idling the main looper each round so
     * results posted from worker threads run; on timeout it returns quietly and the following
     * assertion fails instead.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns every snackbar text in the tree, each followed by ';'; a snackbar text view returns
     * at once without descending further.
     */
    private static String snackbars(View view) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            return ((TextView) view).getText() + ";";
        }
        StringBuilder texts = new StringBuilder();
        // The instanceof check in the loop condition makes a leaf view that is not a snackbar text
        // contribute an empty string.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(snackbars(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** Whether the snackbar with this text shows, letting the looper run until it does or 5 s pass. */
    private static boolean snackbarShows(Activity activity, int text) throws InterruptedException {
        String wanted = activity.getString(text);
        // Each round advances the looper clock by 50 ms so delayed posts and animations run, and
        // sleeps 10 ms of real time so background threads can post their results.
        for (int i = 0; i < 100 && !snackbars(activity.getWindow().getDecorView()).contains(wanted); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return snackbars(activity.getWindow().getDecorView()).contains(wanted);
    }

    private static void touch(View view, int action, float x, float y) {
        // Event and down times are 0; only the action and position matter to the views touched
        // here.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Answers the preview's gallery pick with these files (several as ClipData). */
    private static void pickPhotos(PrintMenuActivity activity, Uri... photos) {
        // The gallery pick must be the next activity started for result, so any other start in
        // between makes the assertion fail.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Intent data = new Intent();
        if (photos.length == 1) {
            data.setData(photos[0]);
        } else {
            // Several photos go as ClipData with an empty label: the first URI creates it and each
            // later one is added as an item, in order.
            ClipData clip = ClipData.newRawUri("", photos[0]);
            for (int i = 1; i < photos.length; i++) {
                clip.addItem(new ClipData.Item(photos[i]));
            }
            data.setClipData(clip);
        }
        // Delivers the result as if the picker returned it, matched to the pick by its intent.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The name "PRN-1" is the same string passed to the Printer objects built in scanResults and
     * the photo test.
     */
    private final StandinPrinter device = new StandinPrinter("PRN-1", "", null);

    @Before
    public void setUp() throws Exception {
        // The ports actually in use are read back through rawPort and snmpPort rather than taken
        // from these arguments.
        device.start(0, 0);
        Print.sRawPort = device.rawPort();
        KxSnmpDiscover.sPort = device.snmpPort();
    }

    @After
    public void tearDown() throws Exception {
        device.stop();
        // Restores the values used outside these tests; leaving the test ports in these statics
        // would send later tests to a stopped printer.
        Print.sRawPort = 9100;
        KxSnmpDiscover.sPort = 161;
        ReflectionHelpers.setStaticField(Globals.class, "sCurrentPrinter", null);
        EditPhoto.isEditMode = false;
        Globals.EDIT_PHOTOS = false;
        // Clears the editor's viewport so a later test does not start with the layers edited here.
        EditPhoto.setViewPortImages(null);
    }

    /**
     * Tests only compare these bytes, so the content only needs to round-trip unchanged.
     */
    private static final byte[] PDF = "%PDF-1.4 scanned".getBytes();

    /** The scan results' preview (menu 101) of these files, kept as the printer's send files. */
    private static PrintMenuActivity scanResults(String... names) throws Exception {
        // Opens the preview on names[0] with the PDF bytes; each scan file is then written with
        // the text "<name> scanned" so a test can tell which file ended up where.
        PrintMenuActivity activity = DocumentsTest.pick(names[0], PDF);
        Globals.setCurrentPrinter(new Printer("Model", "127.0.0.1", "PRN-1", true, false));
        for (String name : names) {
            File scan = file(activity, name, (name + " scanned").getBytes());
            Globals.getCurrentPrinter().getScanSettings().getSendFiles().add(new FileItem(scan.getPath(), true));
        }
        PreviewFragment shown = (PreviewFragment) activity.getSupportFragmentManager().findFragmentByTag(PreviewFragment.TAG);
        // Reloads the shown preview as menu 101 on the first name's cache file, which the scan
        // result actions then use together with the send files added above.
        shown.loadPreview(new File(activity.getCacheDir(), names[0]).getPath(), 101, true);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Chooses the destination at position in the preview's destination sheet. */
    private static String chooseDestination(PrintMenuActivity activity, int position) {
        // Opens the destination sheet, records each row's text as "text;" before clicking the row
        // at position, and drains the looper once after the loop.
        click(activity, R.id.destinationName);
        StringBuilder offered = new StringBuilder();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ScanBottomSheetFragment) {
                ViewGroup list = (ViewGroup) fragment.getView();
                for (int i = 0; i < list.getChildCount(); i++) {
                    offered.append(((TextView) list.getChildAt(i)).getText()).append(';');
                }
                list.getChildAt(position).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return offered.toString();
    }

    private static byte[] read(Activity activity, Uri uri) throws Exception {
        // openInputStream reads both file: URIs and FileProvider content: URIs, so the same helper
        // checks local and shared files.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void scanResultsGoToTheChosenCloudOrSharedFolder() throws Exception {
        PrintMenuActivity activity = scanResults("scan1.pdf");
        // The sheet offers five destinations and position 1 is Dropbox, which then shows as the
        // chosen name.
        assertEquals("Documents;Dropbox;Drive;Evernote;OneDrive;", chooseDestination(activity, 1));
        assertEquals("Dropbox", ((TextView) activity.findViewById(R.id.destinationName)).getText().toString());
        click(activity, R.id.action);
        ShadowActivity.IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
        // Saving to Dropbox starts DropboxMainFragmentActivity for result with request code 15 and
        // the saveFile flag set.
        assertEquals(15, save.requestCode);
        assertEquals(DropboxMainFragmentActivity.class.getName(), save.intent.getComponent().getClassName());
        assertTrue(save.intent.getBooleanExtra("saveFile", false));

        // A shared folder destination opens its sign-in with the share and the input path.
        Destination share = new Destination() {
            @Override public int getType() { return 4; }
            @Override public String getSmbHost() { return "127.0.0.1"; }
            @Override public String getSmbPath() { return "kyoshare"; }
            @Override public String getSmbUsername() { return "kyosmb"; }
            @Override public String getSmbPassword() { return "secret"; }
            @Override public String getDomain() { return "WORKGROUP"; }
            @Override public String getSmbInputPath() { return "scans"; }
        };
        // Replacing entry 0 of the printer's destination list is enough for the next action tap to
        // use the share and start the SMB sign-in with request code 17.
        Globals.getCurrentPrinter().getScanSettings().getDestinationNameList().set(0, share);
        click(activity, R.id.action);
        save = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(17, save.requestCode);
        assertEquals(SmbLoginActivity.class.getName(), save.intent.getComponent().getClassName());
        Bundle extras = save.intent.getExtras();
        // Joining the six extras with spaces checks them all, in order, in one assertion.
        assertEquals("127.0.0.1 kyoshare kyosmb secret WORKGROUP scans", String.join(" ", extras.getString("host"),
                extras.getString("path"), extras.getString("userName"), extras.getString("password"),
                extras.getString("domain"), extras.getString("inputPath")));
    }

    @Test
    public void scanResultsAreSavedToTheDocumentsTheUserCreates() throws Exception {
        PrintMenuActivity activity = scanResults("scan1.pdf", "scan2.pdf");
        // Position 0 is Documents, which needs the media permission before saving.
        chooseDestination(activity, 0);
        click(activity, R.id.action);
        String[] permission = {Manifest.permission.READ_MEDIA_IMAGES};
        // Robolectric does not answer permission requests by itself, so the grant is recorded and
        // onRequestPermissionsResult is called by hand with the same request code 3.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(3, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        // One document per file; the picker started last is on top and answers first.
        ShadowActivity.IntentForResult second = shadowOf(activity).getNextStartedActivityForResult();
        ShadowActivity.IntentForResult first = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, first.intent.getAction());
        // Each picker's title is its file name, so the second picker belongs to scan2.pdf.
        assertEquals("scan2.pdf", second.intent.getStringExtra(Intent.EXTRA_TITLE));
        File folder = new File(activity.getFilesDir(), "chosen");
        folder.mkdirs();
        // Results come back in reverse start order; the final content checks prove each scan went
        // to its own document, scan1 to a.pdf and scan2 to b.pdf.
        shadowOf(activity).receiveResult(second.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(folder, "b.pdf"))));
        shadowOf(activity).receiveResult(first.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(folder, "a.pdf"))));
        // Waits for one toast per saved file, since the copies finish later.
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("File saved", ShadowToast.getTextOfLatestToast());
        assertEquals("scan1.pdf scanned", new String(Files.readAllBytes(new File(folder, "a.pdf").toPath())));
        assertEquals("scan2.pdf scanned", new String(Files.readAllBytes(new File(folder, "b.pdf").toPath())));
    }

    @Test
    public void eMailSendsTheFilesWithTheChosenMailApp() throws Exception {
        // Two apps are installed with a SENDTO mailto filter, a Compose activity and an icon, so
        // the app shows its own chooser listing them.
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String app : new String[]{"org.mail.one", "org.mail.two"}) {
            apps.setApplicationIcon(app, new ColorDrawable(Color.BLUE));
            apps.addActivityIfNotPresent(new ComponentName(app, app + ".Compose"));
            apps.addIntentFilterForActivity(new ComponentName(app, app + ".Compose"), mail);
        }
        PrintMenuActivity activity = DocumentsTest.pick("report.pdf", PDF);
        click(activity, R.id.email);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        // Here the chooser items are package names, and item 1 is the second app installed.
        assertEquals("org.mail.two", chooser.getListView().getAdapter().getItem(1));
        shadowOf(chooser).clickOnItem(1);
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, sent.intent.getAction());
        assertEquals("org.mail.two", sent.intent.getComponent().getPackageName());
        assertEquals("application/pdf", sent.intent.getType());
        // The attached stream holds exactly the picked PDF bytes, read back through the content
        // resolver.
        assertArrayEquals(PDF, read(activity, sent.intent.getParcelableExtra(Intent.EXTRA_STREAM)));

        // The pages of a several-page preview go together.
        File[] pages = {file(activity, "page1.jpg", jpg(10, 10)), file(activity, "page2.jpg", jpg(20, 10))};
        // A two-page preview from two JPEG files of different sizes, 10×10 and 20×10, so the
        // second stream can be matched to page2 by its bytes.
        PreviewFragment preview = PreviewFragment.newInstance();
        preview.getArguments().putSerializable("file-multipleFiles", pages);
        // commitNow attaches the fragment synchronously, so its email button exists for the click
        // that follows.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, preview, PreviewFragment.TAG).commitNow();
        click(activity, R.id.email);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        sent = shadowOf(activity).getNextStartedActivityForResult();
        // Several pages go out as one ACTION_SEND_MULTIPLE to the app chosen, here item 0.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.intent.getAction());
        assertEquals("org.mail.one", sent.intent.getComponent().getPackageName());
        ArrayList<Uri> streams = sent.intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(Files.readAllBytes(pages[1].toPath()), read(activity, streams.get(1)));
    }

    @Test
    public void openInOffersTheFileToOtherApps() throws Exception {
        PrintMenuActivity activity = DocumentsTest.pick("report.pdf", PDF);
        click(activity, R.id.openIn);
        // Open in starts a chooser with startActivity rather than for result, wrapping an
        // ACTION_SEND of the current file.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(PDF, read(activity, send.getParcelableExtra(Intent.EXTRA_STREAM)));

        // Scan results: the send file is kept in the app's list of shared files and offered.
        activity = scanResults("scan1.pdf");
        click(activity, R.id.openIn);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("scan1.pdf scanned", new String(read(activity, stream)));
        // The app's shared-files content URI is queried, and the last row must hold the URI that
        // was just offered.
        try (Cursor shared = activity.getContentResolver().query(Common.getContentURI(), null, null, null, null)) {
            assertTrue(shared.moveToLast());
            assertEquals(stream.toString(), shared.getString(shared.getColumnIndex(Common.getKeyData())));
        }
    }

    /** Installs apps that compose mail. */
    private static void mailApps(String... apps) {
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        ShadowPackageManager manager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Each app gets an icon, a Compose activity and a SENDTO mailto filter, which is what puts
        // it on the mail chooser.
        for (String app : apps) {
            manager.setApplicationIcon(app, new ColorDrawable(Color.BLUE));
            manager.addActivityIfNotPresent(new ComponentName(app, app + ".Compose"));
            manager.addIntentFilterForActivity(new ComponentName(app, app + ".Compose"), mail);
        }
    }

    @Test
    public void aFileWithoutExtensionInADottedFolderIsSentWhole() throws Exception {
        mailApps("org.mail.one");
        PrintMenuActivity activity = DocumentsTest.pick("report.pdf", PDF);
        File folder = new File(activity.getCacheDir(), "v1.2");
        folder.mkdirs();
        // Switches the file the buttons act on to "report" inside the folder "v1.2", whose dot
        // must not be taken as the file's extension.
        Common.setPrintFileName(file(activity, "v1.2/report", PDF).getPath());
        click(activity, R.id.email);
        Uri mailed = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // Both the mailed and the opened URI keep the whole name "report" and the full PDF
        // content.
        assertEquals("report", mailed.getLastPathSegment());
        assertArrayEquals(PDF, read(activity, mailed));
        click(activity, R.id.openIn);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri opened = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("report", opened.getLastPathSegment());
        assertArrayEquals(PDF, read(activity, opened));
    }

    @Test
    public void eMailWorksAgainAfterAFailedCopy() throws Exception {
        mailApps("org.mail.one");
        PrintMenuActivity activity = DocumentsTest.pick("report.pdf", PDF);
        File report = new File(Common.getPrintFileName());
        // With the print file gone the copy for mailing fails, and no mail app is started.
        assertTrue(report.delete());
        click(activity, R.id.email);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Once the file is back, the next tap sends it.
        Files.write(report.toPath(), PDF);
        click(activity, R.id.email);
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertArrayEquals(PDF, read(activity, sent.intent.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void openInSharesEveryScannedImage() throws Exception {
        PrintMenuActivity activity = scanResults("scan1.jpg", "scan2.jpg");
        Globals.getCurrentPrinter().getScanSettings().setFileType(2);
        IntentFilter images = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        images.addDataType("image/*");
        ComponentName gallery = new ComponentName("org.photos", "org.photos.Share");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(gallery, images);
        click(activity, R.id.openIn);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Both scans are shared, in the send-file order, each with its own content.
        assertEquals(2, streams.size());
        assertEquals("scan1.jpg scanned", new String(read(activity, streams.get(0))));
        assertEquals("scan2.jpg scanned", new String(read(activity, streams.get(1))));
    }

    @Test
    public void photosAreEditedOnThePageThatIsPrinted() throws Exception {
        // A 60×40 red photo; the crop and rotate steps below are checked against these sizes.
        PrintMenuActivity activity = DocumentsTest.pick("photo.jpg", jpg(60, 40));
        String original = Common.getPrintFileName();
        Globals.setCurrentPrinter(new Printer("Model", "127.0.0.1", "PRN-1", true, false));
        ImageView page = activity.findViewById(R.id.page);
        // The preview image is set after loading finishes, so the test waits for it before
        // entering the editor.
        await(() -> page.getDrawable() != null);
        click(activity, R.id.editImage);
        ViewPort viewPort = EditPhoto.getViewPortImages();
        // The editor starts with one layer holding the printed photo.
        assertEquals(1, viewPort.layers.size());

        // Crop: the cropper gets the photo; its frame's corner dragged to the middle halves it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // taps within 0.5 s of the clock's start are ignored
        click(activity, R.id.crop);
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
        // Robolectric does not start the cropper, so it is built from the intent the app sent and
        // driven directly.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        ViewGroup cropScreen = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        View frame = cropScreen.getChildAt(0);
        // The photo is fit inside the frame at the smaller of the two scales; for a 1080×1500
        // frame, scale = min(18, 37.5) = 18, the photo spans 1080×720 and is centred, so right =
        // 1080 and bottom = (1500 + 720) / 2 = 1110.
        float scale = Math.min(frame.getWidth() / 60f, frame.getHeight() / 40f);
        float right = (frame.getWidth() + 60 * scale) / 2, bottom = (frame.getHeight() + 40 * scale) / 2;
        frame.draw(new Canvas(Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888)));
        // Presses 1 px inside the bottom-right corner of the crop frame and drags it by 30 and 20
        // photo pixels, half of 60 and 40, leaving the top-left 30×20.
        touch(frame, MotionEvent.ACTION_DOWN, right - 1, bottom - 1);
        touch(frame, MotionEvent.ACTION_MOVE, right - 1 - 30 * scale, bottom - 1 - 20 * scale);
        ((ViewGroup) cropScreen.getChildAt(1)).getChildAt(1).performClick();
        // The cropper's result is handed back by hand; the current layer is replaced, not added,
        // so the count stays 1 and the bitmap is 30×20.
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        assertEquals(1, viewPort.layers.size());
        assertEquals(30, EditPhoto.getCurrentLayer().bitmap.getWidth());
        assertEquals(20, EditPhoto.getCurrentLayer().bitmap.getHeight());

        // Rotate turns the photo by 90 degrees.
        click(activity, R.id.rotate);
        // A 90-degree turn swaps the bitmap's sides: 30×20 becomes 20×30.
        assertEquals(90f, EditPhoto.getCurrentLayer().getRotation(), 0f);
        assertEquals(20, EditPhoto.getCurrentLayer().bitmap.getWidth());
        assertEquals(30, EditPhoto.getCurrentLayer().bitmap.getHeight());

        // Add: a second photo from the gallery, from a provider without file paths, then the page
        // fills up to 8.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Uri second = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file(activity, "second.jpg", jpg(50, 50)));
        click(activity, R.id.add_photo);
        pickPhotos(activity, second);
        assertEquals(2, viewPort.layers.size());
        // A TIFF among other photos is refused.
        Uri tiff = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file(activity, "scan.tif", new byte[]{'I', 'I', 42, 0}));
        click(activity, R.id.add_photo);
        // A TIFF picked with a JPEG is refused as a whole: neither is added and the count stays 2.
        pickPhotos(activity, second, tiff);
        assertEquals(2, viewPort.layers.size());
        assertTrue(snackbarShows(activity, R.string.error_tiff_mixed_with_other_img_types));
        click(activity, R.id.add_photo);
        // Seven more would make 9, but the page stops at 8 and the limit snackbar shows.
        pickPhotos(activity, second, second, second, second, second, second, second);
        assertEquals(8, viewPort.layers.size());
        assertTrue(snackbarShows(activity, R.string.photo_limit_error));

        // Delete removes the selected photo.
        Layer selected = EditPhoto.getCurrentLayer();
        // Delete removes the current layer, 8 becomes 7, and that layer is no longer in the list.
        click(activity, R.id.delete_photo);
        assertEquals(7, viewPort.layers.size());
        assertTrue(!viewPort.layers.contains(selected));

        // Done renders the page into the print file, which the print button sends.
        click(activity, R.id.action);
        File rendered = new File(Common.getPrintFileName());
        Bitmap pageImage = BitmapFactory.decodeFile(rendered.getPath());
        assertEquals(activity.findViewById(R.id.frameLayoutImages).getWidth(), pageImage.getWidth());
        // The second tap prints; the job reaches the printer from a worker thread, so the test
        // waits for it.
        click(activity, R.id.action);
        await(() -> !device.jobs().isEmpty());
        assertEquals(1, device.jobs().size());
        byte[] printed = device.jobs().get(0).document;
        Bitmap sheet = BitmapFactory.decodeByteArray(printed, 0, printed.length);
        // The printer gets the page as shown: the paper's shape, the red photos on white.
        assertEquals((float) pageImage.getWidth() / pageImage.getHeight(), (float) sheet.getWidth() / sheet.getHeight(), 0.01f);
        assertEquals(Color.WHITE, sheet.getPixel(1, 1));
        assertTrue(Color.red(sheet.getPixel(sheet.getWidth() / 2, sheet.getHeight() / 2)) > 200);
        assertTrue(Color.green(sheet.getPixel(sheet.getWidth() / 2, sheet.getHeight() / 2)) < 60);

        // Reset brings back the original photo.
        click(activity, R.id.reset);
        assertEquals(original, Common.getPrintFileName());
        await(() -> ((BitmapDrawable) page.getDrawable()).getBitmap() != null);
        assertEquals(60, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
    }
}
