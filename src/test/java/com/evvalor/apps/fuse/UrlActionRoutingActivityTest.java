package com.evvalor.apps.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.evvalor.apps.fuse.relay.RelayClassicCredentialsActivity;
import com.evvalor.apps.settings.items.EntryAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import servers.RelayServer;

@RunWith(RobolectricTestRunner.class)
public class UrlActionRoutingActivityTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private RelayServer mRelay;
    private SSLSocketFactory mDefaultFactory;
    private Application mApp;

    /**
     * The relay replacement, whose certificate this device trusts (as one installed by its user).
     */
    @Before
    public void startRelay() throws Exception {
        mRelay = RelayServer.start(RelayServer.loadSettings(new File("stubs/servers/relay-server.properties")), 0, mFolder.getRoot());
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("relay", mRelay.certificate());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        mDefaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopRelay() {
        HttpsURLConnection.setDefaultSSLSocketFactory(mDefaultFactory);
        mRelay.stop();
    }

    /**
     * Opens the link as another app would, and returns the add-server screen it leads to once that
     * screen has checked the relay and shows its dialog.
     */
    private DialogFragment openLink() throws Exception {
        String scheme = mApp.getString(R.string.auth0_scheme);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://server?endpoint=" + mRelay.address()))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = mApp.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(UrlActionRoutingActivity.class.getName(), handler.activityInfo.name);
        UrlActionRoutingActivity routing = Robolectric.buildActivity(UrlActionRoutingActivity.class, view).setup().get();

        assertTrue(routing.isFinishing());
        Map<String, Intent> started = started();
        assertTrue(started.containsKey(GalleryActivity.class.getName()));
        Intent addServer = started.get(AddServerActivity.class.getName());
        AddServerActivity activity = Robolectric.buildActivity(AddServerActivity.class, addServer).setup().get();
        long deadline = SystemClock.uptimeMillis() + 10000;
        while (activity.getSupportFragmentManager().getFragments().isEmpty() && SystemClock.uptimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    /**
     * The activities started since the last call, by class name.
     */
    private Map<String, Intent> started() {
        Map<String, Intent> started = new HashMap<>();
        for (Intent next = shadowOf(mApp).getNextStartedActivity(); next != null; next = shadowOf(mApp).getNextStartedActivity()) {
            started.put(next.getComponent().getClassName(), next);
        }
        return started;
    }

    @Test
    public void aRelayLinkAddsTheServerAndLeadsToItsSettings() throws Exception {
        DialogFragment add = openLink();
        assertTrue(add instanceof AddServerDialogFragment);
        ((AddServerDialogFragment) add).onClick(add.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(mRelay.address(), ((FuseApplication) mApp).getRelayPrefs().getRelayServer());

        // The relay asks for the user name and password (its settings: no web sign-in).
        Map<String, Intent> started = started();
        long deadline = SystemClock.uptimeMillis() + 10000;
        while (started.isEmpty() && SystemClock.uptimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            started = started();
        }
        assertEquals(Collections.singleton(RelayClassicCredentialsActivity.class.getName()), started.keySet());

        // The same link again: the server is already set, and its settings show it.
        DialogFragment connected = openLink();
        assertTrue(connected instanceof AlreadyConnectedServerDialogFragment);
        ((AlreadyConnectedServerDialogFragment) connected).onClick(connected.getDialog(), DialogInterface.BUTTON_NEGATIVE);
        Intent settings = started().get(RelaySettingsActivity.class.getName());
        RelaySettingsActivity relaySettings = Robolectric.buildActivity(RelaySettingsActivity.class, settings).setup().get();
        ListView list = relaySettings.findViewById(android.R.id.list);
        assertEquals(mRelay.address(), ((EntryAdapter.RelayElement) list.getAdapter().getItem(1)).title);
    }
}
