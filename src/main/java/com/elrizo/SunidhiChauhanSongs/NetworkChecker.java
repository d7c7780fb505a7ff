/*
 * Reports whether any network interface is up and is not loopback; a SocketException while listing
 * the interfaces is printed and answered as false.
 */
package com.elrizo.SunidhiChauhanSongs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether any network interface other than loopback is up.
 */
public class NetworkChecker {
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            // The null check covers a platform that lists no interfaces at all, which also yields
            // false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();

                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        }
        catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
