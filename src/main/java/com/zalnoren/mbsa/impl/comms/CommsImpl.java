/*
 * Wraps native communication code behind the Comms interface. The constructor asks nInit for a
 * native handle, and each interface method passes that handle and its own arguments to the
 * matching native function, then returns that function's integer result. A handle of 0 means the
 * object was never initialised or has been disposed: every public call checks for it first and
 * returns ERR_DISPOSED. Any Throwable from a native call is logged and turned into ERR_EXCEPTION.
 * dispose, which finalize also calls, zeroes the handle before releasing the native side with
 * nDeinit, so calls made after it fail with ERR_DISPOSED.
 */
package com.zalnoren.mbsa.impl.comms;

import com.zalnoren.mbsa.comms.Comms;
import com.zalnoren.mbsa.comms.CommsListener;
import com.zalnoren.mbsa.comms.CommsMessage;
import com.zalnoren.mbsa.comms.PostListener;
import com.zalnoren.mbsa.impl.utils.Logger;
import com.zalnoren.mbsa.targetmanager.TargetID;
import com.zalnoren.mbsa.targetmanager.TargetInfo;
import com.zalnoren.mbsa.utils.Errors;

public class CommsImpl implements Comms, Errors
{
	// native handle, 0 when not initialized or disposed
	private long handle;
	
	// constructor
	public CommsImpl()
	{
		if (Logger.DEBUG)
			Logger.DEBUG("[CommsImpl][" + Long.toHexString(handle) + "][constructor]");

		try
		{
			// The one-element array is an out parameter: nInit stores the new native handle in
			// element 0, because a Java long cannot be passed by reference.
			long[] handleArr = new long[1];
			int res = nInit(handleArr);
			// On a nonzero result the field keeps its default 0, so every later method returns
			// ERR_DISPOSED instead of calling native code.
			if (res != 0)
			{
				Logger.ERROR("[CommsImpl][" + Long.toHexString(handle) + "][constructor] Failed to init native, err: " + res);
				return;
			}
			handle = handleArr[0];
			// A success code that comes with a zero handle is treated as a failure too, since 0 is
			// the marker for an unusable object.
			if (handle == 0)
			{
				Logger.ERROR("[CommsImpl][" + Long.toHexString(handle) + "][constructor] Failed to init native, handle is 0");
				return;
			}
		}
		catch (Throwable t)
		{
			// Catching Throwable also covers errors such as UnsatisfiedLinkError when the native
			// method is not linked. Construction still completes, and handle stays 0.
			Logger.ERROR("[CommsImpl][" + Long.toHexString(handle) + "][constructor] Failed to init native", t);
		}

		if (Logger.DEBUG)
			Logger.DEBUG("[CommsImpl][" + Long.toHexString(handle) + "][constructor]");
	}


	// methods
	public int bind(String iModuleID, CommsListener iCommsListener)
	{
		if (Logger.DEBUG)
			Logger.DEBUG("[CommsImpl][" + Long.toHexString(handle) + "][bind]"
						+ "\n  iModuleID: " + iModuleID
						+ "\n  iCommsListener: " + iCommsListener
						);

		int res = 0;
		try
		{
			// Keeps native code from receiving a handle that was never created or that dispose has
			// already released.
			if (handle == 0)
			{
				Logger.ERROR("[CommsImpl][" + Long.toHexString(handle) + "][bind] Invalid handle");
				return ERR_DISPOSED;
			}

			// The native result code goes back to the caller unchanged.
			res = nBind(handle, iModuleID, iCommsListener);
			if (Logger.DEBUG)
				Logger.DEBUG("[CommsImpl][" + Long.toHexString(handle) + "][bind] nBind res: " + res);
		}
		catch (Throwable t)
		{
			Logger.ERROR("[CommsImpl][" + Long.toHexString(handle) + "][bind] Failed to bind native", t);
			// Any Throwable from the native call becomes ERR_EXCEPTION; its details appear only in
			// the log.
			res = ERR_EXCEPTION;
		}
		
		return res;
	}

	public int complete(int iResponseID, CommsMessage iResponse)
	{
		if (Logger.DEBUG)
			Logger.DEBUG("[CommsImpl][" + Long.toHexString(handle) + "][complete]"
						+ "\n  iResponseID: " + iResponseID
						+ "\n  iResponse: " + iResponse
						);

		int res = 0;
		try
		{
			if (handle == 0)
			{
				Logger.ERROR("[CommsImpl][" + Long.toHexString(handle) + "][complete] Invalid handle");
				return ERR_DISPOSED;
			}

			// Uses the same steps as bind: check the handle, forward to native code, and map a
			// Throwable to ERR_EXCEPTION.
			res = nComplete(handle, iResponseID, iResponse);
			if (Logger.DEBUG)
				Logger.DEBUG("[CommsImpl][" + Long.toHexString(handle) + "][complete] nComplete res: " + res);
		}
		catch (Throwable t)
		{
			Logger.ERROR("[CommsImpl][" + Long.toHexString(handle) + "][complete] Failed to complete native", t);
			res = ERR_EXCEPTION;
		}
		
		return res;
	}
	
