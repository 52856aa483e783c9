/*
 * Runs KcpsLoginController and KcpsSendController against a local CloudPrintServer holding one
 * organisation and one user. Before each test, the shadow network is made to report internet
 * access, and the server address and credentials are stored in default SharedPreferences.
 * Callbacks from both controllers pass through record into an ordered events list, and await idles
 * the main looper until a named event is the latest. The Caller inner class runs the upload,
 * send-job and re-login chain: upload the file, build a SendJob from the returned URL, and on a
 * token failure sign in again and upload once more. assertJobHeld then compares the server's held
 * job and stored file with the local document.
 */
package com.galmerio.kyoprint.kcps.kcps_impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.preference.PreferenceManager;


import com.galmerio.kyoprint.R;
import com.galmerio.kyoprint.kcps.model.GetAuthToken;
import com.galmerio.kyoprint.kcps.model.GetDomainInfoList;
import com.galmerio.kyoprint.kcps.model.GetUserInfoList;
import com.galmerio.kyoprint.kcps.model.Params;
import com.galmerio.kyoprint.kcps.model.RtItem;
import com.galmerio.kyoprint.kcps.model.SendJob;
import com.galmerio.kyoprint.kcps.request.AuthTokenRequest;
import com.galmerio.kyoprint.kcps.request.OrgCodeRequest;
import com.galmerio.kyoprint.kcps.request.OrgNameRequest;
import com.galmerio.kyoprint.kcps.request.UserInfoRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import standin.cloudprint.CloudPrintServer;

