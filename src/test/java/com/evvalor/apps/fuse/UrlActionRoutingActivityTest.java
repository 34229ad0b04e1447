/*
 * Tests the relay server flows: a link in the app's scheme routed by UrlActionRoutingActivity to
 * AddServerActivity, sign-in with user name and password or through a web page, certificate trust,
 * a profile choice kept across recreation, and uploads that pause on a network change, resume, are
 * cancelled, and a server that is forgotten. Each test runs against a RelayServer replacement,
 * started in a temporary folder or reached at an address given by system properties, and that
 * relay's certificate backs the default HTTPS socket factory. A ProxySelector installed as the JVM
 * default lets the test hold the device's connections, through a latch and a semaphore, while the
 * relay holds part of a video, so network changes land mid-upload. Helpers pick started activities
 * and services out of Robolectric's queues and poll through KnowmiaCloudTest.await.
 */
package com.evvalor.apps.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.evvalor.apps.fuse.Annotation.AnnotationActivity;
import com.evvalor.apps.fuse.hosts.RemoteHostDatabase;
import com.evvalor.apps.fuse.relay.PendingCancelService;
import com.evvalor.apps.fuse.relay.Profile;
import com.evvalor.apps.fuse.relay.RelayApi;
import com.evvalor.apps.fuse.relay.RelayApiException;
import com.evvalor.apps.fuse.relay.RelayClassicCredentialsActivity;
import com.evvalor.apps.fuse.relay.RelayErrorCode;
import com.evvalor.apps.fuse.relay.RelayForgetServerDialogFragment;
import com.evvalor.apps.fuse.relay.RelayProfilesActivity;
import com.evvalor.apps.fuse.relay.RelayShareHistoryURLActivity;
import com.evvalor.apps.fuse.relay.ResumeRelayUploadsService;
import com.evvalor.apps.fuse.relay.TechsmithIDLoginActivity;
import com.evvalor.apps.fuse.relay.WebViewErrorDialogFragment;
import com.evvalor.apps.fuse.upload.UploadService;
import com.evvalor.utilities.AsyncTaskPool;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import servers.RelayServer;

