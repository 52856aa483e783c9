package com.galmerio.kyoprint.utils;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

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
}
