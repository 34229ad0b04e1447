/*
 * Runs the cloud library's AuthWebView against a local CloudService whose base URL is published
 * through a system property together with the LOCAL server type, both reset after the test. An
 * account is created first, the view loads its sign-in page, and the test posts the form itself,
 * first with a wrong and then with the right password. The resulting redirect goes to the view's
 * WebViewClient; the first hand-off must give tokens the entitlements endpoint accepts, and
 * handing the same redirect on again must report failure.
 */
package com.evvalor.android.cloudsdk.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.webkit.WebView;

import com.evvalor.apps.fuse.CloudCredentials;
import com.evvalor.apps.fuse.KnowmiaCloudTest;
import com.evvalor.cloudsdk.TSCServerInfo;
import com.evvalor.cloudsdk.authenticator.AccessTokenSet;
import com.evvalor.cloudsdk.authenticator.AuthenticationAction;
import com.evvalor.cloudsdk.authenticator.AuthenticationListener;
import com.evvalor.cloudsdk.authenticator.CreateAccountRequest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import servers.CloudService;

/**
 * The cloud library's sign-in view against the cloud replacement in stubs/servers; the test plays
 * the browser: it fetches the page the view loads, posts its form and hands the redirect back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthWebViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A CopyOnWriteArrayList, so appends from the listener and reads from handOn's polling need no
     * locking; entries are an AccessTokenSet on success or the string failure.
     */
    private final List<Object> mOutcomes = new CopyOnWriteArrayList<>();
    private CloudService mService;

    /**
     * Clearing the property and restoring the LIVE server type keeps the process-wide
     * TSCServerInfo settings from reaching later tests.
     */
    @After
    public void stopTheReplacement() {
        mService.stop();
        System.clearProperty(TSCServerInfo.LOCAL_URL_PROPERTY);
        TSCServerInfo.setServerType(TSCServerInfo.ServerType.LIVE);
    }

    @Test
    public void signingInOnThePageGivesTheServicesTokensOnceAndAWrongPasswordNoCode() throws Exception {
        mService = new CloudService(folder.newFolder("cloud"));
        // The returned base URL is what TSCServerInfo reads from the property once the type is
        // LOCAL, and both are set before the credentials and view are created.
        String base = mService.start(0);
        System.setProperty(TSCServerInfo.LOCAL_URL_PROPERTY, base);
        TSCServerInfo.setServerType(TSCServerInfo.ServerType.LOCAL);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CloudCredentials credentials = new CloudCredentials(activity);
        // The account must exist on the service before the right password can succeed on the page.
        new CreateAccountRequest().createAccount(credentials, "ann@example.com", "pw-1");
        AuthWebView view = new AuthWebView(activity, null);
        activity.setContentView(view);
        view.initialize(credentials);
        view.addListener(new AuthenticationListener() {
            @Override
            public void onAuthenticationSuccess(AccessTokenSet tokens, AuthenticationAction action) {
                mOutcomes.add(tokens);
            }

            @Override
            public void onAuthenticationFailure() {
                mOutcomes.add("failure");
            }
        });

        // Robolectric's WebView does not fetch pages, so the test reads the last loaded URL from
        // its shadow and acts as the browser from there.
        view.loadPageForAction(AuthenticationAction.SIGN_IN);
        String page = shadowOf(view.getWebView()).getLastLoadedUrl();
        assertTrue(page.startsWith(base + "/OAuth/2/22/Authorize/"));

        // A wrong password yields no Location header, so nothing is handed to the view.
        assertNull(submit(page, "ann@example.com", "wrong"));

        String redirect = submit(page, "ann@example.com", "pw-1");
        assertTrue(redirect.startsWith(credentials.getRedirectUri()));
        // The first outcome after the hand-off must be the token set, whose email matches and
        // whose access token the entitlements endpoint accepts with 200.
        AccessTokenSet tokens = (AccessTokenSet) handOn(view.getWebView(), redirect);
        assertEquals("ann@example.com", tokens.email_address);
        HttpURLConnection entitlements = (HttpURLConnection) new URL(TSCServerInfo.getEntitlementUrl() + "/Entitlements/me").openConnection();
        entitlements.setRequestProperty("Authorization", "Bearer " + tokens.access_token);
        assertEquals(200, entitlements.getResponseCode());

        // Handing the same redirect on a second time must end in failure, so the code it carries
        // works only once.
        assertEquals("failure", handOn(view.getWebView(), redirect));
    }

    /** Posts the page's form, after checking that it has the fields the view fills; the redirect, if any. */
    private static String submit(String page, String email, String password) throws Exception {
        String form = KnowmiaCloudTest.get(page);
        // Fails early if the page lacks the Email or Password element ids, since the posted field
        // names match them.
        assertTrue(form.contains("id=\"Email\"") && form.contains("id=\"Password\""));
        HttpURLConnection post = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed so the Location of the server's own reply can be returned
        // instead of the connection chasing it to the redirect URI.
        post.setInstanceFollowRedirects(false);
        // With output enabled, HttpURLConnection sends the request as a POST carrying the
        // url-encoded body written next.
        post.setDoOutput(true);
        post.getOutputStream().write(("Email=" + URLEncoder.encode(email, "UTF-8") + "&Password="
                + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        // Reading the header sends the request; null means the reply carried no Location.
        return post.getHeaderField("Location");
    }

    /** Hands a redirect to the view's client, as the WebView would, and waits for the listener. */
    private Object handOn(WebView webView, String redirect) throws InterruptedException {
        // The size before the hand-off picks out the outcome this call caused even when earlier
        // ones are listed, for example index 1 on the second hand-off.
        int before = mOutcomes.size();
        // The client must claim the redirect by returning true, meaning the view handles it rather
        // than loading it.
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        // The lambda yields null until a new entry appears, then that entry.
        return KnowmiaCloudTest.await(() -> mOutcomes.size() > before ? mOutcomes.get(before) : null);
    }
}
