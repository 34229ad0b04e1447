/*
 * Hosts a WebView that shows the sign-in pages, with a progress overlay on top, and turns a
 * redirect carrying a temporary token into an access token set. AuthWebViewClient reports page
 * events and redirects back through the AuthWebViewListener methods. onAuthTokenReceived exchanges
 * the token in the background through Authenticator, then tells every registered
 * AuthenticationListener, passing the action that was last loaded. initialize() must run before
 * any page is loaded. Optional runnables can replace the default overlay handling for each page
 * event.
 */
package com.evvalor.android.cloudsdk.authentication;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.common.base.Strings;
import com.evvalor.cloudsdk.Logging;
import com.evvalor.cloudsdk.R;
import com.evvalor.cloudsdk.authenticator.AccessTokenSet;
import com.evvalor.cloudsdk.authenticator.AuthenticationAction;
import com.evvalor.cloudsdk.authenticator.AuthenticationListener;
import com.evvalor.cloudsdk.authenticator.AuthenticationUrlUtilities;
import com.evvalor.cloudsdk.authenticator.Authenticator;
import com.evvalor.cloudsdk.authenticator.ClientCredentialProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * A view to authenticate with the TechSmith Cloud using a web view.
 */
public class AuthWebView extends RelativeLayout implements AuthWebViewListener {
    private WebView mWebView;
    private Context mContext;
    private View mProgressOverlay;
    /**
     * This default client has no listener or redirect URI and is never attached; initialize()
     * replaces it and is the only place a client is set on the WebView.
     */
    private AuthWebViewClient mWebViewClient = new AuthWebViewClient();
    private String mPrepopulateUsername;
    private String mPrepopulatePassword;
    /**
     * Set only while the background token exchange runs, so that onPageLoadFinish ignores
     * page-finished events during the exchange.
     */
    private boolean mIsRetrievingAuthToken = false;
    private ArrayList<AuthenticationListener> mListeners = new ArrayList<AuthenticationListener>();

    private Authenticator mAuthenticator;
    private ClientCredentialProvider mCredentialProvider;

    /**
     * Each of these four hooks, when non-null, fully replaces the default overlay handling for its
     * page event.
     */
    private Runnable mPageLoadRunnable;
    private Runnable mPageFinishRunnable;
    private Runnable mPageErrorRunnable;
    private Runnable mSslErrorRunnable;

    /**
     * Null until the first loadPageForAction call that actually loads a URL; every success
     * notification passes it on.
     */
    private AuthenticationAction mCurrentAction;

