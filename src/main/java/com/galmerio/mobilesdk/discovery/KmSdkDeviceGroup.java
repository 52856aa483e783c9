package com.galmerio.mobilesdk.discovery;

/**
 * The brand group of a device.
 */
public enum KmSdkDeviceGroup {
    TYPE_KM,
    TYPE_UTAX,
    TYPE_OLIVETTI
}
