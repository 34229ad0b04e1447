/*
 * Creates a media item: serializes KnowmiaCreateMedia as JSON, POSTs it to /api/v3/media under the
 * given base URL and returns the Hash of the new item.
 */
package com.evvalor.android.cloudsdk.knowmia;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evvalor.android.cloudsdk.common.Paths;
import com.evvalor.cloudsdk.UnexpectedStatusException;
import com.evvalor.cloudsdk.authenticator.AuthProvider;
import com.evvalor.cloudsdk.transport.ChangeRequestBuilder;
import com.evvalor.cloudsdk.transport.CloudHttpJsonChangeRequest;

import java.io.IOException;

public class KnowmiaCreateMediaRequest
{
    public String createMedia(AuthProvider authProvider,
                                String knowmiaUrl,
                                KnowmiaCreateMedia createBody) throws IOException
    {
        String createMediaUrl = Paths.combine(knowmiaUrl, "/api/v3/media");
        CloudHttpJsonChangeRequest request = new CloudHttpJsonChangeRequest(createMediaUrl,
                ChangeRequestBuilder.ChangeRequestType.POST);
        String bodyJson = new ObjectMapper().writeValueAsString(createBody);
        request.setPayload(bodyJson);

        // Runs after the payload is set and before startRequest, so the provider acts on the
        // finished request.
        authProvider.authenticateRequest(request);

        request.startRequest();
        try
        {
            // Only 201 counts as success. Any other code, including 200, raises
            // UnexpectedStatusException, and the finally block disconnects as it propagates.
            if (request.getResponseCode() != 201)
            {
                throw new UnexpectedStatusException(request);
            }

            JsonNode responseAsJSON = request.getResponseAsJSON();
            // If the response has no Hash field, get returns null and this line throws
            // NullPointerException.
            return responseAsJSON.get("Hash").asText();
        }
        finally
        {
            request.disconnect();
        }
    }
}