@RunWith(RobolectricTestRunner.class)
public class UrlActionRoutingActivityTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    /**
     * Null when the relay runs apart, so teardown stops only a relay this test started.
     */
    private RelayServer mRelay;
    /**
     * The relay's settings as loaded; setting() changes them in memory and writes them back to the
     * relay's folder.
     */
    private Properties mSettings;
    /** The relay in use: its address, its folder, and when the test began (older files there are not its). */
    private String mAddress;
    private File mData;
    private long mStart;
    /**
     * The HTTPS factory in place before setup: restored in teardown, and set during tests to act
     * as a device that doesn't trust the relay.
     */
    private SSLSocketFactory mDefaultFactory;
    /**
     * Captured at construction, before any test installs mNetwork, so teardown can restore it.
     */
    private final ProxySelector mDefaultProxies = ProxySelector.getDefault();
    private final List<ActivityController<?>> mScreens = new ArrayList<>();
    /** While set, the device's connections wait on it once the relay holds part of a video. */
    private volatile CountDownLatch mNetworkHeld;
    /**
     * Released by mNetwork once for each connection it holds, so the test can wait until an upload
     * has reached the hold.
     */
    private final Semaphore mWaiting = new Semaphore(0);
    /**
     * Set in the upload test; mNetwork compares relay files with its length to tell a partly
     * stored video.
     */
    private File mVideo;
    private Application mApp;

    /**
     * The relay replacement, whose certificate this device trusts (as one installed by its user):
     * the one started here, or, when its address and folder are given (-Drelay.endpoint=host:port
     * -Drelay.folder=...), the one the README's command started, which keeps its certificate and the
     * settings it runs with there.
     */
    @Before
    public void startRelay() throws Exception {
        // Without relay.endpoint, the replacement starts here on a free port (0) with the
        // repository's settings file, in the test's temporary folder.
        String endpoint = System.getProperty("relay.endpoint");
        X509Certificate certificate;
        if (endpoint == null) {
            mSettings = RelayServer.loadSettings(new File("stubs/servers/relay-server.properties"));
            mRelay = RelayServer.start(mSettings, 0, mFolder.getRoot());
            mAddress = mRelay.address();
            mData = mFolder.getRoot();
            certificate = mRelay.certificate();
        }
        else {
            mAddress = endpoint;
            mData = new File(System.getProperty("relay.folder"));
            mSettings = RelayServer.loadSettings(new File(mData, "relay-server.properties"));
            // For a relay running apart, web sign-in is switched off in its folder too, so sign-in
            // starts with user name and password.
            setting("webSignIn", "false");
            try (InputStream in = new FileInputStream(new File(mData, "relay-server.crt"))) {
                certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
        }
        mStart = System.currentTimeMillis();
        // A key store holding only the relay's certificate backs the trust manager, so the factory
        // made below accepts that certificate; load(null, null) creates the store empty.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("relay", certificate);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        // The previous default is kept before being replaced, for teardown and for tests that need
        // a device that doesn't trust the relay.
        mDefaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopRelay() {
        for (ActivityController<?> screen : mScreens) {
            screen.pause().stop().destroy();
        }
        // Proxy selector and socket factory are JVM-wide defaults, so both are put back before the
        // next test.
        ProxySelector.setDefault(mDefaultProxies);
        HttpsURLConnection.setDefaultSSLSocketFactory(mDefaultFactory);
        // A relay running apart is left running.
        if (mRelay != null) {
            mRelay.stop();
        }
    }

    /** Changes a setting of the relay, in its folder too for one that runs apart. */
    private void setting(String key, String value) throws IOException {
        mSettings.setProperty(key, value);
        // Rewrites the whole property set over relay-server.properties in mData, so the file
        // matches the settings in memory.
        try (OutputStream out = new FileOutputStream(new File(mData, "relay-server.properties"))) {
            mSettings.store(out, null);
        }
    }

    /**
     * Opens the link as another app would, and returns the add-server screen it leads to once that
     * screen has checked the relay and shows its dialog.
     */
    private DialogFragment openLink(String endpoint) throws Exception {
        // The link is a VIEW intent in the app's scheme with the endpoint as a query parameter,
        // marked BROWSABLE as one opened from a browser is.
        String scheme = mApp.getString(R.string.auth0_scheme);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://server?endpoint=" + endpoint))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The link must resolve to the routing activity and to nothing else, so no chooser would
        // appear.
        ResolveInfo handler = mApp.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(UrlActionRoutingActivity.class.getName(), handler.activityInfo.name);
        assertEquals(1, mApp.getPackageManager().queryIntentActivities(view, PackageManager.MATCH_DEFAULT_ONLY).size());
        UrlActionRoutingActivity routing = Robolectric.buildActivity(UrlActionRoutingActivity.class, view).setup().get();

        // The routing activity finishes at once, having started both the gallery and the
        // add-server screen.
        assertTrue(routing.isFinishing());
        Map<String, Intent> started = started();
        assertTrue(started.containsKey(GalleryActivity.class.getName()));
        Intent addServer = started.get(AddServerActivity.class.getName());
        AddServerActivity activity = Robolectric.buildActivity(AddServerActivity.class, addServer).setup().get();
        // Polls for up to 10 seconds of uptime, running the main looper, until the add-server
        // screen has a fragment.
        long deadline = SystemClock.uptimeMillis() + 10000;
        while (activity.getSupportFragmentManager().getFragments().isEmpty() && SystemClock.uptimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The first fragment is returned as the dialog; its class tells the caller what the screen
        // concluded about the relay.
        return (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    /**
     * The activities started since the last call, by class name.
     */
    private Map<String, Intent> started() {
        Map<String, Intent> started = new HashMap<>();
        // Drains the app's started-activity queue; a later start of the same class replaces an
        // earlier one in the map.
        for (Intent next = shadowOf(mApp).getNextStartedActivity(); next != null; next = shadowOf(mApp).getNextStartedActivity()) {
            started.put(next.getComponent().getClassName(), next);
        }
        return started;
    }

    @Test
    public void aRelayLinkAddsTheServerAndLeadsToItsSettings() throws Exception {
        DialogFragment add = openLink(mAddress);
        assertTrue(add instanceof AddServerDialogFragment);
        ((AddServerDialogFragment) add).onClick(add.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(mAddress, ((FuseApplication) mApp).getRelayPrefs().getRelayServer());

        // The relay asks for the user name and password (its settings: no web sign-in).
        Map<String, Intent> started = started();
        // The credentials screen starts asynchronously, so the queue is polled for up to 10
        // seconds until something has started.
        long deadline = SystemClock.uptimeMillis() + 10000;
        while (started.isEmpty() && SystemClock.uptimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            started = started();
        }
        // Exactly one activity has started, the credentials screen.
        assertEquals(Collections.singleton(RelayClassicCredentialsActivity.class.getName()), started.keySet());

        // The same link again: the server is already set, and its settings show it.
        DialogFragment connected = openLink(mAddress);
        assertTrue(connected instanceof AlreadyConnectedServerDialogFragment);
        ((AlreadyConnectedServerDialogFragment) connected).onClick(connected.getDialog(), DialogInterface.BUTTON_NEGATIVE);
        Intent settings = started().get(RelaySettingsActivity.class.getName());
        RelaySettingsActivity relaySettings = Robolectric.buildActivity(RelaySettingsActivity.class, settings).setup().get();
        ListView list = relaySettings.findViewById(android.R.id.list);
        // Item 1 of the settings list is the relay entry, titled with the address.
        assertEquals(mAddress, ((EntryAdapter.RelayElement) list.getAdapter().getItem(1)).title);
    }

    @Test
    public void aRelayCertificateTheUserTrustedStandsForThatRelayAloneUntilTheUserTrustsAnother() throws Exception {
        // As after the sign-in's "trust this certificate", on a device that doesn't trust it.
        HttpsURLConnection.setDefaultSSLSocketFactory(mDefaultFactory);
        // With the saved default factory this device distrusts the relay's certificate;
        // mIgnoreCertificateErrors stands for the user's choice to trust it anyway, and the first
        // login records that trust.
        RelayApi api = new RelayApi(mApp);
        api.mIgnoreCertificateErrors = true;
        api.login(mAddress, "alice", "wonderland");

        // The relay comes back at the same address with another certificate: refused, until the
        // device refuses it too and the user trusts the new one.
        mRelay.stop();
        // Restarted on the port parsed from the address, the digits after the last colon
        // (host:45678 gives 45678), so the same address now presents another certificate.
        mRelay = RelayServer.start(mSettings, Integer.parseInt(mAddress.substring(mAddress.lastIndexOf(':') + 1)), mFolder.getRoot());
        // Login must fail with MethodRequiresSSL both with and without ignoring certificate
        // errors; the pass with ignoring off comes second, which is what lets the login with
        // ignoring on after the loop succeed.
        for (boolean trusting : new boolean[] {true, false}) {
            api.mIgnoreCertificateErrors = trusting;
            try {
                api.login(mAddress, "alice", "wonderland");
                fail();
            }
            catch (RelayApiException refused) {
                assertEquals(RelayErrorCode.MethodRequiresSSL, refused.getErrorCode());
            }
        }
        api.mIgnoreCertificateErrors = true;
        api.login(mAddress, "alice", "wonderland");
    }

    @Test
    public void aSignInRefusedAfterItsScreenWasLeftSaysSoOnItsReturn() throws Exception {
        ((FuseApplication) mApp).getRelayPrefs().setRelayServer(mAddress);
        // The credentials screen is paused, its state saved and stopped before signing in, so the
        // refusal arrives while the screen is in the background.
        ActivityController<RelayClassicCredentialsActivity> screen = Robolectric.buildActivity(RelayClassicCredentialsActivity.class).setup();
        screen.pause().saveInstanceState(new Bundle()).stop();
        signIn(screen.get(), "not her password");
        // Waits for the error fragment tagged webview_error to be added while the screen is
        // stopped; only then is the screen started and resumed.
        WebViewErrorDialogFragment refused = KnowmiaCloudTest.await(() ->
                (WebViewErrorDialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("webview_error"));
        mScreens.add(screen.start().resume());
        assertEquals(mApp.getString(R.string.error_login_bad_username_password), refused.getMessage());
    }

    @Test
    public void theProfileChooserLeftOpenOnTheDetailsScreenSurvivesARotation() throws Exception {
        ((FuseApplication) mApp).getRelayPrefs().mUsername = "alice";
        TestMediaStore.install();
        GalleryActivityTest.addMedia(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                FuseApplication.APP_DIRECTORY), "photo.jpg", "image/jpeg", 100, Color.RED);
        // One gallery item is built from the first image row the provider returns, through the
        // app's own projection and factory.
        ArrayList<GalleryItem> items = new ArrayList<>();
        try (Cursor row = mApp.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ImageGalleryItem.getCursorProjection(), null, null, null)) {
            row.moveToFirst();
            items.add(GalleryItemFactory.itemFromCursor(row));
        }
        ArrayList<Profile> profiles = new ArrayList<>(Arrays.asList(
                new Profile(1, "Lecture captures", true, true), new Profile(2, "Meetings", true, true)));
        // The details screen gets the item and two profiles through its intent extras.
        ActivityController<RelayProfilesActivity> details = Robolectric.buildActivity(RelayProfilesActivity.class,
                new Intent(mApp, RelayProfilesActivity.class).putParcelableArrayListExtra("GALLERY_ITEMS", items)
                        .putParcelableArrayListExtra("PROFILES", profiles)).setup();
        mScreens.add(details);
        details.get().findViewById(R.id.pop_profile_selector).performClick();
        ShadowLooper.idleMainLooper();

        // recreate() rebuilds the activity as a configuration change does; the selector is then
        // opened on the new instance and a choice made there must reach its label.
        details.recreate();
        ShadowLooper.idleMainLooper();
        RelayProfilesActivity rotated = details.get();
        rotated.findViewById(R.id.pop_profile_selector).performClick();
        ShadowLooper.idleMainLooper();
        View chooser = rotated.getSupportFragmentManager().findFragmentByTag("relay_profile_selector").getView();
        ArrayList<View> profile = new ArrayList<>();
        chooser.findViewsWithText(profile, "Meetings", View.FIND_VIEWS_WITH_TEXT);
        ((RadioGroup) chooser.findViewById(R.id.profile_radio_group)).check(profile.get(0).getId());
        chooser.findViewById(R.id.profile_selector_ok_text).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Meetings", ((TextView) rotated.findViewById(R.id.pop_profile_selector)).getText().toString());
    }

    /**
     * The device's network, which the test may hold: a connection made while the relay holds part
     * of a video waits until the test lets it go.
     */
    private final ProxySelector mNetwork = new ProxySelector() {
        // Called for each connection the HTTP stack opens. While mNetworkHeld is set and some
        // relay video file is non-empty but shorter than mVideo, it releases one permit of
        // mWaiting and blocks until the latch is counted down; otherwise it returns at once. The
        // field is read once into a local, so clearing it meanwhile cannot null the latch being
        // awaited.
        @Override
        public List<Proxy> select(URI uri) {
            CountDownLatch held = mNetworkHeld;
            if (held != null && stored("-test.mp4").stream().anyMatch(f -> f.length() > 0 && f.length() < mVideo.length())) {
                mWaiting.release();
                try {
                    held.await();
                } catch (InterruptedException e) {
                    // the upload was cancelled meanwhile
                }
            }
            // Every connection goes direct, held or not.
            return List.of(Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }
    };

    /** The files with this ending that the relay keeps. */
    private List<File> stored(String ending) {
        // Walks the relay's whole folder; the stream is closed by try-with-resources because
        // Files.walk keeps directory handles open.
        try (Stream<Path> files = Files.walk(mData.toPath())) {
            return files.map(Path::toFile).filter(f -> f.getName().endsWith(ending) && f.lastModified() >= mStart)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            // Wrapped unchecked so that stored() can be called from lambdas and suppliers.
            throw new UncheckedIOException(e);
        }
    }

    private boolean storedWhole(String ending, File original) {
        // True when any stored file with the ending has exactly the original's bytes; a read that
        // fails counts as not whole, so a poll simply tries again.
        return stored(ending).stream().anyMatch(f -> {
            try {
                return Arrays.equals(Files.readAllBytes(f.toPath()), Files.readAllBytes(original.toPath()));
            } catch (IOException e) {
                return false;
            }
        });
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        mScreens.add(controller);
        return controller.get();
    }

    /** Opens the next screen of this kind that the app started. */
    private <T extends Activity> T next(Class<T> screen) throws Exception {
        // Drains the started-activity queue inside await, dropping starts of other classes, until
        // one of the wanted class appears; dropped starts are gone for later calls.
        return open(screen, KnowmiaCloudTest.await(() -> {
            for (Intent next = shadowOf(mApp).getNextStartedActivity(); next != null; next = shadowOf(mApp).getNextStartedActivity()) {
                if (next.getComponent().getClassName().equals(screen.getName())) {
                    return next;
                }
            }
            return null;
        }));
    }

    /** The next start of this service that the app asked for. */
    private Intent nextService(Class<?> service) throws Exception {
        return KnowmiaCloudTest.await(() -> {
            // Same as next(), over the queue of started services.
            for (Intent next = shadowOf(mApp).getNextStartedService(); next != null; next = shadowOf(mApp).getNextStartedService()) {
                if (next.getComponent().getClassName().equals(service.getName())) {
                    return next;
                }
            }
            return null;
        });
    }

    /** The device joins this network, and the system tells the app. */
    private void network(int type) {
        // Builds a connected NetworkInfo of the given type and makes it the active network, clears
        // earlier service starts so nextService sees only what this change triggers, then
        // broadcasts CONNECTIVITY_ACTION and runs the main looper so receivers handle it.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        shadowOf(mApp).clearStartedServices();
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        ShadowLooper.idleMainLooper();
    }

    /** The app's uploads have all ended. */
    private void awaitUploadsEnded() throws Exception {
        // Uploads count as ended when AsyncTaskPool's common executor has no active thread; the
        // executor is cast to ThreadPoolExecutor to read getActiveCount().
        KnowmiaCloudTest.await(() -> ((ThreadPoolExecutor) AsyncTaskPool.COMMON_THREAD_POOL.getExecutor()).getActiveCount() == 0);
    }

    private static void signIn(RelayClassicCredentialsActivity screen, String password) {
        ((TextView) screen.findViewById(R.id.usernameText)).setText("alice");
        ((TextView) screen.findViewById(R.id.passwordText)).setText(password);
        // The click starts the sign-in; callers wait for its result themselves.
        screen.findViewById(R.id.signInButton).performClick();
    }

    /**
     * On the details screen, each item gets a title (not all ASCII) and the profile that takes
     * photos and videos, then all go.
     */
    private static void send(RelayProfilesActivity details) throws Exception {
        // Two passes, one per gallery item: each opens the profile selector, waits until its
        // fragment is resumed and has a view, checks Lecture captures, confirms, names the item
        // Leçon 0 or Leçon 1 and continues.
        for (int item = 0; item < 2; item++) {
            details.findViewById(R.id.pop_profile_selector).performClick();
            View chooser = KnowmiaCloudTest.await(() -> {
                Fragment shown = details.getSupportFragmentManager().findFragmentByTag("relay_profile_selector");
                return shown != null && shown.isResumed() ? shown.getView() : null;
            });
            ArrayList<View> profile = new ArrayList<>();
            chooser.findViewsWithText(profile, "Lecture captures", View.FIND_VIEWS_WITH_TEXT);
            ((RadioGroup) chooser.findViewById(R.id.profile_radio_group)).check(profile.get(0).getId());
            chooser.findViewById(R.id.profile_selector_ok_text).performClick();
            ShadowLooper.idleMainLooper();
            ((TextView) details.findViewById(R.id.relayTitleText)).setText("Leçon " + item);
            details.findViewById(R.id.relayContinueBtn).performClick();
        }
    }

    @Test
    public void fromItsLinkTheRelaySignsInBothWaysTakesTheGallerysPhotoAndVideoResumesACutUploadCancelsOneAndIsForgotten() throws Exception {
        com.evvalor.apps.fuse.relay.ProgramPreferences prefs = ((FuseApplication) mApp).getRelayPrefs();
        // From here on every connection goes through mNetwork, the network the test can hold.
        ProxySelector.setDefault(mNetwork);
        // Wi-Fi is active before any upload starts.
        network(ConnectivityManager.TYPE_WIFI);
        // An unreachable relay, and an address that is no server's, get the add screen's dialog.
        for (String wrong : new String[] {"127.0.0.1:1", mAddress + "/relay"}) {
            assertTrue(openLink(wrong) instanceof RelayUrlUnreachableDialogFragment);
        }

        // The relay added from its link asks for the user name and password; a wrong one is refused.
        // (The device trusts the relay's certificate, as one its user installed.)
        DialogFragment add = openLink(mAddress);
        ((AddServerDialogFragment) add).onClick(add.getDialog(), DialogInterface.BUTTON_POSITIVE);
        RelayClassicCredentialsActivity credentials = next(RelayClassicCredentialsActivity.class);
        // A device that doesn't trust the relay's certificate is asked to, once.
        SSLSocketFactory trusting = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(mDefaultFactory);
        signIn(credentials, "not her password");
        // Waits until the latest alert dialog is the invalid-certificate prompt, matched by its
        // title.
        AlertDialog trust = KnowmiaCloudTest.await(() -> {
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            return mApp.getString(R.string.invalid_cert_title).equals(shadowOf(shown).getTitle().toString()) ? shown : null;
        });
        trust.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HttpsURLConnection.setDefaultSSLSocketFactory(trusting);
        WebViewErrorDialogFragment refused = KnowmiaCloudTest.await(() ->
                (WebViewErrorDialogFragment) credentials.getSupportFragmentManager().findFragmentByTag("webview_error"));
        assertEquals(mApp.getString(R.string.error_login_bad_username_password), refused.getMessage());
        signIn(credentials, "wonderland");
        // A non-empty auth code in the prefs marks the sign-in as done.
        KnowmiaCloudTest.await(() -> !prefs.mAuthCode.isEmpty());

        // The gallery's photo and video, sent on from the mark-up screen: the relay signs in again,
        // then each item gets a profile.
        TestMediaStore.install();
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FuseApplication.APP_DIRECTORY);
        File movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), FuseApplication.APP_DIRECTORY);
        GalleryActivityTest.addMedia(pictures, "photo.jpg", "image/jpeg", 100, Color.RED);
        GalleryActivityTest.addMedia(movies, "clip.mp4", "video/mp4", 200, 0);
        File photo = new File(pictures, "photo.jpg");
        mVideo = new File(movies, "clip.mp4");
        // 5 << 19 is 5 * 524288 = 2621440 random bytes from a fixed seed of 12, appended so the
        // video is large enough for the relay to hold part of it while the rest is still on its
        // way.
        byte[] tail = new byte[5 << 19];
        new Random(12).nextBytes(tail);
        Files.write(mVideo.toPath(), tail, StandardOpenOption.APPEND);
        GalleryActivity gallery = open(GalleryActivity.class, null);
        GalleryActivityTest.sendFirstTwo(gallery);
        AnnotationActivity markUp = next(AnnotationActivity.class);
        markUp.findViewById(R.id.sendToKnowmiaButton).performClick();
        signIn(next(RelayClassicCredentialsActivity.class), "wonderland");
        send(next(RelayProfilesActivity.class));

        // Wi-Fi is lost once part of the video is on the relay: relay uploads wait for Wi-Fi, and
        // when it is back the video goes on from what the relay holds. Both arrive whole.
        mNetworkHeld = new CountDownLatch(1);
        // startCommand(0, 1) passes no flags and start id 1; the later commands on the same
        // service use ids 2 to 5.
        ServiceController<UploadService> uploads = Robolectric.buildService(UploadService.class, nextService(UploadService.class)).create().startCommand(0, 1);
        // Waits up to 30 seconds for mNetwork to report a held connection, meaning part of the
        // video is on the relay.
        assertTrue(mWaiting.tryAcquire(30, TimeUnit.SECONDS));
        // Mobile data becomes active while the connection is held; the services started in
        // response are run so the app reacts to that network before the hold ends.
        network(ConnectivityManager.TYPE_MOBILE);
        Robolectric.buildService(ResumeRelayUploadsService.class, nextService(ResumeRelayUploadsService.class)).create().startCommand(0, 1);
        uploads.withIntent(nextService(UploadService.class)).startCommand(0, 2);
        // Counting the latch down lets the held connection go on; clearing the field stops later
        // connections from being held.
        mNetworkHeld.countDown();
        mNetworkHeld = null;
        awaitUploadsEnded();
        // On mobile data the relay still holds only part of the video.
        assertTrue(stored("-test.mp4").get(0).length() < mVideo.length());
        network(ConnectivityManager.TYPE_WIFI);
        Robolectric.buildService(ResumeRelayUploadsService.class, nextService(ResumeRelayUploadsService.class)).create().startCommand(0, 1);
        uploads.withIntent(nextService(UploadService.class)).startCommand(0, 3);
        // Both files must reach the relay byte for byte: the video under a name ending -test.mp4,
        // the photo under -test.jpeg.
        KnowmiaCloudTest.await(() -> storedWhole("-test.mp4", mVideo) && storedWhole("-test.jpeg", photo));
        awaitUploadsEnded();

        // The gallery's share history is the relay's, and a share's page there shows its file whole.
        shadowOf(gallery).clickMenuItem(R.id.knowmiaHistory);
        ListView history = next(RelayShareHistoryURLActivity.class).findViewById(android.R.id.list);
        // The history holds exactly the two shares.
        assertEquals(2, history.getAdapter().getCount());
        StringBuilder pages = new StringBuilder();
        for (int row = 0; row < 2; row++) {
            String url = ((RemoteHostDatabase.RelayHistoryElement) history.getAdapter().getItem(row)).shareURL;
            try (InputStream in = new URL(url).openStream()) {
                pages.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        for (File sent : new File[] {photo, mVideo}) {
            // Each page reports the bytes received as "n of n bytes" for a file of n bytes, so a
            // file stored only in part fails the check.
            assertTrue(pages.toString().contains(sent.length() + " of " + sent.length() + " bytes"));
        }
        // The second item's non-ASCII title must come back intact in the UTF-8 pages.
        assertTrue(pages.toString().contains("Leçon 1"));

        // Through the web sign-in, the test playing the browser: it opens the page, signs in there
        // and hands the page it ends on to the app. The video sent then is cancelled midway, and the
        // app's timer cancels it on the relay.
        setting("webSignIn", "true");
        markUp.findViewById(R.id.sendToKnowmiaButton).performClick();
        WebView web = next(TechsmithIDLoginActivity.class).findViewById(R.id.webview);
        // The URL the web view last loaded is fetched directly, posting the credentials as a form
        // with redirects not followed, so the Location header can be passed to the web view
        // client's onPageFinished as the page the browser ended on.
        String login = shadowOf(web).getLastLoadedUrl();
        HttpsURLConnection browser = (HttpsURLConnection) new URL(login).openConnection();
        browser.setInstanceFollowRedirects(false);
        browser.setDoOutput(true);
        browser.getOutputStream().write("username=alice&password=wonderland".getBytes(StandardCharsets.UTF_8));
        shadowOf(web).getWebViewClient().onPageFinished(web, browser.getHeaderField("Location"));
        assertTrue(prefs.mUsingTSCID);
        send(next(RelayProfilesActivity.class));
        // Permits left from the first hold are cleared, so tryAcquire below succeeds only on a new
        // hold.
        mWaiting.drainPermits();
        mNetworkHeld = new CountDownLatch(1);
        uploads.withIntent(nextService(UploadService.class)).startCommand(0, 4);
        assertTrue(mWaiting.tryAcquire(30, TimeUnit.SECONDS));
        // Cancel-all is sent while the connection is held, and only then is the hold released.
        uploads.withIntent(UploadService.getCancelAllIntent(mApp)).startCommand(0, 5);
        mNetworkHeld.countDown();
        mNetworkHeld = null;
        awaitUploadsEnded();
        RemoteHostDatabase db = RemoteHostDatabase.getInstance(mApp);
        // The cancel is recorded as a pending relay cancel request; running PendingCancelService
        // must send it and empty that list.
        assertFalse(db.getRelayCancelRequests().isEmpty());
        Robolectric.buildIntentService(PendingCancelService.class, nextService(PendingCancelService.class)).create().handleIntent();
        assertTrue(db.getRelayCancelRequests().isEmpty());
        // Exactly one -test.mp4 file from this run remains on the relay, so the cancelled send
        // left none behind.
        assertEquals(1, stored("-test.mp4").size());

        // Signing out, then forgetting the server, in the relay settings.
        RelaySettingsActivity settings = open(RelaySettingsActivity.class, null);
        TextView footer = settings.findViewById(R.id.footer_text_view);
        // While signed in, the footer offers sign-out, and a click clears the auth code.
        assertEquals(settings.getString(R.string.sign_out), footer.getText().toString());
        footer.performClick();
        assertTrue(prefs.mAuthCode.isEmpty());
        // The trash menu item opens the forget-server dialog tagged relay_forget_server.
        shadowOf(settings).clickMenuItem(R.id.trash);
        RelayForgetServerDialogFragment forget = KnowmiaCloudTest.await(() ->
                (RelayForgetServerDialogFragment) settings.getSupportFragmentManager().findFragmentByTag("relay_forget_server"));
        forget.onClick(forget.getDialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog clears the stored relay server.
        assertEquals("", prefs.getRelayServer());
    }
}
