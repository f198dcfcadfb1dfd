/*
 * Starts the native mBSA layer and builds implementation objects on request. The static block
 * loads the native library once per class load. Each constructor then passes log and property-file
 * settings to nInit, starts a thread that runs nProcessQueue, and fills instancesMap from the
 * comma-separated INSTANCE_MAPPING. getInstance turns a mapped key into a fresh object whose class
 * must implement Base. The protected process methods wrap a callback and its arguments in a
 * CoreJob for the shared ThreadPoolManager, and dispose, also reached from finalize, releases the
 * native side through nDeinit.
 */
package com.zalnoren.mbsa.impl.core;

import com.zalnoren.mbsa.comms.CommsListener;
import com.zalnoren.mbsa.comms.CommsMessage;
import com.zalnoren.mbsa.comms.PostListener;
import com.zalnoren.mbsa.core.Base;
import com.zalnoren.mbsa.core.Core;
import com.zalnoren.mbsa.impl.utils.Logger;
import com.zalnoren.mbsa.impl.utils.ThreadPoolManager;
import com.zalnoren.mbsa.runtimecontroller.RuntimeCallback;
import com.zalnoren.mbsa.targetmanager.TargetID;
import com.zalnoren.mbsa.utils.Errors;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class CoreImpl
	implements Core, Base, Errors, Runnable
{
	/**
	 * Passed to System.load when USE_SYSTEM_LOAD is set, so it must then be an absolute path;
	 * otherwise it goes to System.loadLibrary, which adds the platform's prefix and suffix.
	 */
	public static
	final String DLL_LIBRARY_NAME = System.getProperty("mbsa.lib.name", "mbsaj.lib");
	public static
	final boolean USE_SYSTEM_LOAD = Boolean.getBoolean("mbsa.lib.sysload");
	public static
	final boolean DISABLE_LOAD_DLL = Boolean.getBoolean("mbsa.lib.disable");
	/**
	 * Default key=class pairs separated by commas; setting the system property of the same name
	 * replaces this whole list rather than adding to it.
	 */
	public static
	final String INSTANCE_MAPPING = System.getProperty("mbsa.instance.mapping", "com.zalnoren.mbsa.comms=com.zalnoren.mbsa.impl.comms.CommsImpl," +
																				"com.zalnoren.mbsa.targetmanager.comms=com.zalnoren.mbsa.impl.targetmanager.TargetManagerImpl," +
																				"com.zalnoren.mbsa.rtc.comms=com.zalnoren.mbsa.impl.runtimecontroller.RuntimeControllerImpl," +
																				"com.zalnoren.mbsa.comms.brew=com.zalnoren.mbsa.impl.comms.brew.BrewCommsImpl," +
																				"com.zalnoren.mbsa.targetmanager.comms.brew=com.zalnoren.mbsa.impl.targetmanager.brew.BrewTargetManagerImpl");

	/**
	 * Prefixes for the key=value strings handed to nInit; the constructor joins each one with an
	 * inherited constant not defined in this class.
	 */
	public static
	final String ARG_CORE_PRS_FILE   = "core.prs.file=";
	public static
	final String ARG_CORE_LOG_FILE   = "core.log.file=";
	public static
	final String ARG_CORE_LOG_MAXSIZE= "core.log.maxsize=";
	public static
	final String ARG_CORE_LOG_PARTS  = "core.log.parts=";

	/**
	 * Maps an instance key to its class name as a String until getInstance first resolves it; from
	 * then on the value is the loaded Class.
	 */
	protected Hashtable instancesMap;

	// Loads the native library unless disabled by system property
	static
	{
		if (!DISABLE_LOAD_DLL)
		{
			// Throwable is caught so that a missing library does not make class initialization
			// fail; nInit and nDeinit failures that follow are caught and logged in the
			// constructor and in dispose.
			try
			{
				if(USE_SYSTEM_LOAD)
				{
					System.load(DLL_LIBRARY_NAME);
				}
				else
				{
					System.loadLibrary(DLL_LIBRARY_NAME);
				}
			}
			catch (Throwable t)
			{
				Logger.ERROR("[CoreImpl][static] Load library failed.", t);
			}
		}
	}

	public CoreImpl()
	{
		if(Logger.DEBUG)
		{
			Logger.DEBUG("[CoreImpl][constructor]");
		}
		Logger.INFO("[CoreImpl] Creating instance v3.1.16");
		instancesMap = new Hashtable();
		if (!DISABLE_LOAD_DLL)
		{
			try
			{
				String[] args =
				{
					ARG_CORE_PRS_FILE   + CORE_PRS_FILE,
					ARG_CORE_LOG_FILE   + CORE_LOG_FILE,
					ARG_CORE_LOG_MAXSIZE+ CORE_LOG_MAXSIZE,
					ARG_CORE_LOG_PARTS  + CORE_LOG_PARTS,
				};
				if(Logger.DEBUG)
				{
					Logger.DEBUG("[CoreImpl][constructor] Call nInit");
					for (int i = 0; i < args.length; i++)
					{
						Logger.DEBUG("[CoreImpl][constructor] args[" + i + "]: " + args[i]);
					}
				}
				// A non-zero result is only logged: construction goes on, and the queue thread
				// below is still started.
				int res = nInit(args);
				if (res != 0)
				{
					Logger.ERROR("[CoreImpl][constructor] Failed to init native, res: " + res);
				}
			}
			catch (Throwable t)
			{
				Logger.ERROR("[CoreImpl] Failed to init native", t);
			}
			// The thread runs this object's run method, so it lasts as long as the nProcessQueue
			// call; it is started only when native loading is enabled.
			Thread processQueueThread = new Thread(this, "[mBSA][CoreQueue]");
			processQueueThread.start();
		}
		else
		{
			if(Logger.DEBUG)
			{
				Logger.DEBUG("[CoreImpl][constructor] mBSA JNI library load is disabled.");
			}
		}

		// Each token is trimmed and split at its first '=' only, so " a = b=c " maps key "a" to
		// class name "b=c". A token without '=' or with an empty side is logged and skipped, and a
		// repeated key keeps the last class name.
		StringTokenizer st = new StringTokenizer(INSTANCE_MAPPING, ",");
		while (st.hasMoreTokens())
		{
			String map = st.nextToken();
			map = map.trim();
			int indx = map.indexOf('=');
			if (indx == -1)
			{
				Logger.ERROR("[CoreImpl][constructor] Invalid instance map: " + map);
				continue;
			}
			String key = map.substring(0, indx).trim();
			String className = map.substring(indx+1).trim();
			if (key.length() == 0 || className.length() == 0)
			{
				Logger.ERROR("[CoreImpl][constructor] Empty instance: " + key + " or class: " + className);
				continue;
			}
			if(Logger.DEBUG)
			{
				Logger.DEBUG("[CoreImpl][constructor] Map " + key + " = " + className);
			}
			instancesMap.put(key, className);
		}
	}

	public
	void dispose()
	{
		if(Logger.DEBUG)
		{
			Logger.DEBUG("[CoreImpl][dispose]");
		}
		// Mirrors the constructor: with loading disabled nInit was never called, so nDeinit is
		// skipped too.
		if (!DISABLE_LOAD_DLL)
		{
			try
			{
				int res = nDeinit();
				if (res != 0)
				{
					Logger.ERROR("[CoreImpl][dispose] nDeinit res: " + res);
				}
			}
			catch (Throwable t)
			{
				Logger.ERROR("[CoreImpl][dispose] Failed to deinit native", t);
			}
		}
	}

	protected
	void finalize()	throws Throwable
	{
		super.finalize();
		// Runs dispose when the collector finalizes the object, in addition to any explicit call.
		dispose();
	}

	/**
	 * @param instanceID instance identifier mapped to an implementation class
	 * @return instance of class loaded via given instance identifier
	 */
	public
	Base getInstance(String instanceID) 
		throws Exception
	{
		if (Logger.DEBUG)
		{
			Logger.DEBUG("[CoreImpl][getInstance]\n" +
						 "  instanceID: " + instanceID);
		}
		// Surrounding whitespace is ignored, so " com.zalnoren.mbsa.comms " finds the same entry;
		// null, empty or unmapped keys return null instead of throwing.
		instanceID = (instanceID == null ? null : instanceID.trim());
		if (instanceID == null || instanceID.length() == 0)
		{
			return null;
		}

		Object cl = instancesMap.get(instanceID);
		if (cl == null)
		{
			return null;
		}

		// First time after mapping the Instance class is stored
		if (cl instanceof String)
		{
			// The loaded Class replaces the name in the map below, so Class.forName and the Base
			// check run only on the first successful lookup of a key.
			String className = (String)cl;
			try
			{
				cl = Class.forName(className);

				boolean isParent = Base.class.isAssignableFrom((Class)cl);
				if (!isParent)
				{
					Logger.ERROR("[CoreImpl][getInstance] Base is not parent of class: " + cl);
					// Removing the entry makes every later lookup of this key return null at once
					// instead of trying the load again.
					instancesMap.remove(instanceID);
					return null;
				}

			}
			catch (Throwable t)
			{
				Logger.ERROR("[CoreImpl][getInstance] Failed to load class: " + className, t);
				instancesMap.remove(instanceID);
				return null;
			}

			instancesMap.put(instanceID, cl);
		}
		// Each call builds a new object through the public no-argument constructor; an exception
		// from that constructor or from access checks propagates to the caller.
		return (Base)((Class)cl).newInstance();
	}

	// Queue [START]
	public
	void run()
	{
		Logger.DEBUG("[CoreImpl][run] start thread");
		// The result of nProcessQueue is only logged; nothing restarts the queue thread after the
		// call returns.
		int res = nProcessQueue();
		if (res != 0)
		{
			Logger.ERROR("[CoreImpl][run] res: " + res);
		}
		else
		{
			Logger.DEBUG("[CoreImpl][run] thread finished successfully");
		}
	}

	protected
	void processCommsListener(CommsListener listener,
							  TargetID iTargetID,
							  CommsMessage iMessage,
							  int iResponseID
							  )
	{
		// The three callback methods share this shape: one CoreJob carries only the fields for its
		// kind of callback, and a label naming that kind is passed with it to execute.
		ThreadPoolManager tpm = ThreadPoolManager.getThreadPoolManager();
		CoreJob job = new CoreJob();
		job.commsListener = listener;
		job.iTargetID = iTargetID;
		job.iMsgRsp = iMessage;
		job.iResponseID = iResponseID;
		tpm.execute(job, "[mBSA][CommsListener]");
	}

	protected
	void processPostListener(PostListener listener,
							 int iRes,
							 TargetID iDestTargetID,
							 int iMessageID,
							 CommsMessage iResponse
							 )
	{
		ThreadPoolManager tpm = ThreadPoolManager.getThreadPoolManager();
		CoreJob job = new CoreJob();
		// iMsgRsp holds the response message here, while processCommsListener stores the incoming
		// message in the same field.
		job.postListener = listener;
		job.iRes = iRes;
		job.iTargetID = iDestTargetID;
		job.iMessageID = iMessageID;
		job.iMsgRsp = iResponse;
		tpm.execute(job, "[mBSA][PostListener]");
	}

	protected
	void processRuntimeCallback(RuntimeCallback rtCallback,
								int iAction, int iStatus,
								TargetID iTargetID)
	{
		ThreadPoolManager tpm = ThreadPoolManager.getThreadPoolManager();
		CoreJob job = new CoreJob();
		job.rtCallback = rtCallback;
		job.iAction = iAction;
		job.iStatus = iStatus;
		job.iTargetID = iTargetID;
		tpm.execute(job, "[mBSA][RuntimeCallback]");
	}

	protected
	void processIdle()
	{
		ThreadPoolManager tpm = ThreadPoolManager.getThreadPoolManager();
		// An idle turn of the queue is used to let the pool run checkTimeouted.
		tpm.checkTimeouted();
	}
	// Queue [END]
	protected native
	int nInit(String[] args);

	protected native
	int nDeinit();

	protected native
	int nProcessQueue();
}
