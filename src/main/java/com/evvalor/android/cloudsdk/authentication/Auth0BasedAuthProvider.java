/*
 * Supplies bearer tokens and user details from the Auth0 CredentialsManager, which persists
 * credentials in SharedPreferences. It also mirrors them into an Android account so that
 * AccountAuthenticator.getCachedCredentials can serve them offline. updateCredentials saves or
 * clears the Auth0 credentials, turns the access token's claims into an AccessTokenSet, and then
 * adds, replaces or removes the account. Every token and claim getter goes through getCredentials.
 * That call blocks on a latch while getCredentialsRetry asks the manager up to three times and, if
 * all three fail with no network, falls back to the account's cached tokens.
 */
package com.evvalor.android.cloudsdk.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountsException;
import android.content.Context;
import android.util.Log;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.storage.CredentialsManager;
import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.auth0.android.authentication.storage.SharedPreferencesStorage;
import com.auth0.android.callback.BaseCallback;
import com.auth0.android.jwt.JWT;
import com.auth0.android.result.Credentials;
import com.google.common.base.Objects;
import com.evvalor.android.cloudsdk.common.Network;
import com.evvalor.cloudsdk.NotAuthorizedException;
import com.evvalor.cloudsdk.authenticator.AccessTokenSet;
import com.evvalor.cloudsdk.authenticator.AuthProvider;
import com.evvalor.cloudsdk.transport.CloudHttpRequest;
import com.evvalor.utilities.XLog;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

public class Auth0BasedAuthProvider implements AuthProvider
{

    /**
     * Claim names read from the access token; CLAIM_NAME is read only in convertToken.
     */
    public static String CLAIM_TECHSMITH_ID = "https://login.evvalor.com/claim/techsmith_id";
    public static String CLAIM_NAME = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name";
    public static String CLAIM_IS_ACTIVATED = "https://login.evvalor.com/claim/is_activated";
    public static String CLAIM_EMAIL = "https://login.evvalor.com/claim/email";

    /**
     * setAuth0 replaces this together with apiClient and manager, so the three always come from
     * the same Auth0 instance.
     */
    protected Auth0 auth0;
    protected CredentialsManager manager;
    private final String mAccountType;
    private final AccountManager mAccountManager;
    private AuthenticationAPIClient apiClient;
    private Context mContext;
    /**
     * A new latch is made on each getCredentials call; the retry callbacks count down this field,
     * not a captured copy.
     */
    private CountDownLatch latch;

    public Auth0BasedAuthProvider(Context context, String accountType, String clientId, String domain) {
        mContext = context;
        mAccountManager = AccountManager.get(context);
        mAccountType = accountType;
        auth0 = new Auth0(clientId, domain);
        auth0.setOIDCConformant(true);
        auth0.setConnectTimeoutInSeconds(30);
        auth0.setReadTimeoutInSeconds(30);
        apiClient = new AuthenticationAPIClient(auth0);
        manager = new CredentialsManager(apiClient, new SharedPreferencesStorage(context));
    }

    /**
     * Only OIDC conformance is set on the given instance; the 30-second timeouts from the
     * constructor are not applied to it.
     */
    public void setAuth0(Context context, Auth0 auth0) {
        this.auth0 = auth0;
        auth0.setOIDCConformant(true);
        apiClient = new AuthenticationAPIClient(this.auth0);
        manager = new CredentialsManager(apiClient, new SharedPreferencesStorage(context));
    }

