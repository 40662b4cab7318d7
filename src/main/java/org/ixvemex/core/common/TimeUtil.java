/*
 * Millisecond count from System.nanoTime, meaningful only as differences.
 */
package org.ixvemex.core.common;

public class TimeUtil
{
    public static long getTimeMillis()
    {
        return System.nanoTime() / 1000000;
    }
}
