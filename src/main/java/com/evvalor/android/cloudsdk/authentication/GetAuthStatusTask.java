/*
 * Checks in the background whether stored tokens allow authentication without user interaction. It
 * initializes the CloudAuthorizationProvider instance from the given credential provider's id,
 * secret, scopes and token store path. The listener then receives that provider, or null when the
 * tokens are not valid.
 */
package com.evvalor.android.cloudsdk.authentication;

import android.os.AsyncTask;

import com.evvalor.cloudsdk.authenticator.CloudAuthorizationProvider;

/**
 * An AsyncTask wrapper, for checking if synchronous authentication is
 * possible (using stored tokens)
 */
public class GetAuthStatusTask extends AsyncTask<AndroidClientCredentialProvider, Void, CloudAuthorizationProvider> {
    private OnAuthStatusListener mListener;

    public GetAuthStatusTask(OnAuthStatusListener listener) {
        super();
        mListener = listener;
    }

    @Override
    protected CloudAuthorizationProvider doInBackground(AndroidClientCredentialProvider... clientCredentialProviders) {
        // The first argument is required; when it is missing, the exception is thrown on the
        // worker thread.
        if (clientCredentialProviders.length == 0 || clientCredentialProviders[0] == null) {
            throw new IllegalArgumentException("ClientCredentialProvider must be provided");
        }
        return getCredentialsSynchronous(clientCredentialProviders[0]);
    }

    /**
     * Does blocking work and can be called directly from a background thread; it returns null when
     * hasValidTokens() is false.
     */
    public static CloudAuthorizationProvider getCredentialsSynchronous(AndroidClientCredentialProvider provider) {
        CloudAuthorizationProvider result = CloudAuthorizationProvider.getInstance();
        result.initialize(
                provider.getClientId(),
                provider.getClientSecret(),
                provider.getClientScopes(),
                provider.getTokenStorePath());
        if(result.hasValidTokens()) {
            return result;
        }
        return null;
    }

    @Override
    protected void onPostExecute(CloudAuthorizationProvider provider) {
        // The listener is skipped when it is null or when the task was cancelled.
        if(mListener != null && !isCancelled())
            mListener.onAuthStatusReceived(provider);
    }
    public interface OnAuthStatusListener {
        void onAuthStatusReceived(CloudAuthorizationProvider provider);
    }
}
