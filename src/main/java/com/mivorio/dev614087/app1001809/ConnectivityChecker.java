/*
 * Answers network questions without a Context: it fetches the running Application through
 * reflection on ActivityThread and asks that application's ConnectivityManager. Every check
 * resolves the application and the manager anew.
 */
package com.mivorio.dev614087.app1001809;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks that need no Context: they ask the ConnectivityManager of the running app.
 */
final class ConnectivityChecker {
    private ConnectivityChecker() {}

    /**
     * Returns the application the process runs, as the framework's ActivityThread holds it.
     */
    static Context getApplication() {
        try {
            // A static method is invoked with a null receiver; any failure to find or call it
            // becomes an IllegalStateException, so every check below throws rather than answering
            // false.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns the network info of the given type, or of the active network for -1. */
    private static NetworkInfo getNetworkInfo(int type) {
        ConnectivityManager manager = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type picks the active network; isNetworkAvailable and isConnected pass -1.
        return type < 0 ? manager.getActiveNetworkInfo() : manager.getNetworkInfo(type);
    }

    /** True when there is an active network that is available. */
    static boolean isNetworkAvailable() {
        NetworkInfo info = getNetworkInfo(-1);
        // No active network gives null, which counts as unavailable.
        return info != null && info.isAvailable();
    }

    /** True when Wi-Fi is connected. */
    static boolean isWifiAvailable() {
        NetworkInfo info = getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /** True when the active network is connected. */
    static boolean isConnected() {
        NetworkInfo info = getNetworkInfo(-1);
        return info != null && info.isConnected();
    }
}