    /**
     * Whether you're logged in or not
     *
     * @return whether the user has an account
     */
    public boolean hasAccount()
    {
        // This blocks for the whole credentials lookup, retries included, and any IOException
        // counts as not signed in.
        try {
            return getAccessToken() != null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Logs out the user/account
     *
     * @param accountRemovedCallback
     */
    public void clearCredentials(AccountManagerCallback<Boolean> accountRemovedCallback)
    {
        updateCredentials(null, accountRemovedCallback);
    }

    /**
     * Every claim comes from the access token JWT, not the id token, and a claim that is absent
     * gives null from asString.
     */
    public AccessTokenSet convertToken(Credentials credentials, JWT userProfile) {
        AccessTokenSet token = new AccessTokenSet();
        token.access_token = credentials.getAccessToken();
        token.refresh_token = credentials.getRefreshToken();
        token.expires_in = credentials.getExpiresIn();
        token.token_type = credentials.getType();

        token.is_activated = userProfile.getClaim(CLAIM_IS_ACTIVATED).asString();
        token.techsmith_id = userProfile.getClaim(CLAIM_TECHSMITH_ID).asString();
        token.email_address = userProfile.getClaim(CLAIM_EMAIL).asString();
        token.display_name = userProfile.getClaim(CLAIM_NAME).asString();
        return token;
    }

    /**
     * Saves credentials and update JWT tokens for use in the app.
     *
     * @param credentials credentials containing access tokens to store
     * @param accountRemovedCallback
     */
    public void updateCredentials(Credentials credentials, AccountManagerCallback<Boolean> accountRemovedCallback) {
        // Null credentials mean sign-out: the Auth0 store is cleared and updateAccount removes
        // every account of the type, because tokenSet stays null.
        AccessTokenSet tokenSet = null;
        if (credentials == null) {
            manager.clearCredentials();
        } else {
            // The access token is parsed as a JWT before anything is saved, so a token that does
            // not decode throws before the store or the account changes.
            tokenSet = convertToken(credentials, new JWT(credentials.getAccessToken()));
            manager.saveCredentials(credentials);
        }
        updateAccount(tokenSet, accountRemovedCallback, credentials);
    }

    @Override
	public void authenticateRequest(CloudHttpRequest request) throws IOException
	{
		request.addHeader("Authorization", AccountAuthenticator.TYPE_BEARER + " " + getAccessToken());
	}

    /**
     * Get the user's credentials. It will block until the credentials are retrieved or the attempts have failed
     *
     * @return {@link Credentials}
     * @throws IOException When unable to get credentials and require login.
     */
    private synchronized Credentials getCredentials() throws IOException {
        // The method is synchronized, so only one lookup owns the latch and the result slot at a
        // time.
        latch = new CountDownLatch(1);
        // A one-element array lets the anonymous callbacks hand back a result, since they cannot
        // assign a local variable.
        final Credentials[] credentials = new Credentials[1];
        Log.d("Auth0", "Started getting credentials");
        getCredentialsRetry(0, credentials);
        try {
            // Waits with no timeout until either a success or the last failed attempt counts the
            // latch down.
            latch.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        // Null here means all attempts failed and no offline fallback applied, which callers see
        // as an IOException.
        if (credentials[0] == null) {
            throw new IOException();
        }
        return credentials[0];
    }

    /**
     * Fetch credentials, trying at most 3 times
     *
     * @param retryCount number of attempts made so far
     * @param credentialsArray An array for returning result Credentials from async operation
     */
    private void getCredentialsRetry(int retryCount, final Credentials[] credentialsArray)
    {
        // Example: the first call passes 0, so its callback holds 1. Failures holding 1 and 2
        // retry, and the failure holding 3 stops, which gives three attempts in all.
        final int finalRetryCount = retryCount + 1;
        manager.getCredentials(new BaseCallback<Credentials, CredentialsManagerException>()
        {
            @Override
            public void onSuccess(Credentials credentials)
            {
                // The slot must be filled before countDown, because the waiting thread reads it as
                // soon as await returns.
                credentialsArray[0] = credentials;
                Log.d("Auth0", "Credentials received");
                latch.countDown();
            }

            @Override
            public void onFailure(CredentialsManagerException error)
            {
                XLog.e("Auth0", error.getLocalizedMessage(), "Auth0");
                if (finalRetryCount < 3) {
                    // The retry starts straight from the failure callback, with no delay between
                    // attempts.
                    getCredentialsRetry(finalRetryCount, credentialsArray);
                } else {
                    /// Get credentials cached in Accounts
                    if (!Network.isConnected(mContext)) {
                        Account account = null;
                        try {
                            account = resolveAccount();
                        } catch (NotAuthorizedException e) {
                            e.printStackTrace();
                        }
                        if (account != null) {
                            Credentials credentials = AccountAuthenticator.getCachedCredentials(mAccountManager, account);
                            if (credentials != null) {
                                credentialsArray[0] = credentials;
                            }
                        }
                    }
                    // Reached in every final-failure case, whether or not the fallback filled the
                    // slot, so getCredentials always wakes.
                    latch.countDown();
                }
            }
        });
    }

    private JWT parseAccessToken() throws IOException
    {
        Credentials credentials = getCredentials();
        return new JWT(credentials.getAccessToken());
    }

    private JWT parseIdToken() throws IOException
    {
        Credentials credentials = getCredentials();
        return new JWT(credentials.getIdToken());
    }

    // Get user's name claim
    public String getAccountName() throws IOException
    {
        // Unlike getUserId and getUserEmail, this reads the plain name claim from the id token.
        JWT idToken = parseIdToken();
        return idToken.getClaim("name").asString();
    }

    // Get the user's ID token
    // This JWT specification defined in OpenID
    public String getIdToken() throws IOException
    {
        Credentials credentials = getCredentials();
        return credentials.getIdToken();
    }

    @Override
    public String getAccessToken() throws IOException
    {
        Credentials credentials = getCredentials();
        return credentials.getAccessToken();
    }

    // This is the user's TSC ID acquired from the TSC claims
    @Override
    public String getUserId() throws IOException
    {
        // Each claim getter fetches credentials again, so reading several claims repeats the
        // blocking lookup.
        JWT jwt = parseAccessToken();
        return jwt.getClaim(CLAIM_TECHSMITH_ID).asString();
    }

    @Override
    public String getUserEmail() throws IOException
    {
        JWT jwt = parseAccessToken();
        return jwt.getClaim(CLAIM_EMAIL).asString();
    }

    public void updateAccount(AccessTokenSet newTokens, AccountManagerCallback<Boolean> accountRemovedCallback, Credentials credentials)
    {
        // Matches AccountBasedAuthProvider, except that the Auth0 credentials are passed on so
        // updateAccountInfo also stores the tokens used by the offline fallback.
        if(newTokens == null) {
            for (Account account : mAccountManager.getAccountsByType(mAccountType)) {
                mAccountManager.removeAccount(account, accountRemovedCallback, null);
            }
        } else {
            Account account = addOrReplaceAccount(newTokens);
            AccountAuthenticator.updateAccountInfo(mAccountManager, account, newTokens, credentials);
        }
    }

    private Account addOrReplaceAccount(AccessTokenSet newTokens)
    {
        Account newUser = new Account(newTokens.email_address, mAccountType);
        try {
            Account existingUser = resolveAccount();
            if(!Objects.equal(existingUser, newUser)) {
                mAccountManager.removeAccount(existingUser, null, null);
                mAccountManager.addAccountExplicitly(newUser, null, null);
            }
            // else, don't need to do anything
        } catch (NotAuthorizedException e) {
            // Reached when no account exists yet, so the new account is added directly.
            XLog.x(AccountBasedAuthProvider.class, "Skipping account replacement");
            mAccountManager.addAccountExplicitly(newUser, null, null);
        }

        return newUser;
    }

    public Account resolveAccount() throws NotAuthorizedException
    {
        // Only the first account of this type is ever used.
        if (mAccountManager.getAccountsByType(mAccountType).length <= 0) { // TODO: Support multiple
            throw new NotAuthorizedException();
        }

        return mAccountManager.getAccountsByType(mAccountType)[0]; // TODO: Support multiple users
    }

    public static final class AccountResolutionException extends IOException
    {
        public final AccountsException cause;

        public AccountResolutionException(AccountsException e)
        {
            super(e);
            cause = e;
        }
    }

}
