package com.evvalor.cloudsdk.authenticator;

/**
 * The different actions corresponding to different
 * endpoints in the authentication flow.
 */
public enum AuthenticationAction
{
    /**
     * Each value holds the endpoint path segment for its step of the sign-in flow.
     */
    SIGN_UP("Signup"),
    SIGN_IN("Authorize"),
    TWITTER_SIGN_IN("AuthenticateWithTwitter");

    private final String mEndpointAction;

    private AuthenticationAction(String endpoint)
    {
        mEndpointAction = endpoint;
    }

    /**
     * @return The endpoint associated with this action
     */
    public String getEndpointAction()
    {
        return mEndpointAction;
    }
}
