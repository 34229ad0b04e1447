/*
 * Trades a Google access token for this service's token set with one form-encoded POST to the V3
 * Token endpoint, using a URN grant type and the client's ID, secret and scopes.
 */
package com.evvalor.cloudsdk.authenticator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evvalor.cloudsdk.TSCServerInfo;
import com.evvalor.cloudsdk.transport.CloudHttpUrlEncodedPostRequest;

import java.io.IOException;

public class ExchangeGoogleAccessTokenRequest
{
    public static AccessTokenSet getTechSmithAccessTokenForGoogleToken(ClientCredentialProvider credentials, String googleToken)
        throws IOException
    {
        CloudHttpUrlEncodedPostRequest request =
            new CloudHttpUrlEncodedPostRequest(TSCServerInfo.getSignInV3Url() + "Token");

        request.addFormField("grant_type", "urn:oauth:google_access_token");
        request.addFormField("google_access_token", googleToken);
        request.addFormField("client_id", credentials.getClientId());
        request.addFormField("client_secret", credentials.getClientSecret());
        request.addFormField("scope", credentials.getClientScopes());
        request.startRequest();

        JsonNode response = request.getResponseAsJSON();
        ObjectMapper mapper = new ObjectMapper();
        // The set comes back unchecked and unstamped: isValid is not called and expires_at stays
        // null, so the caller has to validate it and call setExpirationRelativeTo before anything
        // reads the expiry.
        return mapper.readValue(response.traverse(), AccessTokenSet.class);
    }
}
