/*
 * Checks AccessTokenRequest's refresh and password grants against faked HTTP replies.
 * FakeConnection.at registers a canned reply for the v2 or v3 sign-in Token URL and records the
 * bodies sent to it. tearDown resets the fakes so that one test's reply cannot answer another
 * test's request.
 */
package com.evvalor.cloudsdk.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evvalor.cloudsdk.TSCServerInfo;
import com.evvalor.cloudsdk.transport.FakeConnection;
import com.evvalor.cloudsdk.transport.HttpConnectionFactory;

import org.junit.After;
import org.junit.Test;

public class AccessTokenRequestTest {
    private final CloudCredentialProvider mCredentials = new CloudCredentialProvider("app", "secret", "tsc.default", "app://done");

    @After
    public void tearDown() {
        HttpConnectionFactory.resetFakedConnections();
    }

    @Test
    public void refreshGrantSendsTheRefreshTokenAndReadsTheNewTokens() throws Exception {
        FakeConnection token = FakeConnection.at(TSCServerInfo.getSignInV2Url() + "Token")
                .reply(200, "{\"access_token\":\"a-2\",\"refresh_token\":\"r-2\",\"token_type\":\"Bearer\",\"is_activated\":\"True\"}");

        AccessTokenSet tokens = new AccessTokenRequest().refreshAccessToken(mCredentials, "r-1");

        assertEquals("a-2", tokens.access_token);
        assertEquals("r-2", tokens.refresh_token);
        // The whole form-encoded body is compared, so the field order and the scope taken from the
        // credentials are part of what is checked.
        assertEquals("grant_type=refresh_token&refresh_token=r-1&client_id=app&client_secret=secret&scope=tsc.default",
                token.requests.get(0));
    }

    @Test
    public void passwordGrantWithAnErrorReplyThrowsForTheAccount() throws Exception {
        FakeConnection.at(TSCServerInfo.getSignInV3Url() + "Token")
                .reply(200, "{\"error\":\"invalid_grant\",\"error_detail\":\"wrong password\"}");

        try {
            new AccessTokenRequest().getAccessToken(mCredentials, "me@example.com", "pw");
            fail();
        } catch (IdentityErrorException e) {
            assertEquals("invalid_grant", e.response.error);
            // The reply holds no email; the exception carries the one passed to getAccessToken.
            assertEquals("me@example.com", e.response.email);
        }
    }
}
