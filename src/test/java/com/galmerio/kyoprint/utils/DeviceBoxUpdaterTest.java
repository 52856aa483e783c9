/*
 * Robolectric test of the device box at the top of PrintMenuActivity, checking which of three
 * things it shows. A chosen printer shows its name and IP. With cloud printing on, the cloud label
 * shows and the IP is hidden, even with net manager on. After new DeviceBoxUpdater(true), the
 * chosen queue's name shows, or the select-queue prompt when none is chosen. DeviceBoxUpdater's
 * constructor changes what later updateDeviceBox calls show, so reset builds one with false to
 * undo the test's true.
 */
package com.galmerio.kyoprint.utils;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.galmerio.kyoprint.Printer;
import com.galmerio.kyoprint.R;
import com.galmerio.kyoprint.common.Globals;
import com.galmerio.kyoprint.knm.KNMQueue;
import com.galmerio.kyoprint.print.PrintMenuActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedList;

@RunWith(RobolectricTestRunner.class)
public class DeviceBoxUpdaterTest {

    @After
    public void reset() {
        // The instance is not kept; it is built only to restore the state that the true
        // constructor set.
        new DeviceBoxUpdater(false);
        Globals.setCurrentQueue(null);
        ReflectionHelpers.setStaticField(Globals.class, "sAppContext", null);
        ReflectionHelpers.setStaticField(Globals.class, "sCurrentPrinter", null);
        ReflectionHelpers.setStaticField(Globals.class, "sRecentPrinters", new LinkedList<Printer>());
    }

    @Test
    public void deviceBoxShowsQueueThenCloudThenPrinter() {
        Globals.init(RuntimeEnvironment.getApplication());
        Globals.setCurrentPrinter(new Printer("Office MFP", "127.0.0.1", "PRN-1", true, false));
        // The activity is created after the printer is chosen, so its first device box shows that
        // printer.
        ActivityController<PrintMenuActivity> controller = Robolectric.buildActivity(PrintMenuActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PrintMenuActivity.class)).create().start().resume();
        PrintMenuActivity activity = controller.get();
        TextView name = activity.findViewById(R.id.deviceName);
        TextView ip = activity.findViewById(R.id.deviceIP);
        assertEquals("Office MFP", name.getText().toString());
        assertEquals(View.VISIBLE, ip.getVisibility());
        assertEquals("127.0.0.1", ip.getText().toString());

        // Both switches are on, and the cloud label still wins over net manager.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("galmerioCloudPrintSwitch", true).putBoolean("netManagerSwitch", true).commit();
        DeviceBoxUpdater.updateDeviceBox(activity);
        assertEquals(activity.getString(R.string.galmerio_cloud_print_scan), name.getText().toString());
        assertEquals(View.GONE, ip.getVisibility());

        // After the true constructor, the queue takes precedence over the cloud label.
        new DeviceBoxUpdater(true);
        DeviceBoxUpdater.updateDeviceBox(activity);
        assertEquals(activity.getString(R.string.select_queue), name.getText().toString());
        // Once a queue is chosen, its name replaces the prompt.
        Globals.setCurrentQueue(new KNMQueue("Floor 4", "127.0.0.1"));
        DeviceBoxUpdater.updateDeviceBox(activity);
        assertEquals("Floor 4", name.getText().toString());
    }
}
