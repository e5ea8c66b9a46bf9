package com.mivorio.dev230101.app214369;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks ConnectivityManager whether the active network is connected. The app hands it the
 * application context when it starts.
 */
final class NetworkChecker {
    private static Context context;

    private NetworkChecker() {
    }

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    static boolean isConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    static boolean isOnline() {
        return isConnected();
    }
}
