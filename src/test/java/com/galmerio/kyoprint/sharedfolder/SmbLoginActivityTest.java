/*
 * Robolectric tests of SmbLoginActivity against the "kyoshare" share on a local SMB server. The
 * activity is reached through the print-menu form or started directly with share extras. While
 * SmbLoginFragment is attached, the sign-in is still running, and awaitResult waits for it to go.
 * On success the activity finishes with RESULT_OK. On failure it stays open with RESULT_CANCELED,
 * shows its message and leaves Sign in enabled.
 */
package com.galmerio.kyoprint.sharedfolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.galmerio.kyoprint.R;
import com.galmerio.kyoprint.print.PrintMenuActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Signs in to the "kyoshare" share of the Samba server that start-samba.sh runs on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SmbLoginActivityTest {

    @BeforeClass
    public static void startSamba() throws Exception {
        // Runs once for the whole class, and the script must exit with 0, so every test fails if
        // the server does not start.
        Process start = new ProcessBuilder("bash", "src/test/resources/smb/start-samba.sh").inheritIO().start();
        assertEquals(0, start.waitFor());
    }

    /**
     * Extras for user kyosmb on localhost with an empty domain and "scans" as the input path; only
     * the password and the share path vary.
     */
    private static Intent share(String password, String path) {
        return new Intent(RuntimeEnvironment.getApplication(), SmbLoginActivity.class)
                .putExtra("host", "localhost").putExtra("path", path).putExtra("userName", "kyosmb")
                .putExtra("password", password).putExtra("domain", "").putExtra("inputPath", "scans");
    }

    /** Waits for the sign-in that the activity runs to report its result. */
    private static SmbLoginActivity awaitResult(SmbLoginActivity activity) throws InterruptedException {
        // Polls every 50 ms for up to 30 seconds; do-while idles at least once so the sign-in
        // started during setup can report.
        long end = System.currentTimeMillis() + 30000;
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while (activity.getSupportFragmentManager().findFragmentByTag(SmbLoginFragment.TAG) != null
                && System.currentTimeMillis() < end);
        // Returns whether or not the deadline passed, and the callers' assertions then catch a
        // sign-in that never ended.
        return activity;
    }

    private static void assertFailed(SmbLoginActivity activity, int message) {
        // A failed sign-in keeps the activity open with a cancelled result, its message shown and
        // Sign in usable again.
        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        TextView text = activity.findViewById(R.id.smbMessage);
        assertEquals(activity.getString(message), text.getText().toString());
        assertTrue(activity.findViewById(R.id.smbSignIn).isEnabled());
    }

    @Test
    public void printMenuFormSignsInAndReturnsOk() throws Exception {
        PrintMenuActivity menu = Robolectric.buildActivity(PrintMenuActivity.class,
                new Intent().putExtra("print-menu", 9)).setup().get();
        // print-menu 9 hands over to SmbLoginActivity and closes the menu.
        assertTrue(menu.isFinishing());
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(SmbLoginActivity.class.getName(), started.getComponent().getClassName());

        SmbLoginActivity activity = Robolectric.buildActivity(SmbLoginActivity.class, started).setup().get();
        ((EditText) activity.findViewById(R.id.smbHost)).setText("localhost");
        ((EditText) activity.findViewById(R.id.smbPath)).setText("kyoshare\\scans");
        ((EditText) activity.findViewById(R.id.smbUserName)).setText("kyosmb");
        ((EditText) activity.findViewById(R.id.smbPassword)).setText("kyo-secret1");
        activity.findViewById(R.id.smbSignIn).performClick();
        awaitResult(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void sharedFolderExtrasSignInAndKeepTheInputPath() throws Exception {
        SmbLoginActivity activity = awaitResult(Robolectric.buildActivity(SmbLoginActivity.class,
                share("kyo-secret1", "kyoshare")).setup().get());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The inputPath extra is saved under INPUT_PATH in the SMB preferences.
        assertEquals("scans", activity.getSharedPreferences(Smb.SMB_PREFERENCES, Context.MODE_PRIVATE)
                .getString("INPUT_PATH", null));
    }

    @Test
    public void wrongPasswordFailsWithItsMessage() throws Exception {
        assertFailed(awaitResult(Robolectric.buildActivity(SmbLoginActivity.class,
                share("wrong", "kyoshare")).setup().get()), R.string.smb_error_logon);
    }

    @Test
    public void missingShareFailsWithItsMessage() throws Exception {
        assertFailed(awaitResult(Robolectric.buildActivity(SmbLoginActivity.class,
                share("kyo-secret1", "noshare")).setup().get()), R.string.smb_error_no_share);
        // A path without a share name opens no share.
        assertFailed(awaitResult(Robolectric.buildActivity(SmbLoginActivity.class,
                share("kyo-secret1", "")).setup().get()), R.string.smb_error_no_share);
    }
}
