package com.evvalor.cloudsdk.transport;

/**
 * The default boundary generator, based on the current time.
 */
public class TimeStampBasedBoundaryGenerator implements BoundaryGenerator {
    String mTimeStampBoundary;

    public TimeStampBasedBoundaryGenerator() {
        // The value is the epoch milliseconds in hex. It is fixed for the life of the instance, so
        // every call returns the same boundary.
        mTimeStampBoundary = Long.toHexString(System.currentTimeMillis());
    }

    @Override
    public String getBoundary() {
        return mTimeStampBoundary;
    }
}
