/*
 * Checks KNManager's policy fetch against a stub management server loaded from a users JSON file,
 * with a fresh server on a free port for each test. Fetch calls run on a separate thread through
 * onWorker while the test thread keeps draining Robolectric's main looper. Results are then read
 * back through KNManager's static accessors such as getPolicies(), isRegisteredDevice and
 * getQueues. Other tests cover an HTTPS MockWebServer with a delayed first answer, getPolicies2
 * after the stub switches to basic auth, and ConnectToKNMServerTask, which takes its address, port
 * and credentials from default shared preferences.
 */
package com.galmerio.kyoprint.knm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.netmanager.NetManagerServer;

@RunWith(RobolectricTestRunner.class)
public class KNManagerTest {

    private NetManagerServer server;
    /**
     * Kept as a String because getPolicies takes the port that way; start(0) lets the system pick
     * a free port and returns it.
     */
    private String port;

    @Before
    public void startServer() throws Exception {
        server = new NetManagerServer(new String(Files.readAllBytes(
                Paths.get("stubs/standin/netmanager/users.json")), StandardCharsets.UTF_8));
        port = String.valueOf(server.start(0));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // The app fetches on a worker thread; the main looper is kept running meanwhile.
    private static void runMainLooperUntil(BooleanSupplier done) throws InterruptedException {
        // The 20 s cap only ends the loop and fails nothing by itself, so callers check the
        // outcome afterwards.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static int onWorker(Callable<Integer> call) throws Exception {
        FutureTask<Integer> task = new FutureTask<>(call);
        new Thread(task).start();
        runMainLooperUntil(task::isDone);
        // The 1 s timeout matters only when the loop hit its cap, and get then throws
        // TimeoutException; a call that threw surfaces here as ExecutionException.
        return task.get(1, TimeUnit.SECONDS);
    }

    /**
     * Compares the policy stored by the latest successful fetch with the stub's values for the
     * first account.
     */
    private static void assertAlicePolicy() {
        KNMPolicy policy = KNManager.getPolicies();
        assertEquals("alice-token-1", policy.getMobileAccessToken());
        assertTrue(policy.isForceMonoOn() && policy.isForceDuplexOn() && policy.isForceNUPOn());
        assertEquals(2, policy.getForceNUPPages());
    }

    @Test
    public void goodCredentialsFetchPolicyDevicesAndQueues() throws Exception {
        assertEquals(KNManager.KNM_STATUS_OK,
                onWorker(() -> KNManager.getPolicies("127.0.0.1", port, "alice", "alice-pass")));
        assertAlicePolicy();
        assertTrue(KNManager.isRegisteredDevice("127.0.0.1"));
        assertTrue(KNManager.isRegisteredQueue("Office-Mono"));
        assertEquals("127.0.0.1", KNManager.getQueues().get(0).getIP());
    }

    @Test
    public void wrongPasswordGivesAuthError() throws Exception {
        // Same account with the other stub account's password; only the returned status is
        // checked.
        assertEquals(KNManager.KNM_STATUS_AUTH_ERROR,
                onWorker(() -> KNManager.getPolicies("127.0.0.1", port, "alice", "bob-pass")));
    }

    @Test
    public void slowAnswerIsAwaitedAndAnAnswerWithoutPoliciesIsAnError() throws Exception {
        HandshakeCertificates tls = new HandshakeCertificates.Builder()
                .heldCertificate(new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()).build();
        MockWebServer slow = new MockWebServer();
        slow.useHttps(tls.sslSocketFactory(), false);
        // Served in enqueue order: first a minimal policy whose headers are held back 4 s, so the
        // first fetch must wait that long, then a plain text body for the second fetch.
        slow.enqueue(new MockResponse().setBody("{\"policy\":{\"mobileAccessToken\":\"slow-token\"}}")
                .setHeadersDelay(4, TimeUnit.SECONDS));
        slow.enqueue(new MockResponse().setBody("SERVICE_UNAVAILABLE"));
        slow.start();
        try {
            String slowPort = String.valueOf(slow.getPort());
            assertEquals(KNManager.KNM_STATUS_OK,
                    onWorker(() -> KNManager.getPolicies("127.0.0.1", slowPort, "alice", "alice-pass")));
            assertEquals("slow-token", KNManager.getPolicies().getMobileAccessToken());
            // The text body carries no policy, and the fetch reports it as a connection error.
            assertEquals(KNManager.KNM_STATUS_CONNECTION_ERROR,
                    onWorker(() -> KNManager.getPolicies("127.0.0.1", slowPort, "alice", "alice-pass")));
        } finally {
            slow.shutdown();
        }
    }

    @Test
    public void legacyPathRetriesWithBasicAuth() throws Exception {
        server.setBasicAuth(true);
        // Runs directly on the test thread, with no looper pumping.
        assertEquals(KNManager.KNM_STATUS_OK, KNManager.getPolicies2("127.0.0.1", port, "alice", "alice-pass"));
        assertAlicePolicy();
    }

    @Test
    public void taskReadsPreferencesAndReportsStatus() throws Exception {
        // Each test gets a fresh application, so on the first run none of the connection keys are
        // set.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Each finished run adds two entries in order: "pre", then the Integer status.
        List<Object> calls = new ArrayList<>();
        ConnectToKNMServerTask.ConnectToKNMServerTaskListener listener =
                new ConnectToKNMServerTask.ConnectToKNMServerTaskListener() {
                    @Override
                    public void onPreExecute() {
                        calls.add("pre");
                    }

                    @Override
                    public void onPostExecute(Integer status) {
                        calls.add(status);
                    }
                };
        // No address or port: the task reports a connection error instead of failing.
        new ConnectToKNMServerTask(listener, prefs).execute();
        // Waits for the first run to finish before writing the keys, so only the second run sees
        // them.
        runMainLooperUntil(() -> calls.size() == 2);
        prefs.edit().putString("netManagerAddress", "127.0.0.1").putString("netManagerPort", port)
                .putString("netManagerUserName", "bob").putString("netManagerPassword", "bob-pass").commit();
        new ConnectToKNMServerTask(listener, prefs).execute();
        runMainLooperUntil(() -> calls.size() == 4);
        assertEquals(Arrays.asList("pre", KNManager.KNM_STATUS_CONNECTION_ERROR, "pre", KNManager.KNM_STATUS_OK), calls);
        // The second account's token shows that the task used the credentials from preferences.
        assertEquals("bob-token-1", KNManager.getPolicies().getMobileAccessToken());
    }
}
