package com.evvalor.android.cloudsdk.authentication;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvalor.cloudsdk.authenticator.AuthenticationUrlUtilities;

/**
 * A custom WebViewClient that listens for auth callbacks to the redirectUri and extracts the
 * accessToken from the redirectUri.
 */
public class AuthWebViewClient extends WebViewClient {
    /**
     * Both fields must be set before the WebView loads a page, because the callbacks use them
     * without null checks.
     */
    AuthWebViewListener mAuthListener;
    String mRedirectUri;

    public void setListener(AuthWebViewListener listener) {
        this.mAuthListener = listener;
    }

    public void setRedirectUri(String uri) {
        this.mRedirectUri = uri;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        mAuthListener.onPageLoadFinish();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        mAuthListener.onPageLoadStart();

        if (Build.VERSION.SDK_INT <= 10) {
            // On older platforms also check the redirect here, as shouldOverrideUrlLoading
            // may not be called.
            tryExtractTokenAndNotifyListeners(url);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        mAuthListener.onPageLoadError();
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The base implementation cancels the load, so no page is shown after an SSL error.
        super.onReceivedSslError(view, handler, error);
        mAuthListener.onSslError();
    }

    // This function isn't called when the redirect url is the launch url or the
    // value is passed in via "loadUrl" for the WebView.
    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        mAuthListener.onPageLoadStart();
        // Returning true on a redirect-URI match keeps the WebView from loading that URI itself.
        return tryExtractTokenAndNotifyListeners(url);
    }

    private boolean tryExtractTokenAndNotifyListeners(String url)  {
        // This is a prefix match, so a redirect URI followed by a query string still matches.
        if (url.startsWith(mRedirectUri)) {
            String authenticationToken = AuthenticationUrlUtilities.extractTokenFromUrl(url);
            mAuthListener.onAuthTokenReceived(authenticationToken);
            return true;
        }

        return false;
    }
}
