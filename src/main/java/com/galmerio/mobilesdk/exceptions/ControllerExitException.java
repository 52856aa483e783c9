package com.galmerio.mobilesdk.exceptions;

import com.galmerio.mobilesdk.scan.KmSdkScanStatus;

/**
 * The controller had no device handle left to release.
 */
public class ControllerExitException extends ControllerException {

    public ControllerExitException() {
        super(KmSdkScanStatus.INTERNAL_ERROR.getValue(), "Controller exit failed");
    }
}
