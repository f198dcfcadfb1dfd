package com.zalnoren.mbsa.core;

/**
 * The Core is responsible for oprating the other functional modules.
 */
public interface Core
{
	/** Core persistent data file location */
	/*! Core persistent data file location */
	public final static String CORE_PRS_FILE = System.getProperty("mbsa.lib.core.prs", "./java/configs/mbsal.core.prs");
	
	/** Core log file location */
	/*! Core log file location */
	public final static String CORE_LOG_FILE = System.getProperty("mbsa.lib.core.log", "./java/logs/mbsaj.core.log");
	
	/** Max size of single log file */
	/*! Max size of single log file */
	public final static int  CORE_LOG_MAXSIZE = Integer.getInteger("mbsa.lib.core.log.maxsize", 0).intValue();
	
	/** Number of files used for log rotation */
	/*! Number of files used for log rotation */
	public final static int  CORE_LOG_PARTS = Integer.getInteger("mbsa.lib.core.log.parts", 4).intValue();
	
	/** Returns the specified functional module */
	/*! Get specified base */
	/*!
	 * \param iName Name of the functionality.
	 * Every module is identified by its type and optional name, e.g. "ITargetManager" and "com.zalnoren.mbsa.osm".
	 * Simply use "ITargetManager" if interested in TargetManager default instance.
	 * Or "ITargetManager:com.zalnoren.mbsa.osm" if interested in specific named instance (List\#getInstanceNames).
	 * 
	 * \return interface for accessing the specified functional module.
	 */ 
	public Base getInstance(String iName) throws Exception;
}
