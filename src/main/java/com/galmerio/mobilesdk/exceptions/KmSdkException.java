package com.galmerio.mobilesdk.exceptions;

/**
 * The SDK's shared error: a result code and a message. Operation listeners receive it.
 */
public class KmSdkException extends Exception {
    private final int mCode;

    public KmSdkException(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getErrorCode() {
        return mCode;
    }
}
