/*
 * Base for client-credential providers that fixes the token store file inside the app's private
 * files directory and leaves client id, secret and scopes to subclasses.
 */
package com.evvalor.android.cloudsdk.authentication;

import android.content.Context;

import com.evvalor.cloudsdk.authenticator.ClientCredentialProvider;

public abstract class AndroidClientCredentialProvider implements ClientCredentialProvider
{

	private static final String TOKEN_STORE_LOCATION = "upload-service-store.dat";
	
	protected String mTokenStoreLocation;
	
	public AndroidClientCredentialProvider(Context context) 
	{
		// A files directory of /data/x/files gives /data/x/files/upload-service-store.dat.
		mTokenStoreLocation = String.format("%s/%s", context.getFilesDir().getAbsolutePath(), TOKEN_STORE_LOCATION);
	}

	public String getTokenStorePath() 
	{
		return mTokenStoreLocation;
	}

}
