/*
 * Carries a client id, secret and scopes, copied from a credential provider, across a Parcel. It
 * also builds an authorization provider from them. makeProvider initializes the instance from
 * CloudAuthorizationProvider.getInstance() with those values and a token store file in the app's
 * files directory.
 */
package com.evvalor.android.cloudsdk.authentication;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.evvalor.cloudsdk.authenticator.AuthProvider;
import com.evvalor.cloudsdk.authenticator.CloudAuthorizationProvider;
import com.evvalor.cloudsdk.authenticator.CloudCredentialProvider;

public class CloudAuthProviderFactory implements AuthProviderFactory {
    private final String mClientId;
    private final String mClientSecret;
    private final String mClientScopes;

    private static final String TOKEN_STORE_LOCATION = "upload-service-store.dat";

    public CloudAuthProviderFactory(CloudCredentialProvider provider) {
        this.mClientId = provider.getClientId();
        this.mClientSecret = provider.getClientSecret();
        this.mClientScopes = provider.getClientScopes();
    }

    /**
     * The three fields are read in the same order writeToParcel writes them; changing either order
     * mixes up the values.
     */
    public CloudAuthProviderFactory(Parcel source) {
        mClientId = source.readString();
        mClientSecret = source.readString();
        mClientScopes = source.readString();
    }

    @Override
    public AuthProvider makeProvider(Context ctx) {
        // Each call re-initializes the instance returned by getInstance() with this factory's
        // values.
        CloudAuthorizationProvider provider = CloudAuthorizationProvider.getInstance();
        provider.initialize(
                mClientId,
                mClientSecret,
                mClientScopes,
                String.format("%s/%s", ctx.getFilesDir().getAbsolutePath(), TOKEN_STORE_LOCATION));
        return provider;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mClientId);
        dest.writeString(mClientSecret);
        dest.writeString(mClientScopes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR in order to rebuild the factory from a Parcel.
     */
    public static final Parcelable.Creator<CloudAuthProviderFactory> CREATOR
            = new Parcelable.Creator<CloudAuthProviderFactory>() {
        @Override
        public CloudAuthProviderFactory createFromParcel(final Parcel source) {
            return new CloudAuthProviderFactory(source);
        }

        @Override
        public CloudAuthProviderFactory[] newArray(final int size) {
            return new CloudAuthProviderFactory[size];
        }
    };
}
