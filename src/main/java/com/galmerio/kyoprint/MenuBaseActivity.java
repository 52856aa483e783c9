/*
 * Routes a tapped menu icon to the next screen and serves as the base activity for menu screens.
 * onCreate initialises Globals, records the app's files directory and installs the home toolbar;
 * initToolbar can later reinstall it with a title and a home-style up icon. switchToMenu maps an
 * icon resource id to a numeric position and sends an analytics event when analytics is on. It
 * then starts the fax menu for positions 12 and 13, unless a preference switch blocks it, or the
 * print menu for other positions. The toolbar's home button leads back into switchToMenu, and the
 * analytics tracker is created lazily and cached in mTracker.
 */
package com.galmerio.kyoprint;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.snackbar.Snackbar;
import com.galmerio.kyoprint.common.Defines;
import com.galmerio.kyoprint.common.Globals;
import com.galmerio.kyoprint.fax.FaxMenuActivity;
import com.galmerio.kyoprint.nfc.KmNfcActivity;
import com.galmerio.kyoprint.print.PrintMenuActivity;
import com.galmerio.kyoprint.utils.Common;

public abstract class MenuBaseActivity extends KmNfcActivity {

    /**
     * Lazily built tracker, shared by switchToMenu and getDefaultTracker; it stays null until
     * first needed, and stays null if Globals.getType matches no case.
     */
    private Tracker mTracker = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, so subclass code that follows their own super.onCreate
        // call finds Globals initialised and DATA_FILES_DIR set.
        Globals.init(this);
        // The trailing slash lets a bare file name be appended to DATA_FILES_DIR; being static,
        // the path set here is seen by every later reader.
        Defines.DATA_FILES_DIR = getFilesDir() + "/";

