/*
 * Shows whether an account is signed in and offers sign in, sign out or an account-deletion page.
 * onCreate binds the views and builds the provider that sign in and sign out use. onResume and
 * each auth callback redraw the screen through updateViews, which asks a fresh provider whether an
 * account exists. Sign in stores the returned credentials and redraws; sign out redraws from the
 * account-manager callback and only logs through the Auth0 callback.
 */
package com.evvalor.apps.fuse.knowmia;

import android.accounts.AccountManagerFuture;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.auth0.android.Auth0Exception;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.provider.AuthCallback;
import com.auth0.android.provider.VoidCallback;
import com.auth0.android.result.Credentials;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvalor.apps.fuse.FuseAuthProvider;
import com.evvalor.apps.fuse.R;
import com.evvalor.apps.fuse.analytics.Events;
import com.evvalor.utilities.Views;
import com.evvalor.utilities.XLog;
import com.evvalor.utilities.analytics.Analytics;

public class KnowmiaSettingsActivity extends AppCompatActivity
{

    private TextView         mStatusTextView;
    private Button           mSignInButton;
    private Button           mDeleteAccountButton;
    /**
     * Set once in createAuth and used for the login and logout calls; updateViews and getProfile
     * build their own providers instead.
     */
    private FuseAuthProvider authProvider;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_knowmia);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mStatusTextView = Views.find(this, R.id.status);
        mSignInButton = Views.find(this, R.id.signInButton);
        mDeleteAccountButton = Views.find(this, R.id.deleteAccountButton);

        createAuth();
    }

    void createAuth()
    {
        authProvider = new FuseAuthProvider(this.getApplicationContext());
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Events.startSession(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Redrawing on every resume keeps the screen in step with the account after returning from
        // the login or logout flow or from another screen.
        updateViews();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Events.stopSession(this);
    }

    /**
     * Updates the states of the UI elements, such as the sign in/out controls.
     */
    private void updateViews()
    {
        FuseAuthProvider authProvider = new FuseAuthProvider(getApplicationContext());
        // Both branches reset the button text and click listener, so one button toggles between
        // sign in and sign out; the delete button is shown and wired only while an account exists.
        if (authProvider.hasAccount())
        {
            String userEmail = "";
            try
            {
                userEmail = authProvider.getUserEmail();
            }
            catch (Exception e)
            {
                // If the email cannot be read, the failure goes to Crashlytics and the status
                // still says signed in, with an empty email.
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            mStatusTextView.setText(getResources().getString(R.string.signed_in_as, userEmail));
            mSignInButton.setText(getString(R.string.sign_out));
            mSignInButton.setOnClickListener(view -> signOutAccount());
            mDeleteAccountButton.setOnClickListener(view -> launchAccountDeletionLink());
            mDeleteAccountButton.setVisibility(View.VISIBLE);
        }
        else
        {
            mStatusTextView.setText(R.string.not_signed_in);
            mSignInButton.setText(getString(R.string.sign_in_carrot));
            mSignInButton.setOnClickListener(view -> signInAccount());
            mDeleteAccountButton.setVisibility(View.GONE);
        }
    }

    /**
     * Using our AuthProvier, retrieve authentication information. Once credentials
     * have been sucessfully retrevied, they are then passed to the getProfile
     * method.
     *
     * @see #updateViews()
     */
    private void signInAccount()
    {
        // Each callback moves to the UI thread with runOnUiThread before showing a dialog or
        // touching views; a Dialog failure is shown as given, while an exception is only logged.
        authProvider.login(this, this.getString(R.string.auth0_scheme), new AuthCallback()
        {
            @Override
            public void onFailure(final Dialog dialog)
            {
                runOnUiThread(dialog::show);
            }

            @Override
            public void onFailure(final AuthenticationException exception)
            {
                runOnUiThread(() -> XLog.e(KnowmiaSettingsActivity.this, exception,
                        "Failed to authenticate with Auth0"));
            }

            @Override
            public void onSuccess(final Credentials credentials)
            {
                runOnUiThread(() -> getProfile(credentials));
            }
        });
    }

    /**
     * Given credentials after a successful authentication, the profile obtained
     * from the credentials. Then update views.
     *
     * @see #updateViews()
     */
    private void getProfile(final Credentials credentials)
    {
        // Stores the new credentials through a fresh provider on the application context, with
        // null as the second argument, then redraws so the status shows the signed-in email.
        new FuseAuthProvider(getApplicationContext()).updateCredentials(credentials, null);
        runOnUiThread(this::updateViews);
    }

    /**
     * In order to log out from the Auth0 service, use the AuthProvider to log
     * out. Specifiy a callback for the event.
     *
     * @see {@link #onCredentialsCleared(AccountManagerFuture)}
     */
    private void signOutAccount()
    {
        // onCredentialsCleared redraws the screen once the stored account is removed; the
        // VoidCallback only records the sign-out event or logs the failure and does not touch the
        // views.
        authProvider.logout(this, this.getString(R.string.auth0_scheme), this::onCredentialsCleared,
                new VoidCallback()
                {

                    @Override
                    public void onSuccess(Void aVoid)
                    {
                        Analytics.logEvent(Events.Relay.RELAY_SIGN_OUT);
                    }

                    @Override
                    public void onFailure(Auth0Exception e)
                    {
                        XLog.e(KnowmiaSettingsActivity.this, e, "Failed to logout with Auth0");
                    }
                });
    }

    /**
     * Launches a web browser pointed to the account management page.
     */
    private void launchAccountDeletionLink()
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://myaccount.example/MyAccount/Settings")));
    }

    /**
     * Updates the views after credentials have been cleared on logout.
     *
     * @param future The async callback.
     */
    private void onCredentialsCleared(final AccountManagerFuture<Boolean> future)
    {
        // The future's Boolean is not read, so the redraw happens either way and updateViews
        // decides from hasAccount.
        updateViews();
    }
}
