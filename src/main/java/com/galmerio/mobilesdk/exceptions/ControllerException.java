package com.galmerio.mobilesdk.exceptions;

/**
 * A device controller call failed; the code is the device or SDK status.
 */
public class ControllerException extends KmSdkException {

    public ControllerException(int code, String message) {
        super(code, message);
    }
}
