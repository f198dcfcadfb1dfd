package com.zalnoren.mbsa.comms;

/**
 * The class represents <code>Comms</code> message
 * and references the receiving module 
 * for identifying it as destination of the message.
 */
public class CommsMessage
{
	/**
	 * Default <code>CommsMessage</code> constructor.
	 */
	public CommsMessage()
	{
	}

	/**
	 * Advanced <code>CommsMessage</code> constructor.
	 * @param iModuleID Identifier of the receiving module.
	 * @param iUint32 Unsigned 32 bit action.
	 * @param iData Array of bytes containing the message body.
	 * @param iOSProtocolSpecific OS specified refernce for incoming connection.
	 */
	public CommsMessage(String iModuleID, int iUint32, byte[] iData, Object iOSProtocolSpecific)
	{
		// The fields keep the given references. iData is not copied, so later changes to the
		// caller's array show in the message.
		fModuleID = iModuleID;
		fUint32 = iUint32;
		fData = iData;
		fOSProtocolSpecific = iOSProtocolSpecific;
	}
	
	/**
	 * Sets module identifier.
	 * 
	 * @param iModuleID Receiver's module identifier.
	 */
	public void setModuleID(String iModuleID)
	{
		fModuleID = iModuleID;
	}

	/**
	 * Gets module identifier.
	 * 
	 * @return Receiver's module identifier.
	 */
	public String getModuleID()
	{
		return fModuleID;
	}
	
	/**
	 * Sets message action.
	 * 
	 * @param iUint32 Unsigned 32 bit action.
	 */
	public void setMessageInt(int iUint32)
	{
		// The action is kept in a signed int, so actions at or above 2^31 read as negative. For
		// example, 0xFFFFFFFF reads as -1.
		fUint32 = iUint32;
	}

	/**
	 * Gets message action.
	 * 
	 * @return Unsigned 32 bit parameter the meaning of which depends on the message Id whitihn the module.
	 */
	public int getMessageInt()
	{
		return fUint32;
	}

	/**
	 * Sets data buffer of the message.
	 * 
	 * @param iData Array of bytes to be set.
	 */
	public void setDataBuffer(byte[] iData)
	{
		// This stores the array itself, and getDataBuffer returns this same array. Writes through
		// either side change the message body.
		fData = iData;
	}

	/**
	 * Gets data buffer of the message.
	 * 
	 * @return Array of bytes containing the message body.
	 */
	public byte[] getDataBuffer()
	{
		return fData;
	}
	
	// Protocol specific reference to handle incoming connection. NULL if not available.
	/**
	 * Sets protocol specified reference	
	 * @param iOSProtocolSpecific Protocol specified object.
	 */
	public void setProtocolSpecificObject(Object iOSProtocolSpecific)
	{
		fOSProtocolSpecific = iOSProtocolSpecific;
	}

	/**
	 * Gets protocol specified reference.
	 * 
	 * @return Object containing the OS specified 
	 * reference for incoming connection, NULL if not available.
	 */
	public Object getProtocolSpecificObject()
	{
		return fOSProtocolSpecific;
	}

	/**
	 * Returns the <code>String</code> representation of CommsMessage. 
	 * 
	 * @return String representation of the class.
	 * @see Object#toString() 
	 */
	public String toString()
	{
		// A null buffer prints as length 0, the same as an empty array.
		return 
			super.toString()
			+ "[" + fModuleID
			+ "][" + fUint32 
			+ "][fData.len: " + (fData != null ? fData.length : 0)
			+ "]";
	}

	//
	// protected
	//
	protected String fModuleID;
	protected int fUint32;
	protected byte[] fData;
	protected Object fOSProtocolSpecific;
}
