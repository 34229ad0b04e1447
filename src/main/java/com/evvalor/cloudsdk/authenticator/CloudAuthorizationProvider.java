/*
 * Keeps one process-wide set of client credentials and OAuth tokens, saves the tokens to a JSON
 * file and signs requests with a Bearer header. initialize must run first: it sets the credentials
 * and the token file and, if no tokens are held yet, loads them from that file, falling back to an
 * older serialized format. getAccessToken refreshes through the V2 Token endpoint when the token
 * expires within 30 seconds and saves the new set to disk. Methods that read or change the tokens
 * are synchronized on the instance, so refresh, load and save never interleave.
 */
package com.evvalor.cloudsdk.authenticator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.evvalor.cloudsdk.Logging;
import com.evvalor.cloudsdk.NotAuthorizedException;
import com.evvalor.cloudsdk.SerialFileStore;
import com.evvalor.cloudsdk.TSCServerInfo;
import com.evvalor.cloudsdk.transport.CloudHttpRequest;
import com.evvalor.cloudsdk.transport.CloudHttpUrlEncodedPostRequest;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * Authenticates http requests using an OAuth bearer authorization header.
 * Tokens are kept on disk and refreshed when they are about to expire.
 */
@SuppressWarnings("deprecation")
public class CloudAuthorizationProvider implements Serializable, ClientCredentialProvider, AuthProvider
{
    private static final String TOKEN_PATH_SEGMENT = "Token";

    /**
     * Singleton created lazily by getInstance; being static, it is not part of the serialized
     * form.
     */
    private static CloudAuthorizationProvider sCloudAuthProvider;
    private static final long serialVersionUID = -260245648832432678L;

    private String mClientId;
    private String mClientSecret;
    private String mClientScopes;
    /**
     * Used only to read the older serialized token format when loading the JSON file fails.
     */
    @Deprecated
    private SerialFileStore mFileStore;
    private AccessTokenSet mTokens;
    /**
     * Set by initialize; clear calls delete on it, so clear before initialize throws a
     * NullPointerException.
     */
    private File mTokenStore;

    /**
     * Starts with no tokens; the credentials and token file stay null until initialize.
     */
    protected CloudAuthorizationProvider()
    {
        mTokens = null;
        mFileStore = new SerialFileStore();
    }

    public static synchronized CloudAuthorizationProvider getInstance()
    {
        // getInstance is synchronized on the class, so concurrent first calls still create a
        // single instance.
        if (sCloudAuthProvider == null) {
            sCloudAuthProvider = new CloudAuthorizationProvider();
        }
        return sCloudAuthProvider;
    }

    public synchronized void initialize(String clientId, String clientSecret, String clientScopes, String tokenStorePath)
    {
        mClientId = clientId;
        mClientSecret = clientSecret;
        mClientScopes = clientScopes;
        mTokenStore = new File(tokenStorePath);
        // Tokens already in memory, for example from an earlier initialize or setTokenSet, are
        // kept and the file is not read again.
        if (mTokens == null) {
            if (new File(tokenStorePath).exists()) {
                loadTokensFromDisk(mTokenStore);
            }
        }
    }

    public synchronized void clear()
    {
        mClientId = null;
        mClientSecret = null;
        mClientScopes = null;
        mTokens = null;
        // Deleting the file means the next initialize finds nothing to load.
        mTokenStore.delete();
    }

    public synchronized boolean hasValidTokens()
    {
        return mTokens != null && mTokens.isValid();
    }

