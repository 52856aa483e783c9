/*
 * Holds SDK status codes; each constant keeps the int it was declared with, returned by getValue.
 */
package com.galmerio.mobilesdk;

/**
 * SDK-wide status codes.
 */
public enum KmSdkStatus {
    INVALID_LICENSE(1);

    private final int mValue;

    KmSdkStatus(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
