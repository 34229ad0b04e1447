/*
 * Fetches the locations for one product from the entitlement service. It builds the URL, lets the
 * AuthProvider authenticate the GET request, maps the JSON body onto EntitlementLocations and
 * returns that object's list.
 */
package com.evvalor.android.cloudsdk.entitlement;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evvalor.cloudsdk.TSCServerInfo;
import com.evvalor.cloudsdk.authenticator.AuthProvider;
import com.evvalor.cloudsdk.transport.CloudHttpGetRequest;

import java.io.IOException;
import java.util.List;

public class EntitlementLocationsRequest
{
    public List<EntitlementLocation> getEntitlementLocations(AuthProvider authProvider,
                                                             String product) throws IOException
    {
        // product is appended without encoding, so it must already be a valid path segment.
        String getRequestURL = TSCServerInfo.getEntitlementUrl()
                + "/Entitlements/me/" + product + "/locations";
        CloudHttpGetRequest request = new CloudHttpGetRequest(getRequestURL);
        authProvider.authenticateRequest(request);

        EntitlementLocation.EntitlementLocations responseItems;
        try
        {
            request.startRequest();
            JsonNode responseAsJSON = request.getResponseAsJSON();
            ObjectMapper objectMapper = new ObjectMapper();
            // Neither mapped class ignores unknown fields, so with a default ObjectMapper an extra
            // response property makes readValue throw.
            responseItems =
                    objectMapper.readValue(responseAsJSON.traverse(), EntitlementLocation.EntitlementLocations.class);
        }
        finally
        {
            // Runs even when reading fails, so the connection is released before the exception
            // propagates.
            request.disconnect();
        }

        return responseItems.locations;
    }
}
