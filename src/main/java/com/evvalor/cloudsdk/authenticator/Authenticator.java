package com.evvalor.cloudsdk.authenticator;

import java.util.ArrayList;

/**
 * Exchanges an authorization code for an access token and
 * notifies registered listeners about the authentication outcome.
 */
public class Authenticator
{
    /**
     * Plain list with no synchronization; listeners are called in registration order.
     */
    private ArrayList<AuthenticationListener> mListeners;
    private String mAuthToken;
    private AccessTokenSet mAccessTokenSet;
    private Thread mAuthThread;
    private ClientCredentialProvider mCredentialProvider;

    public Authenticator(ClientCredentialProvider credentialProvider)
    {
        mListeners = new ArrayList<AuthenticationListener>();
        mCredentialProvider = credentialProvider;
    }

    /**
     * Cancels the ongoing authentication thread (if one exists).
     */
    public void cancel()
    {
        // Listeners hear of a failure only if a live thread was actually interrupted.
        if (mAuthThread != null && mAuthThread.isAlive()) {
            mAuthThread.interrupt();
            notifyFailure();
        }
    }

    /**
     * Given the authorization token received from redirecting the user,
     * this method requests an access token and stores it away, returning
     * true if the request was successful.
     * @param authToken The authorization code received in the redirect
     * @return Whether the request was successful
     */
    public boolean requestAccessToken(String authToken)
    {
        // Blocks on the network call; the caller's thread does the work.
        mAuthToken = authToken;
        AccessTokenRequest request = new AccessTokenRequest();
        try {
            mAccessTokenSet = request.getAccessToken(mCredentialProvider, authToken);
        }
        catch (Exception e) {
            e.printStackTrace();
            notifyFailure();
            return false;
        }

        // Expiry is measured from when the response arrived, not from when the request started.
        mAccessTokenSet.setExpirationRelativeTo(System.currentTimeMillis());
        notifySuccess(mAccessTokenSet);
        return true;
    }

    private void notifySuccess(AccessTokenSet set)
    {
        for (AuthenticationListener l : mListeners) {
            // Every success is reported as SIGN_IN, whichever flow ran.
            l.onAuthenticationSuccess(set, AuthenticationAction.SIGN_IN);
        }
    }

    private void notifyFailure()
    {
        for (AuthenticationListener l : mListeners) {
            l.onAuthenticationFailure();
        }
    }

    /**
     * Registers as an authentication listener to receive authentication callbacks.
     * @param listener The listener to add
     */
    public void addListener(AuthenticationListener listener)
    {
        mListeners.add(listener);
    }

    /**
     * Unregisters an AuthenticationListener.  The listener will no longer receive
     * callbacks.
     * @param listener The listener to remove.
     */
    public void removeListener(AuthenticationListener listener)
    {
        // Removes only the first registration of a listener added more than once.
        mListeners.remove(listener);
    }

    /**
     * @return
     *  The AccessTokenSet associated with the currently logged
     *  in user, or null if no token has been obtained.
     */
    public AccessTokenSet getAccessTokenSet()
    {
        return mAccessTokenSet;
    }

    /**
     * @return
     *  The stored authorization code, or null if there is none.
     */
    public String getAuthToken()
    {
        return mAuthToken;
    }

    /**
     * @return
     *  The access token for the currently logged in user.
     *  This access token may have expired.
     * @throws RuntimeException if there's no logged in user
     */
    public String getAccessToken()
    {
        // Fails fast rather than returning null when no token set has been obtained.
        if (mAccessTokenSet == null) {
            throw new RuntimeException("Tried to get access token before an auth token was received");
        }
        return mAccessTokenSet.access_token;
    }
}
