package com.evvalor.cloudsdk.transport;

import javax.activation.MimetypesFileTypeMap;

/**
 * Adds an mp4 entry on top of the default MIME type table.
 */
public class CloudMimeTypesMap extends MimetypesFileTypeMap {
    public CloudMimeTypesMap() {
        addMimeTypes("video/mp4 mp4");
        // NOTE: if needed we can manually add other mime types here
    }
}
