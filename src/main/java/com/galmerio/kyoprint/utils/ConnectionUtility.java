package com.galmerio.kyoprint.utils;

import android.app.Activity;
import android.nfc.NfcAdapter;

import com.galmerio.kyoprint.Printer;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import java.net.UnknownHostException;

/**
 * Network helpers.
 */
public class ConnectionUtility {

    /**
     * The scope ID (interface index) of the Wi-Fi interface wlan0 that link-local IPv6 addresses
     * need, or 0 when there is no such interface.
     */
    public static int getScopeID() {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            return (wlan == null) ? 0 : wlan.getIndex();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A link-local IPv6 address without a scope gets the Wi-Fi scope ID ("fe80::1%3"); any other
     * address, or one that does not parse, comes back as it is.
     */
    public static String resolveLinkLocalAddress(String ip) {
        if (ip == null || !ip.contains(":") || ip.contains("%")) {
            return ip;
        }
        try {
            InetAddress addr = InetAddress.getByName(ip);
            if (addr instanceof Inet6Address && addr.isLinkLocalAddress()) {
                return ip + "%" + getScopeID();
            }
        } catch (Exception e) {
            // not an address: leave it
        }
        return ip;
    }

    /**
     * True when the phone has NFC switched on and the printer can pair by NFC.
     */
    public static boolean checkNFCCompatibility(Activity activity, Printer printer) {
        if (activity == null || printer == null || !printer.isNFCcapable()) {
            return false;
        }
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        return adapter != null && adapter.isEnabled();
    }

    /**
     * True when the active network offers internet access.
     */
    public static boolean isNetworkAvailable2(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm == null ? null : cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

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
