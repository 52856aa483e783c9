/*
 * Robolectric tests of the Start button on the KyoPrint home screen's copy card. With a printer
 * chosen it stops at the licence error, and with none it asks for a device. pressStart opens the
 * card, presses Start and idles the main looper until a toast appears. After each test
 * resetGlobals clears the Globals statics that the tests set, so the next one starts without an
 * app context or a current printer.
 */
package com.galmerio.kyoprint.scan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.widget.LinearLayout;

import com.galmerio.kyoprint.KyoPrint;
import com.galmerio.kyoprint.Printer;
import com.galmerio.kyoprint.R;
import com.galmerio.kyoprint.common.Globals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedList;

@RunWith(RobolectricTestRunner.class)
public class CopyCardTest {

    @After
    public void resetGlobals() {
        // The statics outlive the test, and the two tests need opposite states in either run
        // order.
        ReflectionHelpers.setStaticField(Globals.class, "sAppContext", null);
        ReflectionHelpers.setStaticField(Globals.class, "sCurrentPrinter", null);
        ReflectionHelpers.setStaticField(Globals.class, "sRecentPrinters", new LinkedList<Printer>());
    }

    /** Opens the copy card from the home screen, presses Start and returns the message shown. */
    private String pressStart() {
        KyoPrint activity = Robolectric.buildActivity(KyoPrint.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((LinearLayout) activity.findViewById(R.id.homeCards)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.copyStart).performClick();
        long end = SystemClock.uptimeMillis() + 5000;
        // Idles the main looper until a toast appears, so a result posted from another thread is
        // delivered.
        while (ShadowToast.getTextOfLatestToast() == null && SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void startWithAPrinterChosenStopsAtTheLicenceCheck() {
        // Sets up Globals with the app context and then chooses a printer, so Start gets past the
        // device check.
        Globals.init(RuntimeEnvironment.getApplication());
        Globals.setCurrentPrinter(new Printer("Office MFP", "127.0.0.1", "PRN-1", true, false));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.license_error), pressStart());
    }

    @Test
    public void startWithNoPrinterChosenAsksForADevice() {
        // No printer is chosen here, because resetGlobals cleared it after the other test.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.select_device), pressStart());
    }
}
