/*
 * Static helpers push a token set into the CloudAuthorizationProvider singleton after first
 * initializing it with a credential provider's client id, secret, scopes and token store path.
 * setCredentialsSynchronous does this on the calling thread, while SetAuthStatusTask does the same
 * work on an AsyncTask background thread. A null token set clears the provider instead.
 */
package com.evvalor.android.cloudsdk.authentication;

import android.os.AsyncTask;

import com.evvalor.cloudsdk.authenticator.AccessTokenSet;
import com.evvalor.cloudsdk.authenticator.CloudAuthorizationProvider;

/**
 * Centralized access to update auth status
 */
public class AuthStatus 
{
	private AuthStatus() {} // not allowed to instantiate

	public static class AuthStatusEvent 
	{
		public final AccessTokenSet newTokens;
		public AuthStatusEvent(AccessTokenSet newTokens) 
		{
			this.newTokens = newTokens;
		}
	}
	
	public static class SetAuthStatusTask extends AsyncTask<Void, Void, Void> 
	{
		private CloudAuthorizationProvider mAuthProvider;
		private AndroidClientCredentialProvider mClientCreds;
		private AccessTokenSet mTokenSet;
		
		public SetAuthStatusTask(AndroidClientCredentialProvider clientCreds, AccessTokenSet tokenSet)
		{
			// The singleton is captured when the task is built, not when it runs.
			mAuthProvider = CloudAuthorizationProvider.getInstance();
			mClientCreds = clientCreds;
			mTokenSet = tokenSet;
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			setCredentials(mAuthProvider, mClientCreds, mTokenSet);
			return null;
		}
	}
	
	public static void setCredentialsSynchronous(AndroidClientCredentialProvider clientCreds, AccessTokenSet tokenSet)
	{
		setCredentials(CloudAuthorizationProvider.getInstance(), clientCreds, tokenSet);
	}
	
	private static void setCredentials(CloudAuthorizationProvider authProvider, AndroidClientCredentialProvider clientCreds, AccessTokenSet tokenSet)
	{
		// Initialization comes before every set or clear, so the provider holds the given client
		// details before its tokens change.
		authProvider.initialize(clientCreds.getClientId(), clientCreds.getClientSecret(), clientCreds.getClientScopes(), clientCreds.getTokenStorePath());
		if(tokenSet != null) {
			authProvider.setTokens(tokenSet);
		} else {
			authProvider.clear();
		}
	}
}
