package com.galmerio.mobilesdk;

import com.galmerio.mobilesdk.exceptions.KmSdkException;

/**
 * Reports the start and the failure of an SDK operation.
 */
public interface OnOperationListener {

    enum KmSdkOperation {
        PRINT
    }

    void onOperationStarted(KmSdkOperation operation);

    void onOperationException(KmSdkOperation operation, KmSdkException e);
}
