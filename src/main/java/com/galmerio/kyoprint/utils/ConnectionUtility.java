package com.galmerio.kyoprint.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Network helpers.
 */
public class ConnectionUtility {

    /** The first IPv4 address of host, or host itself when it has none or can't be resolved. */
    public static String getIPv4fromHost(String host) {
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address instanceof java.net.Inet4Address) {
                    return address.getHostAddress();
                }
            }
        } catch (UnknownHostException e) {
            // keep the host as given
        }
        return host;
    }
}
