/*
 * Supplies FuseAuthProvider instances to the cloud SDK and can be passed between components as a
 * Parcelable because it carries no state.
 */
package com.evvalor.apps.fuse;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.evvalor.android.cloudsdk.authentication.AuthProviderFactory;
import com.evvalor.cloudsdk.authenticator.AuthProvider;

/**
 * A factory for the FuseAuthProviders
 */
public class AccountAuthFactory implements AuthProviderFactory {
    @Override
    public AuthProvider makeProvider(Context context) {
        return new FuseAuthProvider(context);
    }

    // Boilerplate to make parcelable

    public static final Parcelable.Creator<AccountAuthFactory> CREATOR
            = new Parcelable.Creator<AccountAuthFactory>() {
        // Nothing is read from the parcel because writeToParcel writes nothing; a fresh instance
        // is equivalent.
        public AccountAuthFactory createFromParcel(Parcel in) {
            return new AccountAuthFactory();
        }

        public AccountAuthFactory[] newArray(int size) {
            return new AccountAuthFactory[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors or special objects are included.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) { /* no-op */ }
}
