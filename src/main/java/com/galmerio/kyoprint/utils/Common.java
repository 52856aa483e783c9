package com.galmerio.kyoprint.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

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
