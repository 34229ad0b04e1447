/*
 * Robolectric tests for an Auth0BasedAuthProvider built with a fixed account type, client id and
 * domain. One test saves credentials made from a locally built JWT and reads the account, its user
 * data and the provider's user fields back. Another stores tokens on an account directly and
 * expects them to be used only once the device has no active network. The last swaps the
 * provider's CredentialsManager for one that answers from a background thread and requires two
 * simultaneous getAccessToken calls to both return the token.
 */
package com.evvalor.android.cloudsdk.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.storage.CredentialsManager;
import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.auth0.android.authentication.storage.SharedPreferencesStorage;
import com.auth0.android.callback.BaseCallback;
import com.auth0.android.result.Credentials;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Auth0BasedAuthProviderTest {
    private static final String ACCOUNT_TYPE = "com.evvalor.cloud";
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Auth0BasedAuthProvider mProvider = new Auth0BasedAuthProvider(mContext, ACCOUNT_TYPE, "client-1", "login.example.com");

    /**
     * Builds a token in JWT form from URL-safe Base64 without padding: a fixed HS256 header, a
     * payload with exp, name, the email claim and a second id claim valued tsc-9, and a fixed
     * third segment that is not a real signature.
     */
    private static String jwt(String email) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String payload = "{\"exp\":4102444800,\"name\":\"Ann\",\"" + Auth0BasedAuthProvider.CLAIM_EMAIL + "\":\"" + email
                + "\",\"" + Auth0BasedAuthProvider.CLAIM_TECHSMITH_ID + "\":\"tsc-9\"}";
        return encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
    }

    @Test
    public void signingInSavesTheTokensAndMirrorsThemIntoTheAccount() throws Exception {
        String token = jwt("ann@example.com");
        // The same token serves as id and access token, and the expiry date 4102444800000 ms is
        // the payload's exp of 4102444800 seconds times 1000, so both agree on when the
        // credentials expire.
        mProvider.updateCredentials(new Credentials(token, token, "Bearer", "refresh-1", new Date(4102444800000L), "openid"), null);

        // Resolving the account must yield one named after the email claim, with the tsc-9 claim
        // copied into its USER_TSC_ID user data, while the provider reads email and display name
        // from the same token.
        Account account = mProvider.resolveAccount();
        assertEquals("ann@example.com", account.name);
        assertEquals("tsc-9", AccountManager.get(mContext).getUserData(account, AccountAuthenticator.USER_TSC_ID));
        assertEquals("ann@example.com", mProvider.getUserEmail());
        assertEquals("Ann", mProvider.getAccountName());
    }

    @Test
    public void withoutSavedTokensOnlyAnOfflineDeviceFallsBackToTheAccountsTokens() throws Exception {
        Account account = new Account("ann@example.com", ACCOUNT_TYPE);
        AccountManager accountManager = AccountManager.get(mContext);
        accountManager.addAccountExplicitly(account, null, null);
        accountManager.setUserData(account, AccountAuthenticator.AUTH0_ID_TOKEN, "id-1");
        accountManager.setUserData(account, AccountAuthenticator.AUTH0_ACCESS_TOKEN, "access-1");

        // The shadow ConnectivityManager starts with an active network, so here the account's
        // tokens must be ignored and, with nothing saved, getAccessToken must throw IOException.
        try {
            mProvider.getAccessToken();
            fail();
        } catch (IOException needsSignIn) {
            // online: the account's copy is not used
        }
        // Clearing the active network makes the device look offline, the one case where the
        // account's stored access token is returned.
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("access-1", mProvider.getAccessToken());
    }
    @Test
    public void twoRequestsAskingForTheTokenAtOnceBothGetIt() throws Exception {
        final String token = jwt("ann@example.com");
        // The credentials arrive a moment later on another thread, as after a token refresh.
        mProvider.manager = new CredentialsManager(new AuthenticationAPIClient(mProvider.auth0), new SharedPreferencesStorage(mContext)) {
            @Override
            public void getCredentials(final BaseCallback<Credentials, CredentialsManagerException> callback) {
                new Thread(() -> {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        // An interrupted sleep returns without calling either callback method.
                        return;
                    }
                    callback.onSuccess(new Credentials(token, token, "Bearer", "refresh-1", new Date(4102444800000L), "openid"));
                }).start();
            }
        };
        // The latch releases both request threads together so their getAccessToken calls overlap.
        final CountDownLatch start = new CountDownLatch(1);
        final String[] tokens = new String[2];
        Thread[] requests = new Thread[2];
        for (int i = 0; i < 2; i++) {
            final int request = i;
            requests[i] = new Thread(() -> {
                try {
                    start.await();
                    tokens[request] = mProvider.getAccessToken();
                } catch (Exception e) {
                    // the token stays null
                }
            });
            // Daemon threads cannot keep the JVM running if a request never returns.
            requests[i].setDaemon(true);
            requests[i].start();
        }
        start.countDown();
        for (Thread request : requests) {
            // Each request gets up to 5 s; a thread still alive after that means its
            // getAccessToken call blocked, and the test fails here instead of hanging.
            request.join(5000);
            assertFalse(request.isAlive());
        }
        // Both slots must hold the token; a request that threw left its slot null and fails here.
        assertEquals(token, tokens[0]);
        assertEquals(token, tokens[1]);
    }
}