    @Deprecated
    private synchronized void loadTokensLegacy(File tokenStorePath)
    {
        try {
            // Any exception from reading or from the cast is caught below and leaves mTokens
            // unchanged.
            AccessTokenSet tokens = (AccessTokenSet) mFileStore.readSerialObject(tokenStorePath.getPath());
            // Unlike the JSON path, this path rejects a stored set that fails isValid.
            if (tokens.isValid()) {
                mTokens = tokens;
            }
            else {
                Logging.emit(this, "The authentication store was not valid. Forcing reauthentication.");
                Logging.emit(this, "Saw: error=" + tokens.error + ", is_activated=" + tokens.is_activated);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            Logging.emit(this, "Failed to load token store. Forcing reauthentication.");
        }
        catch (Exception e) {
            e.printStackTrace();
            Logging.emit(this, "The authentication store was corrupted. Forcing reauthentication.");
        }
    }

    private synchronized void loadTokensFromDisk(File tokenFile)
    {
        try {
            ObjectMapper mapper = new ObjectMapper();
            // The JSON path keeps whatever set was read, valid or not.
            mTokens = mapper.readValue(tokenFile, AccessTokenSet.class);
        }
        catch (IOException e) {
            // Jackson parse errors are IOExceptions too, so a file in the old binary format ends
            // up here and goes to the legacy reader.
            Logging.emit(this, "Failed to load token JSON - attempting to read from serial file");
            loadTokensLegacy(tokenFile);
        }
    }

    /**
     * Sets the AccessTokens with the given values
     * (does not write to file system)
     *
     * @param tokens the AccessTokenSet to use
     */
    public synchronized void setTokenSet(AccessTokenSet tokens)
    {
        // Memory only; the file keeps its previous contents until setTokens or a refresh writes
        // it.
        mTokens = tokens;
    }

    /**
     * Assigns the given AccessToken object for use in signing
     * requests and writes it to the token store
     * @param tokens the AccessTokenSet to use
     */
    public synchronized void setTokens(AccessTokenSet tokens)
    {
        mTokens = tokens;
        try {
            ObjectMapper om = new ObjectMapper();
            // The whole set, including expires_at, is written as JSON, which loadTokensFromDisk
            // reads back. On failure the new tokens exist in memory only.
            om.writeValue(mTokenStore, mTokens);
        }
        catch (IOException e) {
            Logging.emit(this, "Failed to store access token. User will have to reauthenticate");
            e.printStackTrace();
        }
    }

    /**
     * @return the AccessTokenSet associated with this provider
     */
    public synchronized AccessTokenSet getTokens()
    {
        return mTokens;
    }

    private synchronized boolean refreshAccessTokenIfNecessary()
    {
        // Only getAccessToken calls this, and only after its own null check.
        if (mTokens == null) {
            throw new RuntimeException("Trying to refresh the access token before a token has been obtained");
        }
        if (shouldRefreshAccessToken()) {
            Logging.emit(this, "Access token has expired; refreshing");
            return refreshAccessToken();
        }
        // True means the current token can be used, either still fresh or just refreshed.
        return true;
    }

    public synchronized boolean refreshAccessToken()
    {
        String url = TSCServerInfo.getSignInV2Url() + TOKEN_PATH_SEGMENT;
        CloudHttpUrlEncodedPostRequest request = new CloudHttpUrlEncodedPostRequest(url);

        JsonNode response = null;
        try {
            request.addFormField("grant_type", "refresh_token");
            // mTokens must be non-null here, because its refresh_token is read. Unlike
            // AccessTokenRequest.refreshAccessToken, this request sends no scope.
            request.addFormField("refresh_token", mTokens.refresh_token);
            request.addFormField("client_id", mClientId);
            request.addFormField("client_secret", mClientSecret);
            request.startRequest();
            response = request.getResponseAsJSON();
            ObjectMapper mapper = new ObjectMapper();
            // mTokens is replaced before the validity check, so a failed refresh leaves the
            // invalid set in memory and hasValidTokens then returns false.
            mTokens = mapper.readValue(response.traverse(), AccessTokenSet.class);
            mTokens.setExpirationRelativeTo(System.currentTimeMillis());
            if (mTokens.isValid()) {
                // setTokens reassigns the same object and writes it to the token file.
                setTokens(mTokens);
                return true;
            }
            Logging.emit(this, "Invalid tokens %s, %s", mTokens.is_activated,
                         mTokens.access_token.isEmpty() ? "<empty>" : "<redacted>");
            return false;
        }
        catch (IOException e) {
            // Network and JSON parse failures both return false, which getAccessToken turns into
            // NotAuthorizedException.
            Logging.emit(this, "Failed refreshing because %s", e);
            e.printStackTrace();
            return false;
        }
    }

    public synchronized long getTokenExpirationTime()
    {
        return mTokens.expires_at;
    }

    /**
     * Checks whether the access token should be refreshed, i.e. whether it
     * expires in under 30 seconds.
     * @return whether the access token should be refreshed
     */
    public synchronized boolean shouldRefreshAccessToken()
    {
        // Example: expires_at 100,000 and now 75,000 leave 25,000 ms, under the 30,000 margin, so
        // a refresh is due; a past expiry gives a negative difference and also refreshes.
        // expires_at is unboxed, so a set never stamped with setExpirationRelativeTo throws
        // NullPointerException here and in getTokenExpirationTime.
        return (mTokens.expires_at - System.currentTimeMillis()) < 30000L;
    }

    /**
     * @return
     *  The display name of the User associated with this provider's
     *  AccessToken.
     */
    public synchronized String getCurrentUser()
    {
        if (mTokens == null) {
            throw new RuntimeException(
                "Trying to get the current user before an access token has been obtained");
        }
        return mTokens.display_name;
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
        // Always returns null, as no redirect URI is stored.
        return null;
    }

    @Override
    public synchronized void authenticateRequest(CloudHttpRequest req) throws IOException
    {
        // getAccessToken may refresh first, so adding a header can cause a token request and a
        // disk write; its NotAuthorizedException propagates with no header added.
        req.addHeader("Authorization", "Bearer " + getAccessToken());
    }

    @Override
    public synchronized String getAccessToken() throws IOException
    {
        // The null check comes first so the refresh helper never sees missing tokens; a failed
        // refresh also ends in NotAuthorizedException.
        if (mTokens == null || !refreshAccessTokenIfNecessary())
            throw new NotAuthorizedException();
        return mTokens.access_token;
    }

    @Override
    public synchronized String getUserId() throws IOException
    {
        // An empty ID is treated the same as missing tokens; getUserEmail applies the same rule to
        // the email.
        if (mTokens == null || Strings.isNullOrEmpty(mTokens.techsmith_id))
            throw new NotAuthorizedException();
        return mTokens.techsmith_id;
    }

    @Override
    public synchronized String getUserEmail() throws IOException
    {
        if (mTokens == null || Strings.isNullOrEmpty(mTokens.email_address))
            throw new NotAuthorizedException();
        return mTokens.email_address;
    }
}
