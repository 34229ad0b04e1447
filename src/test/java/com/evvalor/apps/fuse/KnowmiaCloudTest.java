/*
 * Drives the cloud video sharing flow end to end through the app's own screens under Robolectric.
 * It runs against a CloudService started on a free local port, whose entitlements come from the
 * test's own list. Setup points the LOCAL server type and the sign-in domain at that service
 * through system properties, installs TestMediaStore as the media provider, registers a browser
 * for view intents and shrinks the upload chunk size; teardown undoes each of these. The helpers
 * share the list of opened screens and the service: browse() plays the browser for a sign-in or
 * sign-out, shareScreen() and runNextUpload() move a gallery share through the share screen and
 * the upload service, and await() polls while running the main looper.
 */
package com.evvalor.apps.fuse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.auth0.android.provider.AuthenticationActivity;
import com.auth0.android.provider.RedirectActivity;
import com.evvalor.android.cloudsdk.storage.common.CloudUploadService;
import com.evvalor.apps.fuse.Annotation.AnnotationActivity;
import com.evvalor.apps.fuse.knowmia.FuseServerInfo;
import com.evvalor.apps.fuse.knowmia.KnowmiaDatabase;
import com.evvalor.apps.fuse.knowmia.KnowmiaSettingsActivity;
import com.evvalor.apps.fuse.knowmia.KnowmiaShare;
import com.evvalor.apps.fuse.knowmia.KnowmiaShareActivity;
import com.evvalor.apps.fuse.knowmia.KnowmiaShareHistoryURLActivity;
import com.evvalor.cloudsdk.TSCServerInfo;
import com.evvalor.cloudsdk.storage.common.CloudStorage;
import com.evvalor.cloudsdk.storage.common.Upload;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import servers.CloudService;

