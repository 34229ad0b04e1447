/*
 * Callbacks for the outcome of an authentication attempt; success carries the tokens and the
 * action that produced them.
 */
package com.evvalor.cloudsdk.authenticator;

public interface AuthenticationListener
{
    public void onAuthenticationSuccess(AccessTokenSet tokens, AuthenticationAction action);
    public void onAuthenticationFailure();
}
