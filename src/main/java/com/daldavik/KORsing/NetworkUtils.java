/*
 * Answers whether the device currently has a connected network.
 */
package com.daldavik.KORsing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * @return true if the ConnectivityManager has a connected network.
     */
    public static boolean isNetworkAvailable() {
        // Needs KORsingApplication to have been created; with no active network
        // getActiveNetworkInfo gives null and the result is false, as it is when the connectivity
        // service is missing.
        ConnectivityManager connectivityManager = (ConnectivityManager) KORsingApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }
}