/**
 * The cloud video service's job, from the app's screens, against the replacement in stubs/servers
 * that the LOCAL server type points at; the test plays the browser of the sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KnowmiaCloudTest.LocalApp.class)
public class KnowmiaCloudTest {
    /** The app started with the LOCAL server type stored in cloudsdk's preferences. */
    public static class LocalApp extends FuseApplication {
        /**
         * The server type is committed synchronously before super.onCreate(), so it is already
         * stored when FuseApplication's own start-up runs.
         */
        @Override
        public void onCreate() {
            getSharedPreferences(TSCServerInfo.PREFERENCE_STORE, MODE_PRIVATE).edit()
                    .putString(TSCServerInfo.SERVER_TYPE_PREFERENCE, "LOCAL").commit();
            super.onCreate();
        }
    }

    /**
     * Read once when the class loads, before setup changes it, so teardown can put the shared
     * CloudStorage singleton's chunk size back.
     */
    private static final int CHUNK_SIZE = CloudStorage.getInstance().getFileChunkSize();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application mApp = RuntimeEnvironment.getApplication();
    /** What the entitlement service says the user holds: only this test grants anything. */
    private final List<Map<String, Object>> mEntitlements = new CopyOnWriteArrayList<>();
    /**
     * Every activity opened through open(); teardown pauses, stops and destroys each one so that
     * no screen outlives its test.
     */
    private final List<ActivityController<?>> mScreens = new ArrayList<>();
    private CloudService mService;
    private File mStored;
    private int mPort;

    @Before
    public void startTheReplacements() throws Exception {
        mStored = folder.newFolder("cloud");
        // The subclass answers entitlement queries from mEntitlements for any user id, so a map
        // added to that list mid-test is what the next query returns; being copy-on-write, the
        // list can be read while the test adds to it.
        mService = new CloudService(mStored) {
            @Override
            protected List<Map<String, Object>> entitlements(String userId) {
                return mEntitlements;
            }
        };
        // Port 0 lets the service take any free port; the port of the returned base URL is kept so
        // the service can be started again on the same address after it is stopped mid-test.
        String base = mService.start(0);
        mPort = new URL(base).getPort();
        // Both the storage base and the sign-in domain point at the one service, so sign-in pages
        // and uploads reach the same replacement.
        System.setProperty(TSCServerInfo.LOCAL_URL_PROPERTY, base);
        System.setProperty(FuseServerInfo.LOCAL_AUTH0_DOMAIN_PROPERTY, base);
        // Installs TestMediaStore under the MediaStore authority, so the gallery has a media
        // provider to query.
        TestMediaStore.install();
        // A browser, without a custom tabs service, to open the sign-in pages in.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.chrome";
        browser.activityInfo.name = "Main";
        // Any VIEW intent for that http URL resolves to this activity, giving the sign-in library
        // a browser to start; declaring the custom tabs action unbindable makes binding to that
        // service fail.
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), browser);
        shadowOf(mApp).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        // At 16 * 1024 = 16384 bytes, the 40000 bytes appended to the test video alone fill three
        // chunks (40000 / 16384 is about 2.4), so its upload is split.
        CloudStorage.getInstance().setFileChunkSize(16 * 1024);
    }

    @After
    public void stopTheReplacements() {
        // Screens are torn down before the service stops and before the properties are cleared.
        for (ActivityController<?> screen : mScreens) {
            screen.pause().stop().destroy();
        }
        mService.stop();
        System.clearProperty(TSCServerInfo.LOCAL_URL_PROPERTY);
        System.clearProperty(FuseServerInfo.LOCAL_AUTH0_DOMAIN_PROPERTY);
        // Puts the server type back to LIVE, so the LOCAL choice made by LocalApp does not carry
        // over past this test.
        TSCServerInfo.setServerType(TSCServerInfo.ServerType.LIVE);
        CloudStorage.getInstance().setFileChunkSize(CHUNK_SIZE);
    }

    /**
     * Polls the supplier until it gives a value that is neither null nor Boolean.FALSE, sleeping
     * 10 ms and running the main looper between tries, for at most 1000 tries (about 10 seconds);
     * it then asserts and returns the value, so one call can both wait and fetch, e.g. an Intent
     * once it has been started.
     */
    public static <T> T await(Supplier<T> found) throws InterruptedException {
        T value = found.get();
        for (int i = 0; i < 1000 && (value == null || Boolean.FALSE.equals(value)); i++) {
            Thread.sleep(10);
            // Running the main looper lets callbacks posted by background work execute on the test
            // thread; without it a condition set by such a callback would never turn true.
            ShadowLooper.idleMainLooper();
            value = found.get();
        }
        assertTrue(value != null && !Boolean.FALSE.equals(value));
        return value;
    }

    /**
     * setup() takes the screen through create, start and resume before it is recorded for
     * teardown.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        mScreens.add(controller);
        return controller.get();
    }

    /**
     * The browser's part of a sign-in page: it opens the page the sign-in screen sends out, and the
     * app's scheme hands the page's redirect back to that screen.
     */
    private void browse(Activity from) throws Exception {
        // Starts the sign-in library's AuthenticationActivity with the intent the screen just
        // started, then waits for it to start the page's VIEW intent.
        ActivityController<AuthenticationActivity> signIn = Robolectric.buildActivity(AuthenticationActivity.class,
                shadowOf(from).getNextStartedActivity()).setup();
        Intent page = await(() -> shadowOf(signIn.get()).getNextStartedActivity());
        HttpURLConnection browser = (HttpURLConnection) new URL(page.getData().toString()).openConnection();
        // Redirects are not followed, so the 302 response's Location, which carries the app's
        // scheme, is read and handed to the app rather than fetched.
        browser.setInstanceFollowRedirects(false);
        assertEquals(302, browser.getResponseCode());
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location")));
        // RedirectActivity, created with that URL, starts the next intent for
        // AuthenticationActivity; delivering it through newIntent on the paused sign-in screen and
        // resuming it stands for the browser handing control back.
        Activity redirect = Robolectric.buildActivity(RedirectActivity.class, back).create().get();
        signIn.pause().newIntent(shadowOf(redirect).getNextStartedActivity()).resume();
    }

    private KnowmiaShareActivity shareScreen(AnnotationActivity markUp) {
        markUp.findViewById(R.id.sendToKnowmiaButton).performClick();
        // Each call clicks the button and opens the screen it started, so every call gives a fresh
        // share screen.
        return open(KnowmiaShareActivity.class, shadowOf(markUp).getNextStartedActivity());
    }

    private void runNextUpload() {
        // Takes the next service start the app asked for and runs CloudUploadService's
        // handleIntent synchronously on the test thread, one started intent per call.
        Robolectric.buildIntentService(CloudUploadService.class, shadowOf(mApp).getNextStartedService()).create().handleIntent();
    }

    /**
     * Reads the whole response body as UTF-8; try-with-resources closes the stream on failure too.
     */
    public static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void signedInTheGallerysVideoAndPhotoAreSharedOnlyWithAnEntitlementThenListedRetriedAndCopiedInTheHistory() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        GalleryActivityTest.addMedia(new File(pictures, FuseApplication.APP_DIRECTORY), "photo.jpg", "image/jpeg", 100, Color.RED);
        GalleryActivityTest.addMedia(new File(movies, FuseApplication.APP_DIRECTORY), "clip.mp4", "video/mp4", 200, 0);
        // 40000 random bytes from a fixed seed of 9, so the video's content is the same on every
        // run and larger than one chunk.
        byte[] tail = new byte[40000];
        new Random(9).nextBytes(tail);
        // Opened in append mode, so the tail follows what addMedia wrote.
        try (FileOutputStream video = new FileOutputStream(new File(movies, FuseApplication.APP_DIRECTORY + "/clip.mp4"), true)) {
            video.write(tail);
        }

        // Settings -> account -> sign in, through the replacement's sign-in pages.
        AppSettingsActivity settings = open(AppSettingsActivity.class, null);
        settings.findViewById(R.id.knowmia_account_layout).performClick();
        // The account screen is opened from the intent that the click on the settings row started.
        KnowmiaSettingsActivity account = open(KnowmiaSettingsActivity.class, shadowOf(settings).getNextStartedActivity());
        account.findViewById(R.id.signInButton).performClick();
        browse(account);
        TextView status = account.findViewById(R.id.status);
        // Waits until the status shows the signed-in string formatted with the replacement's user
        // name.
        await(() -> status.getText().toString().equals(account.getString(R.string.signed_in_as, "user@localhost")));

        // The gallery's two items, sent on from the mark-up screen to the cloud.
        GalleryActivity gallery = open(GalleryActivity.class, null);
        GalleryActivityTest.sendFirstTwo(gallery);
        AnnotationActivity markUp = open(AnnotationActivity.class, shadowOf(gallery).getNextStartedActivity());

        // Without an entitlement there is no destination, and sharing does nothing.
        KnowmiaShareActivity unpaid = shareScreen(markUp);
        // Once the continue button is enabled, the spinner must hold no destinations, and a click
        // must leave the share database empty.
        await(() -> unpaid.findViewById(R.id.knowmiaContinueBtn).isEnabled());
        assertEquals(0, ((Spinner) unpaid.findViewById(R.id.destination_spinner)).getCount());
        unpaid.findViewById(R.id.knowmiaContinueBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(KnowmiaDatabase.database.getShares().isEmpty());

        // The entitlement expires far in the future, so it counts as current; the service's
        // entitlements() override returns it from the next query on.
        mEntitlements.add(Map.of("product", KnowmiaShareActivity.KNOWMIA_PRO_PRODUCT_NAME,
                "expires", true, "expirationDate", "2100-01-01T00:00:00"));
        // A second share screen asks the service again and now gets exactly one destination.
        KnowmiaShareActivity share = shareScreen(markUp);
        await(() -> ((Spinner) share.findViewById(R.id.destination_spinner)).getCount() == 1);
        TextView title = share.findViewById(R.id.knowmiaTitleText);
        // Each pass fills title and description and continues; the wait ends when the screen
        // finishes or clears the title, so two shares are queued and the screen is finishing after
        // the second.
        for (String name : new String[] {"First", "Second"}) {
            title.setText(name);
            ((TextView) share.findViewById(R.id.knowmiaDescriptionText)).setText("about " + name);
            share.findViewById(R.id.knowmiaContinueBtn).performClick();
            await(() -> share.isFinishing() || !title.getText().toString().equals(name));
        }
        assertTrue(share.isFinishing());

        // The service is away while the first upload runs, which fails; the second one completes.
        mService.stop();
        runNextUpload();
        await(() -> KnowmiaDatabase.database.getShares().stream().anyMatch(s -> s.upload.status == Upload.STATUS_FAILED));
        mService.start(mPort);
        runNextUpload();
        // Exactly one share has a share URL: the one uploaded after the restart.
        await(() -> KnowmiaDatabase.database.getShares().stream().filter(s -> s.shareURL != null).count() == 1);

        // The history lists both; the failed one's retry sends it again, and both show their share
        // URLs, a tap copies one.
        shadowOf(gallery).clickMenuItem(R.id.knowmiaHistory);
        KnowmiaShareHistoryURLActivity history = open(KnowmiaShareHistoryURLActivity.class, shadowOf(gallery).getNextStartedActivity());
        RecyclerView rows = history.findViewById(R.id.recyclerView);
        await(() -> rows.getChildCount() == 2);
        // The test does not fix the row order, so the failed row is the one with a visible retry
        // button: index 0 if row 0 shows it, else 1.
        int failed = rows.getChildAt(0).findViewById(R.id.retryButton).getVisibility() == View.VISIBLE ? 0 : 1;
        rows.getChildAt(failed).findViewById(R.id.retryButton).performClick();
        // The retry asks for another service start, which is run here like the others.
        runNextUpload();
        // Collects each row's status text, mapping any that does not start with http to null, and
        // returns the list only once both rows show URLs, so await keeps polling until then.
        List<String> shown = await(() -> {
            List<String> urls = new ArrayList<>();
            for (int i = 0; i < rows.getChildCount(); i++) {
                String text = ((TextView) rows.getChildAt(i).findViewById(R.id.status)).getText().toString();
                urls.add(text.startsWith("http") ? text : null);
            }
            return urls.size() == 2 && !urls.contains(null) ? urls : null;
        });
        // Tapping the failed row must put exactly the URL shown in that row on the clipboard.
        rows.getChildAt(failed).performClick();
        ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(shown.get(failed), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Each URL shows its media, whose file on the service is the original.
        for (KnowmiaShare shared : KnowmiaDatabase.database.getShares()) {
            assertTrue(shown.contains(shared.shareURL));
            assertTrue(get(shared.shareURL).contains("<h1>" + shared.title + "</h1>"));
            File original = new File(shared.fileLocation);
            assertArrayEquals(Files.readAllBytes(original.toPath()),
                    Files.readAllBytes(new File(mStored, "files/" + shared.upload.guid + "/" + original.getName()).toPath()));
        }

        // Signing out, through the logout page, clears the account.
        account.findViewById(R.id.signInButton).performClick();
        browse(account);
        await(() -> status.getText().toString().equals(account.getString(R.string.not_signed_in)));
        // No account of the app's type remains in AccountManager.
        assertEquals(0, AccountManager.get(mApp).getAccountsByType(mApp.getString(R.string.account_type)).length);
    }
}
