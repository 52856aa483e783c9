package com.galmerio.mobilesdk.exceptions;

/**
 * The SDK's licence check refused the key.
 */
public class InvalidLicenseException extends ControllerException {

    public InvalidLicenseException(int code, String message) {
        super(code, message);
    }
}
