package com.evvalor.apps.fuse;

/**
 * General interface for views capable of providing the data needed
 * to prepare for uploads
 */
public interface RelayUploadDataProvider {

    /**
     * Return the upload data ojbect representing this object
     * @return Current upload data object
     */
    public RelayUploadData getRelayUploadData();
}
