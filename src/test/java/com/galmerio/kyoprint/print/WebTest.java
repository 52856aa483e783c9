/*
 * Robolectric tests for the web-page screen of PrintMenuActivity, opened with print-menu 3. They
 * cover typing an address, the HTTP sign-in dialog and bookmarks. They also print the rendered
 * page three ways: to a StandinPrinter on local ports, to a cloud print server, and under a policy
 * fetched at print time. PageShadow gives every WebView a blank page 2000 pixels high, so printing
 * has page images to build. Each test opens the screen through open() and drives the WebView
 * client by hand. waitFor then waits for work finished on other threads, and tearDown puts back
 * the static ports, current printer, queue and print file list that the tests change.
 */
package com.galmerio.kyoprint.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import com.galmerio.customui.ClearableEditText;
import com.galmerio.kyoprint.Printer;
import com.galmerio.kyoprint.R;
import com.galmerio.kyoprint.common.Globals;
import com.galmerio.kyoprint.knm.KNMQueue;
import com.galmerio.kyoprint.knm.KNManager;
import com.galmerio.kyoprint.utils.Common;
import com.galmerio.kyoprint.utils.Print;
import com.galmerio.snmpv1.KxSnmpDiscover;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.cloudprint.CloudPrintServer;
import standin.netmanager.NetManagerServer;
import standin.printer.StandinPrinter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebTest.PageShadow.class)
public class WebTest {

    /**
     * The page's side, which Robolectric's WebView leaves out: it takes the size its layout
     * gives it and holds a blank page 2000 pixels high (two A4 page images).
     */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        /**
         * The shadowed WebView itself, which capturePicture and setFrame need for its real width
         * and frame.
         */
        @RealObject
        WebView real;

        @Implementation
        protected Picture capturePicture() {
            Picture picture = new Picture();
            // The width follows the laid-out view, while the height matches getContentHeight, so
            // the picture and the reported content size agree.
            picture.beginRecording(real.getWidth(), 2000).drawColor(Color.WHITE);
            picture.endRecording();
            return picture;
        }

        @Implementation
        protected int getContentHeight() {
            // With getScale at 1, this content height is also 2000 screen pixels, which the print
            // test expects to become two pages.
            return 2000;
        }