/** The cloud print controllers against the stand-in server (stubs/standin/cloudprint). */
@RunWith(RobolectricTestRunner.class)
public class KcpsControllerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CloudPrintServer server;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    /** Every callback, as "name:value", in the order it arrived on the main thread. */
    private final List<String> events = new ArrayList<>();
    /**
     * Value of the latest recorded callback. await returns it, so it only means something right
     * after the awaited event.
     */
    private Object last;

    @Before
    public void startServer() throws Exception {
        server = new CloudPrintServer(tmp.newFolder("server"))
                .addOrg("Acme Print", "acme", "org-1001").addUser("acme", "alice", "alice-pw");
        // server.baseUrl() is what goes into cloudApiUri, so every controller built from that
        // preference reaches this server.
        server.start(0);
        // the device is online: its active network offers internet access
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // commit writes synchronously, so no preference write is still pending when a test starts.
        prefs.edit().putString("cloudApiUri", server.baseUrl()).putString("cloudUserName", "alice")
                .putString("cloudPassword", "alice-pw").putString("cloudOrgCode", "acme")
                .putString("cloudOrgId", "org-1001").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void loginCallsGiveTheServersAnswers() throws Exception {
        KcpsLoginController login = new KcpsLoginController(ctx, prefs.getString("cloudApiUri", null));
        login.doLogin(user("alice-pw"), loginListener);
        // A successful login yields a 32-character token from this server.
        assertEquals(32, ((GetUserInfoList) await("userInfo")).getToken().length());
        login.getDomainInfo(loginListener);
        GetDomainInfoList domain = (GetDomainInfoList) await("domain");
        // The domain info must repeat the org code, org id and API base URL set up in startServer.
        // They are joined into one string for a single comparison.
        assertEquals("acme org-1001 " + server.baseUrl(), domain.getOrgCode() + " " + domain.getOrgID() + " " + domain.getapiUri());
        login.getAuthToken(new AuthTokenRequest(), loginListener);
        assertEquals("Bearer", ((GetAuthToken) await("authToken")).getTokenType());
        // Basic credentials for alice are built by hand, because the org lookups take a ready
        // header value together with a CSRF string.
        String basic = "Basic " + Base64.getEncoder().encodeToString("alice:alice-pw".getBytes());
        // The lower-case name "acme print" still finds "Acme Print".
        login.getOrgName(new OrgNameRequest("acme print"), loginListener, basic, "csrf");
        assertEquals("Acme Print", await("orgName"));
        login.getOrgCode(new OrgCodeRequest("Acme Print"), loginListener, basic, "csrf");
        assertEquals("acme", await("orgCode"));
        login.getBaseUrl(loginListener, basic, "acme", "csrf");
        assertEquals(server.baseUrl(), await("baseUrl"));
        // Wrong Basic credentials end in onFailureKcpsLoginResponse, recorded as failure with a
        // null value.
        login.getOrgCode(new OrgCodeRequest("Acme Print"), loginListener, "Basic " + Base64.getEncoder().encodeToString("alice:x".getBytes()), "csrf");
        await("failure");
    }

    @Test
    public void uploadsTheFileThenSendsTheJobBuiltFromItsUrl() throws Exception {
        // A fresh token is stored first, because the Caller's send step reads cloudToken from
        // prefs rather than the token passed to upload.
        prefs.edit().putString("cloudToken", signIn()).commit();
        File doc = printFile();
        new Caller().upload(doc, prefs.getString("cloudToken", null));
        // R.string.done is the message that onSendJobResponseSuccess receives.
        assertEquals(R.string.done, await("sent"));
        assertJobHeld(doc);
    }

    @Test
    public void expiredTokenSignsInAgainWithTheStoredCredentials() throws Exception {
        String old = signIn();
        // All tokens issued so far stop working, so the upload with old has to take the re-login
        // path.
        server.expireTokens();
        File doc = printFile();
        new Caller().upload(doc, old);
        assertEquals(R.string.done, await("sent"));
        // subList drops the userInfo event from signIn. The rest must be exactly tokenFailed,
        // relogin with R.string.sending, fileUrl with the URL the held job points at, then sent.
        // That order shows one retry, made only after the re-login.
        assertEquals("[tokenFailed:null, relogin:" + R.string.sending + ", fileUrl:" + server.jobs().get(0).body
                .getAsJsonObject("params").getAsJsonArray("rtItems").get(0).getAsJsonObject().get("rtContentUrl").getAsString()
                + ", sent:" + R.string.done + "]", events.subList(1, events.size()).toString());
        // onReLoginResponseSuccess stored the new token, and the send step then read it.
        assertNotEquals(old, prefs.getString("cloudToken", null));
        assertJobHeld(doc);
    }

    @Test
    public void wrongPasswordReachesTheListenerAsAnError() throws Exception {
        new KcpsLoginController(ctx, server.baseUrl()).doLogin(user("wrong"), loginListener);
        assertEquals(R.string.auth_error, await("userInfoFailed"));
        // With the wrong password also stored, the re-login after the unknown token fails too. The
        // chain ends in sendFailed with error_file_upload, and no job is held.
        prefs.edit().putString("cloudPassword", "wrong").commit();
        new Caller().upload(printFile(), "unknown-token");
        assertEquals(R.string.error_file_upload, await("sendFailed"));
        assertEquals(Collections.emptyList(), server.jobs());
    }

    @Test
    public void fileWithoutAKnownExtensionIsUploadedAndSent() throws Exception {
        prefs.edit().putString("cloudToken", signIn()).commit();
        // The name report has no extension, while Caller still labels the content application/pdf.
        File doc = tmp.newFile("report");
        Files.write(doc.toPath(), "%PDF-1.4 cloud print test\n".getBytes());
        new Caller().upload(doc, prefs.getString("cloudToken", null));
        assertEquals(R.string.done, await("sent"));
        assertJobHeld(doc);
    }

    @Test
    public void refusedLoginAndRefusedJobReachTheListenersAsErrors() throws Exception {
        MockWebServer refusing = new MockWebServer();
        // The one queued 400 is the reply to the login request.
        refusing.enqueue(new MockResponse().setResponseCode(400));
        refusing.start();
        try {
            new KcpsLoginController(ctx, refusing.url("/").toString()).doLogin(user("alice-pw"), loginListener);
            assertEquals(R.string.auth_error, await("userInfoFailed"));
        } finally {
            refusing.shutdown();
        }
        // the server knows no file at this address, so it refuses the job
        prefs.edit().putString("cloudToken", signIn()).commit();
        Caller caller = new Caller();
        caller.file = printFile();
        // Calls the success callback directly with a URL no upload produced, so only sendJobFile
        // runs. file must be set first because the callback reads its name and length.
        caller.onFileResponseSuccess(server.baseUrl() + "/o/org-1001/files/never-uploaded");
        assertEquals(R.string.error_file_upload, await("sendFailed"));
        assertEquals(Collections.emptyList(), server.jobs());
    }

    private UserInfoRequest user(String password) {
        UserInfoRequest info = new UserInfoRequest();
        info.setUserName("alice");
        info.setPassword(password);
        info.setOrgCode("acme");
        info.setRememberMe(true);
        return info;
    }

    /**
     * Logs in with the right password and returns the new token. The userInfo event it records
     * stays first in events, which the re-login test relies on.
     */
    private String signIn() throws InterruptedException {
        new KcpsLoginController(ctx, server.baseUrl()).doLogin(user("alice-pw"), loginListener);
        return ((GetUserInfoList) await("userInfo")).getToken();
    }

    private File printFile() throws Exception {
        File doc = tmp.newFile("report.pdf");
        Files.write(doc.toPath(), "%PDF-1.4 cloud print test\n".getBytes());
        return doc;
    }

    /**
     * Reads rtContentUrl from the first rtItem in the held job's params. It then checks that
     * exactly one job is held, that it belongs to alice, and that the server's file at that URL
     * has the same bytes as doc.
     */
    private void assertJobHeld(File doc) throws Exception {
        assertEquals(1, server.jobs().size());
        CloudPrintServer.Job job = server.jobs().get(0);
        String url = job.body.getAsJsonObject("params").getAsJsonArray("rtItems").get(0).getAsJsonObject().get("rtContentUrl").getAsString();
        assertEquals("alice", job.user);
        assertArrayEquals(Files.readAllBytes(doc.toPath()), Files.readAllBytes(server.file(url).toPath()));
    }

    /** Idles the main looper until the named callback arrives and returns its value. */
    private Object await(String name) throws InterruptedException {
        // Ten-second deadline. Each pass idles the main looper so callbacks posted to it run, then
        // sleeps 5 ms so the controllers' network work can progress.
        long end = System.currentTimeMillis() + 10_000;
        // Only the latest event counts, so a name that arrived earlier and was followed by another
        // event does not end the wait.
        while (events.isEmpty() || !events.get(events.size() - 1).startsWith(name + ":")) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + name + " in " + events);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return last;
    }

    private void record(String name, Object value) {
        events.add(name + ":" + value);
        last = value;
    }

    /**
     * Each login callback records under its own name, and the failure callback records null.
     */
    private final OnKcpsLoginApiListener loginListener = new OnKcpsLoginApiListener() {
        public void onSuccessDomainInfoResponse(GetDomainInfoList d) { record("domain", d); }
        public void onFailureKcpsLoginResponse() { record("failure", null); }
        public void onSuccessUserInfoRequestResponse(GetUserInfoList u) { record("userInfo", u); }
        public void onFailureUserInfoRequestResponse(int message) { record("userInfoFailed", message); }
        public void onSuccessAuthTokenResponse(GetAuthToken t) { record("authToken", t); }
        public void onSuccessOrgCodeResponse(String code) { record("orgCode", code); }
        public void onSuccessOrgNameResponse(String name) { record("orgName", name); }
        public void onSuccessBaseUrlResponse(String url) { record("baseUrl", url); }
    };

    /** Plays the preview screen's part: the same steps its callbacks take, on the same prefs. */
    private class Caller implements OnFileUrlResponse, OnSendJobResponse {
        /**
         * Built once from the API URI in prefs, so the upload, the send and the re-login all go
         * through one controller.
         */
        final KcpsSendController send = new KcpsSendController(ctx, prefs.getString("cloudApiUri", null));
        File file;

        void upload(File file, String token) {
            this.file = file;
            // The last argument is true on the first upload and false on the retry after a
            // re-login.
            send.uploadFile(this, token, prefs.getString("cloudOrgId", null), file.getPath(), true);
        }

        public void onFileResponseSuccess(String url) {
            record("fileUrl", url);
            RtItem item = new RtItem();
            item.setRtContentName(file.getName());
            item.setRtContentUrl(url);
            // The long file length is narrowed to int for the job. The test files are only a few
            // dozen bytes.
            item.setRtContentSize((int) file.length());
            item.setRtContentType("application/pdf");
            item.setRtPageCount(1);
            Params params = new Params();
            params.setJcsID("KMP");
            params.setRtItemCount(1);
            params.setRtItems(Collections.singletonList(item));
            SendJob job = new SendJob();
            job.setSize((int) file.length());
            job.setParams(params);
            // The token is read from prefs here, so after a re-login the stored new token is used
            // rather than the one first passed to upload.
            send.sendJobFile(job, prefs.getString("cloudToken", null), prefs.getString("cloudOrgId", null), this);
        }

        public void onFileResponseFailed(int message) { record("uploadFailed", message); }

        /**
         * Rebuilds the login request from the stored credentials and asks the send controller to
         * sign in again, with this Caller receiving the result.
         */
        public void onTokenFailed() {
            record("tokenFailed", null);
            UserInfoRequest info = new UserInfoRequest();
            info.setUserName(prefs.getString("cloudUserName", null));
            info.setPassword(prefs.getString("cloudPassword", null));
            info.setOrgCode(prefs.getString("cloudOrgCode", null));
            info.setRememberMe(true);
            send.doReLogin(info, this);
        }

        /**
         * Saves the new token before uploading again, so the following send step reads it. The
         * false flag marks this upload as the retry.
         */
        public void onReLoginResponseSuccess(GetUserInfoList list, int message) {
            record("relogin", message);
            prefs.edit().putString("cloudToken", list.getToken()).commit();
            send.uploadFile(this, list.getToken(), prefs.getString("cloudOrgId", null), file.getPath(), false);
        }

        public void onSendJobResponseSuccess(int message) { record("sent", message); }

        public void onSendJobResponseFailed(int message) { record("sendFailed", message); }
    }
}
