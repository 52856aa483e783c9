package com.galmerio.kyoprint.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * The id of this install, given to the printer as the phone's badge id. It is made on first use
 * and kept in the default shared preferences.
 */
public class UUIDController {

    private static final String PREF_UUID = "installUUID";

    public static synchronized String getUUID(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = prefs.getString(PREF_UUID, null);
        if (uuid == null) {
            // 32 hex digits, no dashes: 16 bytes once decoded.
            uuid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(PREF_UUID, uuid).apply();
        }
        return uuid;
    }
}
