package com.galmerio.mobilesdk.auth;

/**
 * How the device checks the user of a session: its own user list (LOCAL) or a network server.
 */
public enum KmSdkAuthMode {
    LOCAL,
    NETWORK
}
