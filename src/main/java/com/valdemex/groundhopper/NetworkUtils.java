/*
 * Answers connectivity questions in two ways. isNetworkAvailable reads only the platform's view of
 * the active network, while runTest and testNetworkSpeed time a HEAD request for a small image and
 * grade it as ONLINE, SLOW or OFFLINE. testNetwork runs runTest on a background thread with a 2000
 * ms timeout and, if that fails, once more with 5000 ms. It passes the result to the Callback on
 * that worker thread, not on the UI thread. No method shown here returns UNKNOWN.
 */
package com.valdemex.groundhopper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {
    /**
     * Checks only the transport type of the active network, not whether the internet can be
     * reached. It returns false when there is no connectivity service, no active network or no
     * capabilities, and also for any transport other than Wi-Fi, cellular, Ethernet and VPN.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network nw = cm.getActiveNetwork();
        if (nw == null) return false;
        NetworkCapabilities actNw = cm.getNetworkCapabilities(nw);
        return actNw != null && (
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        || actNw.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        );
    }

    public enum NetworkStatus {
        ONLINE, SLOW, OFFLINE, UNKNOWN;
    }

    public interface Callback {
        void onResult (NetworkStatus status);
    }

    /**
     * The timeout applies to connect and to read separately, so a call can take longer than
     * timeout ms. Any non-200 code or any exception, such as a timeout or a failed lookup, yields
     * OFFLINE, and the measured time includes connection setup.
     */
    private static NetworkStatus runTest (int timeout) {
        long start = System.currentTimeMillis();
        try {
            URL url = new URL("https://images.sample-host.example/red1x1.png");
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestMethod("HEAD");
            urlc.setConnectTimeout(timeout);
            urlc.setReadTimeout(timeout);
            int responseCode = urlc.getResponseCode();
            if (responseCode == 200) {
                long duration = System.currentTimeMillis() - start;
                // With this 800 ms limit a 200 reply after 900 ms counts as SLOW, while
                // testNetworkSpeed's 1000 ms limit would rate the same reply ONLINE.
                if (duration < 800) {
                    return NetworkStatus.ONLINE;
                }
                return NetworkStatus.SLOW;
            }
        } catch (Exception ignored) {}
        return NetworkStatus.OFFLINE;
    }

    public static void testNetwork (Callback callback) {
        new Thread(() -> {
            NetworkStatus result = runTest(2000);
            if (result == NetworkStatus.ONLINE || result == NetworkStatus.SLOW) {
                callback.onResult(result);
            } else {
                // Retry once with a longer timeout
                new Thread(() -> callback.onResult(runTest(5000))).start();
            }
        }).start();
    }

    /**
     * Runs synchronously on the calling thread with fixed 5000 ms timeouts; failures are printed
     * and reported as OFFLINE.
     */
    public static NetworkStatus testNetworkSpeed() {
        long start = System.currentTimeMillis();
        try {
            URL url = new URL("https://images.sample-host.example/red1x1.png");
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestMethod("HEAD");
            urlc.setConnectTimeout(5000);
            urlc.setReadTimeout(5000);
            int responseCode = urlc.getResponseCode();
            if (responseCode == 200) {
                long duration = System.currentTimeMillis() - start;
                if (duration < 1000) {
                    return NetworkStatus.ONLINE;
                }
                return NetworkStatus.SLOW;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return NetworkStatus.OFFLINE;
    }
}