	public int getTargetID(String iTransportID, TargetID oTargetID)
	{
		if (Logger.DEBUG)
			Logger.DEBUG("[CommsImpl][" + Long.toHexString(handle) + "][getTargetID]"
						+ "\n  iTransportID: " + iTransportID
						+ "\n  oTargetID: " + oTargetID
						);

		int res = 0;
		try
		{
			if (handle == 0)
			{
				Logger.ERROR("[CommsImpl][" + Long.toHexString(handle) + "][getTargetID] Invalid handle");
				return ERR_DISPOSED;
			}

			res = nGetTargetID(handle, iTransportID, oTargetID);
			if (Logger.DEBUG)
				Logger.DEBUG("[CommsImpl][" + Long.toHexString(handle) + "][getTargetID] nGetTargetID res: " + res);
		}
		catch (Throwable t)
		{
			Logger.ERROR("[CommsImpl][" + Long.toHexString(handle) + "][getTargetID] Failed to getTargetID native", t);
			res = ERR_EXCEPTION;
		}
		
		return res;
	}
	
	public int postMessage(TargetInfo iDestTarget, CommsMessage iMessage, long iTimeout, int iMessageID, PostListener iPostListener)
	{
		if (Logger.DEBUG)
			Logger.DEBUG("[CommsImpl][" + Long.toHexString(handle) + "][postMessage]"
						+ "\n  iDestTarget: " + iDestTarget
						+ "\n  iCommsMessage: " + iMessage
						+ "\n  iTimeout: " + iTimeout
						+ "\n  iMessageID: " + iMessageID
						+ "\n  iPostListener: " + iPostListener
						);

		int res = 0;
		try
		{
			if (handle == 0)
			{
				Logger.ERROR("[CommsImpl][" + Long.toHexString(handle) + "][postMessage] Invalid handle");
				return ERR_DISPOSED;
			}

			// Per the Comms contract this does not wait for a reply; timeouts and errors are
			// reported later through iPostListener.
			res = nPostMessage(handle, iDestTarget, iMessage, iTimeout, iMessageID, iPostListener);
			if (Logger.DEBUG)
				Logger.DEBUG("[CommsImpl][" + Long.toHexString(handle) + "][postMessage] nPostessage res: " + res);
		}
		catch (Throwable t)
		{
			Logger.ERROR("[CommsImpl][" + Long.toHexString(handle) + "][postMessage] Failed to postMessage native", t);
			res = ERR_EXCEPTION;
		}
		
		return res;
	}
	
	public int sendMessage(TargetInfo iDestTarget, CommsMessage iMessage, long iTimeout, CommsMessage oResponse)
	{
		if (Logger.DEBUG)
			Logger.DEBUG("[CommsImpl][" + Long.toHexString(handle) + "][sendMessage]"
						+ "\n  iDestTarget: " + iDestTarget
						+ "\n  iMessage: " + iMessage
						+ "\n  iTimeout: " + iTimeout
						+ "\n  oResponse: " + oResponse
						);

		int res = 0;
		try
		{
			if (handle == 0)
			{
				Logger.ERROR("[CommsImpl][" + Long.toHexString(handle) + "][sendMessage] Invalid handle");
				return ERR_DISPOSED;
			}

			// Per the Comms contract the reply comes back through the caller-supplied oResponse
			// rather than as a return value, and iTimeout is in milliseconds.
			res = nSendMessage(handle, iDestTarget, iMessage, iTimeout, oResponse);
		}
		catch (Throwable t)
		{
			Logger.ERROR("[CommsImpl][" + Long.toHexString(handle) + "][sendMessage] Failed to sendMessage native", t);
			res = ERR_EXCEPTION;
		}
		
		return res;
	}

	public void dispose()
	{
		// The field is cleared before the zero check and before nDeinit. A second call, such as
		// the one from finalize after an explicit dispose, therefore sees 0 and returns without
		// releasing the same native handle again.
		final long lHandle = this.handle;	// Save handle
		this.handle = 0;					// Reset handle
		if (lHandle == 0)
			return;

		if (Logger.DEBUG)
			Logger.DEBUG("[CommsImpl][" + Long.toHexString(lHandle) + "][dispose]");

		try
		{
			// A nonzero deinit result is only logged; the object stays disposed either way,
			// because handle was already zeroed.
			int res = nDeinit(lHandle);
			if (res != 0)
				Logger.ERROR("[CommsImpl][" + Long.toHexString(lHandle) + "][dispose] nDeinit err: " + res);
		}
		catch (Throwable t)
		{
			Logger.ERROR("[CommsImpl][" + Long.toHexString(lHandle) + "][dispose] Failed to deinit native", t);
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable
	{
		// Releases the native handle if dispose was never called; after an explicit dispose this
		// call returns at once.
		super.finalize();
		this.dispose();
	}
	
	
	//
	// natives
	//
	protected native int nInit(long[] oHandle);
	/**
	 * Each native function after nInit takes the handle from nInit as its first argument and
	 * returns an integer result code.
	 */
	protected native int nDeinit(long handle);
	protected native int nBind(long handle, String iModuleID, CommsListener iCommsListener);
	protected native int nComplete(long handle, int iResponseID, CommsMessage iCommsMessage);
	protected native int nGetTargetID(long handle, String iTransportID, TargetID oTargetID);
	protected native int nPostMessage(long handle, TargetInfo iDestTarget, CommsMessage iMessage, long iTimeout, int iMessageID, PostListener iPostListener);
	protected native int nSendMessage(long handle, TargetInfo iDestTarget, CommsMessage iMessage, long iTimeout, CommsMessage oResponse);
}
