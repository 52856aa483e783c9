/*
 * Shows the scan card or, when created with the copy argument true, the copy card with a start
 * button. A tap on start checks that a real printer is chosen, then runs copy on a new thread.
 * copy opens an SDK ScanToPrint session on the printer, applies the printer's copy settings and
 * the login and accounting preferences, and turns the outcome into a message id. The UI thread
 * shows that message as a toast.
 */
package com.galmerio.kyoprint.scan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galmerio.kyoprint.MenuBaseFragment;
import com.galmerio.kyoprint.Printer;
import com.galmerio.kyoprint.R;
import com.galmerio.kyoprint.common.Globals;
import com.galmerio.kyoprint.device.SdkSettings;
import com.galmerio.mobilesdk.AdvancedSettings;
import com.galmerio.mobilesdk.ScanToPrint;
import com.galmerio.mobilesdk.copy.ScanToPrintSettings;
import com.galmerio.mobilesdk.exceptions.ControllerException;
import com.galmerio.mobilesdk.exceptions.InvalidLicenseException;
import com.galmerio.mobilesdk.scan.KmSdkScanStatus;

/**
 * The scan card, or the copy card when built with the copy flag.
 */
public class ScanMenuFragment extends MenuBaseFragment {

    public static final String TAG = "ScanMenuFragment";

    /**
     * The flag is kept in the arguments, which Android restores when it recreates the fragment,
     * rather than in a field, which would be lost.
     */
    public static ScanMenuFragment newInstance(boolean copy) {
        ScanMenuFragment fragment = new ScanMenuFragment();
        Bundle args = new Bundle();
        args.putBoolean("copy", copy);
        fragment.setArguments(args);
        return fragment;
    }

    public boolean isCopy() {
        // requireArguments throws when no arguments were set, that is, for a fragment not made by
        // newInstance.
        return requireArguments().getBoolean("copy");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scan_menu, container, false);
        ((TextView) view.findViewById(R.id.scanTitle)).setText(isCopy() ? R.string.home_copy : R.string.home_scan);
        if (isCopy()) {
            View start = view.findViewById(R.id.copyStart);
            start.setVisibility(View.VISIBLE);
            start.setOnClickListener(v -> startCopy());
        }
        return view;
    }

    /**
     * Copies on the chosen printer through its SDK. The controller talks to the printer and its
     * copy blocks until the job ends, so it runs off the UI thread.
     */
    private void startCopy() {
        final Printer printer = Globals.getCurrentPrinter();
        // A dummy printer means none is chosen, so no copy starts and the user is asked to pick a
        // device.
        if (printer.isDummy()) {
            Toast.makeText(getActivity(), R.string.select_device, Toast.LENGTH_SHORT).show();
            return;
        }
        // The application context is taken before the thread starts: the fragment may be detached
        // by the time the copy ends, and requireContext would then throw.
        final Context context = requireContext().getApplicationContext();
        new Thread(() -> {
            int error = copy(context, printer);
            // Zero means success and shows nothing; the activity check skips the toast once the
            // user has left the screen.
            if (error != 0 && getActivity() != null) {
                getActivity().runOnUiThread(() -> Toast.makeText(context, error, Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * @return the message of the failure, or 0 when the copy went through
     */
    private static int copy(Context context, Printer printer) {
        ScanToPrint controller = null;
        try {
            controller = ScanToPrint.forHost(context, printer.getIPv6Formatted(true), false);
            ScanToPrintSettings copySettings = new ScanToPrintSettings();
            SdkSettings.setCopySettings(copySettings, printer.getCopySettings());
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            AdvancedSettings advancedSettings = new AdvancedSettings();
            // Only the user-login and job-accounting switches come from preferences; the other
            // options go in as false, false, null, null and 0.
            SdkSettings.setAdvancedSettings(advancedSettings, prefs.getBoolean("userLoginSwitch", false),
                    prefs.getBoolean("jobAccountingSwitch", false), false, false, null, null, 0);
            KmSdkScanStatus status = controller.startScanToPrint(copySettings, advancedSettings);
            Log.d(TAG, "copy: " + status.name());
            // CALL_CLOSE_SESSION counts as success as well as OK; any other status gives
            // print_error.
            return status == KmSdkScanStatus.OK || status == KmSdkScanStatus.CALL_CLOSE_SESSION ? 0 : R.string.print_error;
        } catch (InvalidLicenseException e) {
            // An invalid SDK license gets its own message rather than the general print error.
            return R.string.license_error;
        } catch (ControllerException e) {
            Log.e(TAG, "copy: " + e.getMessage());
            return R.string.print_error;
        } finally {
            // controller stays null when forHost throws, so nothing is closed then. Otherwise the
            // session is closed before exit. An exit failure is only logged, so that it cannot
            // replace the result already being returned.
            if (controller != null) {
                controller.closeSession();
                try {
                    controller.exit();
                } catch (ControllerException e) {
                    Log.e(TAG, "copy exit: " + e.getMessage());
                }
            }
        }
    }
}
