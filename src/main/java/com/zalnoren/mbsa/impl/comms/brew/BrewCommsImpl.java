/*
 * Bridges the Comms API to a native Brew messaging layer, with a Java-only loopback path for
 * messages addressed to the local target. All instances share one static native handle: the first
 * constructor runs init(), which starts a LoopbackTimeoutCheck thread and, unless loopback-only, a
 * NativeQueue thread, while later constructors wait on the class monitor until init publishes
 * resInit. postMessage either hands a local message to a ProcessMsg thread and records a loopback
 * entry in responses, resolved by complete() or by the timeout thread, or parses the target type
 * as an APPCLSID and keeps MessageData in messages until commsPostHandler reports the result.
 * Incoming native messages go through commsModuleHandler, which records the native response ID
 * that complete() later returns to native. dispose drops the instance's modules and calls deinit
 * once no instance remains, and sendMessage blocks on a SendPostListener wrapped around
 * postMessage.
 */
package com.zalnoren.mbsa.impl.comms.brew;

import com.zalnoren.mbsa.comms.Comms;
import com.zalnoren.mbsa.comms.CommsListener;
import com.zalnoren.mbsa.comms.CommsMessage;
import com.zalnoren.mbsa.comms.PostListener;
import com.zalnoren.mbsa.impl.utils.Logger;
import com.zalnoren.mbsa.targetmanager.TargetID;
import com.zalnoren.mbsa.targetmanager.TargetInfo;
import com.zalnoren.mbsa.utils.Errors;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * BrewCommsImpl Comms Manager implementation.
 */
public class BrewCommsImpl implements Comms, Errors {

	// -----------------------------------------------------------------------------------------------------------
	// DEFINES -----------------
	// -----------------------------------------------------------------------------------------------------------

	/**
	 * Name of MBSA Comms library to be loaded by this implementation. 
	 * Loading can be disabled.
	 */
	final public static String DLL_BREWCOMMS_LIBRARY_NAME = System
			.getProperty("mbsa.brewcomms.lib.name", "mbsaj.brewcomms.lib");

	/**
	 * If {@link System#load(String)} will be used instead of {@link
	 * System#loadLibrary(String)}.
	 */
	final public static boolean USE_BREWCOMMS_SYSTEM_LOAD = Boolean
			.getBoolean("mbsa.brewcomms.lib.sysload");
	
	
	/**
	 * Prevents loading of the native library named by
	 * {@link #DLL_BREWCOMMS_LIBRARY_NAME}.
	 */
	final public static boolean DISABLE_LOAD_DLL = Boolean
			.getBoolean("mbsa.brewcomms.lib.disable");

	/**
	 * When set, native is not initialized and communication messages are
	 * looped back inside this comms implementation.
	 */
	final public static boolean LOOPBACK_MODE_ONLY = Boolean
			.getBoolean("mbsa.brewcomms.lib.loopback.only");
	
	/**
	 * When set, messages to the local target are passed to native instead of
	 * being looped back inside this comms implementation.
	 */
	final public static boolean LOOPBACK_USE_NATIVE = Boolean
			.getBoolean("mbsa.brewcomms.lib.loopback.usenative");
	
	/**
	 * Fixed Comms target type to be used for Comms broker on Brew devices.
	 */
	final public static String COMMS_TARGET_TYPE = System
			.getProperty("mbsa.comms.target.type");
	
	/**
	 * Fixed Comms instance number to be used for Comms broker on Brew devices.
	 */
	final public static int COMMS_INSTANCE_NUMBER = Integer
			.getInteger("mbsa.comms.instance.number", 1);

	/**
	 * All modules registered with {@link Comms#bind(String, CommsListener)}
	 */
	protected static Hashtable modules = new Hashtable();
	/**
	 * All pending responses we wait to be completed
	 */
	protected static Hashtable responses = new Hashtable();
	
	/**
	 * Response object in {@link BrewCommsImpl#responses} for local loop-ed messages
	 */
	final protected static Object LOOPBACK_RESPONSE = new Object();

	/**
	 * Module bound from this java instance
	 */
	protected String bindModuleID;

	/**
	 * All messages we have postet by now
	 */
	protected static Hashtable messages = new Hashtable();

	/**
	 * Class in loop looking for timeouted responses
	 */
	protected static LoopbackTimeoutCheck loopbackTimeoutCheck;
	
	/**
	 * Next unique response id
	 */
	protected static int rspIDCounter = 1;
	
	/**
	 * Next unique messageId id
	 */
	protected static int msgIDCounter = 1;
	
	/**
	 * All created instances any Comms API can use them inside one BREW APP
	 */
	protected static Vector javaInstances = new Vector();

	/**
	 * Handle returned from native initialization.
	 * 0 when not initialized, -1 while initialization is in progress.
	 */
	protected static long handle;
	

	/**
	 * Helper to synchronize initialization
	 */
	protected static int resInit = 0;
	
	/**
	 * Modules "binded" from this java instance. 
	 * Needed for  multiple instances of this Java implementation. 
	 * Also used for cleanup in dispose()
	 */
	protected Vector localModules = new Vector();
	
    
    /**
     * Loads the native library unless loading is disabled.
     */
	static {
		// Runs once when the class loads. A load failure is only logged, so the first native call
		// in init throws instead, and init then falls back to loopback mode.
		if (!DISABLE_LOAD_DLL) {
			try {
				if (USE_BREWCOMMS_SYSTEM_LOAD) {
					System.load(DLL_BREWCOMMS_LIBRARY_NAME);
				} else {
					System.loadLibrary(DLL_BREWCOMMS_LIBRARY_NAME);
				}
			} catch (Throwable err) {
				Logger.ERROR("[BrewCommsImpl][static] Load library failed.",
						err);
			}
		}
	}

