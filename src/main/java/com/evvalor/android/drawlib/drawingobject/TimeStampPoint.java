/*
 * Holds one recorded position, x and y as doubles, with the time it was taken; only code in this
 * package can create one.
 */
package com.evvalor.android.drawlib.drawingobject;

import java.io.Serializable;

/**
 * A point with a time stamp.
 */
public class TimeStampPoint implements Serializable {
    /**
     * Serialization Id.
     */
    private static final long serialVersionUID = -7581988220702363827L;
    public double x;
    public double y;
    public long timeStamp;

    /**
     * The time stamp comes first here, ahead of the coordinates, even though the fields list it
     * last.
     */
    TimeStampPoint(long timeStamp, double x, double y) {
        this.x = x;
        this.y = y;
        this.timeStamp = timeStamp;
    }
}
