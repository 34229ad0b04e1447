package com.evvalor.apps.fuse;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest {

    private void setActiveNetwork(Context context, NetworkInfo.DetailedState state, int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(state == null ? null
                : ShadowNetworkInfo.newInstance(state, type, 0, true,
                        state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.CONNECTING));
    }

    @Test
    public void wifiAndMobileServeTheDataCheck() {
        Context context = RuntimeEnvironment.getApplication();

        setActiveNetwork(context, NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI);
        assertTrue(NetworkState.isConnectedToADataNetwork(context));

        setActiveNetwork(context, NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE);
        assertTrue(NetworkState.isConnectedToADataNetwork(context));
    }

    @Test
    public void aConnectingOrMissingNetworkServesNeither() {
        Context context = RuntimeEnvironment.getApplication();

        setActiveNetwork(context, NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI);
        assertFalse(NetworkState.isConnectedToWiFi(context));
        assertFalse(NetworkState.isConnectedToADataNetwork(context));

        setActiveNetwork(context, null, 0);
        assertFalse(NetworkState.isConnectedToWiFi(context));
        assertFalse(NetworkState.isConnectedToADataNetwork(context));
    }
}
