/*
 * Answers every check from the device's own state and contacts no server. Network presence comes
 * from the interface list and storage from the external storage state. The two are combined for
 * the auto-download check.
 */
package com.ixlerel.dev5820.app747038;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Device checks the cache makes before it downloads, deletes or trusts its files.
 */
public class NetworkUtils {

    /**
     * True when a network interface other than loopback is up and has an address.
     */
    public static boolean isNetworkAvailable() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces gives null when the device has no interfaces, which counts as
            // offline.
            if (interfaces == null) {
                return false;
            }
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                // An interface that is up but has no address yet does not count, and neither does
                // loopback.
                if (networkInterface.isUp() && !networkInterface.isLoopback()
                        && networkInterface.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure while listing or querying the interfaces is logged and reported as no
            // network.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The cached files live on external storage, so they can be used only while it is mounted.
     */
    public static boolean useCache() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued downloads are started again on their own only when they can be fetched and stored.
     */
    public static boolean isAutoDownloadEnabled() {
        // Storage is checked first, so the interface scan is skipped when it is not mounted.
        return useCache() && isNetworkAvailable();
    }
}
