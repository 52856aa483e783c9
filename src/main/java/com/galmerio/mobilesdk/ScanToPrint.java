package com.galmerio.mobilesdk;

import android.content.Context;

import com.galmerio.mobilesdk.copy.ScanToPrintSettings;
import com.galmerio.mobilesdk.exceptions.ControllerExitException;
import com.galmerio.mobilesdk.exceptions.ControllerInitializationException;
import com.galmerio.mobilesdk.exceptions.InvalidLicenseException;
import com.galmerio.mobilesdk.scan.KmSdkScanStatus;

/**
 * The app's way to the scan-to-print (copy) controller of one printer: ScanToPrintController is
 * package-private, so the app obtains it here and runs the copy through these calls.
 */
public final class ScanToPrint {

    private final ScanToPrintController mController;

    private ScanToPrint(ScanToPrintController controller) {
        mController = controller;
    }

    /**
     * Builds the controller for the host, which runs its licence check and SDK initialisation.
     */
    public static ScanToPrint forHost(Context context, String hostname, boolean bAllowUnsecure)
            throws ControllerInitializationException, InvalidLicenseException {
        return new ScanToPrint(new ScanToPrintController(context, hostname, bAllowUnsecure));
    }

    public KmSdkScanStatus startScanToPrint(ScanToPrintSettings settings, AdvancedSettings advancedSettings) {
        return mController.startScanToPrint(settings, advancedSettings);
    }

    public int closeSession() {
        return mController.closeSession();
    }

    public void exit() throws ControllerExitException {
        mController.exit();
    }
}
