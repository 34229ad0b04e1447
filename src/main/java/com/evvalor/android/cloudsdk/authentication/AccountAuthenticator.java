/*
 * Acts as the Android account-system authenticator for bearer tokens. addAccount, and any
 * getAuthToken path that cannot produce a token, answer with an Intent for the configured sign-in
 * activity. Otherwise getAuthToken returns the token AccountManager has cached, or trades the
 * stored refresh token for a new set. updateAccountInfo is the shared write path used here and by
 * both auth providers: it stores the access token and then the refresh time, refresh token, user
 * id, email and optional Auth0 tokens as account user data under the key constants.
 * getCachedCredentials reads the Auth0 entries back, and the remaining overrides return null.
 */
package com.evvalor.android.cloudsdk.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.auth0.android.result.Credentials;
import com.evvalor.cloudsdk.authenticator.AccessTokenRequest;
import com.evvalor.cloudsdk.authenticator.AccessTokenSet;
import com.evvalor.cloudsdk.authenticator.ClientCredentialProvider;
import com.evvalor.utilities.Bundles;
import com.evvalor.utilities.XLog;

public class AccountAuthenticator extends AbstractAccountAuthenticator
{
	/**
	 * These keys name AccountManager user-data entries that other classes also read, so changing a
	 * string value stops already stored data from being found.
	 */
	public static final String USER_TSC_ID = "USER_TSC_ID";

	/**
	 * Holds the expiry as a decimal string, written by updateAccountInfo and compared against
	 * System.currentTimeMillis() by AccountBasedAuthProvider.shouldRefreshTokens.
	 */
	public static final String USER_REFRESH_TIME = "REFRESH_TIME";

	public static final String USER_REFRESH_TOKEN = "REFRESH_TOKEN";
	public static final String USER_EMAIL = "USER_EMAIL";
	public static final String AUTH0_ID_TOKEN = "AUTH0_ID_TOKEN";
	public static final String AUTH0_ACCESS_TOKEN = "AUTH0_ACCESS_TOKEN";

	/**
	 * Serves both as the auth-token type passed to peekAuthToken and blockingGetAuthToken and as
	 * the scheme word in the Authorization header.
	 */
	public static final String TYPE_BEARER = "Bearer";

	private final ClientCredentialProvider mClientCreds;
	private final Class<? extends Activity> mSigninActivity;
	private final Context mContext;

