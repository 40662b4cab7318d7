/*
 * Gives the current time in milliseconds as a long.
 */
package org.ixvemex.core.common;

public interface Clock
{
    public long getTimeMillis();
}
