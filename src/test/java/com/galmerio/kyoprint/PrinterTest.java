/*
 * Checks how Printer and the Globals printer state behave under Robolectric. One test reads a
 * device's host name over SNMP from a local StandinPrinter, another reads the A3 flag given to the
 * constructor, and a third covers the recent-printer list that Globals.setCurrentPrinter keeps and
 * Globals.init restores. The @After method puts back the SNMP port and every Globals static that
 * the tests change, so each test starts from the same static state.
 */
package com.galmerio.kyoprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.robolectric.RuntimeEnvironment;

import com.galmerio.kyoprint.common.Globals;
import com.galmerio.snmpv1.KxSnmpDiscover;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedList;

import standin.printer.StandinPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    @After
    public void reset() {
        // Puts back the standard SNMP port 161, because the host-name test points KxSnmpDiscover
        // at the device's own port.
        KxSnmpDiscover.sPort = 161;
        // Clearing sAppContext makes the next Globals.init load state again, as the restart step
        // in the recent-list test also does. The recent list gets a fresh empty LinkedList rather
        // than null.
        ReflectionHelpers.setStaticField(Globals.class, "sAppContext", null);
        ReflectionHelpers.setStaticField(Globals.class, "sCurrentPrinter", null);
        ReflectionHelpers.setStaticField(Globals.class, "sRecentPrinters", new LinkedList<Printer>());
    }

    @Test
    public void hostNameComesFromTheDeviceBySnmp() throws Exception {
        StandinPrinter device = new StandinPrinter("PRN-4F-EAST", "Ready", null);
        device.start(0, 0);
        try {
            KxSnmpDiscover.sPort = device.snmpPort();
            Activity activity = Robolectric.setupActivity(Activity.class);
            Printer printer = new Printer("Model", "127.0.0.1", "", true, false);
            assertEquals("PRN-4F-EAST", Printer.getDeviceHostName(printer, activity));
            // A Printer built with no arguments has no address, and the lookup gives null.
            assertNull(Printer.getDeviceHostName(new Printer(), activity));
        } finally {
            device.stop();
        }
        // No agent answers: null after the timeout.
        Activity activity = Robolectric.setupActivity(Activity.class);
        assertNull(Printer.getDeviceHostName(new Printer("Model", "127.0.0.1", "", true, false), activity, 300));
    }

    @Test
    public void anA3PrinterSaysItIsOne() {
        assertTrue(new Printer("Model", "10.0.0.1", "H1", true, true).isA3Device());
        assertFalse(new Printer("Model", "10.0.0.2", "H2", true, false).isA3Device());
    }

    @Test
    public void recentListKeepsTenByHostNameAndSurvivesARestart() {
        Globals.init(RuntimeEnvironment.getApplication());
        // Before any printer is chosen, init supplies a dummy current printer rather than null.
        assertTrue(Globals.getCurrentPrinter().isDummy());
        // Eleven printers with host names H0 to H10 overflow the ten-entry list. The oldest, H0,
        // drops off the end, leaving H10 first and H1 last.
        for (int i = 0; i < 11; i++) {
            Globals.setCurrentPrinter(new Printer("P" + i, "10.0.0." + i, "H" + i, true, false));
        }
        LinkedList<Printer> recents = Globals.getRecentPrinters();
        assertEquals(10, recents.size());
        assertEquals("H10", recents.getFirst().getHostName());
        assertEquals("H1", recents.getLast().getHostName());

        // Same host name at a new address: moved to the front, not added.
        Printer moved = new Printer("P3", "10.0.1.3", "H3", true, false);
        Globals.setCurrentPrinter(moved);
        assertEquals(10, recents.size());
        assertSame(moved, recents.getFirst());
        assertEquals(1, recents.stream().filter(p -> p.getHostName().equals("H3")).count());

        // A printer without an address stays out of the list.
        Globals.setCurrentPrinter(new Printer());
        assertSame(moved, recents.getFirst());

        // The moved printer is made current again as the state to survive. Clearing sAppContext
        // then makes init read the saved state, as on a restart.
        Globals.setCurrentPrinter(moved);
        ReflectionHelpers.setStaticField(Globals.class, "sAppContext", null);
        Globals.init(RuntimeEnvironment.getApplication());
        assertEquals("10.0.1.3", Globals.getCurrentPrinter().getIP());
        assertEquals(10, Globals.getRecentPrinters().size());
        assertEquals("H3", Globals.getRecentPrinters().getFirst().getHostName());
    }
}