	public AccountAuthenticator(Context context, final ClientCredentialProvider clientCredentialProvider,
								final Class<? extends Activity> signinActivity)
	{
		super(context);
		mContext = context;
		mClientCreds = clientCredentialProvider;
		mSigninActivity = signinActivity;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
							 String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException
	{
		// No account is added here; the KEY_INTENT bundle makes AccountManager start the sign-in
		// activity instead.
		return Bundles.create(AccountManager.KEY_INTENT, new Intent(mContext, mSigninActivity));
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
			throws NetworkErrorException
	{
		// With the lock, a caller arriving while a refresh is running waits, then finds the token
		// the first caller stored through setAuthToken instead of refreshing again.
		synchronized(this) {
			final AccountManager accountManager = AccountManager.get(mContext);
			// An empty result means no token was stored or it was invalidated, for example by
			// AccountBasedAuthProvider just before the refresh time.
			final String cachedToken = accountManager.peekAuthToken(account, TYPE_BEARER);
			if(TextUtils.isEmpty(cachedToken)) {
                XLog.x(AccountAuthenticator.class, "Refreshing access token");
                String mRefreshToken = accountManager.getUserData(account, USER_REFRESH_TOKEN);
                // Without a refresh token there is nothing to exchange, so control falls through
                // to the sign-in Intent below.
                if (!TextUtils.isEmpty(mRefreshToken)) {
                    try {
                        final AccessTokenSet tokenSet = new AccessTokenRequest().refreshAccessToken(mClientCreds, mRefreshToken);
                        // A token set that is not valid is never stored; the user is sent to sign
                        // in instead.
                        if(tokenSet.isValid()) {
                            return updateAccountInfo(accountManager, account, tokenSet, null);
                        }
                        return Bundles.create(AccountManager.KEY_INTENT, new Intent(mContext, mSigninActivity));
                    } catch (Exception e) {
                        // Any exception becomes a network-error bundle rather than a sign-in
                        // Intent, and the stored refresh token stays in place for a later attempt.
                        XLog.e(AccountAuthenticator.class, e, "Failed refreshing access token. Trying again later");
                        return Bundles.create(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_NETWORK_ERROR,
                                AccountManager.KEY_ERROR_MESSAGE, e.getMessage());
                    }
                }
                return Bundles.create(AccountManager.KEY_INTENT, new Intent(mContext, mSigninActivity));
            } else {
			    // A cached token is returned without any expiry check; near-expiry tokens are only
			    // skipped when a caller invalidates them first.
			    return buildValidAuthResponse(account, cachedToken);
            }
		}
	}

	/**
	 * The token is stored under tokenSet.token_type, so only a type equal to TYPE_BEARER is found
	 * by getAuthToken's peek; expires_at is written only after setExpirationRelativeTo runs with
	 * the current time.
	 */
	public static Bundle updateAccountInfo(AccountManager accountManager, Account account,
										   final AccessTokenSet tokenSet, final Credentials credentials)
	{
		accountManager.setAuthToken(account, tokenSet.token_type, tokenSet.access_token);
		tokenSet.setExpirationRelativeTo(System.currentTimeMillis());
		accountManager.setUserData(account, USER_REFRESH_TIME, Long.toString(tokenSet.expires_at));
		accountManager.setUserData(account, USER_REFRESH_TOKEN, tokenSet.refresh_token);
		accountManager.setUserData(account, USER_TSC_ID, tokenSet.techsmith_id);
		accountManager.setUserData(account, USER_EMAIL, tokenSet.email_address);
		// With null credentials no AUTH0_* entry is written, so values from an earlier call stay
		// in place.
		if (credentials != null) {
			accountManager.setUserData(account, AUTH0_ID_TOKEN, credentials.getIdToken());
            accountManager.setUserData(account, AUTH0_ACCESS_TOKEN, credentials.getAccessToken());
		}

		return buildValidAuthResponse(account, tokenSet.access_token);		
	}

	/**
	 * Retrieves cached credentials for Auth0 Accounts.
	 *
	 * @return The cached Auth0 credentials.
	 */
	public static Credentials getCachedCredentials(final AccountManager accountManager, final Account account) {
		String idToken = accountManager.getUserData(account, AUTH0_ID_TOKEN);
		String accessToken = accountManager.getUserData(account, AUTH0_ACCESS_TOKEN);
		// Both entries must be present; the rebuilt Credentials holds only the id and access
		// tokens, and every other field is null.
		if (idToken == null || accessToken == null) {
			return null;
		}
		return new Credentials(idToken, accessToken, null, null, null, null);
	}

	/**
	 * Builds the success bundle that getAuthToken must return: the account name, the account type
	 * and the token.
	 */
	private static Bundle buildValidAuthResponse(Account account, String authToken)
	{
		return Bundles.create(AccountManager.KEY_ACCOUNT_NAME, account.name,
				AccountManager.KEY_ACCOUNT_TYPE, account.type,
				AccountManager.KEY_AUTHTOKEN, authToken);
	}

	@Override
	public String getAuthTokenLabel(String authTokenType)
	{
		// no support for alternate authorization methods
		return null;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
			throws NetworkErrorException
	{
		// not supported
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
	{
		// not supported
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
			throws NetworkErrorException
	{
		// no feature support
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
			throws NetworkErrorException
	{
		// updating credentials is not supported
		return null;
	}
}
