/*
 * Signs users in and out through Auth0's hosted web pages and keeps the inherited credential
 * manager in step with the outcome. The constructor takes the client id and domain from
 * FuseServerInfo and prepares a ui_locales parameter. login stores credentials before passing them
 * on, and logout clears them before telling the caller it succeeded.
 */
package com.evvalor.apps.fuse;

import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;

import androidx.core.os.ConfigurationCompat;

import com.auth0.android.Auth0Exception;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.provider.AuthCallback;
import com.auth0.android.provider.VoidCallback;
import com.auth0.android.provider.WebAuthProvider;
import com.auth0.android.result.Credentials;
import com.evvalor.android.cloudsdk.authentication.Auth0BasedAuthProvider;
import com.evvalor.apps.fuse.knowmia.FuseServerInfo;

import java.util.HashMap;

public class FuseAuthProvider extends Auth0BasedAuthProvider {
    /**
     * Extra authorize parameters sent with every login; only ui_locales is set.
     */
    private HashMap<String, Object> parameters = new HashMap<>();

    public FuseAuthProvider(Context context) {
        super(context, context.getString(R.string.account_type), FuseServerInfo.getAuth0ClientId(), FuseServerInfo.getAuth0Domain());
        // Uses the device's system locale rather than any app override, taking the first entry as
        // a BCP 47 tag, for example "en-US".
        parameters.put("ui_locales", ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).toLanguageTag());
    }

    public void login(Activity activity, String scheme, final AuthCallback authCallback) {
        // The caller's callback is wrapped rather than passed straight through; the offline_access
        // scope also asks the server for a refresh token.
        WebAuthProvider.login(auth0)
                .withScheme(scheme)
                .withAudience("https://apis.example")
                .withScope("openid profile tsc.default tsc.entitlements.read offline_access")
                .withParameters(parameters)
                .start(activity, new AuthCallback() {
                    @Override
                    public void onFailure(final Dialog dialog) {
                        authCallback.onFailure(dialog);
                    }

                    @Override
                    public void onFailure(final AuthenticationException exception) {
                        authCallback.onFailure(exception);
                    }

                    @Override
                    public void onSuccess(final Credentials credentials) {
                        // Saving comes first so the credentials are already stored when the
                        // caller's onSuccess runs; both failure paths pass through unchanged and
                        // save nothing.
                        manager.saveCredentials(credentials);
                        authCallback.onSuccess(credentials);
                    }
                });
    }

    public void logout(Activity activity, String scheme, final AccountManagerCallback<Boolean> removeAccountCallback, final VoidCallback voidCallback) {
        WebAuthProvider.logout(auth0)
            .withScheme(scheme)
            .start(activity, new VoidCallback() {
                @Override
                public void onSuccess(Void payload) {
                    // Order matters: local credentials are cleared, the caller hears of success,
                    // then the inherited clearCredentials runs with the account-removal callback.
                    // On failure nothing is cleared.
                    manager.clearCredentials();
                    voidCallback.onSuccess(payload);
                    clearCredentials(removeAccountCallback);
                }

                @Override
                public void onFailure(Auth0Exception error) {
                    voidCallback.onFailure(error);
                }
            });
    }
}
