/*
 * Read-only view of a timer: whether it runs and its elapsed time.
 */
package com.evvalor.utilities;

public interface ReadonlyTimer {
    boolean isRunning();

    long elapsedTime();
}
