package com.zalnoren.mbsa.comms;

import com.zalnoren.mbsa.core.Base;
import com.zalnoren.mbsa.targetmanager.TargetID;
import com.zalnoren.mbsa.targetmanager.TargetInfo;

/**
 * Communication mechanism between PC applications and devices
 * and between two devices. The communications are via USB, TCP, IPC between PC
 * application and the device, and via Bluetooth between two Mini devices. It is 
 * possible to work with different communication channels in the same number of steps.
 */
public interface Comms extends Base
{
	/*!\ Identifier for the <code>Comms</code> functionality*/
	public final static String ID_ICOMMS = "com.zalnoren.mbsa.comms";
	
	/** @deprecated */
	public final static String MBSA_TARGET_TYPE = "com.zalnoren.mbsa";
	/** @deprecated */
	public final static int MBSA_INSTANCE_NUMBER = 1;
	
	/** Topic for the event posted by <code>Comms</code> component when it is stopped */
	public final static String EVENT_TOPIC_COMMS_STOP = "event.comms.stop";
		
	/** Error indicating that Communication module is alredy binded to device */
	public final static int ERR_COMMS_MODULE_ALREADY_BIND	= -7001;
	/** Error indicating that Communication module is not binded to device */
	public final static int ERR_COMMS_MODULE_NOT_BIND		= -7002;
	/** Error, already binded, instance number is now suported */
	public final static int ERR_COMMS_INSTANCE_ALREADY_BIND = -7003;
	/** Error indicating that the <code>CommsListener</code> is invalid */
	public final static int ERR_COMMS_INVALID_LISTENER		= -7004;
	/** Error indicating that Communication transport is unknown */
	public final static int ERR_COMMS_TRANSPORT_UNKNOWN		= -7005;	
	/** Error empty error */
	public final static int ERR_COMMS_EMPTY_ERROR			= -7006;	
	/** Error, message timeouted */
	public final static int ERR_COMMS_TIMEOUTED				= -7007;	
	/** CS lock failed*/
	public final static int ERR_COMMS_FAILED_DATA_LOCK		= -7008;
	/** CS unlock failed */
	public final static int ERR_COMMS_FAILED_DATA_UNLOCK	= -7009;
	/** Wait on event failed */
	public final static int ERR_COMMS_FAILED_WAIT_NOTIFY	= -7010;	
	/** Failed to initialize server sockets */
	public final static int ERR_COMMS_FAILED_INIT_SERVERS	= -7011;
	/** Comms already initialized */
	public final static int ERR_COMMS_ALREADY_INITED	= -7012;
	/** Invalid TCP port */
	public final static int ERR_COMMS_INVALID_TCP_PORT	= -7013;
	/** Invalid UDP port */
	public final static int ERR_COMMS_INVALID_UDP_PORT	= -7014;	
	/** Invalid IPC port */
	public final static int ERR_COMMS_INVALID_IPC_PORT	= -7015;
	/** Failed to initialize TCP transport */
	public final static int ERR_COMMS_TCP_FAILED = -7016;
	/** Failed to initialize UDP transport */
	public final static int ERR_COMMS_UDP_FAILED = -7017;
	/** Failed to initialize IPC transport */
	public final static int ERR_COMMS_IPC_FAILED = -7018;	
	/** Transport thread already started */
	public final static int ERR_COMMS_THREAD_ALREADY_STARTED = -7019;
	/** Received message with unknown flag */
	public final static int ERR_COMMS_UNKNOWN_MSG_FLAG = -7020;	
	/** Invalid message to process */
	public final static int ERR_COMMS_MSG_INVALID = -7021;	
	/** Failed to create response */
	public final static int ERR_COMMS_RSP_INVALID = -7022;	
	/** Received unsupported action in message */
	public final static int ERR_COMMS_UNSUPORTED_ACTION = -7023;	
	/** Failed to process received message */
	public final static int ERR_COMMS_MSG_PROCESS_FAILED = -7024;	
	/** Communications was stopped */
	public final static int ERR_COMMS_CORE_STOP = -7025;	
	/** Failed to connect */
	public final static int ERR_COMMS_FAILED_CONNECT = -7026;
	/** The target's transport session has been closed */
	public final static int ERR_COMMS_TRANSPORT_CLOSED = -7027;
	/** No modules are bound */
	public final static int ERR_COMMS_NO_MODULES_BINDED = -7028;	
		
	/**
	 * This method is used for initializing the <code>Comms</code> functionality with
	 * registered internal functional module.
	 * 
	 * @param iModuleID Identifier of the functional module that will be associated with the
	 * current instance of the <code>Comms</code> component.
	 * @param iCommsListener Interface with implemented methods that will be used 
     * if error occurs or when receiving message from the associated functional module.
     * @return Empty error if the initialization is successful or specific 
     * error to indicate occurred problem.
	 */
	public int bind(String iModuleID, CommsListener iCommsListener);	
	
	/**
	 * This method is used for obtaining the {@link TargetID} object 
	 * of the destination transport through the communication channel 
	 * between two devices.
	 * 
	 * @param iTransportID Identifier of the destination transport.
	 * @param oTargetID {@link TargetID} object of the destination transport.
	 * @return Empty error or specific error describing the source of the problem.
	 */
	public int getTargetID(String iTransportID, TargetID oTargetID);

	/**
	 * This method is used for sending <code>CommsMessage</code> through the
	 * communication channel between two devices.
	 * 
	 * @param iDestTarget Object with information about the destination transport.
	 * @param iMessage <code>CommsMessage</code> to be sent.
	 * @param iTimeout Timeout interval expressed in milliseconds.
	 * @param oResponse Response <code>CommsMessage</code> from destination node.
	 * @return Empty error if method found module for <code>CommsMessage</code> 
	 * processing otherwise specific error. 
	 */
	public int sendMessage(TargetInfo iDestTarget, CommsMessage iMessage, long iTimeout, CommsMessage oResponse);

	/**
	 * This is an alternative asynchronous variant of the <code>sendMessage()</code> method.
	 * Sends the specified message to the remote peer node in asynchronous way
	 * without waiting for response.	
	 * 
	 * @param iDestTarget Object with information for the destination transport.
	 * @param iMessage <code>CommsMessage</code> to be sent.
	 * @param iTimeout Timeout interval expressed in milliseconds.
	 * @param iMessageID Identifier specified by the client to the posted message.
	 * @param iPostListener The interface with implemented methods that are called 
	 * in case of timeout or when error occurs.
	 * @return Empty error if method managed to send the <code>CommsMessage</code>  
	 * otherwise specific error describing the source of the problem.
	 */
	public int postMessage(TargetInfo iDestTarget, CommsMessage iMessage, 
			long iTimeout, int iMessageID, PostListener iPostListener);

	/**
	 * Method that takes "responce"/"error" as input and completes
	 * the waiting call (after receiving <code>CommsMessage</code> with action that requires responce) or 
	 * dispatches the error to a listener (if the error was not taken).

	 * @param iResponseID <code>CommsMessage</code> ID.
	 * @param iResponse Response <code>CommsMessage</code>.
	 * @return Empty error if the response/error is sent successfully 
	 * or specific error when error in source code is detected.
	 */
	public int complete(int iResponseID, CommsMessage iResponse);
}
