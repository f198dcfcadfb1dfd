package com.zalnoren.mbsa.impl.comms.brew;

/**
 * Natives of the BREW comms library loaded by {@link BrewCommsImpl}. Each returns a BREW result
 * code, see {@link BrewErrors}.
 */
public class BrewCommsNative {

	/**
	 * Initializes native. Incoming messages and post results are delivered to the static
	 * commsModuleHandler and commsPostHandler of iImplClass from {@link #nEventQueue(long)}.
	 */
	static native int nInit(long[] oHandle, Class iImplClass, Class iMsgClass);

	static native int nDeinit(long iHandle);

	static native int nComplete(long iHandle, int iRspID, BrewCommsMsg iMsg);

	static native int nPostMessage(long iHandle, int iDestAppClsID, BrewCommsMsg iMsg, int iTimeout, int iMsgID);

	/** Delivers the native events; returns after {@link #nDeinit(long)} */
	static native int nEventQueue(long iHandle);
}
