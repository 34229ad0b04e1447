/*
 * Sends the form fields as an application/x-www-form-urlencoded POST body built by
 * getURLEncodedQueryString, with a matching Content-Length. It then reads the response code, so a
 * 401 surfaces as NotAuthorizedException before startRequest returns.
 */
package com.evvalor.cloudsdk.transport;

import com.google.common.base.Strings;
import com.evvalor.cloudsdk.Logging;
import com.evvalor.cloudsdk.transport.ChangeRequestBuilder.ChangeRequestType;

import java.io.IOException;

public class CloudHttpUrlEncodedPostRequest extends CloudHttpRequest {
    private String mEndpoint;

    public CloudHttpUrlEncodedPostRequest(final String endpoint) {
        mEndpoint = endpoint;
    }

    @Override
    public void startRequest() throws IOException {
        final ChangeRequestBuilder b = new ChangeRequestBuilder(mEndpoint, ChangeRequestType.POST);

        final String urlEncodedQueryString = getURLEncodedQueryString();
        // The length is the UTF-8 byte count of the encoded string: a field name="a b" encodes to
        // "name=a+b", giving 8. With no fields the body is empty and the length is 0.
        addHeader("Content-Length", urlEncodedQueryString.getBytes(CloudHttpDefines.CHARSET).length);
        b.prepareHeaders("application/x-www-form-urlencoded;charset=" + CloudHttpDefines.CHARSET, mHeaderFields.entrySet());
        b.writePayload(urlEncodedQueryString);

        mHttpConnection = b.build();

        if (mDebugRequest) {
            Logging.emit(CloudHttpRequest.class, "%s %s", mHttpConnection.getRequestMethod(), mHttpConnection.getURL());

            if (!Strings.isNullOrEmpty(urlEncodedQueryString)) {
                Logging.emit(CloudHttpRequest.class, "%s", urlEncodedQueryString);
            }
        }
        throwIfNotAuthorized();
    }

}
