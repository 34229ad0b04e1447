/*
 * Contract for adding credentials to a CloudHttpRequest and for exposing the signed-in user's
 * access token, ID and email; every method may throw IOException.
 */
package com.evvalor.cloudsdk.authenticator;

import com.evvalor.cloudsdk.transport.CloudHttpRequest;

import java.io.IOException;

public interface AuthProvider
{
    public void authenticateRequest(CloudHttpRequest req)
        throws IOException;

    public String getAccessToken()
        throws IOException;

    public String getUserId()
        throws IOException;

    public String getUserEmail()
        throws IOException;
}
