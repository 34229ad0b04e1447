/*
 * Supplies bearer tokens for cloud requests from the first Android account of the given type and
 * relies on AccountAuthenticator to refresh them. updateCredentials either removes every account
 * of the type when given null, or swaps in an account named by the token set's email and writes
 * the tokens through AccountAuthenticator.updateAccountInfo. getAccessToken first invalidates the
 * cached token once it is within 30 seconds of the stored refresh time. It then blocks on
 * AccountManager, which calls the authenticator's getAuthToken to return or refresh it. The user
 * id and email are read from account user data.
 */
package com.evvalor.android.cloudsdk.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountsException;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import com.google.common.base.Objects;
import com.evvalor.cloudsdk.NotAuthorizedException;
import com.evvalor.cloudsdk.authenticator.AccessTokenSet;
import com.evvalor.cloudsdk.authenticator.AuthProvider;
import com.evvalor.cloudsdk.transport.CloudHttpRequest;
import com.evvalor.utilities.XLog;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class AccountBasedAuthProvider implements AuthProvider
{
	private final String mAccountType;
	private final AccountManager mAccountManager;

	public AccountBasedAuthProvider(Context context, String accountType)
	{
		mAccountManager = AccountManager.get(context);
		mAccountType = accountType;
	}

	public boolean hasAccount()
	{
		return mAccountManager.getAccountsByType(mAccountType).length > 0;
	}
	
	/**
	 * Signing out is the null-token case of updateCredentials; the same callback is handed to
	 * every removeAccount call.
	 */
	public void clearCredentials(AccountManagerCallback<Boolean> accountRemovedCallback)
	{
		updateCredentials(null, accountRemovedCallback);
	}

	public void updateCredentials(AccessTokenSet newTokens, AccountManagerCallback<Boolean> accountRemovedCallback)
	{
		if(newTokens == null) {
			for (Account account : mAccountManager.getAccountsByType(mAccountType)) {
				mAccountManager.removeAccount(account, accountRemovedCallback, null);
			}
		} else {
			Account account = addOrReplaceAccount(newTokens);
			AccountAuthenticator.updateAccountInfo(mAccountManager, account, newTokens, null);
		}
	}
	
	private Account addOrReplaceAccount(AccessTokenSet newTokens)
	{
		// Accounts are keyed by email, so tokens for the same email keep the existing account and
		// its user data, while a new email replaces that account.
		Account newUser = new Account(newTokens.email_address, mAccountType);
		try {
			Account existingUser = resolveAccount();
			if(!Objects.equal(existingUser, newUser)) {
				mAccountManager.removeAccount(existingUser, null, null);
				mAccountManager.addAccountExplicitly(newUser, null, null);
			}
			// else, don't need to do anything
		} catch (NotAuthorizedException e) {
			// NotAuthorizedException from resolveAccount means no account exists yet, so the new
			// one is added without removing anything.
			XLog.x(AccountBasedAuthProvider.class, "Skipping account replacement");
			mAccountManager.addAccountExplicitly(newUser, null, null);
		}
		
		return newUser;
	}

	@Override
	public void authenticateRequest(CloudHttpRequest request) throws IOException
	{
		// Goes through getAccessToken, which blocks on AccountManager and may wait on a network
		// refresh.
		request.addHeader("Authorization", AccountAuthenticator.TYPE_BEARER + " " + getAccessToken());
	}

	@Override
	public String getAccessToken() throws IOException
	{
		Account account = resolveAccount();
		try {
			// Invalidating first empties the authenticator's peek so that it refreshes instead of
			// returning a token about to expire. With notifyAuthFailure true, a sign-in Intent
			// from the authenticator is shown as a notification and the returned token is null.
			preemtivelyInvalidateTokens(account);
			return mAccountManager.blockingGetAuthToken(account, AccountAuthenticator.TYPE_BEARER, true);
		} catch (AccountsException e) {
			e.printStackTrace();
			// Account-system failures are wrapped so callers only handle IOException, and the
			// original stays available in the public cause field.
			throw new AccountResolutionException(e);
		}
	}

	private void preemtivelyInvalidateTokens(Account account) throws OperationCanceledException, IOException, AuthenticatorException
	{
		if (shouldRefreshTokens(account)) {
			String acessToken = mAccountManager.peekAuthToken(account, AccountAuthenticator.TYPE_BEARER);
			mAccountManager.invalidateAuthToken(mAccountType, acessToken);
		}
	}

	private boolean shouldRefreshTokens(Account account)
	{
		try {
			// Example: a refresh time of 100000 and a current time of 75000 give 75000 + 30000 =
			// 105000 > 100000, so the refresh happens 30 seconds early.
			return (System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30)) > Long.parseLong(mAccountManager.getUserData(account, AccountAuthenticator.USER_REFRESH_TIME));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return true;
		}
	}

	@Override
	public String getUserId() throws NotAuthorizedException
	{ 
		return mAccountManager.getUserData(resolveAccount(), AccountAuthenticator.USER_TSC_ID);
	}

	@Override
	public String getUserEmail() throws IOException
	{
		return mAccountManager.getUserData(resolveAccount(), AccountAuthenticator.USER_EMAIL);
	}
	
	public Account resolveAccount() throws NotAuthorizedException
	{
		// When several accounts of this type exist, only the first one AccountManager returns is
		// used.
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
