/*
 * Holds one recorded span as start and end markers in milliseconds. Only start is set by the
 * constructor; end stays 0 until assigned.
 */
package com.evvalor.apps.fuse.video;

import java.util.Locale;

public class RecordingSegment
{
    /**
     * Constructor
     */
    public RecordingSegment( long marker )
    {
        start = marker;
    }
    
    /**
     * Returns the recording segment duration in milliseconds
     */
    public long getDuration()
    {
    	// Gives a negative result while end is still unset.
    	return end - start;
    }

    public long start;
    public long end;
    
    @Override
    public String toString()
    {
    	return String.format( Locale.getDefault(), "Recording segment: %d -> %d", start, end );
    }
}
