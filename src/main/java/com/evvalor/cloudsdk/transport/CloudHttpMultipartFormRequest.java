package com.evvalor.cloudsdk.transport;

import com.google.common.base.Strings;
import com.evvalor.cloudsdk.storage.common.CloudStorage;
import com.evvalor.cloudsdk.transport.ChangeRequestBuilder.ChangeRequestType;

import java.io.IOException;
import java.net.URLConnection;
import java.util.Map;

/**
 * Field parts and file parts written through this request share one boundary, so the Content-Type
 * header, each delimiter and the closing "--boundary--" all match. A request holds only text and
 * file parts; the closing delimiter is written only once at least one part exists.
 */
public final class CloudHttpMultipartFormRequest extends CloudHttpRequest {
    protected final ChangeRequestBuilder mRequestBuilder;
    private BoundaryGenerator mBoundaryGenerator = new TimeStampBasedBoundaryGenerator();
    private boolean mWriteEpilogue = false;
    /**
     * Read from the CloudStorage singleton when the request is built. setChunkBufferingSize only
     * has an effect if it is called before startRequest.
     */
    private int mChunkSize = CloudStorage.getInstance().getFileChunkSize();

    public CloudHttpMultipartFormRequest(final String endpoint) {
        this(endpoint, ChangeRequestType.POST);
    }

    public CloudHttpMultipartFormRequest(final String endpoint, final ChangeRequestType changeRequestType) {
        mRequestBuilder = new ChangeRequestBuilder(endpoint, changeRequestType);
    }

    public void setChunkBufferingSize(final int size) {
        mChunkSize = size;
    }

    @Override
    public void startRequest() throws IOException {
        mRequestBuilder.prepareHeaders("multipart/form-data; boundary=" + mBoundaryGenerator.getBoundary(), mHeaderFields.entrySet());
        // Chunked mode must be set before the first write opens the output stream, so it has to
        // come after build and before any payload.
        mHttpConnection = mRequestBuilder.build();
        // stream the request body in chunks, the total multipart size is not known up front
        mHttpConnection.setChunkedStreamingMode(mChunkSize);

        // Text fields go first; file parts from writeFileData can only follow once startRequest
        // has returned.
        for (final Map.Entry<String, String> entry : mFormFields.entrySet()) {
            mRequestBuilder.writePayload(getFormPayload(entry.getKey(), entry.getValue()));
            mWriteEpilogue = true;
        }
    }

    public void writeFileData(final String formName, final String filename, final byte[] bytes) throws IOException {
        writeFileData(formName, filename, bytes, 0, bytes.length);
    }

    /**
     * Write the contents of the buffer as binary data to the end of the multipart request. Finish the request using finishRequest().
     * @param formName The name of the form field you will be sending your multipart request to.
     * @param filename The filename associated with the multipart request.
     * @param bytes A buffer of data to be written to the multipart request.
     * @param offset The offset into the buffer to start writing from.
     * @param size The number of bytes to write from the buffer.
     * @throws IOException Thrown in the event the SDK cannot write data to the sent request.
     */
    public void writeFileData(final String formName, final String filename, final byte[] bytes, final int offset, final int size)
        throws IOException {
        // Each file part is the header block, the raw bytes, then a CRLF that ends the part before
        // the next delimiter.
        mRequestBuilder.writePayload(getBinaryPayloadPrologue(formName, filename));
        mRequestBuilder.writePayload(bytes, offset, size);
        mRequestBuilder.writePayload(CloudHttpDefines.CRLF);
        mWriteEpilogue = true;
    }

    /**
     * Call once, after the last part. The status check here is what sends the body and waits for
     * the reply.
     */
    public void finishRequest() throws IOException {
        if (mWriteEpilogue) {
            mRequestBuilder.writePayload(getPayloadEpilogue());
        }

        throwIfNotAuthorized();
    }

    private String getFormPayload(final String name, final String value) {
        final CloudPayloadBuilder payload = new CloudPayloadBuilder();
        payload.writeLine("--", mBoundaryGenerator.getBoundary());
        payload.writeLine("Content-Disposition: form-data; name=\"", name, "\"");
        payload.writeLine("Content-Type: text/plain; charset=", CloudHttpDefines.CHARSET);
        payload.writeLine("Content-Transfer-Encoding: 8bit");
        payload.writeLine();
        payload.writeLine(value);
        return payload.build();
    }

    private String getPayloadEpilogue() {
        final CloudPayloadBuilder payload = new CloudPayloadBuilder();
        payload.writeLine("--", mBoundaryGenerator.getBoundary(), "--");
        return payload.build();
    }

    private String getBinaryPayloadPrologue(final String formName, final String filename) {
        final String mimeType = getMimeTypeForFilename(filename);

        final CloudPayloadBuilder payload = new CloudPayloadBuilder();
        payload.writeLine("--", mBoundaryGenerator.getBoundary());
        payload.writeLine("Content-Disposition: form-data; name=\"", formName, "\"; filename=\"", filename, "\"");
        payload.writeLine("Content-Type: ", mimeType);
        payload.writeLine("Content-Transfer-Encoding: binary");
        payload.writeLine();

        return payload.build();
    }

    /**
     * A null filename or an extension the JDK table does not know falls back to
     * application/octet-stream.
     */
    private String getMimeTypeForFilename(final String filename) {
        String mimeType = null;
        if (filename != null) {
            mimeType = URLConnection.guessContentTypeFromName(filename);
        }
        if (Strings.isNullOrEmpty(mimeType)) {
            mimeType = "application/octet-stream";
        }
        return mimeType;
    }
}
