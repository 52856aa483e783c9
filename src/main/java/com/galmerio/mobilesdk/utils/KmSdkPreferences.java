package com.galmerio.mobilesdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own private settings.
 */
public class KmSdkPreferences {

    static final String PREFS_NAME = "KmSdkPreferences";
    static final String KEY_LICENSE = "license_key";

    private final SharedPreferences mPreferences;

    public KmSdkPreferences(Context context) {
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the SDK licence key, or null when none is set
     */
    public String getLicenseKey() {
        return mPreferences.getString(KEY_LICENSE, null);
    }
}
