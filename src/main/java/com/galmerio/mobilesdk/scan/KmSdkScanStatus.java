package com.galmerio.mobilesdk.scan;

/**
 * Result of a scan or copy. The first seven carry the device's result numbers, so a device code
 * converts with getEnum; CONNECTION_ERROR and INVALID_PARAMETER are the SDK's own.
 */
public enum KmSdkScanStatus {
    OK(0), INTERNAL_ERROR(1), JOB_CANCELED_ERROR(2), PREPARING_NOW(3), CALL_CLOSE_SESSION(4),
    SET_NEXT_ORIGINAL(5), CALL_START_NEXT_SCAN(6), CONNECTION_ERROR(7), INVALID_PARAMETER(8);

    private final int mValue;

    KmSdkScanStatus(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * An unknown code reads as INTERNAL_ERROR, never null.
     */
    public static KmSdkScanStatus getEnum(int value) {
        for (KmSdkScanStatus status : values()) {
            if (status.mValue == value) {
                return status;
            }
        }
        return INTERNAL_ERROR;
    }
}