        @Implementation
        protected float getScale() {
            return 1f;
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // The @Direct reflector call runs View's own setFrame rather than a shadowed one, so
            // the frame from layout is stored and real.getWidth() in capturePicture returns it.
            return Reflector.reflector(ViewFrame.class, real).setFrame(left, top, right, bottom);
        }
    }

    /**
     * Reflector interface through which PageShadow reaches View.setFrame.
     */
    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    /** Records how the screen answered a sign-in request. */
    static class Answer extends HttpAuthHandler {
        /**
         * Stays "none" until proceed or cancel is called, so a test can tell an unanswered request
         * from a cancelled one.
         */
        String answer = "none";

        @Override
        public void proceed(String username, String password) {
            // Joins the given credentials with spaces, so a test can compare the whole answer
            // against one string.
            answer = "proceed " + username + " " + password;
        }

        @Override
        public void cancel() {
            answer = "cancel";
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The app's default preferences, which the screen reads for cloud, net-manager and sign-in
     * settings and which the tests write before open().
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private ActivityController<PrintMenuActivity> controller;
    private PrintMenuActivity activity;
    private WebView web;
    private StandinPrinter device;

    @After
    public void tearDown() throws Exception {
        // Null when a test ends before open() ran.
        if (controller != null) {
            // Runs the activity's shutdown callbacks before the next test starts a new one.
            controller.pause().stop().destroy();
        }
        if (device != null) {
            device.stop();
        }
        // 9100 and 161 are the ports that startPrinter changed; they are static, so other tests
        // would otherwise reach the stopped device.
        Print.sRawPort = 9100;
        KxSnmpDiscover.sPort = 161;
        Globals.setCurrentQueue(null);
        ReflectionHelpers.setStaticField(Globals.class, "sCurrentPrinter", null);
        Common.setPrintFileName(null);
        Common.resetPrintFileList();
    }

    private void open() {
        // print-menu 3 is the value that, in these tests, opens the screen holding the WebView.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PrintMenuActivity.class)
                .putExtra("print-menu", 3);
        controller = Robolectric.buildActivity(PrintMenuActivity.class, start).setup();
        activity = controller.get();
        // Lets work posted during setup run before the WebView is looked up.
        idle();
        web = activity.findViewById(R.id.webview);
    }

    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    /**
     * Robolectric's WebView only records loadUrl, so onPageFinished is called by hand to make the
     * screen treat the page as loaded.
     */
    private void pageLoaded(String url) {
        web.loadUrl(url);
        client().onPageFinished(web, url);
        idle();
    }

    private void clickPrint() {
        activity.findViewById(R.id.action).performClick();
        idle();
    }

    /**
     * Starts the device on free ports (0, 0), points Print and SNMP discovery at them and installs
     * a matching Printer as the current one.
     */
    private Printer startPrinter() throws Exception {
        device = new StandinPrinter("PRN-1", "", null);
        device.start(0, 0);
        Print.sRawPort = device.rawPort();
        KxSnmpDiscover.sPort = device.snmpPort();
        Printer printer = new Printer("Model", "127.0.0.1", "PRN-1", true, false);
        ReflectionHelpers.setStaticField(Globals.class, "sCurrentPrinter", printer);
        // Returned so a test can change the printer's DevMode before printing.
        return printer;
    }

    private static void idle() {
        // Runs every task queued on the main looper so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 20 seconds, idling the main looper every 20 ms so results posted from
        // background threads are delivered.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        // A timeout ends in a failed assertion rather than a hang.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void enterLoadsTheTypedAddressWithHttpAdded() {
        open();
        EditText url = ((ClearableEditText) activity.findViewById(R.id.web_URL)).getEditText();
        url.setText("127.0.0.1");
        url.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("http://127.0.0.1", shadowOf(web).getLastLoadedUrl());
        assertEquals("http://127.0.0.1", url.getText().toString());
    }

    @Test
    public void openedFromAnotherAppItsPageLoadsFirstAndATypedAddressAfter() {
        open();
        // A WebFragment built with true and an address stands for a page shared from another app.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayout, WebFragment.newInstance(true, "http://127.0.0.1/shared")).commitNow();
        idle();
        // The new fragment has its own WebView, so the field must be looked up again.
        web = activity.findViewById(R.id.webview);
        assertEquals("http://127.0.0.1/shared", shadowOf(web).getLastLoadedUrl());

        EditText url = ((ClearableEditText) activity.findViewById(R.id.web_URL)).getEditText();
        url.setText("http://127.0.0.1/news");
        url.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // An address that already has a scheme is loaded unchanged.
        assertEquals("http://127.0.0.1/news", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void signInDialogGivesItsCredentialsToTheNextRequest() {
        open();
        Answer first = new Answer();
        // The first request opens the sign-in dialog and is left waiting for an answer.
        client().onReceivedHttpAuthRequest(web, first, "127.0.0.1", "office");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The page asks again while the dialog is open: that request is cancelled.
        Answer whileOpen = new Answer();
        client().onReceivedHttpAuthRequest(web, whileOpen, "127.0.0.1", "office");
        assertEquals("cancel", whileOpen.answer);

        // A cancelled dialog keeps nothing and reloads nothing; the next request asks again.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // Cancelling triggers no reload, and 'proxyUsername' is the key the credentials would be
        // kept under.
        assertEquals(0, shadowOf(web).getReloadInvocations());
        assertFalse(prefs.contains("proxyUsername"));
        client().onReceivedHttpAuthRequest(web, new Answer(), "127.0.0.1", "office");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.webview_auth_username)).setText("alice");
        ((EditText) dialog.findViewById(R.id.webview_auth_password)).setText("secret");
        // Confirming the dialog stores the credentials and reloads the page once.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        Answer afterReload = new Answer();
        // A request for the same host and realm after the reload gets the stored credentials,
        // without a dialog.
        client().onReceivedHttpAuthRequest(web, afterReload, "127.0.0.1", "office");
        assertEquals("proceed alice secret", afterReload.answer);
    }

    @Test
    public void aChosenBookmarkIsLoaded() {
        open();
        // The page loaded at this point is the one that the bookmark screen's add button saves.
        web.loadUrl("http://127.0.0.1/news");
        activity.findViewById(R.id.web_Bookmark).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BookmarksFragmentActivity.class.getName(), started.intent.getComponent().getClassName());

        BookmarksFragmentActivity bookmarks =
                Robolectric.buildActivity(BookmarksFragmentActivity.class, started.intent).setup().get();
        // The bookmark screen's root view: child 0 is the add button and child 1 is the list of
        // bookmarks.
        ViewGroup root = (ViewGroup) ((ViewGroup) bookmarks.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(0).performClick();
        // Kept for the next start.
        ReflectionHelpers.setStaticField(Globals.class, "sBookmarks", null);
        // With the cached list cleared, getBookmarks has to read the stored bookmarks again, which
        // shows the entry was saved.
        assertEquals("http://127.0.0.1/news", Globals.getBookmarks().get(0).url);

        // A different page is loaded so the final check can only pass if the load came from the
        // bookmark.
        web.loadUrl("http://127.0.0.1/other");
        ListView list = (ListView) root.getChildAt(1);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(bookmarks).getResultCode());
        // The bookmark screen's result is handed back to the menu activity with receiveResult.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(bookmarks).getResultIntent());
        idle();
        assertEquals("http://127.0.0.1/news", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void printSendsThePageImagesToThePrinter() throws Exception {
        ShadowLog.clear();
        open();
        // Sets a punch mode on the printer's settings so the analytics check below has a value to
        // find.
        startPrinter().getDevMode().nPunchMode = 14;
        pageLoaded("http://127.0.0.1/news");
        clickPrint();
        waitFor(() -> device.jobs().size() == 1);
        // The 2000-pixel page becomes two page images.
        assertEquals(2, Common.getNumPrintPages());
        StandinPrinter.Job job = device.jobs().get(0);
        assertEquals(2, job.documents.size());
        // Page N goes out as JPEG with exactly the bytes of the file "Nwebview.jpg" in the app's
        // files folder, in page order.
        for (int page = 1; page <= 2; page++) {
            assertEquals("JPEG", job.languages.get(page - 1));
            assertArrayEquals(Files.readAllBytes(new File(activity.getFilesDir(), page + "webview.jpg").toPath()),
                    job.documents.get(page - 1));
        }
        // The punch setting reaches the analytics label.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains("label=Punch: Main")));

        // Once the print has finished, the printer's front panel is no longer polled.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        idle();
        // The panel text is set only after the print has ended; five seconds of idling pass next,
        // and no toast may show it.
        device.setPanelText("Paper jam");
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        assertFalse(ShadowToast.showedToast("Paper jam"));
    }

    @Test
    public void cloudPrintSendsThePagesAsOnePdf() throws Exception {
        CloudPrintServer server = new CloudPrintServer(tmp.newFolder("server"))
                .addOrg("Acme Print", "acme", "org-1001").addUser("acme", "alice", "alice-pw");
        server.start(0);
        try {
            // The active network is given the internet capability so the screen treats cloud
            // printing as reachable.
            ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
            // Turns cloud printing on and stores the server address, user, organisation and a
            // token before the screen opens.
            prefs.edit().putBoolean("galmerioCloudPrintSwitch", true).putString("cloudApiUri", server.baseUrl())
                    .putString("cloudUserName", "alice").putString("cloudPassword", "alice-pw")
                    .putString("cloudOrgCode", "acme").putString("cloudOrgId", "org-1001")
                    .putString("cloudToken", "expired").commit();
            open();
            // No page images yet: nothing is sent, and Print answers again afterwards.
            clickPrint();
            pageLoaded("http://127.0.0.1/news");
            clickPrint();
            // Waits until the server has received one job.
            waitFor(() -> server.jobs().size() == 1);

            // The first entry of rtItems in the job request describes the uploaded document.
            JsonObject item = server.jobs().get(0).body.getAsJsonObject("params").getAsJsonArray("rtItems")
                    .get(0).getAsJsonObject();
            assertEquals(2, item.get("rtPageCount").getAsInt());
            // ISO-8859-1 maps each byte to one character, so the binary upload can be searched as
            // text.
            String sent = new String(Files.readAllBytes(server.file(item.get("rtContentUrl").getAsString()).toPath()),
                    StandardCharsets.ISO_8859_1);
            assertTrue(sent.startsWith("\u001B%-12345X@PJL SET JOBNAME = Photos"));
            // The \b stops "/Pages" from matching, so only the individual page objects are
            // counted.
            Matcher pages = Pattern.compile("/Type\\s*/Page\\b").matcher(sent);
            int count = 0;
            while (pages.find()) {
                count++;
            }
            assertEquals(2, count);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aRestrictedPolicyFetchedAtPrintRefusesIt() throws Exception {
        // The net-manager users come from the same JSON file the server uses.
        String users = new String(Files.readAllBytes(Paths.get("stubs/standin/netmanager/users.json")),
                StandardCharsets.UTF_8);
        // The lazy match changes only the first printRestricted false after the quoted user name
        // to true, restricting that one user.
        NetManagerServer server = new NetManagerServer(
                users.replaceFirst("(\"bob\"[\\s\\S]*?\"printRestricted\": )false", "$1true"));
        int port = server.start(0);
        try {
            // Turns net manager on and signs in as a user whose policy is left unrestricted.
            prefs.edit().putBoolean("netManagerSwitch", true).putString("netManagerAddress", "127.0.0.1")
                    .putString("netManagerPort", String.valueOf(port)).putString("netManagerUserName", "alice")
                    .putString("netManagerPassword", "alice-pass").commit();
            // A queue must be chosen for printing to go through net manager.
            Globals.setCurrentQueue(new KNMQueue("Office-Mono", "127.0.0.1"));
            open();
            startPrinter();
            View print = activity.findViewById(R.id.action);
            // Print becomes enabled only once the first policy has allowed it.
            waitFor(print::isEnabled);

            // Switches to the restricted user, so the policy fetched when Print is pressed is that
            // user's.
            prefs.edit().putString("netManagerUserName", "bob").putString("netManagerPassword", "bob-pass").commit();
            pageLoaded("http://127.0.0.1/news");
            clickPrint();
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(activity.getString(R.string.print_restricted), ShadowToast.getTextOfLatestToast());
            // The token from the print-time fetch is the one kept.
            assertEquals("bob-token-1", KNManager.getPolicies().getMobileAccessToken());
            // A restricted policy turns Print off and sends nothing to the device.
            assertFalse(print.isEnabled());
            assertTrue(device.jobs().isEmpty());
        } finally {
            server.stop();
        }
    }
}
