package com.evvalor.cloudsdk.transport;

import com.evvalor.cloudsdk.authenticator.AuthProvider;

/**
 * A signed-in user for the tests: every request gets a bearer token.
 */
public class FakeAuthProvider implements AuthProvider {
    @Override
    public void authenticateRequest(CloudHttpRequest req) {
        req.addHeader("Authorization", "Bearer token-1");
    }

    @Override
    public String getAccessToken() {
        return "token-1";
    }

    @Override
    public String getUserId() {
        return "user-1";
    }

    @Override
    public String getUserEmail() {
        return "user@example.com";
    }
}
