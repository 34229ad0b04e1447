/*
 * Constants shared by the request classes: UTF-8 for bodies and query strings, CRLF for multipart
 * lines, the User-Agent header, and a 15-second (15 * 1000 ms) timeout used for both connecting
 * and reading.
 */
package com.evvalor.cloudsdk.transport;

public class CloudHttpDefines {
    public static final String CHARSET = "UTF-8";
    public static final String CRLF = "\r\n";
    public static final String USER_AGENT = "TechSmith Android Cloud SDK v1.0";
    public static final int CONNECTION_TIMEOUT_MS = 15 * 1000;

    public static class CharsetUnsupportedException extends IllegalArgumentException {
        private static final long serialVersionUID = -1580931741446495107L;

        public CharsetUnsupportedException(Throwable e) {
            super(String.format("%s is not a valid encoding to read", CHARSET), e);
        }
    }
}
