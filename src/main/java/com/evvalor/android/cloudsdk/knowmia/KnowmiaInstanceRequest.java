/*
 * Fetches a Knowmia instance's tenant and client identifiers. It joins /api/v1/instanceinformation
 * onto the given base URL, authenticates a GET and maps the JSON body onto KnowmiaInstance.
 */
package com.evvalor.android.cloudsdk.knowmia;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evvalor.android.cloudsdk.common.Paths;
import com.evvalor.cloudsdk.authenticator.AuthProvider;
import com.evvalor.cloudsdk.transport.CloudHttpGetRequest;

import java.io.IOException;

public class KnowmiaInstanceRequest
{
    public KnowmiaInstance getKnowmiaInstance(AuthProvider authProvider,
                                              String knowmiaUrl) throws IOException
    {
        String getInstanceInfoUrl = Paths.combine(knowmiaUrl, "/api/v1/instanceinformation");
        CloudHttpGetRequest request = new CloudHttpGetRequest(getInstanceInfoUrl);
        authProvider.authenticateRequest(request);

        // Sits outside the try, so the finally's disconnect covers only reading and mapping the
        // response.
        request.startRequest();
        KnowmiaInstance knowmiaInstance;
        try
        {
            JsonNode responseAsJSON = request.getResponseAsJSON();
            // Mapping happens inside the try, so the connection is released whether or not it
            // succeeds.
            knowmiaInstance = new ObjectMapper().readValue(responseAsJSON.traverse(), KnowmiaInstance.class);
        }
        finally
        {
            request.disconnect();
        }

        return knowmiaInstance;
    }
}
