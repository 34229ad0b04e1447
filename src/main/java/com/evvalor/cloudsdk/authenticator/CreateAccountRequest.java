/*
 * Registers a new account by posting a sign_up grant with email and password to the V3 Token
 * endpoint, and returns the token set from the response. The JSON tree is parsed as tokens first;
 * if they fail isValid, the same tree is parsed again as an identity error and thrown.
 */
package com.evvalor.cloudsdk.authenticator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evvalor.cloudsdk.Logging;
import com.evvalor.cloudsdk.TSCServerInfo;
import com.evvalor.cloudsdk.transport.CloudHttpUrlEncodedPostRequest;

import java.io.IOException;

public class CreateAccountRequest
{
    private static final String TOKEN_PATH_SEGMENT = "Token";

    public AccessTokenSet createAccount(ClientCredentialProvider credentials, String email,
                                        String password)
        throws IOException
    {
        String url = TSCServerInfo.getSignInV3Url() + TOKEN_PATH_SEGMENT;
        CloudHttpUrlEncodedPostRequest request = new CloudHttpUrlEncodedPostRequest(url);
        request.addFormField("username", email);
        request.addFormField("password", password);
        request.addFormField("grant_type", "sign_up");
        request.addFormField("client_id", credentials.getClientId());
        request.addFormField("scope", credentials.getClientScopes());
        request.startRequest();

        JsonNode response = request.getResponseAsJSON();
        ObjectMapper mapper = new ObjectMapper();
        AccessTokenSet result = mapper.readValue(response.traverse(), AccessTokenSet.class);
        // Expiry is stamped before the validity check, unlike the password sign-in in
        // AccessTokenRequest, which stamps only on success.
        result.setExpirationRelativeTo(System.currentTimeMillis());
        // An invalid token set means the response describes an error
        if (!result.isValid()) {
            // Only whether the access token is empty is logged, never its value.
            Logging.emit(this, "Invalid tokens %s, %s", result.is_activated,
                                 result.access_token.isEmpty() ? "<empty>" : "<redacted>");
            IdentityErrorException.IdentityErrorResponse errorMsg
                = mapper.readValue(response.traverse(),
                                   IdentityErrorException.IdentityErrorResponse.class);
            // Attaches the submitted email to the error so the thrown exception carries it.
            errorMsg.email = email;
            throw new IdentityErrorException(request.getResponseCode(), errorMsg);
        }
        return result;
    }
}
