/*
 * Issues a GET whose form fields travel as a URL-encoded query string, with a fixed default header
 * set followed by the caller's headers. startRequest ends with throwIfNotAuthorized, which reads
 * the response code. The request has therefore been sent, and a 401 raised as
 * NotAuthorizedException, before it returns.
 */
package com.evvalor.cloudsdk.transport;

import com.evvalor.cloudsdk.Logging;

import java.io.IOException;
import java.util.Map;

public class CloudHttpGetRequest extends CloudHttpRequest {

    String mEndPoint;

    public CloudHttpGetRequest(final String endPoint) {
        mEndPoint = endPoint;
    }

    @Override
    public void startRequest() throws IOException {
        String endpoint = mEndPoint;
        // With no form fields the endpoint is used unchanged, with no trailing "?". Fields a="x y"
        // and b="1" give endpoint + "?a=x+y&b=1".
        if (!mFormFields.isEmpty()) {
            endpoint = endpoint + "?" + getURLEncodedQueryString();
        }

        // TODO move most of this into change request builder
        mHttpConnection = HttpConnectionFactory.getConnection(endpoint);
        mHttpConnection.setDoInput(true);
        mHttpConnection.setReadTimeout(CloudHttpDefines.CONNECTION_TIMEOUT_MS);
        mHttpConnection.setConnectTimeout(CloudHttpDefines.CONNECTION_TIMEOUT_MS);
        mHttpConnection.setRequestMethod("GET");
        mHttpConnection.setRequestProperty("Accept-Charset", CloudHttpDefines.CHARSET);
        mHttpConnection.setRequestProperty("User-Agent", CloudHttpDefines.USER_AGENT);
        mHttpConnection.setRequestProperty("Content-Type", "text/plain");
        mHttpConnection.setRequestProperty("Accept", "*/*");
        // Caller headers are applied after the defaults, so a caller header with the same name,
        // such as Content-Type, replaces the default value.
        for (final Map.Entry<String, String> entry : mHeaderFields.entrySet()) {
            mHttpConnection.setRequestProperty(entry.getKey(), entry.getValue());
        }

        if (mDebugRequest) {
            Logging.emit(CloudHttpRequest.class, "GET %s", mHttpConnection.getURL());
        }

        throwIfNotAuthorized();
    }
}
