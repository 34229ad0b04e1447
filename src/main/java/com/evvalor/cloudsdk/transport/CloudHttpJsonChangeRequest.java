/*
 * Sends a JSON body with the method chosen by a ChangeRequestType, building the connection through
 * ChangeRequestBuilder. Content-Length is added to the caller headers, the headers are prepared,
 * and the payload is written only when the type allows output. The finished connection is then
 * kept in mHttpConnection.
 */
package com.evvalor.cloudsdk.transport;

import com.google.common.base.Strings;
import com.evvalor.cloudsdk.Logging;
import com.evvalor.cloudsdk.transport.ChangeRequestBuilder.ChangeRequestType;

import java.io.IOException;

public class CloudHttpJsonChangeRequest extends CloudHttpRequest {

    private String mEndpoint;
    private String mPayload = "";
    private ChangeRequestType mWriteRequestType;

    public CloudHttpJsonChangeRequest(final String endpoint, final ChangeRequestType changeRequestType) {
        mEndpoint = endpoint;
        mWriteRequestType = changeRequestType;
    }

    public void setPayload(final String payload) {
        mPayload = payload;
    }

    @Override
    public void startRequest() throws IOException {
        final ChangeRequestBuilder b = new ChangeRequestBuilder(mEndpoint, mWriteRequestType);

        // The length counts UTF-8 bytes, not characters: {"a":"é"} is 9 characters but 10 bytes.
        // It is added even for DELETE, where the default empty payload gives 0.
        addHeader("Content-Length", mPayload.getBytes(CloudHttpDefines.CHARSET).length);
        b.prepareHeaders("application/json", mHeaderFields.entrySet());

        if (mWriteRequestType.doesOutput) {
            b.writePayload(mPayload);
        }

        mHttpConnection = b.build();

        if (mDebugRequest) {
            Logging.emit(CloudHttpRequest.class, "%s %s", mHttpConnection.getRequestMethod(), mHttpConnection.getURL());
            if (!Strings.isNullOrEmpty(mPayload)) {
                Logging.emit(CloudHttpRequest.class, "%s", mPayload);
            }
        }

        // Only types with input enabled read the response code here. For DELETE the code is first
        // read when the caller checks the response.
        if (mWriteRequestType.doesInput) {
            throwIfNotAuthorized();
        }
    }

}
