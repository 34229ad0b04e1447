package com.evvalor.apps.fuse;

import android.content.Context;

import com.evvalor.android.cloudsdk.authentication.AndroidClientCredentialProvider;

/**
 * Client credentials for Fuse.
 * This subclass provides a way to get the credentials for our client id.
 */
public class CloudCredentials extends AndroidClientCredentialProvider
{
  public CloudCredentials(Context context)
  {
    super(context);
  }

  @Override
  public String getClientId()
  {
    // The client id, redirect scheme, scopes and secret must match the registration for this
    // client.
    return "YOUR_CLIENT_ID";
  }

  @Override
  public String getRedirectUri()
  {
    return "com.evvalor.fuse://";
  }

  @Override
  public String getClientScopes()
  {
    // The scopes are comma-separated.
    return "tsc.default,tsc.entitlements.read";
  }

  @Override
  public String getClientSecret()
  {
    return "YOUR_CLIENT_SECRET";
  }
}
