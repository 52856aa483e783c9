/*
 * Robolectric tests of the home screen: each test starts KyoPrint, drives it by clicking cards,
 * list items or switchToMenu, and checks the fragments found by tag, the intents the shadow
 * activity recorded, the Analytics log lines or the snackbar text. The Globals static fields sType
 * and sListView are written by reflection in some tests, and resetGlobals puts them back to 1 and
 * false after every test so a later test does not inherit them. printMenu lays out the print list
 * itself, since view holders exist only for laid-out items.
 */
package com.galmerio.kyoprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galmerio.kyoprint.common.Globals;
import com.galmerio.kyoprint.fax.FaxMenuActivity;
import com.galmerio.kyoprint.fax.FaxMenuFragment;
import com.galmerio.kyoprint.print.PrintMenuActivity;
import com.galmerio.kyoprint.print.PrintMenuFragment;
import com.galmerio.kyoprint.scan.ScanMenuFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @After
    public void resetGlobals() {
        // Static fields outlive the test method in the same class loader, so values set here would
        // otherwise reach the next test's activity.
        ReflectionHelpers.setStaticField(Globals.class, "sType", 1);
        ReflectionHelpers.setStaticField(Globals.class, "sListView", false);
    }

    private KyoPrint start() {
        KyoPrint activity = Robolectric.buildActivity(KyoPrint.class).setup().get();
        // The first fragment transactions are posted, so the looper is drained before any fragment
        // is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private RecyclerView printMenu(KyoPrint activity) {
        Fragment menu = activity.getSupportFragmentManager().findFragmentByTag(PrintMenuFragment.TAG);
        assertTrue(menu instanceof PrintMenuFragment);
        RecyclerView list = menu.getView().findViewById(R.id.print_main_list);
        // An exact 1080×4000 size lays out enough rows that findViewHolderForAdapterPosition
        // returns holders for the positions the tests read (up to 5) instead of null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private void chooseCard(KyoPrint activity, int index) {
        LinearLayout cards = activity.findViewById(R.id.homeCards);
        // The index is the child's position inside homeCards; the tests use 1 for scan, 2 for copy
        // and 3 for fax.
        cards.getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensOnThePrintCardWithItsSourcesInScreenOrder() {
        RecyclerView list = printMenu(start());
        // With sType 1 and grid view the print menu has 13 sources, the first titled Documents.
        assertEquals(13, list.getAdapter().getItemCount());
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        TextView first = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.menuTitle);
        assertEquals("Documents", first.getText().toString());

        // start() builds a new activity, which reads the changed statics: sType 4 with list view
        // gives 9 sources in a non-grid layout.
        ReflectionHelpers.setStaticField(Globals.class, "sType", 4);
        ReflectionHelpers.setStaticField(Globals.class, "sListView", true);
        list = printMenu(start());
        assertEquals(9, list.getAdapter().getItemCount());
        assertTrue(!(list.getLayoutManager() instanceof GridLayoutManager));
        TextView sixth = list.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.menuTitle);
        assertEquals("Shared folder", sixth.getText().toString());
    }

    @Test
    public void choosingACardShowsItsMenuInTheDetailFrame() {
        KyoPrint activity = start();
        chooseCard(activity, 1);
        ScanMenuFragment scan = (ScanMenuFragment) activity.getSupportFragmentManager().findFragmentByTag(ScanMenuFragment.TAG);
        // Cards 1 and 2 both show a ScanMenuFragment under the same tag; only isCopy tells them
        // apart.
        assertTrue(!scan.isCopy());
        chooseCard(activity, 2);
        ScanMenuFragment copy = (ScanMenuFragment) activity.getSupportFragmentManager().findFragmentByTag(ScanMenuFragment.TAG);
        assertTrue(copy.isCopy());
        chooseCard(activity, 3);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(FaxMenuFragment.TAG));
        assertNotNull(activity.findViewById(R.id.frameLayout));
    }

    @Test
    public void tappingASourceOpensItsScreenAndLogsTheEvent() {
        ShadowLog.clear();
        KyoPrint activity = start();
        RecyclerView list = printMenu(activity);
        // Position 3 opens PrintMenuActivity with print-menu extra 3 and logs the Web selection
        // under the Analytics tag.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrintMenuActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("print-menu", -1));
        boolean logged = ShadowLog.getLogsForTag("Analytics").stream()
                .anyMatch(l -> l.msg.contains("category=Top Menu") && l.msg.contains("action=Web is selected"));
        assertTrue(logged);
    }

    @Test
    public void scanToFaxIsRefusedWhileNetManagerOrCloudPrintIsOn() {
        // With both switches on, the netManager message is the one shown.
        assertEquals("This feature is not available while netManager is on.", refusal(true, true, R.drawable.ico_top_fax_01));
        assertEquals("This feature is not available while Cloud Print and Scan is on.", refusal(false, true, R.drawable.ico_top_fax_notif_00));
        // With sType 2 the netManager refusal names aQrate instead.
        ReflectionHelpers.setStaticField(Globals.class, "sType", 2);
        assertEquals("This feature is not available while aQrate is on.", refusal(true, false, R.drawable.ico_top_fax_01));

        // refusal() cleared the preferences, so both switches are off here and the same fax icon
        // starts FaxMenuActivity with fax-menu 13.
        KyoPrint activity = start();
        activity.switchToMenu(R.drawable.ico_top_fax_notif_00);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FaxMenuActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(13, started.getIntExtra("fax-menu", -1));
    }

    /**
     * Sets both switches in the default shared preferences, taps the menu icon, asserts nothing
     * was started and returns the snackbar text.
     */
    private String refusal(boolean netManager, boolean cloudPrint, int icon) {
        KyoPrint activity = start();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("netManagerSwitch", netManager).putBoolean("galmerioCloudPrintSwitch", cloudPrint).commit();
        activity.switchToMenu(icon);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Clearing before returning keeps the stored switches from reaching the next activity the
        // test starts.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text.getText().toString();
    }

    /** Records where the screen navigates up to: the framework's navigation is not run here. */
    public static class UpRecordingFaxMenu extends FaxMenuActivity {
        /**
         * Set by navigateUpTo; stays null if the home item never reaches it.
         */
        Intent up;

        @Override
        public boolean navigateUpTo(Intent upIntent) {
            up = upIntent;
            // Returns true without calling super, so the recorded intent can be checked while the
            // activity stays open.
            return true;
        }
    }

    @Test
    public void theHomeIconOfAMenuScreenGoesBackToTheHomeScreen() {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), UpRecordingFaxMenu.class).putExtra("fax-menu", 12);
        UpRecordingFaxMenu fax = Robolectric.buildActivity(UpRecordingFaxMenu.class, intent).setup().get();
        // Simulates a tap on the action bar's home item, which the screen is expected to answer by
        // navigating up to KyoPrint.
        shadowOf(fax).clickMenuItem(android.R.id.home);
        assertEquals(KyoPrint.class.getName(), fax.up.getComponent().getClassName());
    }
}
