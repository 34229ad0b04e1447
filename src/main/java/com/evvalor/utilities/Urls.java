package com.evvalor.utilities;

import android.net.Uri;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class Urls {

    /**
     * Pass the query without its leading '?', or it becomes part of the first key. Keys stay
     * encoded and only values are decoded. Example: "a=1&b&c=x=y&d=" gives only {a=1}, since pairs
     * without exactly one '=' are dropped. A repeated key keeps its last value.
     */
    public static Map<String, String> getMapFromQueryString(String queryString) {
        Map<String, String> queryPairs = new HashMap<String, String>();
        String[] pairs = queryString.split("&");

        for (String pair : pairs) {
            String[] keyValuePair = pair.split("=");
            if (keyValuePair.length == 2) {
                queryPairs.put(keyValuePair[0], Uri.decode(keyValuePair[1]));
            }
        }

        return queryPairs;
    }

    /**
     * Extracts a collection of URLs from a given body of text.
     *
     * @param text The text to find URLs in.
     * @return The collection of URLs extracted from the text. This may be an empty list if none contain URLs.
     */
    public static List<String> extractWebUrls(String text) {
        // Matches come back in order of appearance. Text must not be null.
        Matcher urlMatcher = Patterns.WEB_URL.matcher(text);
        ArrayList<String> foundLinks = new ArrayList<String>();

        while (urlMatcher.find()) {
            foundLinks.add(urlMatcher.group(0));
        }

        return foundLinks;
    }

    public static String extractFullPath(Uri uri) {
        StringBuilder builder = new StringBuilder();

        if (!Strings.isNullOrWhitespace(uri.getPath())) {
            builder.append(uri.getEncodedPath());
        }

        if (!Strings.isNullOrWhitespace(uri.getQuery())) {
            builder.append('?').append(uri.getEncodedQuery());
        }

        if (!Strings.isNullOrWhitespace(uri.getFragment())) {
            builder.append('#').append(uri.getEncodedFragment());
        }

        return builder.toString();
    }

    /**
     * Extracts the first Web URL found in a given body of text.
     *
     * @param text The text to find a URL in.
     * @return The first URL extracted from the text, or null if there is none.
     */
    public static String extractFirstWebUrl(String text) {
        List<String> webUrls = extractWebUrls(text);

        if (webUrls.size() > 0) {
            return webUrls.get(0);
        }

        return null;
    }

    public static String getNameWithoutExtension(String url) {
        String lastPathSegment = Strings.EMPTY;

        if (!Strings.isNullOrWhitespace(url)) {
            // A URL without a path has no last segment
            lastPathSegment = Strings.getEmptyIfNull(Uri.parse(url).getLastPathSegment());
            // Cuts at the first dot: ".../clip.final.mp4" gives "clip".
            int extensionPos = lastPathSegment.indexOf('.');
            if (extensionPos >= 0) {
                lastPathSegment = lastPathSegment.substring(0, extensionPos);
            }
        }

        return lastPathSegment;
    }
}
