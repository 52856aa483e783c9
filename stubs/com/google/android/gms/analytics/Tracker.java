// Stand-in for Google Analytics' Tracker: logs each hit (category, action, label) under the tag "Analytics".
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String mTrackingId;
    private boolean mAnonymizeIp;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setAnonymizeIp(boolean anonymize) {
        mAnonymizeIp = anonymize;
    }

    public void send(Map<String, String> hit) {
        Log.i("Analytics", mTrackingId + (mAnonymizeIp ? " (anonymous) " : " ") + hit);
    }
}
