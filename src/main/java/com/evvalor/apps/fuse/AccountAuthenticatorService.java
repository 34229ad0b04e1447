package com.evvalor.apps.fuse;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evvalor.android.cloudsdk.authentication.AccountAuthenticator;
import com.evvalor.apps.fuse.knowmia.KnowmiaSettingsActivity;

/**
 * Binds the cloud account authenticator for the account type in R.string.account_type
 * (res/xml/authenticator.xml), under which FuseAuthProvider keeps the signed-in account. Adding an
 * account from the system settings opens the sign-in screen.
 */
public class AccountAuthenticatorService extends Service
{
    private AccountAuthenticator mAuthenticator;

    @Override
    public void onCreate()
    {
        super.onCreate();
        mAuthenticator = new AccountAuthenticator(this, new CloudCredentials(this), KnowmiaSettingsActivity.class);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mAuthenticator.getIBinder();
    }
}