    /**
     * Initializes the native part. Used in {@link #BrewCommsImpl()}
     * to init native one time per Brew App
     */
	static void init() {
		if (Logger.DEBUG) Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][init]"
			+ " COMMS_TARGET_TYPE: "+ COMMS_TARGET_TYPE
			);
		// Without a fixed target type, local messages could not be recognised. The failure is
		// published like a failed native init, so waiting constructors wake and throw.
		if (COMMS_TARGET_TYPE == null) {
			Logger.ERROR("[BrewCommsImpl][" + Long.toHexString(handle) + "][init]"
					+ " Fixed Comms target type is required to be able to work on Brew.");
			synchronized (BrewCommsImpl.class) {
				resInit = -1;
				handle = 0;
				BrewCommsImpl.class.notifyAll();
			}
			return;
		}
		// One-element out-parameter that nInit fills with the native handle.
		long[] lHandle = new long[1];
		int res = 0;
		try {
			if (!LOOPBACK_MODE_ONLY)
				res = BrewCommsNative.nInit(lHandle, 
										BrewCommsImpl.class,
										BrewCommsMsg.class);
			else {
				// With native disabled, the current time serves as a non-zero handle, so every
				// handle != 0 check treats the instance as initialized.
				lHandle[0] = System.currentTimeMillis();
				if (Logger.DEBUG)
				Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][init] Init of native disabled enter in loopback mode!");
			}
		} catch (Throwable err) {

			Logger.ERROR("[BrewCommsImpl][" + Long.toHexString(handle) + "][init]"
					+ " Failed to init native, enter in loopback mode!", err);

			// A throwing nInit is not fatal: res stays 0 and the fake time handle lets the code
			// continue as if native had initialized.
			lHandle[0] = System.currentTimeMillis();
		}

		// On a native error the handle goes back to 0 rather than -1, so the next constructor sees
		// "not initialized" and tries init again; notifyAll wakes constructors parked on handle ==
		// -1.
		if (res != 0) {

			Logger.ERROR("[BrewCommsImpl][" + Long.toHexString(handle) + "][init] Failed to init native, err: "
					+ res);

			synchronized (BrewCommsImpl.class) {
				resInit = res;
				handle = 0;
				BrewCommsImpl.class.notifyAll();
			}
			return;
		} else {
			// Written outside the lock; constructors waiting on -1 see the new value when they
			// wake, either through a notifyAll below or after their 5 s wait slice.
			handle = lHandle[0];
			if (handle == 0) {

				Logger.ERROR("[BrewCommsImpl][" + Long.toHexString(handle) + "][init]"
						+ " Failed to init native, handle is 0");

				synchronized (BrewCommsImpl.class) {
					resInit = -1;
					handle = 0;
					BrewCommsImpl.class.notifyAll();
				}
				return;
			}
		}

		if (Logger.DEBUG)
			Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][init]");

		// Started on every successful init, native or loopback, because local messages posted
		// later need their timeouts checked.
		loopbackTimeoutCheck = new LoopbackTimeoutCheck();
		loopbackTimeoutCheck.start();

		if (!LOOPBACK_MODE_ONLY) {
			NativeQueue nq = new NativeQueue(handle);
			nq.start();
		}
		
		// Success is published last, after both threads exist, so a woken constructor that sees
		// resInit 0 can use the instance at once.
		synchronized (BrewCommsImpl.class) {
			resInit = 0;
			BrewCommsImpl.class.notifyAll();
		}
	}

    /**
     * Deinits the API on last API destroy.
     */
	static void deinit() {
		if (Logger.DEBUG)
			Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][deinit]");

		long oldHandle = 0;
		LoopbackTimeoutCheck oldLoopback = null;
		// The instance count is rechecked under the lock because a constructor may have registered
		// after dispose decided to deinit; taking handle and thread here makes new constructors
		// see 0 and start a fresh init.
		synchronized (BrewCommsImpl.class) {
			if (javaInstances.size() != 0) {
				if (Logger.DEBUG)
					Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][deinit]"
							+ " There are still " + javaInstances.size()
							+ " java objects skip deinit.");
				return;
			}

			oldHandle = handle;
			handle = 0;
			oldLoopback = loopbackTimeoutCheck;
			loopbackTimeoutCheck = null;
		}

		if (Logger.DEBUG)
			Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][deinit] oldHandle: 0x"
			                                + Long.toHexString(oldHandle) + " oldLoopback: " + oldLoopback);

		// Stopping the thread also wakes it from its 1500 ms wait so it can see the cleared flag.
		if (oldLoopback != null) {
			oldLoopback.stopThread();
		}

		// A zero handle means init never succeeded or deinit already ran, so there is nothing
		// native to release.
		if (oldHandle == 0)
			return;

		try {
			int res = 0;
			// Loopback-only mode never opened a native session, so res stays 0 and only the log
			// line follows.
			if (!LOOPBACK_MODE_ONLY)
				res = BrewCommsNative.nDeinit(oldHandle);

			if (res != 0) {
				Logger.ERROR("[BrewCommsImpl][" + Long.toHexString(handle) + "][deinit]"
						+ " Failed to deinit native, err: " + res);
				return;
			}
		} catch (Throwable err) {
			
			Logger.ERROR("[BrewCommsImpl][" + Long.toHexString(handle) + "][deinit]"
					+ " Failed to deinit native", err);
		}
		
		if (Logger.DEBUG)
			Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][deinit]");
	}

	/**
	 * Ensures initialization once.
	 * @throws Exception 
	 */
	public BrewCommsImpl() throws Exception{
		if (Logger.DEBUG)
			Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][constructor] this: " + this);
	
		// Three states are handled under the lock: 0 means this caller claims init by setting -1,
		// -1 means another thread is initializing, and any other value means the shared handle is
		// ready.
		synchronized (BrewCommsImpl.class) {
						
			if (handle != 0) {
				if (handle == -1) {
					// Init in progress. Let it finish!
					
					if (Logger.DEBUG)
						Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][constructor] Waiting init...");
					
					while (handle == -1) {
						try {
							// Waits in 5 s slices and rechecks handle; the notifyAll calls in init
							// end the wait early.
							BrewCommsImpl.class.wait(5000);
						} catch (InterruptedException ignore) {
							Logger.ERROR("[BrewCommsImpl][" + Long.toHexString(handle) + "][constructor] "
									+ "Interrupted to wait init!");
							throw new Exception("Interrupted to wait init of BrewComms");
						}
					}
					
					if (Logger.DEBUG) Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][constructor] Waiting done resInit: "+ resInit);
			       
			        // A failed init left handle at 0, which ends the loop, and resInit carries the
			        // native error or -1 into the exception.
			        if (resInit != 0) {
			        	throw new Exception("Failed to ini BrewComms err: " + resInit);
			        } else {
			        	javaInstances.addElement(this);
				    	return;
			        }
				} else {
					
					if (Logger.DEBUG)
						Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][constructor] Native already initialized.");

					javaInstances.addElement(this);
					return;
				}
			} else {
				// The instance is registered before init runs so deinit, which skips while
				// instances exist, cannot tear down the session being built; init itself runs
				// outside the lock so other constructors can wait.
				handle = -1;
				javaInstances.addElement(this);
			}
		}


		init();
		
		// On failure init has already reset handle to 0; removing this instance lets a later
		// dispose or constructor start from a clean count.
		if (resInit != 0) {
			synchronized (BrewCommsImpl.class) {
				javaInstances.removeElement(this);
			}
			throw new Exception("Failed to init BrewComms err: " + resInit);
		}
	}

	/**
	 * Binds the specified module. Only one module can be bound per instance.
	 * 
	 * @param moduleID
	 * @param listener
	 * @return
	 */
	public int bind(String moduleID, CommsListener listener) {
		if (Logger.DEBUG)
		Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][bind]"
				+ "\n  iModuleID: "				+ moduleID
				+ "\n  iCommsListener: "		+ listener
				+ "\n  bindModuleID: "		+ bindModuleID);

		// Surrounding whitespace is dropped, so " mod " is stored as "mod" and a blank ID is
		// rejected like null.
		moduleID = (moduleID == null) ? moduleID : moduleID.trim();
		if (moduleID == null || moduleID.length() == 0)
			return ERR_INVALID_ARG;

		if (listener == null)
			return ERR_INVALID_ARG;

		// A disposed or never-initialized session refuses new bindings with ERR_DISPOSED.
		if (handle == 0) {

			Logger.ERROR("[BrewCommsImpl][" + Long.toHexString(handle) + "][bind]"
					 + " Invalid handle");
			return ERR_DISPOSED;
		}
		synchronized (BrewCommsImpl.class) {
			
			// bindModuleID allows one module per instance, while the static modules table keeps
			// each module ID unique across all instances in the app.
			if (bindModuleID != null) {
				// Already binded one module
				return ERR_COMMS_INSTANCE_ALREADY_BIND;
			}
			
			if (modules.get(moduleID) != null) {
				// Already binded from other instance!
				return ERR_COMMS_MODULE_ALREADY_BIND;
			}
			// localModules records the binding so dispose can remove it from the shared table.
			modules.put(moduleID, listener);
			localModules.addElement(moduleID);
			bindModuleID = moduleID;
		}
		return 0;
	}

	/**
	 * Call this method to complete an{@link CommsListener#process(
	 * TargetID, CommsMessage, int)} call previously made
	 * 
	 * @param responseID
	 * @param response
	 * @return
	 */
	public int complete(int responseID, CommsMessage response) {
		
		if (Logger.DEBUG)
		Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][complete]"
				+ "\n  iResponseID: "			+ responseID
				+ "\n  iResponse: "				+ response);

		if (handle == 0) {
			
			Logger.ERROR("[BrewCommsImpl][" + Long.toHexString(handle) + "][complete]"
					 + " Invalid handle");
			return ERR_DISPOSED;
		}

		Object[] rspArr = null;
		synchronized (BrewCommsImpl.class) {
			// Removing under the lock makes each response ID completable once: a second call, or a
			// call after the timeout thread removed the entry, gets ERR_NOT_FOUND.
			rspArr = (Object[])responses.remove(new Integer(responseID));
		}
			
		if (rspArr == null) {
			return ERR_NOT_FOUND;
		}

		// Entries created by commsModuleHandler hold null in slot 0 and the native response ID in
		// slot 1; loopback entries hold LOOPBACK_RESPONSE and a LoopbackRspData.
		if (rspArr[0] != LOOPBACK_RESPONSE) {
			int res = 0;
			try {
				BrewCommsMsg brewMsg = new BrewCommsMsg();
				// The reply carries only the responder's module as source; native is expected to
				// route it by the response ID passed to nComplete.
				brewMsg.dstModuleID = null;
				brewMsg.srcModuleID = response.getModuleID();
				brewMsg.param = response.getMessageInt();
				brewMsg.buff = response.getDataBuffer();
				// A null response makes one of these getters throw, which the catch below turns
				// into ERR_EXCEPTION.
				brewMsg.osProtocolSpecific = response.getProtocolSpecificObject();
				
				if (Logger.DEBUG)
					Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][complete]"
							+ " Call nComplete"
							+ "\n  rspID: " + ((Integer)rspArr[1]).intValue()
							+ "\n  brewMsg: " + brewMsg);

				res = BrewCommsNative.nComplete(handle, (Integer)rspArr[1],
						brewMsg);

				if (res == 0) {
					return 0;
				} else {

					Logger.ERROR("[BrewCommsImpl][" + Long.toHexString(handle) + "][complete]"
							+ " Failed to complete native, err: " + res);

					// Native codes are mapped into the Errors values callers of this API expect.
					return BrewErrors.translate(res);
				}
			} catch (Throwable err) {

				Logger.ERROR("[BrewCommsImpl][" + Long.toHexString(handle) + "][complete]"
						+ " Failed to complete native", err);

				return ERR_EXCEPTION;
			}
		} else {
			// Loop-back message
			LoopbackRspData rspData = (LoopbackRspData)rspArr[1];
			// The loopback poster gets rspRes, which postMessage set to 0, together with the
			// response object as given; without a listener the completion is silently consumed.
			if (rspData != null && rspData.postListener != null) {
				
				if (Logger.DEBUG)
					Logger
							.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][complete]"
									+ " Notify loopback."
									+ "\n  postListener: " + rspData.postListener
									+ "\n  javaMsgID: " + rspData.javaMsgID
									+ "\n  iResponse: " + response);

				try {
					rspData.postListener.response(rspData.rspRes,
							rspData.destTargetID, rspData.javaMsgID, response);
				} catch (Throwable err) {

					Logger.ERROR("[BrewCommsImpl][" + Long.toHexString(handle) + "][complete]"
							+ " Failed to call response.", err);
				}
			}
		}
		
		return 0;
	}

	/**
	 * Fills the given target ID with the fixed Comms target type and
	 * instance number.
	 * 
	 * @param transportID
	 * @param targetID
	 * @return
	 */
	public int getTargetID(String transportID, TargetID targetID) {
		// transportID is not consulted: every call yields the fixed type and instance from the
		// system properties, and targetID must be non-null.
		targetID.setTargetType(COMMS_TARGET_TYPE);
		targetID.setInstanceNumber(COMMS_INSTANCE_NUMBER);
		return 0;
	}

	/**
	 * Post a message to a target comms interface manager object.
	 * Messages to the local target are processed in Java, all others are
	 * passed to native with the Brew APPCLSID parsed from the target type.
	 * This method returns immediately; the result is reported to the listener.
	 * 
	 * @param destTarget
	 * @param message
	 * @param timeout
	 * @param javaMsgID
	 * @param postListener
	 * @return
	 */
	public int postMessage(TargetInfo destTarget, CommsMessage message, long timeout, int javaMsgID, PostListener postListener) {
		
		if (Logger.DEBUG)
		Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][postMessage]"
				+ "\n  iDestTarget: "				+ destTarget
				+ "\n  iMessage: "				+ message
				+ "\n  iTimeout: "				+ timeout
				+ "\n  iJavaMsgID: "				+ javaMsgID
				+ "\n  iPostListener: "			+ postListener);

		if (destTarget == null || message == null)
			return ERR_INVALID_ARG;

		TargetID destTargetID = destTarget.getTargetID();
		if (destTargetID == null) 
			return ERR_INVALID_ARG;
		
		if (handle == 0) {
			Logger.ERROR("[BrewCommsImpl][" + Long.toHexString(handle) + "][postMessage]"
					 + " Invalid handle");
			return ERR_DISPOSED;
		}

		int res = 0;

		// COMMS_TARGET_TYPE is non-null here because init refuses to start without it, which
		// leaves handle at 0 and returns ERR_DISPOSED above. A destination with that type and
		// instance number is handled in Java unless LOOPBACK_USE_NATIVE is set.
		if (COMMS_TARGET_TYPE.equals(destTargetID.getTargetType()) &&
			destTargetID.getInstanceNumber() == COMMS_INSTANCE_NUMBER &&
			!LOOPBACK_USE_NATIVE) {

			//Comms java only...
			String moduleID = message.getModuleID();
			CommsListener module = null;
			synchronized (BrewCommsImpl.class) {
				module = (CommsListener)modules.get(moduleID);
			}
			
			
			// An unknown local module is reported through the listener with ERR_NOT_FOUND, while
			// the call itself returns 0 because outcomes travel through the listener.
			if (module == null) {
				
				if (Logger.DEBUG)
					Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][postMessage]"
							+ " Failed to find internal module complete"
							+ " iPostListener: " + postListener
							+ " iJavaMsgID: " + javaMsgID
							+ " res: ERR_NOT_FOUND");

				if (postListener != null) {
					try {
						postListener.response(ERR_NOT_FOUND,
								destTargetID, javaMsgID, null);
					} catch (Throwable err) {

						Logger.ERROR("[BrewCommsImpl][" + Long.toHexString(handle) + "][postMessage]"
								+ " Failed to call response.", err);
					}
				}
				return 0;
			}

			int internalRspID;
			synchronized (BrewCommsImpl.class) {
				// rspIDCounter is shared with commsModuleHandler, so loopback and native-origin
				// entries never collide in responses.
				internalRspID = rspIDCounter++;

				LoopbackRspData rspData = new LoopbackRspData();
				rspData.rspRes = 0;
				rspData.postListener = postListener;
				rspData.destTargetID = new TargetID(COMMS_TARGET_TYPE, COMMS_INSTANCE_NUMBER);
				rspData.javaMsgID = javaMsgID;

				rspData.timeout = timeout;
				// begTime and timeout drive LoopbackTimeoutCheck; a timeout of 0 or less makes the
				// entry wait for complete() indefinitely.
				rspData.begTime = System.currentTimeMillis();
				
				Object[] rspArr = new Object[2];
				rspArr[0] = LOOPBACK_RESPONSE;
				rspArr[1] = rspData;
				responses.put(new Integer(internalRspID), rspArr);
			}
			
			TargetID srcTargetID = new TargetID(COMMS_TARGET_TYPE, COMMS_INSTANCE_NUMBER);
			// The receiving module sees this instance's bound module as sender, which is null if
			// bind was never called.
			CommsMessage commsMsg = new CommsMessage(bindModuleID,
	                                        message.getMessageInt(),
	                                        message.getDataBuffer(),
	                                        message.getProtocolSpecificObject());
			
			// ProcessMsg runs the module's process on its own thread so postMessage returns at
			// once; the module answers by calling complete(internalRspID).
			ProcessMsg sendMsg = new ProcessMsg(module, srcTargetID, commsMsg, internalRspID);
			
			if (Logger.DEBUG)
				Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][postMessage] Starting new thread to process internal module msg: " + sendMsg);
			
			sendMsg.start();
			
			return 0;
			
		} else {
			// Java->Brew
			String trgType = destTargetID.getTargetType();
			// A null type becomes "", which fails to parse below and returns ERR_EXCEPTION.
			trgType = (trgType == null)? "" : trgType.trim();
			int destAppClsID = 0;
			
			try {
				// Parsed as a long and masked to 32 bits so APPCLSIDs above Integer.MAX_VALUE
				// still fit: "0x1A" and "26" both give 26, and "0xFFFFFFFF" gives -1 as an int.
				if (trgType.toLowerCase().startsWith("0x"))
					destAppClsID = (int)(Long.parseLong(trgType.substring(2), 16) & 0xFFFFFFFFL);
				else 
					destAppClsID = (int)(Long.parseLong(trgType) & 0xFFFFFFFFL);
			} catch ( Throwable err) {
				
				Logger.ERROR("[BrewCommsImpl][" + Long.toHexString(handle) + "][postMessage]"
						+ " Failed to parse target type must be Brew APPClSID: "
						+ trgType, err);

				return ERR_EXCEPTION;
			}
			
			try {
				int internalMsgID;
				synchronized (BrewCommsImpl.class) {
					// MessageData is stored before the native call so commsPostHandler can find it
					// even if native reports the result before nPostMessage returns.
					internalMsgID = msgIDCounter++;

					MessageData msgData = new MessageData();
					msgData.postListener = postListener;
					msgData.destTargetID = new TargetID(destTargetID.getTargetType(),
							destTargetID.getInstanceNumber());
					msgData.javaMsgID = javaMsgID;

					messages.put(new Integer(internalMsgID), msgData);
				}
				
				BrewCommsMsg brewMsg = new BrewCommsMsg();
				brewMsg.dstModuleID = message.getModuleID();
				brewMsg.srcModuleID = bindModuleID;
				brewMsg.param = message.getMessageInt();
				brewMsg.buff = message.getDataBuffer();
				brewMsg.osProtocolSpecific = message.getProtocolSpecificObject();

				if (Logger.DEBUG)
				Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][postMessage]"
						+ " Call nPostMessage"
						+ "\n  destAppClsID: 0x" + Integer.toHexString(destAppClsID)
						+ "\n  internalMsgID: " + internalMsgID
						+ "\n  brewMsg: " + brewMsg);

				// Clamped for the native int parameter: 5000000000 becomes Integer.MAX_VALUE,
				// while smaller values, including negative ones, pass through the cast unchanged.
				int intTimeout = (timeout > Integer.MAX_VALUE? Integer.MAX_VALUE : (int)timeout);
				res = BrewCommsNative.nPostMessage(
								handle, destAppClsID, brewMsg, intTimeout, internalMsgID);
				
				if (Logger.DEBUG)
					Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][postMessage] nPostMessage res: "+res);
				
				res = BrewErrors.translate(res);
			} catch (Throwable err) {
				
				Logger.ERROR("[BrewCommsImpl][" + Long.toHexString(handle) + "][postMessage]"
						+ " Failed to postMessage native", err);

				res = ERR_EXCEPTION;
			}
			return res;
		}
	}

	/**
	 * Sends a message to a target comms interface manager object
	 * and waits for the response.
	 * 
	 * @param destTarget
	 * @param message
	 * @param timeOutMs
	 * @param response
	 * @return
	 */
	public int sendMessage(TargetInfo destTarget, CommsMessage message,
			long timeOutMs, CommsMessage response) {
		
		if (Logger.DEBUG)
		Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][sendMessage]"
				+ "\n  iDestTarget: "				+ destTarget
				+ "\n  iMessage: "				+ message
				+ "\n  iTimeout: "				+ timeOutMs
				+ "\n  oResponse: "				+ response);

		if (destTarget == null || message == null)
			return ERR_INVALID_ARG;

		TargetID destTargetID = destTarget.getTargetID();
		if (destTargetID == null) 
			return ERR_INVALID_ARG;
		
		if (response == null)
			return ERR_INVALID_ARG;
		
		// The message ID is the low 32 bits of the current time; it is passed as javaMsgID so the
		// listener can reject results meant for other posts.
		SendPostListener spl = new SendPostListener((int)System.currentTimeMillis(), response);
		int res = postMessage(destTarget, message, timeOutMs, spl.msgID, spl);
		if (res == 0) {
			if (Logger.DEBUG) Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][sendMessage] Waiting post to finish...");
			
			try {
				// completed is checked under the listener's monitor, so a result that arrives
				// before the wait starts is not missed; the 5 s slices only recheck the flag, and
				// an overall timeout has to come from the post path.
				synchronized (spl) {
					while(!spl.completed){
						spl.wait(5000);
					}
				}
			} catch(Throwable err){
				Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][sendMessage] Waiting failed!", err);
				res = ERR_COMMS_FAILED_WAIT_NOTIFY;
			}

			// If the wait failed before completion, res is ERR_COMMS_FAILED_WAIT_NOTIFY.
			if (spl.completed) {
				res = spl.rspRes;
			}
			
			if (Logger.DEBUG)
			Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][sendMessage]"
					+ " Wait finish res: "	+ res
					+ " oResponse: "	+ response);
		}
		// When postMessage fails at once, its error is returned without waiting because no result
		// will be delivered.
		return res;
	}

	/**
	 * Removes the modules bound by this instance and deinits native when
	 * the last instance is disposed.
	 */
	public void dispose() {
		
		if (Logger.DEBUG)
			Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][dispose]");

		boolean callDeinit = false;
		synchronized (BrewCommsImpl.class) {
			// removeElement returns true only for a registered instance, so a second dispose
			// leaves the shared module table untouched.
			if (javaInstances.removeElement(this)) {
				//Cleanup modules
				for (int i = 0; i < localModules.size(); i++) {
					Object moduleID = localModules.elementAt(i);
					modules.remove(moduleID);
				}
				localModules.clear();
			}
			// Computed under the lock; deinit checks the count again before releasing anything.
			callDeinit = javaInstances.size() == 0;
		}
		
		if (callDeinit) {

			if (Logger.DEBUG)
				Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][dispose] Call deinit()...");

			deinit();
		}
	}

	/**
	 * Called by native to deliver an incoming message. Passes it to
	 * {@link CommsListener#process(TargetID, CommsMessage, int)} of the
	 * destination module.
	 * 
	 * @param handle
	 * @param srcAppClsID
	 * @param responseID
	 * @param brewCommsMsg
	 */
	protected static void commsModuleHandler(final long handle, final int srcAppClsID, final int responseID, final BrewCommsMsg brewCommsMsg) {
		if (Logger.DEBUG)
		Logger.DEBUG("[BrewCommsImpl]["+Long.toHexString(handle)+"][commsModuleHandler]" +
				"\n  srcAppClsID: 0x"+Integer.toHexString(srcAppClsID) +
				"\n  responseID: "  + responseID +
				"\n  brewCommsMsg: "+ brewCommsMsg);

		int internalRspID = 0;
		CommsListener module = null;
		
		// The module lookup and the response registration happen together under the lock, so a
		// module found here always has its response entry in place before ProcessMsg starts.
		synchronized (BrewCommsImpl.class) {
			
			module = (CommsListener)modules.get(brewCommsMsg.dstModuleID);
			if (module != null) {
				internalRspID = rspIDCounter++;
				Object[] rspArr = new Object[2];
				rspArr[0] = null;
				// Slot 1 keeps the native response ID; complete() maps the Java-side internalRspID
				// back to it.
				rspArr[1] = new Integer(responseID);
				responses.put(new Integer(internalRspID), rspArr);
			}
		}
				
		// No Java response ID is allocated for an unknown module; native is answered at once with
		// ERR_NOT_FOUND in param.
		if (module == null) {
			Logger.ERROR("[BrewCommsImpl][" + Long.toHexString(handle) + "][commsModuleHandler]"
					+ " No such module: " + brewCommsMsg.dstModuleID, new Throwable("<from here>"));

			BrewCommsMsg brewMsg = new BrewCommsMsg();
			brewMsg.dstModuleID = null;
			brewMsg.srcModuleID = null;
			brewMsg.param = ERR_NOT_FOUND;
			brewMsg.buff = null;
			brewMsg.osProtocolSpecific = null;
			
			if (Logger.DEBUG)
			Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][commsModuleHandler] Call nComplete" +
							" rspID: "+responseID +
							" brewMsg: "+brewMsg);
			
			int res = BrewCommsNative.nComplete(handle, responseID, brewMsg);
			if (res != 0) {
				Logger.ERROR("[BrewCommsImpl][" + Long.toHexString(handle) + "][commsModuleHandler] Failed to complete native, err: " + res);
			}
		} else {
			// The sender's APPCLSID becomes a hex target type in the same form postMessage parses,
			// so a reply can be posted back: 0x1A gives "0x1a", and -1 gives "0xffffffff", which
			// parses back to -1.
			TargetID srcTargetID = new TargetID(
					"0x" + Integer.toHexString(srcAppClsID),
					1);
			CommsMessage commsMsg = new CommsMessage(brewCommsMsg.srcModuleID, 
					                                 brewCommsMsg.param, 
					                                 brewCommsMsg.buff, 
					                                 brewCommsMsg.osProtocolSpecific);
			
			ProcessMsg processMsg = new ProcessMsg(module, srcTargetID, commsMsg, internalRspID);

			if (Logger.DEBUG)
				Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][commsModuleHandler] Starting new thread to process: " + processMsg);

			processMsg.start();
		}

	}

	/**
	 * Called by native to notify the posting result of a previously
	 * posted message.
	 * 
	 * @param handle
	 * @param postResult
	 * @param destAppClsID
	 * @param internalMsgID
	 * @param brewCommsRsp
	 */
	protected static void commsPostHandler(final long handle,
			final int postResult, final int destAppClsID,
			final int internalMsgID, final BrewCommsMsg brewCommsRsp) {
		
		if (Logger.DEBUG)
			Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][commsPostHandler]"
					+ "\n  postResult: " + postResult
					+ "\n  destAppClsID: 0x" + Integer.toHexString(destAppClsID)
					+ "\n  internalMsgID: " + internalMsgID
					+ "\n  brewCommsRsp: " + brewCommsRsp);

		
		MessageData msgData = null;
		synchronized (BrewCommsImpl.class) {
			// Removing the entry means each posted message is reported once; a result for an
			// unknown or already-reported ID is only logged.
			msgData = (MessageData)messages.remove(new Integer(internalMsgID));
		}
		
		if (msgData == null) {

			Logger.ERROR("[BrewCommsImpl][" + Long.toHexString(handle) + "][commsPostHandler]"
					 + " Failed to find msgData for internalMsgID: "
					 + internalMsgID);
			return;
		}
		
		if (msgData.postListener != null) {

			if (Logger.DEBUG)
				Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][commsPostHandler] Notify postListener: "
						+ msgData.postListener);

			try {
				// The native post result is translated before reaching the listener, matching the
				// codes postMessage returns.
				int res = BrewErrors.translate(postResult);
				CommsMessage commsRsp = null;
				// A null native response reaches the listener as a null CommsMessage.
				if (brewCommsRsp != null) {
					commsRsp = new CommsMessage();
					commsRsp.setModuleID(brewCommsRsp.srcModuleID);
					commsRsp.setMessageInt(brewCommsRsp.param);
					commsRsp.setDataBuffer(brewCommsRsp.buff);
					commsRsp.setProtocolSpecificObject(brewCommsRsp.osProtocolSpecific);
				}
				msgData.postListener.response(res, msgData.destTargetID, msgData.javaMsgID, commsRsp);
			} catch (Throwable err) {

				Logger.ERROR("[BrewCommsImpl][" + Long.toHexString(handle) + "][commsPostHandler]"
						+ " Failed to call response.", err);
			}
		} else {
			
			if (Logger.DEBUG)
				Logger.DEBUG("[BrewCommsImpl][" + Long.toHexString(handle) + "][commsPostHandler] No postListener skip notify.");
		}
	}

	/**
	 * Runs {@link CommsListener#process(TargetID, CommsMessage, int)} of some
	 * binded module in a separate thread.
	 */
	public static class ProcessMsg extends Thread {

		protected CommsListener module;
		protected TargetID srcTargetID;
		protected CommsMessage message;
		protected int responseID;

		/**
		 * The message fields and the target ID are copied into new objects, so later changes to
		 * the caller's CommsMessage or TargetID objects do not reach the processing thread.
		 */
		public ProcessMsg(CommsListener module, TargetID srcTargetID, CommsMessage message, int responseID) {
			super("[BrewCommsImpl][ProcessMsg]["+responseID+"]");
			this.module = module;
			this.message = new CommsMessage();
			this.message.setModuleID(message.getModuleID());
			this.message.setMessageInt(message.getMessageInt());
			this.message.setDataBuffer(message.getDataBuffer());
			this.message.setProtocolSpecificObject(message.getProtocolSpecificObject());
			this.responseID = responseID;
			this.srcTargetID = new TargetID(srcTargetID.getTargetType(), srcTargetID.getInstanceNumber());
		}

	    /** Runs the process method of the listener notified in 
	     * {@link CommsListener#process(TargetID, CommsMessage, int)}
	     */
		public void run() {
			try {
				if (Logger.DEBUG)
				Logger.DEBUG("[ProcessMsg][run]"
						+ "\n  srcTargetID: " + srcTargetID
						+ "\n  message: " + message
						+ "\n  module: " + module
						+ "\n  responseID: " + responseID);

				// The module receives the Java-side response ID and must pass it to complete(); an
				// exception from process is only logged here.
				module.process(srcTargetID, message, responseID);
			} catch (Throwable err) {
				
				Logger.ERROR("[ProcessMsg][run]"
						+ " Failed to process message module: "
						+ module, err);
			}
		}
	}

	/**
	 * Invokes {@link BrewCommsNative#nEventQueue(long)} in a separate thread.
	 * Started only when native is used.
	 */
	static class NativeQueue extends Thread {

		long lHandle = 0;

		public NativeQueue(long handle) {
			
			// The handle in the thread name ties log lines to the native session this queue
			// serves.
			super("[BrewComms][" + Long.toHexString(handle) + "][NativeQueue]");
			
			Logger.DEBUG("[NativeQueue] lHandle: 0x"+Long.toHexString(handle));
			
			this.lHandle = handle;
		}

		public void run() {
			if (Logger.DEBUG)
				Logger.DEBUG("[NativeQueue][" + Long.toHexString(lHandle) + "][run]");

			try {
				// The thread lives as long as this call; its return code is only logged and the
				// thread then ends.
				int res = BrewCommsNative.nEventQueue(lHandle);

				if (res != 0) {
					
					Logger.ERROR("[NativeQueue][" + Long.toHexString(lHandle) + "][run]"
							+ " nEventQueue exit with err: " + res);

				}
			} catch (Throwable err) {

				Logger.DEBUG("[NativeQueue][" + Long.toHexString(lHandle) + "][run]"
								+ " Failed to call nEventQueue(...)", err);
			}

			if (Logger.DEBUG)
				Logger.DEBUG("[NativeQueue][" + Long.toHexString(lHandle) + "][run] finish");

		}
	}

	/**
	 * Looks for timeouted loopback responses and notifies their post
	 * listeners.
	 */
	static class LoopbackTimeoutCheck extends Thread {

		/**
		 * Cleared by stopThread and read once per loop pass, so the thread exits after its current
		 * scan or wait.
		 */
		boolean runThread = true;

		public LoopbackTimeoutCheck() {
			super("[BrewComms][LoopbackTimeoutCheck]");
			Logger.DEBUG("[LoopbackTimeoutCheck]");
		}
		
		
		public void stopThread(){
			runThread = false;
			// notifyAll on the class monitor cuts short the 1500 ms wait in run so shutdown is not
			// delayed.
			synchronized (BrewCommsImpl.class) {
				BrewCommsImpl.class.notifyAll();
			}
		}

		public void run() {
			if (Logger.DEBUG)
				Logger.DEBUG("[LoopbackTimeoutCheck][run]");

			Vector timeouted = new Vector();
			while (runThread) {
				synchronized (BrewCommsImpl.class) {
					
					// Scans every pending response under the class lock; only loopback entries
					// carry a timeout, and native-origin entries are skipped.
					for (Enumeration keys = responses.keys(); keys.hasMoreElements(); ) {
						Integer rspID = (Integer)keys.nextElement();
						Object[] arr = (Object[])responses.get(rspID);
						if (arr[0] == LOOPBACK_RESPONSE) {
							LoopbackRspData rspData = (LoopbackRspData)arr[1];
							long endTime = System.currentTimeMillis();
							
							// If the clock moved backwards, begTime is pulled to now so the
							// elapsed time is never negative and timing restarts.
							if (rspData.begTime > endTime)
								rspData.begTime = endTime;

							// Example: timeout 3000 with begTime 10000 times out once now exceeds
							// 13000, for instance at 13001, but not at exactly 13000.
							if (rspData.timeout > 0 && endTime - rspData.begTime > rspData.timeout) {
								timeouted.addElement(rspData);

								// Once removed here, a later complete() for this ID returns
								// ERR_NOT_FOUND, so the poster is told only about the timeout.
								responses.remove(rspID);
								// Restart the enumeration after removing an entry
								keys = responses.keys();
							}
						}
					}

					// The thread sleeps only when nothing timed out; wait releases the class
					// monitor so posts and completions can proceed, and the inner synchronized
					// block simply re-enters the lock already held.
					if (timeouted.size() == 0) {
						try {
							synchronized (BrewCommsImpl.class) {
								BrewCommsImpl.class.wait(1500);
							}
						} catch (Throwable err) {

							Logger.ERROR("[LoopbackTimeoutCheck][run] Wait interrupted!", err);

							break;
						}
					}
				}

				// Listeners are called after the lock is released, so they can call back into this
				// class without blocking other threads.
				if (timeouted.size() > 0) {
					for (int i = 0; i < timeouted.size(); i++) {
						LoopbackRspData rspData = (LoopbackRspData)timeouted
								.elementAt(i);
						if (rspData != null && rspData.postListener != null) {

							if (Logger.DEBUG)
								Logger.DEBUG("[LoopbackTimeoutCheck][run]" +
										" Notify timeouted loopback postListener: " +
										rspData.postListener + " javaMsgID: " + rspData.javaMsgID);
	        			
							try {
								rspData.postListener.response(ERR_COMMS_TIMEOUTED,
										rspData.destTargetID, rspData.javaMsgID,
										null);
							} catch (Throwable err) {

								Logger.ERROR("[LoopbackTimeoutCheck][run] Failed to call response.", err);
							}
						}
					}
					// The vector is reused on the next pass, so it must be empty before the next
					// scan.
					timeouted.removeAllElements();
				}
			}

			if (Logger.DEBUG)
				Logger.DEBUG("[LoopbackTimeoutCheck][run] finish");
		}
	}

	/**
	 * Data kept for messages posted from java to native until the post
	 * result is received.
	 */
	public static class MessageData {

		public PostListener postListener;
		/**
		 * Copy of the destination ID taken at post time, handed back to the listener with the
		 * result.
		 */
		public TargetID destTargetID;
		public int javaMsgID;
	}

	/**
	 * Data kept for local java->java messages until they are completed or
	 * timeouted.
	 */
	public static class LoopbackRspData {

		/**
		 * Set to 0 by postMessage and passed unchanged to the listener on completion.
		 */
		public int rspRes;
		public PostListener postListener;
		public TargetID destTargetID;
		public int javaMsgID;
		/**
		 * Milliseconds; 0 or less disables the timeout check.
		 */
		public long timeout;
		public long begTime;
	}

	/**
	 * Util class used in {@link BrewCommsImpl#sendMessage(TargetInfo,
	 * CommsMessage, long, CommsMessage)}
	 */
	static class SendPostListener implements PostListener {

		/**
		 * The caller's object that receives the reply fields; sendMessage returns after they are
		 * copied in.
		 */
		protected CommsMessage response;
		protected int msgID;
		protected int rspRes;
		/**
		 * Written and read under this object's monitor, pairing with the wait loop in sendMessage.
		 */
		protected boolean completed;

		public SendPostListener(int msgID, CommsMessage response) {
			this.response = response;
			this.msgID = msgID;
		}

		public void response(int res, TargetID destTargetID, int javaMsgID,
				CommsMessage response) {
			if (Logger.DEBUG)
			Logger.DEBUG("[SendPostListener][response]"
					+ "\n  iRes: " + res
					+ "\n  iDestTargetID: " + destTargetID
					+ "\n  iMessageID: " + javaMsgID
					+ "\n  iResponse: " + response);

			// A result for another ID is dropped without setting completed, so the waiter keeps
			// waiting.
			if (javaMsgID != msgID) {
				Logger.ERROR("[SendPostListener][response]"
						+ " Message IDs not match expected: " + msgID + " given: "+ javaMsgID);
				
				return;
			}
			rspRes = res;
			// Reply fields are copied into the caller's object; a null response, as on a timeout,
			// leaves it unchanged and only rspRes reports the outcome.
			if (response != null) {
				this.response.setModuleID(response.getModuleID());
				this.response.setMessageInt(response.getMessageInt());
				this.response.setDataBuffer(response.getDataBuffer());
				this.response.setProtocolSpecificObject(response.getProtocolSpecificObject());
			}
			
			// completed is set after the copy, so a woken waiter always sees the filled response
			// and the result code.
			synchronized (this) {
				completed = true;
				this.notifyAll();
			}
		}
	}
}
