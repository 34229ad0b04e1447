/*
 * Carries the token response fields as public members named after the JSON keys, so Jackson maps
 * them directly and ignores any others. String fields start as empty strings rather than null, so
 * isValid, equals and hashCode can call methods on them as long as the JSON does not set them to
 * null. expires_at is computed locally from expires_in by setExpirationRelativeTo and is left out
 * of equals and hashCode.
 */
package com.evvalor.cloudsdk.authenticator;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessTokenSet implements Serializable
{
    private static final long serialVersionUID = 4578511034645289373L;
    public String access_token = "";
    public String token_type = "";
    /**
     * Defaults to one hour, in seconds, when the response has no expires_in.
     */
    public Long expires_in = 3600L;
    public String refresh_token = "";
    public String techsmith_id = "";
    public String display_name = "";
    public String email_address = "";
    public String is_activated = "";
    public String scope = "";
    public String error = "";
    /**
     * Absolute expiry in epoch milliseconds; it stays null until setExpirationRelativeTo runs.
     */
    public Long expires_at;

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof AccessTokenSet)) return false;

        AccessTokenSet set = (AccessTokenSet)other;
        return this.access_token.equals(set.access_token)
               && this.token_type.equals(set.token_type)
               && this.expires_in.equals(set.expires_in)
               && this.refresh_token.equals(set.refresh_token)
               && this.techsmith_id.equals(set.techsmith_id)
               && this.display_name.equals(set.display_name)
               && this.email_address.equals(set.email_address)
               && this.is_activated.equals(set.is_activated)
               && this.scope.equals(set.scope)
               && this.error.equals(set.error);
    }

    @Override
    public int hashCode()
    {
        // XOR of the hashes of exactly the fields equals compares, so equal sets hash alike.
        return this.access_token.hashCode()
               ^ this.token_type.hashCode()
               ^ this.expires_in.hashCode()
               ^ this.refresh_token.hashCode()
               ^ this.techsmith_id.hashCode()
               ^ this.display_name.hashCode()
               ^ this.email_address.hashCode()
               ^ this.is_activated.hashCode()
               ^ this.scope.hashCode()
               ^ this.error.hashCode();
    }

    /**
     * Example: expires_in 3600 at time 1,000,000 ms gives expires_at 4,600,000. expires_in is
     * unboxed, so a JSON null in that field throws NullPointerException here.
     */
    public void setExpirationRelativeTo(long currentTimeMillis)
    {
        // expires_in is given in seconds
        expires_at = currentTimeMillis + (expires_in * 1000);
    }

    /**
     * @return Whether there is no error, the access token is set and the account is activated.
     */
    @JsonIgnore
    public boolean isValid()
    {
        // is_activated is only checked for being non-empty, not for its content.
        return this.error.equals("")
               && !this.is_activated.equals("")
               && !this.access_token.equals("");
    }

    @Override
    @JsonIgnore
    @SuppressWarnings("nls")
    public String toString()
    {
        // Prints the fields in declaration order; expires_at is not included.
        return String.format("%s, %s, %s, %s, %s, %s, %s, %s, %s, %s",
                             access_token, token_type, expires_in, refresh_token, techsmith_id,
                             display_name, email_address, is_activated, scope, error);
    }
}
