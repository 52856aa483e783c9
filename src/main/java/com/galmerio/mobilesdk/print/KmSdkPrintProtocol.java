package com.galmerio.mobilesdk.print;

/**
 * How a job reaches the device: RAW socket (port 9100), IPP, or IPP over TLS.
 */
public enum KmSdkPrintProtocol {
    PRINT_RAW,
    PRINT_IPP,
    PRINT_IPPS
}
