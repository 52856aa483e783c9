package com.galmerio.mobilesdk.print;

import com.galmerio.mobilesdk.OnOperationListener;

/**
 * Listener of a print job: started and failed through OnOperationListener, plus the end.
 */
public interface OnPrintListener extends OnOperationListener {
    void onPrintFinished();
}
