/*
 * Parcelable factory that builds an AuthProvider from a Context, so it can travel in Intents and
 * Bundles.
 */
package com.evvalor.android.cloudsdk.authentication;

import android.content.Context;
import android.os.Parcelable;

import com.evvalor.cloudsdk.authenticator.AuthProvider;

public interface AuthProviderFactory extends Parcelable 
{
	public AuthProvider makeProvider(Context context);
}
