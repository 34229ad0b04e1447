/*
 * Holds the four values given to the constructor and returns them unchanged through the
 * ClientCredentialProvider methods, for the token requests and URL builders that take such a
 * provider.
 */
package com.evvalor.cloudsdk.authenticator;

public class CloudCredentialProvider implements ClientCredentialProvider
{
    private String mClientId;
    private String mClientSecret;
    private String mClientScopes;
    private String mRedirectUri;

    /**
     * No argument is checked, so null values pass straight through to form fields and URLs.
     */
    public CloudCredentialProvider(String id, String secret, String scopes, String redirectUri)
    {
        mClientId = id;
        mClientSecret = secret;
        mClientScopes = scopes;
        mRedirectUri = redirectUri;
    }

    @Override
    public String getClientId()
    {
        return mClientId;
    }

    @Override
    public String getClientSecret()
    {
        return mClientSecret;
    }

    @Override
    public String getClientScopes()
    {
        return mClientScopes;
    }

    @Override
    public String getRedirectUri()
    {
        return mRedirectUri;
    }

}
