/*
 * An IOException that carries an identity server's HTTP response code and its parsed error body.
 * getMessage joins the code, error and detail into one line. The three boolean checks match the
 * body against the constants so callers can tell which recovery path applies.
 */
package com.evvalor.cloudsdk.authenticator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.IOException;
import java.io.Serializable;

/**
 * This exception represents an error response from an identity server.
 * The purpose is to represent logical errors (i.e. validation errors, username already exists,
 * unsupported_grant_type, etc.)
 * <p/>
 * {@link #getMessage} formats the response code, error and error detail.
 *
 */
public class IdentityErrorException extends IOException {

    public static final String ERROR_DETAIL_GOOGLE = "username_tied_to_google_login";
    public static final String ERROR_DETAIL_TWITTER = "username_tied_to_twitter_login";
    public static final String ERROR_DETAIL_USER_EXISTS = "user_already_exists";

    public static final String ERROR_INVALID_REQUEST = "invalid_request";
    public static final String ERROR_INVALID_CLIENT = "invalid_client";
    public static final String ERROR_UNSUPPORTED_GRANT_TYPE = "unsupported_grant_type";
    public static final String ERROR_UNAUTHORIZED_CLIENT = "unauthorized_client";

    public final int responseCode;
    public final IdentityErrorResponse response;

    public IdentityErrorException(int responseCode, IdentityErrorResponse response) {
        this.responseCode = responseCode;
        this.response = response;
    }

    @Override
    public String getMessage() {
        // For example, code 400 with error "invalid_request" and detail "user_already_exists"
        // gives "400 - invalid_request - user_already_exists"; a null field prints as "null".
        return String.format("%d - %s - %s",
                responseCode,
                response.error,
                response.error_detail);
    }

    public boolean shouldUseGoogleLogin() {
        // Both error and detail must match, and the constant is the receiver of equals, so a null
        // field gives false instead of throwing.
        return ERROR_INVALID_REQUEST.equals(response.error) && ERROR_DETAIL_GOOGLE.equals(response.error_detail);
    }

    public boolean shouldUseTwitterLogin() {
        return ERROR_INVALID_REQUEST.equals(response.error) && ERROR_DETAIL_TWITTER.equals(response.error_detail);
    }

    public boolean hasExistingAccount() {
        return ERROR_INVALID_REQUEST.equals(response.error) && ERROR_DETAIL_USER_EXISTS.equals(response.error_detail);
    }

    /**
     * Unknown JSON fields are skipped, so extra fields in the server body do not make parsing
     * fail; email is kept but not read in this class.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class IdentityErrorResponse implements Serializable {
        public String error;
        public String error_detail;
        public String email;
    }
}
