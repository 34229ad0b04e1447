/*
 * Lists the authenticated user's entitlements: authenticates a GET to /Entitlements/me, maps the
 * JSON body onto EntitlementProducts and returns its list.
 */
package com.evvalor.android.cloudsdk.entitlement;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evvalor.cloudsdk.TSCServerInfo;
import com.evvalor.cloudsdk.authenticator.AuthProvider;
import com.evvalor.cloudsdk.transport.CloudHttpGetRequest;

import java.io.IOException;
import java.util.List;

public class EntitlementProductsRequest
{
    public List<EntitlementProduct> getEntitlementProducts(AuthProvider authProvider) throws IOException
    {
        String getRequestURL = TSCServerInfo.getEntitlementUrl() + "/Entitlements/me";
        CloudHttpGetRequest request = new CloudHttpGetRequest(getRequestURL);
        authProvider.authenticateRequest(request);

        request.startRequest();
        JsonNode responseAsJSON = request.getResponseAsJSON();
        ObjectMapper objectMapper = new ObjectMapper();
        // Unknown fields are skipped inside each EntitlementProduct, but the wrapper has no such
        // annotation, so an extra top-level property makes readValue throw.
        EntitlementProduct.EntitlementProducts responseItems =
                objectMapper.readValue(responseAsJSON.traverse(), EntitlementProduct.EntitlementProducts.class);
        // Reached only on success; an exception from startRequest or parsing propagates before
        // this line runs.
        request.disconnect();

        return responseItems.entitlements;
    }
}
