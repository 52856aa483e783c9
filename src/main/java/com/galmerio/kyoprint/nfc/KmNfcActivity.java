package com.galmerio.kyoprint.nfc;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.Tracker;

/**
 * Base of every screen activity. Each screen sends its analytics through the tracker its
 * subclass builds.
 */
public abstract class KmNfcActivity extends AppCompatActivity {

    public abstract Tracker getDefaultTracker();
}
