package com.galmerio.kyoprint.common;

import com.galmerio.kyoprint.knm.KNMQueue;

/**
 * App-wide state shared by the screens.
 */
public class Globals {

    // The brand of this build: 1 to 4 (2 is aQrate, 4 leaves out the cloud storage sources).
    private static int sType = 1;
    private static boolean sAnalyticsOn = true;
    // Menus show as a list when true, as a grid otherwise.
    private static boolean sListView = false;

    public static int getType() {
        return sType;
    }

    public static boolean isAnalyticsOn() {
        return sAnalyticsOn;
    }

    public static boolean isListView() {
        return sListView;
    }

    // The netManager queue that jobs go to; null when none is chosen.
    private static KNMQueue sCurrentQueue;

    public static KNMQueue getCurrentQueue() {
        return sCurrentQueue;
    }

    public static void setCurrentQueue(KNMQueue queue) {
        sCurrentQueue = queue;
    }
}