    public AuthWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        mContext = context;
        mWebView = new WebView(mContext);
        // The WebView is added before the overlay, so the overlay is drawn above it.
        addView(mWebView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mWebView.getSettings().setJavaScriptEnabled(true);
        setWillNotDraw(false);
        setBackgroundColor(Color.BLACK);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The overlay is inflated without a parent, so its size comes from the match-parent params
        // given to addView on the next line.
        mProgressOverlay = inflater.inflate(R.layout.web_progress_overlay, null);
        addView(mProgressOverlay, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Work around for gingerbread web view focus.
        if (Build.VERSION.SDK_INT < 11) {
            mWebView.setOnTouchListener(new GingerbreadWebViewFocuser());
        }
    }

    /**
     * Wires a new client to this view and to the redirect URI, so that navigations to that URI are
     * caught as token callbacks; loadPageForAction reads mCredentialProvider, so this call must
     * come first.
     */
    public void initialize(ClientCredentialProvider creds) {
        mCredentialProvider = creds;

        mWebViewClient = new AuthWebViewClient();
        mWebViewClient.setListener(this);
        mWebViewClient.setRedirectUri(creds.getRedirectUri());
        mWebView.setWebViewClient(mWebViewClient);

        mAuthenticator = new Authenticator(creds);
    }

    /**
     * Used only by the default finish handling, which fills the fields only when the username is
     * non-empty.
     */
    public void setPrepopulatedCredentials(String username, String password) {
        mPrepopulateUsername = username;
        mPrepopulatePassword = password;
    }

    /**
     * Navigate the WebView to the specified authentication action.
     */
    public void loadPageForAction(AuthenticationAction action) {
        loadPageForAction(action, Collections.<String, String>emptyMap());
    }

    /**
     * Navigate the WebView to the specified authentication action.
     */
    public void loadPageForAction(AuthenticationAction action,
            Map<String, String> queryParams) {
        // When the built URL equals the one already shown, nothing loads and mCurrentAction keeps
        // its old value.
        String requestEndpoint = AuthenticationUrlUtilities.buildRequestEndpoint(
                mCredentialProvider, action.getEndpointAction(), queryParams);
        // Avoid reloading the page that is already shown.
        if (!requestEndpoint.equals(mWebView.getUrl())) {
            // Remember the action for listener notifications
            mCurrentAction = action;
            mWebView.loadUrl(requestEndpoint);
        }
    }

    public WebView getWebView() {
        return mWebView;
    }

    public void addListener(AuthenticationListener l) {
        mListeners.add(l);
    }

    public void removeListener(AuthenticationListener l) {
        mListeners.remove(l);
    }

    /**
     * Listeners are called in the order they were added.
     */
    protected void notifySuccess(AccessTokenSet token) {
        for (AuthenticationListener listener : mListeners) {
            listener.onAuthenticationSuccess(token, mCurrentAction);
        }
    }

    protected void notifyFailure() {
        for (AuthenticationListener listener : mListeners) {
            listener.onAuthenticationFailure();
        }
    }

    @Override
    public void onAuthTokenReceived(String tempToken) {
        (new AsyncTask<String, Void, AccessTokenSet>() {
            @Override
            protected void onPreExecute() {
                mIsRetrievingAuthToken = true;
            }

            @Override
            protected AccessTokenSet doInBackground(String... params) {
                // Exchange the tech smith auth token for an access token.
                String tempToken = params[0];
                boolean success = mAuthenticator.requestAccessToken(tempToken);
                if (success) {
                    return mAuthenticator.getAccessTokenSet();
                }
                return null;
            }

            @Override
            protected void onPostExecute(AccessTokenSet result) {
                mIsRetrievingAuthToken = false;
                // The flag is cleared first, so the onPageLoadFinish call here is not skipped: it
                // hides the overlay or runs the finish hook before listeners hear of success.
                if (result != null) {
                    onPageLoadFinish();
                    notifySuccess(result);
                } else {
                    onPageLoadError();
                    notifyFailure();
                }
            }

        }).execute(tempToken);
    }

    public void setPageStartRunnable(Runnable r) {
        mPageLoadRunnable = r;
    }

    public void setPageFinishedRunnable(Runnable r) {
        mPageFinishRunnable = r;
    }

    public void setPageErrorRunnable(Runnable r) {
        mPageErrorRunnable = r;
    }

    public void setSslErrorRunnable(Runnable r) {
        mSslErrorRunnable = r;
    }

    public void showLoadingScreen() {
        mProgressOverlay.setVisibility(View.VISIBLE);
        // Taking focus keeps input on the overlay while it covers the page.
        mProgressOverlay.requestFocus();
    }

    @Override
    public void onPageLoadStart() {
        if (mPageLoadRunnable != null) {
            mPageLoadRunnable.run();
        } else {
            showLoadingScreen();
        }
    }

    @Override
    public void onPageLoadFinish() {
        // Page-finished events that arrive during the exchange are ignored, so the overlay stays
        // up; onPostExecute calls this method again once the flag is cleared.
        if (mIsRetrievingAuthToken) {
            return;
        }

        if (mPageFinishRunnable != null) {
            mPageFinishRunnable.run();
        } else {
            mProgressOverlay.setVisibility(View.GONE);
            if (!Strings.isNullOrEmpty(mPrepopulateUsername)) {
                // For example, the username o'neil becomes the script
                // javascript:document.getElementById('Email').value='o\'neil'.
                String usernameLoadUrl = String.format("javascript:document.getElementById('%s').value='%s'", "Email", escapeJsString(mPrepopulateUsername));
                String passwordLoadUrl = String.format("javascript:document.getElementById('%s').value='%s'", "Password", escapeJsString(mPrepopulatePassword));

                // Below API 19 the script goes through loadUrl with the javascript: scheme; from
                // API 19 on, the same strings go to evaluateJavascript with no result callback.
                if (Build.VERSION.SDK_INT < 19) {
                    mWebView.loadUrl(usernameLoadUrl);
                    mWebView.loadUrl(passwordLoadUrl);
                } else {
                    mWebView.evaluateJavascript(usernameLoadUrl, null);
                    mWebView.evaluateJavascript(passwordLoadUrl, null);
                }
            }
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first, so the backslashes added for quotes are not doubled
        // again; a'b\c becomes a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public void onPageLoadError() {
        if (mPageErrorRunnable != null) {
            mPageErrorRunnable.run();
        } else {
            mProgressOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSslError() {
        // The log line is written before either the hook or the default handling runs.
        Logging.emit(this, "SSL error: The date/time on the device may be inaccurate");
        if (mSslErrorRunnable!= null) {
            mSslErrorRunnable.run();
        } else {
            mProgressOverlay.setVisibility(View.GONE);
        }
    }
}
