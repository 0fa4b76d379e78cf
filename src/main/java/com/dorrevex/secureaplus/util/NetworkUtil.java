/*
 * Answers connectivity questions from the active network's NetworkInfo, read afresh on each call.
 * Both checks need a connected active network.
 */
package com.dorrevex.secureaplus.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Objects;

public class NetworkUtil {

    private static NetworkInfo activeNetwork(Context context) {
        return Objects.requireNonNull((ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    /**
     * requireNonNull throws instead of returning false if the connectivity service is missing. No
     * active network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo networkInfo = activeNetwork(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo networkInfo = activeNetwork(context);
        // A connected mobile network gives false here, but true from isNetworkAvailable.
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