        // A layout without a home toolbar skips action-bar setup entirely; zero absolute insets
        // remove the toolbar's default start and end padding.
        Toolbar toolbar = findViewById(R.id.toolbar_home);
        if (toolbar != null) {
            toolbar.setContentInsetsAbsolute(0, 0);
            setSupportActionBar(toolbar);
        }
    }

    /**
     * icon is a drawable resource id. The home icon navigates up to KyoPrint; each other known
     * icon yields a position and an analytics label. Unknown icons keep position -1, still log
     * "Nothing is selected" when analytics is on, and open nothing.
     */
    public void switchToMenu(int icon) {
        Intent activity;
        int menu_position = -1;
        String action = "Nothing is selected";

        // navigateUpTo returns to KyoPrint in the back stack rather than pushing a new copy, and
        // no analytics event is sent for the home icon.
        if (icon == R.drawable.ico_base_home_01) {
            activity = new Intent(this, KyoPrint.class);
            navigateUpTo(activity);
        } else {
            if (icon == R.drawable.ico_top_document_01) {
                menu_position = 0;
                action = "Document is selected";
            } else if (icon == R.drawable.ico_top_photo_01) {
                menu_position = 1;
                action = "Photo is selected";
            } else if (icon == R.drawable.ico_top_clipped_01) {
                menu_position = 2;
                action = "Clipboard is selected";
            } else if (icon == R.drawable.ico_top_web_01) {
                menu_position = 3;
                action = "Web is selected";
            } else if (icon == R.drawable.ico_top_camera_01) {
                menu_position = 4;
                action = "Camera is selected";
            } else if (icon == R.drawable.ico_list_drive) {
                menu_position = 5;
                action = "Drive is selected";
            } else if (icon == R.drawable.ico_list_dropbox) {
                menu_position = 6;
                action = "Dropbox is selected";
            } else if (icon == R.drawable.ico_list_evernote) {
                menu_position = 7;
                action = "Evernote is selected";
            } else if (icon == R.drawable.ico_list_onedrive) {
                menu_position = 8;
                action = "OneDrive is selected";
            } else if (icon == R.drawable.ico_top_sharedfolder_01) {
                menu_position = 9;
                action = "Shared Folder is selected";
            } else if (icon == R.drawable.ico_top_qrcode_01) {
                menu_position = 10;
                action = "QR Code is selected";
            } else if (icon == R.drawable.ico_base_scanner_01) {
                // 101 lies outside the 0 to 14 range used by the print and fax menus, so the
                // scanner icon is logged but starts no activity here.
                menu_position = 101;
                action = "Scan is selected";
            } else if (icon == R.drawable.ico_top_snapnprint_01) {
                menu_position = 11;
                action = "Snap and Print is selected";
            } else if (icon == R.drawable.ico_top_fax_01) {
                menu_position = 12;
                action = "Scan to Fax is selected";
            } else if (icon == R.drawable.ico_top_fax_notif_00) {
                menu_position = 13;
                action = "Fax Notifications is selected";
            } else if (icon == R.drawable.ico_top_badgeauth_01){
                menu_position = 14;
                action = "BLE is selected";
            }

            //Send Google analytics event
            if (Globals.isAnalyticsOn()) {
                // The tracker is fetched once and then reused; getDefaultTracker can still return
                // null for an unmatched type, hence the second check.
                if (mTracker == null) {
                    mTracker = getDefaultTracker();
                }
                if (mTracker != null) {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Top Menu")
                            .setAction(action)
                            .build());
                }
            }

            // Example: the camera icon gives position 4, which is not 12, 13 or 101, so
            // PrintMenuActivity starts with extra "print-menu" set to 4.
            if (menu_position != -1) {
                // Positions 12 and 13 open the fax menu. They are blocked with a snackbar when the
                // netManager or Galmerio Cloud Print preference switch is on, and netManager is
                // checked first.
                if (menu_position == 12 || menu_position == 13) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                    boolean isNetManager = sharedPref.getBoolean("netManagerSwitch", false);
                    boolean isKCP = sharedPref.getBoolean("galmerioCloudPrintSwitch", false);
                    if (isNetManager) {
                        String message = getString(R.string.feature_not_available);

                        // feature_not_available is a format string whose placeholder takes a
                        // product name picked by Globals.getType; only type 2 gets the first
                        // wording.
                        if (Globals.getType() == 2) {
                            // aQrate
                            message = String.format(message, getString(R.string.aQrate));
                        } else {
                            // netManager
                            message = String.format(message, getString(R.string.net_manager));
                        }
                        // Anchored on the home toolbar view; setGestureInsetBottomIgnored(true)
                        // stops the snackbar from being lifted above the system gesture area.
                        Snackbar.make(findViewById(R.id.toolbar_home), message, Snackbar.LENGTH_LONG)
                                .setGestureInsetBottomIgnored(true)
                                .show();
                    } else if (isKCP) {
                        Common.showSnackBar(String.format(getString(R.string.feature_not_available), getString(R.string.galmerio_cloud_print_scan)), findViewById(R.id.toolbar_home));
                    }
                    else {
                        // The position travels as extra "fax-menu", so the fax menu receives 12 or
                        // 13 and can tell which icon was tapped.
                        activity = new Intent(this, FaxMenuActivity.class);
                        activity.putExtra("fax-menu", menu_position);
                        startActivity(activity);
                    }
                } else if (menu_position != 101) {
                    activity = new Intent(this, PrintMenuActivity.class);
                    activity.putExtra("print-menu", menu_position);
                    startActivity(activity);
                }
            }
        }
    }

    /**
     * Replaces the action bar with the home toolbar and swaps the up arrow for the home icon, so
     * tapping it reaches switchToMenu via onOptionsItemSelected and goes home.
     */
    public void initToolbar(String title) {
        setSupportActionBar(findViewById(R.id.toolbar_home));
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ico_base_home_01);
        }
    }

    /**
     * The toolbar's home icon goes back to the home screen.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            switchToMenu(R.drawable.ico_base_home_01);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Synchronized so concurrent callers cannot each create a tracker. The first call builds it
     * from the GoogleAnalytics singleton for the application context, with the id chosen by
     * Globals.getType for types 1 to 3. Any other type leaves mTracker null, so a later call tries
     * again. IP anonymisation is switched on once, when the tracker is created.
     */
    @Override
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(getApplicationContext());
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
