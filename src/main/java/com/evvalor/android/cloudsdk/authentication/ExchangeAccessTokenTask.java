/*
 * A modal background task that gets an OAuth token for the named account with GoogleAuthUtil and
 * exchanges it for an access token set through ExchangeGoogleAccessTokenRequest. Each outcome is
 * returned as a TokenExchangeResult status. For recoverable problems the task starts UI, either
 * the Play services error dialog or the permission intent, using the public request codes so that
 * the host's onActivityResult can pick up the flow. It is built from either a Fragment or a
 * FragmentActivity, and only the matching one of mFragment and mActivity is set.
 */
package com.evvalor.android.cloudsdk.authentication;

import android.app.Activity;
import android.app.Dialog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.common.base.Strings;
import com.evvalor.cloudsdk.authenticator.AccessTokenSet;
import com.evvalor.cloudsdk.authenticator.ClientCredentialProvider;
import com.evvalor.cloudsdk.authenticator.ExchangeGoogleAccessTokenRequest;
import com.evvalor.utilities.ModalAsyncTask;
import com.evvalor.utilities.ModalAsyncTaskDialogFragment;
import com.evvalor.utilities.Threads;
import com.evvalor.utilities.XLog;

import java.io.IOException;

/**
 * Exchanges a google access token for a tech smith access token.
 */
public class ExchangeAccessTokenTask extends ModalAsyncTask<Void, ExchangeAccessTokenTask.TokenExchangeResult> {

    /**
     * The host gets these request codes back in onActivityResult after the Play services dialog or
     * the permission screen closes.
     */
    public static final int PLAY_SERVICES_REQUEST_CODE = 1000;
    public static final int GET_USER_PERMISSION_REQUEST_CODE  = 1001;

    /**
     * An oauth2: prefix followed by scope URLs separated by spaces, which is the scope format
     * GoogleAuthUtil.getToken takes.
     */
    private static final String GOOGLE_SCOPES =
            "oauth2:https://www.googleapis.com/auth/userinfo.profile " +
            "https://www.googleapis.com/auth/userinfo.email";

    private ClientCredentialProvider mCredentialProvider;
    private String mAccountName;
    private Activity mActivity;
    private Fragment mFragment;


    public ExchangeAccessTokenTask(
            Fragment fragment,
            ModalAsyncTaskDialogFragment frag,
            ClientCredentialProvider credProvider,
            String accountName) {
        // getActivity() is read at construction, so the fragment must already be attached;
        // mActivity stays null, so permission results go back to the fragment.
        super(fragment.getActivity(), frag, "exchangeAccessTokenTask");

        this.mFragment = fragment;
        this.mCredentialProvider = credProvider;
        this.mAccountName = accountName;
    }

    public ExchangeAccessTokenTask(
            FragmentActivity activity,
            ModalAsyncTaskDialogFragment frag,
            ClientCredentialProvider credProvider,
            String accountName) {
        super(activity, frag, "exchangeAccessTokenTask");

        this.mActivity = activity;
        this.mCredentialProvider = credProvider;
        this.mAccountName = accountName;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // The modal dialog is shown before the background work starts.
        showDialog();
    }

    @Override
    protected TokenExchangeResult doInBackground(final Void... _void) {
        try {
            String token = GoogleAuthUtil.getToken(
                    getActivity(),
                    mAccountName,
                    GOOGLE_SCOPES);

            if (token == null) {
                return new TokenExchangeResult(TokenExchangeStatus.ERROR_UNRECOVERABLE);
            } else {
                // token found, now make the tech smith auth api call for the tech smith
                // access / refresh tokens
                return getTechSmithTokenForGoogleToken(token);
            }
        } catch (final GooglePlayServicesAvailabilityException playEx) {
            // The error dialog is created and shown on the UI thread, because doInBackground runs
            // on a worker thread.
            Threads.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Dialog alert = GooglePlayServicesUtil.getErrorDialog(
                            playEx.getConnectionStatusCode(),
                            getActivity(),
                            PLAY_SERVICES_REQUEST_CODE);
                    alert.show();
                }
            });
            return new TokenExchangeResult(TokenExchangeStatus.ERROR_PLAY_SERVICES,
                    playEx.getMessage());
        } catch (UserRecoverableAuthException userAuthEx) {
            // Start the user recoverable action using the intent returned by
            // getIntent()
            if (mActivity != null) {
                // mActivity is non-null only when the FragmentActivity constructor was used.
                mActivity.startActivityForResult(
                        userAuthEx.getIntent(),
                        GET_USER_PERMISSION_REQUEST_CODE);
            } else {
                mFragment.startActivityForResult(
                        userAuthEx.getIntent(),
                        GET_USER_PERMISSION_REQUEST_CODE);
            }
            // DELAYED means the user is being asked for permission; the outcome arrives through
            // GET_USER_PERMISSION_REQUEST_CODE, not through this result.
            return new TokenExchangeResult(TokenExchangeStatus.DELAYED);
        } catch (GoogleAuthException unknownEx) {
            // Failure. The call is not expected to ever succeed so it should not be
            // retried.
            unknownEx.printStackTrace();
            return new TokenExchangeResult(TokenExchangeStatus.ERROR_UNRECOVERABLE, unknownEx.getMessage());
        } catch (IOException ioEx) {
            // Something went wrong at a higher level, such as a server or network error.
            ioEx.printStackTrace();
            return new TokenExchangeResult(TokenExchangeStatus.ERROR_UNRECOVERABLE, ioEx.getMessage());
        }
    }

    private TokenExchangeResult getTechSmithTokenForGoogleToken(String gToken) {
        try {
            AccessTokenSet tokens = ExchangeGoogleAccessTokenRequest.getTechSmithAccessTokenForGoogleToken(
                    mCredentialProvider,
                    gToken);

            // Both a null response and a non-empty error field count as ERROR_EXCHANGE, with an
            // empty failure reason.
            if (tokens == null || !Strings.isNullOrEmpty(tokens.error)) {
                return new TokenExchangeResult(TokenExchangeStatus.ERROR_EXCHANGE);
            } else {
                XLog.x(this, "Storing credentials");

                // The current time is given as the base from which the token set's expiry is set.
                tokens.setExpirationRelativeTo(System.currentTimeMillis());
                return new TokenExchangeResult(tokens);
            }
        } catch (IOException e) {
            return new TokenExchangeResult(TokenExchangeStatus.ERROR_EXCHANGE,
                    e == null ? "" : e.getMessage());
        }
    }


    /**
     * The constructor that takes an AccessTokenSet is the only one that sets SUCCEEDED.
     */
    public enum TokenExchangeStatus {
        SUCCEEDED,
        DELAYED,
        ERROR_EXCHANGE,
        ERROR_PLAY_SERVICES,
        ERROR_UNRECOVERABLE
    }

    /**
     * tokens is non-null only for SUCCEEDED results; status-only results carry an empty
     * failureReason, while results built from an exception carry its message.
     */
    public static class TokenExchangeResult {
        public final TokenExchangeStatus status;
        public final AccessTokenSet tokens;
        public final String failureReason;

        public TokenExchangeResult(TokenExchangeStatus status) {
            this(status, "");
        }

        public TokenExchangeResult(AccessTokenSet tokens) {
            status = TokenExchangeStatus.SUCCEEDED;
            this.tokens = tokens;
            failureReason = "";
        }

        public TokenExchangeResult(TokenExchangeStatus status, String failureReason) {
            this.status = status;
            this.tokens = null;
            this.failureReason = failureReason;
        }
    }
}
