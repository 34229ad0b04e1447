package com.evvalor.cloudsdk.authenticator;

/**
 * Client registration details sent with token and authorization requests.
 */
public interface ClientCredentialProvider
{
    /**
     * @return The ID of the client application.
     */
    public String getClientId();

    /**
     * @return The secret key that should be used to authenticate a client for token access.
     */
    public String getClientSecret();

    /**
     * @return The scopes that this client will request access for.
     */
    public String getClientScopes();

    /**
     * @return The URI to redirect to upon successful authentication.
     */
    public String getRedirectUri();

}
