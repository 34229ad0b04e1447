/*
 * Fetches the assets of a named collection over HTTP and finds one of them by name. getAsset
 * builds on getAssetList, so each lookup issues a fresh request and scans the whole returned list.
 */
package com.evvalor.cloudsdk.assets;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.evvalor.cloudsdk.TSCServerInfo;
import com.evvalor.cloudsdk.transport.CloudHttpGetRequest;

import java.io.IOException;

public class AssetRequest
{
    public Asset.AssetList getAssetList(String name) throws IOException
    {
        CloudHttpGetRequest request = new CloudHttpGetRequest(TSCServerInfo.getAssetsUrl()
                                                              + "/" + name);
        try
        {
            request.startRequest();
            JsonNode response = request.getResponseAsJSON();
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(response.traverse(), Asset.AssetList.class);
        }
        finally
        {
            // Disconnect runs in finally so the connection is released whether parsing succeeds or
            // throws.
            request.disconnect();
        }
    }

    public Asset getAsset(String collection, String name) throws IOException
    {
        Asset.AssetList assets = getAssetList(collection);
        for (Asset a : assets)
            if (Strings.nullToEmpty(a.Name).equals(name))
                return a;
        return null;
    }
}
