/*
 * Posts form-encoded token requests to the sign-in service for three grants: exchanging an
 * authorization code, signing in with email and password, and using a refresh token. The code and
 * refresh grants go to the V2 Token endpoint and leave checking to verifyResponse. The password
 * grant goes to the V3 endpoint, checks the parsed token set itself and stamps its expiry. Each
 * method builds a new request, adds its fields, then calls startRequest before reading the
 * response.
 */
package com.evvalor.cloudsdk.authenticator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evvalor.cloudsdk.Logging;
import com.evvalor.cloudsdk.TSCServerInfo;
import com.evvalor.cloudsdk.transport.CloudHttpUrlEncodedPostRequest;

public class AccessTokenRequest
{
    private static final String PATH_TOKEN = "Token";

    public AccessTokenSet getAccessToken(ClientCredentialProvider credentials, String authToken)
        throws Exception
    {
        // Token is appended directly to the base URL, with no separator added here.
        String url = TSCServerInfo.getSignInV2Url() + PATH_TOKEN;
        CloudHttpUrlEncodedPostRequest request = new CloudHttpUrlEncodedPostRequest(url);

        request.addFormField("grant_type", "authorization_code");
        request.addFormField("code", authToken);
        request.addFormField("redirect_uri", credentials.getRedirectUri());
        request.addFormField("scope", credentials.getClientScopes());
        request.addFormField("client_id", credentials.getClientId());
        request.addFormField("client_secret", credentials.getClientSecret());

        request.startRequest();
        // The expiry of this set is not stamped here; Authenticator.requestAccessToken calls
        // setExpirationRelativeTo after this returns.
        return request.verifyResponse(AccessTokenSet.class);
    }

    public AccessTokenSet getAccessToken(ClientCredentialProvider credentials, String email,
                                         String password)
        throws Exception
    {
        String url;
        url = TSCServerInfo.getSignInV3Url() + PATH_TOKEN;
        CloudHttpUrlEncodedPostRequest request = new CloudHttpUrlEncodedPostRequest(url);

        request.addFormField("username", email);
        request.addFormField("password", password);
        request.addFormField("grant_type", "password");
        request.addFormField("client_id", credentials.getClientId());
        request.addFormField("scope", credentials.getClientScopes());

        request.startRequest();

        // The response is read once as a JSON tree so it can be parsed twice: first as tokens,
        // then, if those are invalid, as an error body.
        JsonNode response = request.getResponseAsJSON();
        ObjectMapper mapper = new ObjectMapper();
        AccessTokenSet result = mapper.readValue(response.traverse(), AccessTokenSet.class);

        // isValid needs an empty error, a non-empty is_activated and a non-empty access_token. An
        // error body without those token fields fails it, because the missing fields keep their
        // empty-string defaults.
        if (!result.isValid()) {
            // There was a problem with the request; read the response as an error instead
            IdentityErrorException.IdentityErrorResponse errorMsg
                = mapper.readValue(response.traverse(),
                                   IdentityErrorException.IdentityErrorResponse.class);
            // Attaches the submitted email to the error so the thrown exception carries it.
            errorMsg.email = email;
            Logging.emit(this, "Invalid tokens %s (%s)", errorMsg.error, errorMsg.error_detail);
            throw new IdentityErrorException(request.getResponseCode(), errorMsg);
        }

        // Expiry is stamped only on success, as the current time plus expires_in seconds.
        result.setExpirationRelativeTo(System.currentTimeMillis());
        return result;
    }

    public AccessTokenSet refreshAccessToken(ClientCredentialProvider creds,
                                             String refreshToken)
        throws Exception
    {
        // No redirect_uri is sent here, unlike the authorization-code exchange above.
        String url = TSCServerInfo.getSignInV2Url() + PATH_TOKEN;
        CloudHttpUrlEncodedPostRequest request = new CloudHttpUrlEncodedPostRequest(url);

        request.addFormField("grant_type", "refresh_token");
        request.addFormField("refresh_token", refreshToken);

        request.addFormField("client_id", creds.getClientId());
        request.addFormField("client_secret", creds.getClientSecret());
        request.addFormField("scope", creds.getClientScopes());

        request.startRequest();
        return request.verifyResponse(AccessTokenSet.class);
    }
}
