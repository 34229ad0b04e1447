/*
 * Writes an hprof heap dump to the given path for debugging, printing any IOException instead of
 * throwing it.
 */
package com.evvalor.utilities;

import android.os.Debug;

import java.io.IOException;

public class Memory
{
    public static void dumpHprofHeapDataTo(String fileName)
    {
        try
        {
            Debug.dumpHprofData(fileName);
        }
        catch(IOException e)
        {
            //noinspection CallToPrintStackTrace
            e.printStackTrace();
        }
    }
}
