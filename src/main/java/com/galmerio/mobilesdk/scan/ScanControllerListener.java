package com.galmerio.mobilesdk.scan;

/**
 * Lets a running scan be stopped from outside its controller.
 */
public interface ScanControllerListener {

    void cancelScanOperation();
}
