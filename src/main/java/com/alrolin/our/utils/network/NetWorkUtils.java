/*
 * Scans the device's network interfaces for an address of the asked family and returns it as text.
 */
package com.alrolin.our.utils.network;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetWorkUtils {

    /** The first non-loopback address of the device, IPv4 or IPv6 as asked; "" when none. */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // An address is kept only when its family matches: true skips IPv6 and false
                    // skips IPv4.
                    if (address.isLoopbackAddress() || (address instanceof Inet4Address) != useIPv4) continue;
                    String host = address.getHostAddress();
                    int zone = host.indexOf('%');
                    // A scope suffix is cut, so "fe80::1%wlan0" gives "fe80::1".
                    return zone < 0 ? host : host.substring(0, zone);
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }
}
