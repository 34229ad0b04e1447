package com.evvalor.cloudsdk.transport;

/**
 * The interface {@link CloudHttpMultipartFormRequest} uses to generate HTTP multipart boundaries. Ideally a new boundary should be used for each
 * request.
 */
public interface BoundaryGenerator {
    /**
     * @return a unique string that is reasonable to use as a boundary for a multipart request.
     */
    String getBoundary();
}
