/*
 * Builds sign-in URLs for the authorization-code flow and pulls the returned code back out of a
 * redirect URL.
 */
package com.evvalor.cloudsdk.authenticator;

import com.evvalor.cloudsdk.TSCServerInfo;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("nls")
public class AuthenticationUrlUtilities
{
    public static String extractTokenFromUrl(String url)
    {
        // Returns null when code= is absent. For cb?code=abc&state=x the code is abc, cut at the
        // next ampersand; with no later parameter it runs to the end of the string. The first
        // occurrence of code= is used, even inside a longer name such as auth_code=.
        if (!url.contains("code=")) return null;

        int index = url.indexOf("code=");
        int end = url.indexOf("&", index);
        if (end == -1) end = url.length();
        return url.substring(index + "code=".length(), end);
    }

    public static String buildRequestEndpoint(ClientCredentialProvider credentials,
                                              String endpointAction)
    {
        return buildRequestEndpoint(credentials, endpointAction, new HashMap<String, String>());
    }

    public static String buildRequestEndpoint(ClientCredentialProvider credentials,
                                              String endpointAction,
                                              Map<String, String> params)
    {
        // Scope is fixed to AllAccess here, not taken from the credentials; the remaining values
        // are joined into the URL exactly as given.
        String endpoint = TSCServerInfo.getSignInV2Url()
                          + endpointAction
                          + "/"
                          + "?display=compact&response_type=code"
                          + "&client_id=" + credentials.getClientId()
                          + "&scope=AllAccess"
                          + "&redirect_uri=" + credentials.getRedirectUri();
        // Extra parameters follow the fixed ones, in the map's iteration order.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            endpoint += String.format("&%s=%s", entry.getKey(), entry.getValue());
        }
        return endpoint;
    }
}
