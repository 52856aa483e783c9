package com.galmerio.kyoprint.knm;

/**
 * A device registered with the netManager server, known by its address.
 */
public class KNMRegisteredDevice {

    private final String ip;

    public KNMRegisteredDevice(String ip) {
        this.ip = ip;
    }

    public String getIP() {
        return ip;
    }
}
