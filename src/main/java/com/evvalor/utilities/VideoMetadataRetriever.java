package com.evvalor.utilities;

import android.media.MediaMetadataRetriever;

public class VideoMetadataRetriever extends MediaMetadataRetriever
{
    /**
     * Retrieves and parses an integer metadata field.
     *
     * @param metadataKey  The {@link #METADATA_KEY_BITRATE}-type field used to later retrieve metadata.
     * @param defaultValue The value to return if none is found.
     * @return The parsed {@code int} result if one is retrieved from the underlying retriever or {@code defaultValue} otherwise.
     */
    public int extractIntegerOrDefault(int metadataKey, int defaultValue)
    {
        String value = extractMetadata(metadataKey);

        // Only missing or blank values fall back to defaultValue. Any other value that isn't a
        // plain integer, including one with surrounding spaces, throws NumberFormatException.
        return !Strings.isNullOrWhitespace(value) ? Integer.parseInt(value) : defaultValue;
    }

    public long extractLongOrDefault(int metadataKey, long defaultValue)
    {
        String value = extractMetadata(metadataKey);

        // Same rule as extractIntegerOrDefault, parsed as a long.
        return !Strings.isNullOrWhitespace(value) ? Long.parseLong(value) : defaultValue;
    }
}
