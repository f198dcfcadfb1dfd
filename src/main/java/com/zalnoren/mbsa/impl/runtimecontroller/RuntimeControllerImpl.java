/*
 * Gets a native runtime controller handle at construction and frees it once, on dispose or at
 * finalization. A handle of 0 means there is no native controller, either because init failed or
 * because it was already freed.
 */
package com.zalnoren.mbsa.impl.runtimecontroller;

import com.zalnoren.mbsa.core.Base;
import com.zalnoren.mbsa.impl.utils.Logger;

/**
 * Wraps a native runtime controller handle, which it gets at construction and frees on dispose.
 */
public class RuntimeControllerImpl
	implements Base
{
	private long handle;

	public RuntimeControllerImpl()
	{
		if(Logger.DEBUG)
		{
			Logger.DEBUG("[RuntimeControllerImpl][" + Long.toHexString(handle) + "][constructor]");
		}
		// Catching Throwable also keeps errors such as UnsatisfiedLinkError from leaving the
		// constructor, so a failed init yields an object with handle 0.
		try
		{
			long[] handleArr = new long[1];
			int res = nInit(handleArr);
			if (res != 0)
			{
				Logger.ERROR("[RuntimeControllerImpl][" + Long.toHexString(handle) + "][constructor] Failed to init native, err: " + res);
				return;
			}
			handle = handleArr[0];
			if(handle == 0)
			{
				Logger.ERROR("[RuntimeControllerImpl][" + Long.toHexString(handle) + "][constructor] Failed to init native, handle is 0");
				return;
			}
		}
		catch (Throwable t)
		{
			Logger.ERROR("[RuntimeControllerImpl][" + Long.toHexString(handle) + "][constructor] Failed to init native", t);
		}
		if(Logger.DEBUG)
		{
			Logger.DEBUG("[RuntimeControllerImpl][" + Long.toHexString(handle) + "][constructor]");
		}
	}

	public
	void dispose()
	{
		long lHandle = handle;
		// Clearing the field before nDeinit makes a second dispose, or finalize after dispose,
		// return at once.
		handle = 0;
		if (lHandle == 0)
		{
			return;
		}
		if(Logger.DEBUG)
		{
			Logger.DEBUG("[RuntimeControllerImpl][" + Long.toHexString(lHandle) + "][dispose]");
		}
		try
		{
			int res = nDeinit(lHandle);
			if (res != 0)
			{
				Logger.ERROR("[RuntimeControllerImpl][" + Long.toHexString(lHandle) + "][dispose] nDeinit err: " + res);
			}
		}
		catch (Throwable t)
		{
			Logger.ERROR("[RuntimeControllerImpl][" + Long.toHexString(lHandle) + "][dispose] Failed to deinit native", t);
		}
	}

	protected
	void finalize()	throws Throwable
	{
		super.finalize();
		// Frees the handle of an instance that was never disposed.
		dispose();
	}

	protected native
	int nInit(long[] handleArr);

	protected native
	int nDeinit(long iHandle);

}
