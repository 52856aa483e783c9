package com.galmerio.mobilesdk.exceptions;

import com.galmerio.mobilesdk.scan.KmSdkScanStatus;

/**
 * The SDK could not create the controller's device handle.
 */
public class ControllerInitializationException extends ControllerException {

    public ControllerInitializationException() {
        super(KmSdkScanStatus.INTERNAL_ERROR.getValue(), "Controller initialization failed");
    }
}
