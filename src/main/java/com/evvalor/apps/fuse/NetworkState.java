package com.evvalor.apps.fuse;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What the active network is: Wi-Fi (needed to reach desktop apps on the local network) or any
 * data network, Wi-Fi or mobile (enough for the cloud service).
 */
public class NetworkState {

    public static boolean isConnectedToWiFi(Context context) {
        NetworkInfo info = getConnectedNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnectedToADataNetwork(Context context) {
        NetworkInfo info = getConnectedNetwork(context);
        return info != null
                && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Returns null when no network is active or the active one is still connecting.
     */
    private static NetworkInfo getConnectedNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null && info.isConnected()) ? info : null;
    }
}
