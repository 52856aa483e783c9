package analytics;

import android.content.Context;
import android.util.Log;

/**
 * The app's analytics events. Firebase can't be had here, so each event is logged under the tag
 * "Analytics", like the Google Analytics stand-in's hits, and sent nowhere.
 */
public class FirebaseGoogleAnalytics {

    private static final String TAG = "Analytics";

    private static void sendEvent(Context context, String event) {
        Log.i(TAG, "Firebase event " + event + " from " + context.getPackageName());
    }

    public static void sendBLEBadgeAuthenticationEvent(Context context) {
        sendEvent(context, "ble_badge_authentication");
    }

    public static void sendScanAndSaveEvent(Context context) {
        sendEvent(context, "scan_and_save");
    }
}
