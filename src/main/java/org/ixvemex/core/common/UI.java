package org.ixvemex.core.common;

public class UI
{
	/**
	 * Holds at most one owner: getLock succeeds only while unlocked, and releaseLock succeeds only
	 * for the identical object that locked.
	 */
	Object locker = null;
	boolean locked = false;
	
	public boolean isLocked()
	{
		return locked;
	}
	
	public boolean getLock(Object o)
	{
		if (!locked)
		{
			locker = o;
			locked = true;
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean releaseLock(Object o)
	{
		if (locker == o)
		{
			locker = null;
			locked = false;
			return true;
		}
		else
		{
			return false;
		}
	}
}
