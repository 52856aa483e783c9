/*
 * Shows one menu card's detail by placing a menu fragment chosen from the card's icon into
 * R.id.frameLayout. onCreate reads the "itemIDs" argument, looks the card up in MenuItem.MENU_MAP
 * and, when analytics is on, prepares a tracker. onCreateView inflates a frame layout and, on
 * first creation only, swaps in a print, scan, copy or fax menu fragment through the activity's
 * fragment manager. Scan and copy share one "ScanMenuFragment" tag, so an existing instance under
 * that tag is removed before the new one is added.
 */
package com.galmerio.kyoprint;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.galmerio.kyoprint.common.Globals;
import com.galmerio.kyoprint.fax.FaxMenuFragment;
import com.galmerio.kyoprint.items.MenuItem;
import com.galmerio.kyoprint.print.PrintMenuFragment;
import com.galmerio.kyoprint.scan.ScanMenuFragment;

// A fragment representing a single card detail screen.
public class MenuItemDetailFragment extends Fragment {
    public static final String TAG = "MenuItemDetailFragment";

    // Card for this fragment.
    private MenuItem mItem;
    /**
     * Set in onCreate only when analytics is on; otherwise getDefaultTracker builds it on demand.
     */
    private Tracker mTracker = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments().containsKey("itemIDs")) {
            // Load the card specified by the fragment arguments.

            if (Globals.isAnalyticsOn()) {
                // Obtain the shared Tracker instance.
                mTracker = getDefaultTracker();
            }
            // Lookup by string id; an id missing from MENU_MAP leaves mItem null, and onCreateView
            // then adds no menu fragment.
            mItem = MenuItem.MENU_MAP.get(getArguments().getString("itemIDs"));

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.frame, container, false);

        // savedInstanceState is null only on first creation; on recreation the fragment manager
        // restores the fragment added earlier, and adding it again would duplicate it.
        if (mItem != null && savedInstanceState == null) {
            Fragment newFrag = null;
            String tag = "";
            // The activity's manager is used, so the new fragment is registered under tag at
            // activity level, where findFragmentByTag below looks for it.
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            if (mItem.getIcon() == R.drawable.ico_base_printer_01) {
                // PrintMenuFragment
                tag = PrintMenuFragment.TAG;
                // Passes 3 and the global list-view flag; the fax branch passes the same pair to
                // its menu.
                newFrag = PrintMenuFragment.newInstance(3, Globals.isListView());
            } else if (mItem.getIcon() == R.drawable.ico_base_scanner_01) {
                // ScanMenuFragment
                tag = "ScanMenuFragment";
                // The old fragment is removed before the replace so that only one fragment holds
                // the "ScanMenuFragment" tag; commitAllowingStateLoss avoids an exception if state
                // is already saved.
                ScanMenuFragment scanMenuFragment = (ScanMenuFragment) getActivity().getSupportFragmentManager().findFragmentByTag(tag);

                if (scanMenuFragment != null) {
                    getParentFragmentManager().beginTransaction().remove(scanMenuFragment).commitAllowingStateLoss();
                }
                newFrag = ScanMenuFragment.newInstance(false);
            } else if (mItem.getIcon() == R.drawable.ico_base_copy_01) {
                // CopyMenuFragment
                tag = "ScanMenuFragment";
                ScanMenuFragment copyMenuFragment = (ScanMenuFragment) getActivity().getSupportFragmentManager().findFragmentByTag(tag);

                if (copyMenuFragment != null) {
                    getParentFragmentManager().beginTransaction().remove(copyMenuFragment).commitAllowingStateLoss();
                }
                // true selects copy mode; the scan branch passes false, which is the only
                // difference between the two branches.
                newFrag = ScanMenuFragment.newInstance(true);
            } else if (mItem.getIcon() == R.drawable.ico_base_fax_01) {
                //FaxMenuFragment
                tag = "FaxMenuFragment";
                newFrag = FaxMenuFragment.newInstance(3, Globals.isListView());
            }

            // replace removes whatever sits in R.id.frameLayout and adds newFrag under tag; commit
            // is asynchronous and runs after this method returns.
            fragmentTransaction.replace(R.id.frameLayout, newFrag, tag);
            fragmentTransaction.commit();
        }
        return rootView;
    }

    /**
     * Lazy, synchronized creation using the fragment's context; types outside 1 to 3 leave the
     * tracker null, so the next call tries again.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(getContext());
            switch (Globals.getType()) {
                case 1:
                    mTracker = analytics.newTracker("UA-XXXXXXXX-15");
                    break;

                case 2:
                    mTracker = analytics.newTracker("UA-XXXXXXXX-16");
                    break;
                case 3:
                    mTracker = analytics.newTracker("UA-XXXXXXXX-20");
            }

            if (mTracker != null) {
                mTracker.setAnonymizeIp(true);
            }
        }

        return mTracker;
    }
}
