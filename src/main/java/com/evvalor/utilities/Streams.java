/*
 * Reads a whole stream into a String line by line, optionally through a gzip decompressing stream
 * first. Neither method closes the stream it is given.
 */
package com.evvalor.utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

public class Streams {
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public static String readStringFromGzipInputStream(InputStream iStream) throws IOException {
        GZIPInputStream gzIStream = new GZIPInputStream(iStream);
        return readStringFromInputStream(gzIStream);
    }

    public static String readStringFromInputStream(InputStream iStream) throws IOException {
        StringBuilder sb = new StringBuilder();

        // No charset is given, so bytes are decoded with the platform default. readLine drops each
        // line ending and LINE_SEPARATOR is appended instead, so the result ends with a separator
        // unless it is empty, and an empty stream gives "".
        InputStreamReader reader = new InputStreamReader(iStream);
        BufferedReader bufferedReader = new BufferedReader(reader);

        String line;
        while ((line = bufferedReader.readLine()) != null) {
            sb.append(line);
            sb.append(LINE_SEPARATOR);
        }
        return sb.toString();
    }
}
