/*
 * Clock whose time comes straight from TimeUtil.getTimeMillis.
 */
package org.ixvemex.core.common;

public class DefaultClock implements Clock
{
    public long getTimeMillis()
    {
        return TimeUtil.getTimeMillis();
    }
}
