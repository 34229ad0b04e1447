package com.evvalor.cloudsdk.storage.common;

import com.evvalor.cloudsdk.authenticator.AuthProvider;

/**
 * UploadDependency represents a logical dependency for an upload.
 * 
 *
 */
public interface UploadDependency {
    /**
     * Executes the dependency.
     * @param authProvider The auth provider of the task.
     * @param upload An Upload is passed into execute because it has an
     * upload id _id field.  This allows the dependency to add 
     * listeners/callbacks that get stored with the upload id.
     * @throws Exception
     */
    void execute(AuthProvider authProvider, Upload upload) throws Exception;
}
