package com.evvalor.android.cloudsdk.authentication;

/**
 * A listener interface to be implemented by listeners for our AuthWebView.
 */
public interface AuthWebViewListener {
    /**
     * Called with the token read from a URL that starts with the redirect URI.
     */
    public void onAuthTokenReceived(String tempAuthToken);
    public void onPageLoadStart();
    public void onPageLoadFinish();
    public void onPageLoadError();
    public void onSslError();
}
