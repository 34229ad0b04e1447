/*
 * Builds the storage endpoint URLs for each upload step by joining the URL from
 * TSCServerInfo.getStorageServerUrl() with a fixed path segment. The server URL is read again on
 * every call, so a change to it applies to the next URL built.
 */
package com.evvalor.cloudsdk.transport;

import com.evvalor.cloudsdk.TSCServerInfo;
import com.evvalor.cloudsdk.UrlProvider;

public class AzureUrlProvider extends UrlProvider {

    private final String PATH_NEW = "new";
    private final String PATH_APPEND = "append";
    private final String PATH_VERIFY = "getchunks";
    private final String PATH_COMPLETE = "complete";
    private final String PATH_METADATA = "setxmp";

    @Override
    public String getNewUrl() {
        // Unlike the per-guid URLs, this one ends in a slash with no guid after it: a base B gives
        // B + "/new/".
        return TSCServerInfo.getStorageServerUrl() + "/" + PATH_NEW + "/";
    }

    @Override
    public String appendUrlForGuid(String guid) {
        return TSCServerInfo.getStorageServerUrl() + "/" + PATH_APPEND + "/" + guid;
    }

    @Override
    public String verifyUrlForGuid(String guid) {
        return TSCServerInfo.getStorageServerUrl() + "/" + PATH_VERIFY + "/" + guid;
    }

    @Override
    public String completeUrlForGuid(String guid) {
        return TSCServerInfo.getStorageServerUrl() + "/" + PATH_COMPLETE + "/" + guid;
    }

    @Override
    public String metadataUrlForGuid(String guid) {
        return TSCServerInfo.getStorageServerUrl() + "/" + PATH_METADATA + "/" + guid;
    }

}
