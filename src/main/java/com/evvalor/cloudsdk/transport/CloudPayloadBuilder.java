/*
 * Accumulates CRLF-terminated lines for multipart bodies. writeLine joins its pieces with no
 * separator, so writeLine("--", "abc") adds "--abc\r\n" and writeLine() adds a blank line.
 */
package com.evvalor.cloudsdk.transport;

public class CloudPayloadBuilder {
    private final StringBuilder mStringBuilder;

    public CloudPayloadBuilder() {
        mStringBuilder = new StringBuilder();
    }

    public void writeLine(final String... bits) {
        for (final String bit : bits) {
            mStringBuilder.append(bit);
        }
        mStringBuilder.append(CloudHttpDefines.CRLF);
    }

    public String build() {
        return mStringBuilder.toString();
    }
}
