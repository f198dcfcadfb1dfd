/*
 * Walks targets through a native iterator reached by handle. Each next call asks nNext to fill a
 * TargetInfo, and the first non-zero result releases the native iterator, so later calls report
 * ERR_DISPOSED. dispose and finalize share one release path that runs at most once.
 */
package com.zalnoren.mbsa.impl.targetmanager;

import com.zalnoren.mbsa.impl.utils.Logger;
import com.zalnoren.mbsa.targetmanager.TargetInfo;
import com.zalnoren.mbsa.targetmanager.TargetIterator;
import com.zalnoren.mbsa.utils.Errors;

public class TargetIteratorImpl
	implements TargetIterator, Errors
{
	/**
	 * Native iterator handle; zero means there is nothing to release and next refuses to run.
	 */
	private long handle;

	/**
	 * @param targetInfo filled with information for the next target
	 * @return 0 if information is filled for next available target,
	 *         otherwise non-zero; the iterator is disposed on a non-zero result
	 */
	public int next(TargetInfo targetInfo)
	{
		if(Logger.DEBUG)
		{
			Logger.DEBUG("[TargetIteratorImpl][" + Long.toHexString(handle) + "][next]");
		}
		int res = 0;
		try
		{
			if (handle == 0)
			{
				Logger.ERROR("[TargetIteratorImpl][" + Long.toHexString(handle) + "][nect] Invalid handle");
				return ERR_DISPOSED;
			}
			res = nNext(handle, targetInfo);
			// The end of the sequence and a native error are not told apart here; both release the
			// handle.
			if(res != 0)
			{
				dispose();
			}
			if(Logger.DEBUG)
			{
				Logger.DEBUG("[TargetIteratorImpl][" + Long.toHexString(handle) + "][next] nListTargets res: " + res);
			}
		}
		catch (Throwable t)
		{
			Logger.ERROR("[TargetIteratorImpl][" + Long.toHexString(handle) + "][next] Failed to nListTargets native", t);
			res = ERR_EXCEPTION;
		}
		return res;
	}

	public
	void dispose()
	{
		long lHandle = handle;
		// Clearing the field before nDeinit makes a second dispose, including the one from
		// finalize, return early instead of releasing twice.
		handle = 0;
		if (lHandle == 0)
		{
			return;
		}
		if(Logger.DEBUG)
		{
			Logger.DEBUG("[TargetIteratorImpl][" + Long.toHexString(lHandle) + "][dispose]");
		}
		try
		{
			int res = nDeinit(lHandle);
			if (res != 0)
			{
				Logger.ERROR("[TargetIteratorImpl][" + Long.toHexString(lHandle) + "][dispose] nDeinit err: " + res);
			}
		}
		catch (Throwable t)
		{
			Logger.ERROR("[TargetIteratorImpl[" + Long.toHexString(lHandle) + "][dispose] Failed to deinit native", t);
		}
	}

	protected
	void finalize()	throws Throwable
	{
		super.finalize();
		dispose();
	}

	protected native
	int nNext(long iHandle, TargetInfo targetInfo);

	protected native
	int nDeinit(long iHandle);

}
