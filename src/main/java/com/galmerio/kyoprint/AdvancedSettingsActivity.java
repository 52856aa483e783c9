package com.galmerio.kyoprint;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The advanced settings screen; here only its defaults.
 */
public class AdvancedSettingsActivity extends AppCompatActivity {

    /**
     * The encoding of clipboard text when the "textEncoding" preference is not set: Shift_JIS in
     * Japanese, UTF-8 elsewhere.
     */
    public static String getDefaultTextEncodingClipBoard(Context context) {
        String language = context.getResources().getConfiguration().locale.getLanguage();
        return "ja".equals(language) ? "Shift_JIS" : "UTF-8";
    }
}
