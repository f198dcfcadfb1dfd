/*
 * Wraps a native target manager session for finding, listing, registering and unregistering
 * targets. The constructor gets the session handle from nInit through a one-element array; if that
 * fails the handle stays zero, and every operation then returns ERR_DISPOSED without reaching
 * native code. Each public operation follows one pattern: check the handle, pass it with the
 * arguments to the matching native method, log the result, and turn any Throwable into
 * ERR_EXCEPTION. dispose, also run from finalize, clears the handle and then calls nDeinit once.
 */
package com.zalnoren.mbsa.impl.targetmanager;

import com.zalnoren.mbsa.impl.utils.Logger;
import com.zalnoren.mbsa.targetmanager.TargetID;
import com.zalnoren.mbsa.targetmanager.TargetInfo;
import com.zalnoren.mbsa.targetmanager.TargetIterator;
import com.zalnoren.mbsa.targetmanager.TargetManager;
import com.zalnoren.mbsa.transport.Address;
import com.zalnoren.mbsa.utils.Errors;

public class TargetManagerImpl
	implements TargetManager, Errors
{
	/**
	 * Native session handle set by the constructor; zero marks a failed init or a disposed
	 * manager, and each operation checks it first.
	 */
	private long handle;

	public TargetManagerImpl()
	{
		if(Logger.DEBUG)
		{
			// The handle is still zero at this point, so this log line shows 0.
			Logger.DEBUG("[TargetManagerImpl][" + Long.toHexString(handle) + "][constructor]");
		}
		try
		{
			// A native call returns only one value, so the status comes back as the return value
			// and the handle through this one-element array.
			long[] handleArr = new long[1];
			int res = nInit(handleArr);
			if (res != 0)
			{
				Logger.ERROR("[TargetManagerImpl][" + Long.toHexString(handle) + "][constructor] Failed to init native, err: " + res);
				// Returning here skips the success log below; the object exists but stays
				// unusable.
				return;
			}
			handle = handleArr[0];
			if(handle == 0)
			{
				Logger.ERROR("[TargetManagerImpl][" + Long.toHexString(handle) + "][constructor] Failed to init native, handle is 0");
				return;
			}
		}
		catch (Throwable t)
		{
			// Nothing after the handle is stored can throw, so a Throwable here leaves the handle
			// at zero.
			Logger.ERROR("[TargetManagerImpl][" + Long.toHexString(handle) + "][constructor] Failed to init native", t);
		}
		if(Logger.DEBUG)
		{
			Logger.DEBUG("[TargetManagerImpl][" + Long.toHexString(handle) + "][constructor]");
		}
	}

	/**
	 * @param iTargetType target type identifier
	 * @param targetInfo receives the iterator over the targets found
	 * @return 0 if finished normally, -1 on invalid handle, -2 if the native call failed
	 */
	public
	int findTarget(String iTargetType, TargetIterator[] targetInfo)
	{
		if(Logger.DEBUG)
		{
			Logger.DEBUG("[TargetManagerImpl][" + Long.toHexString(handle) + "][findTarget]\n" +
						"  iTargetType: " + iTargetType);
		}
		int res = 0;
		try
		{
			if (handle == 0)
			{
				Logger.ERROR("[TargetManagerImpl][" + Long.toHexString(handle) + "][findTarget] Invalid handle");
				return ERR_DISPOSED;
			}
			// The array serves as an out-parameter for the iterator, since a native method cannot
			// set the caller's variable; res is returned as is, so native codes reach the caller
			// unchanged.
			res = nFindTarget(handle, iTargetType, targetInfo);
			if(Logger.DEBUG)
			{
				Logger.DEBUG("[TargetManagerImpl][" + Long.toHexString(handle) + "][findTarget] nFindTarget res: " + res);
			}
		}
		catch (Throwable t)
		{
			Logger.ERROR("[TargetManagerImpl][" + Long.toHexString(handle) + "][findTarget] Failed to nFindTarget native", t);
			res = ERR_EXCEPTION;
		}
		return res;
	}

	/**
	 * @param iTargetID the id of the target
	 * @param oTargetInfo structure to fill information for the target
	 * @return 0 if finished normally, -1 on invalid handle, -2 if the native call failed
	 */
	public
	int findTarget(TargetID iTargetID, TargetInfo oTargetInfo)
	{
		if(Logger.DEBUG)
		{
			Logger.DEBUG("[TargetManagerImpl][" + Long.toHexString(handle) + "][findTarget]\n" +
						"  iTargetID: " + iTargetID + "\n" +
						"  oTargetInfo: " + oTargetInfo);
		}
		int res = 0;
		try
		{
			if (handle == 0)
			{
				Logger.ERROR("[TargetManagerImpl][" + Long.toHexString(handle) + "][findTarget] Invalid handle");
				return ERR_DISPOSED;
			}
			// This overload looks up one target by id and fills oTargetInfo directly instead of
			// producing an iterator.
			res = nFindTarget(handle, iTargetID, oTargetInfo);
			if(Logger.DEBUG)
			{
				Logger.DEBUG("[TargetManagerImpl][" + Long.toHexString(handle) + "][findTarget] nFindTarget res: " + res);
			}
		}
		catch (Throwable t)
		{
			Logger.ERROR("[TargetManagerImpl][" + Long.toHexString(handle) + "][findTarget] Failed to nFindTarget native", t);
			res = ERR_EXCEPTION;
		}
		return res;
	}

	/**
	 * @param targetInfo receives the iterator over the available targets
	 * @return 0 if finished normally, -1 on invalid handle, -2 if the native call failed
	 */
	public
	int listTargets(TargetIterator[] targetInfo)
	{
		if(Logger.DEBUG)
		{
			Logger.DEBUG("[TargetManagerImpl][" + Long.toHexString(handle) + "][listTargets]");
		}
		int res = 0;
		try
		{
			if (handle == 0)
			{
				Logger.ERROR("[TargetManagerImpl][" + Long.toHexString(handle) + "][listTargets] Invalid handle");
				return ERR_DISPOSED;
			}
			// Unlike findTarget by type, no filter is passed, so the iterator covers whatever
			// targets nListTargets reports.
			res = nListTargets(handle, targetInfo);
			if(Logger.DEBUG)
			{
				Logger.DEBUG("[TargetManagerImpl][" + Long.toHexString(handle) + "][listTargets] nListTargets res: " + res);
			}
		}
		catch (Throwable t)
		{
			Logger.ERROR("[TargetManagerImpl][" + Long.toHexString(handle) + "][listTargets] Failed to nListTargets native", t);
			res = ERR_EXCEPTION;
		}
		return res;
	}

	/**
	 * @param iTargetType target type identifier
	 * @param iAddress target address
	 * @param oTargetInfo structure to fill information for the registered target
	 * @return 0 if finished normally, -1 on invalid handle, -2 if the native call failed
	 */
	public
	int registerTarget(String iTargetType, Address iAddress, TargetInfo oTargetInfo)
	{
		if(Logger.DEBUG)
		{
			Logger.DEBUG("[TargetManagerImpl][" + Long.toHexString(handle) + "][registerTarget]\n" +
						"  iTargetType: " + iTargetType + "\n" +
						"  iAddress" + iAddress);
		}
		int res = 0;
		try
		{
			if (handle == 0)
			{
				Logger.ERROR("[TargetManagerImpl][" + Long.toHexString(handle) + "][registerTarget] Invalid handle");
				return ERR_DISPOSED;
			}
			// No null check is done in Java, so null arguments go straight to the native method,
			// and the return value is the only sign of whether oTargetInfo was filled.
			res = nRegisterTarget(handle, iTargetType, iAddress, oTargetInfo);
			if(Logger.DEBUG)
			{
				Logger.DEBUG("[TargetManagerImpl][" + Long.toHexString(handle) + "][registerTarget] nRegisterTarget res: " + res);
			}
		}
		catch (Throwable t)
		{
			Logger.ERROR("[TargetManagerImpl][" + Long.toHexString(handle) + "][registerTarget] Failed to nRegisterTarget native", t);
			res = ERR_EXCEPTION;
		}
		return res;
	}

	/**
	 * Unregisters target
	 * @param iTargetInfo information of the target to unregister
	 * @return 0 if finished normally, -1 on invalid handle, -2 if the native call failed,
	 *         otherwise the native result
	 */
	public
	int unregisterTarget(TargetInfo iTargetInfo)
	{
		if(Logger.DEBUG)
		{
			Logger.DEBUG("[TargetManagerImpl][" + Long.toHexString(handle) + "][unregisterTarget] iTargetInfo: " + iTargetInfo);
		}
		int res = 0;
		try
		{
			if (handle == 0)
			{
				Logger.ERROR("[TargetManagerImpl][" + Long.toHexString(handle) + "][unregisterTarget] Invalid handle");
				return ERR_DISPOSED;
			}
			res = nUnregisterTarget(handle, iTargetInfo);
			if (Logger.DEBUG)
			{
				Logger.DEBUG("[TargetManagerImpl][" + Long.toHexString(handle) + "][unregisterTarget] nUnregisterTarget res: " + res);
			}
		}
		catch (Throwable t)
		{
			Logger.ERROR("[TargetManagerImpl][" + Long.toHexString(handle) + "][unregisterTarget] Failed to nUnregisterTarget native", t);
			res = ERR_EXCEPTION;
		}
		return res;
	}

	public
	void dispose()
	{
		long lHandle = handle;
		// Zeroing the field first means later operations return ERR_DISPOSED, and a second
		// dispose, such as the one from finalize, returns before calling nDeinit again.
		handle = 0;
		if (lHandle == 0)
		{
			return;
		}
		if(Logger.DEBUG)
		{
			Logger.DEBUG("[TargetManagerImpl][" + Long.toHexString(lHandle) + "][dispose]");
		}
		try
		{
			// A failed nDeinit is only logged; the handle is already cleared, so the release is
			// not retried.
			int res = nDeinit(lHandle);
			if (res != 0)
			{
				Logger.ERROR("[TargetManagerImpl][" + Long.toHexString(lHandle) + "][dispose] nDeinit err: " + res);
			}
		}
		catch (Throwable t)
		{
			Logger.ERROR("[TargetManagerImpl][" + Long.toHexString(lHandle) + "][dispose] Failed to deinit native", t);
		}
	}

	protected
	void finalize()	throws Throwable
	{
		super.finalize();
		// Runs dispose when the collector finalizes the manager, so the native session is released
		// even without an explicit dispose.
		dispose();
	}

	protected native
	int nInit(long[] handleArr);

	protected native
	int nDeinit(long iHandle);

	protected native
	int nFindTarget(long iHandle, String targetType, TargetIterator[] targetInfo);

	protected native
	int nFindTarget(long iHandle, TargetID targetID, TargetInfo oTargetInfo);

	protected native
	int nListTargets(long iHandle, TargetIterator[] targetInfo);

	protected native
	int nRegisterTarget(long iHandle, String iTargetType, Address iAddress, TargetInfo oTargetInfo);

	protected native
	int nUnregisterTarget(long iHandle, TargetInfo iTargetInfo);

}
