package com.zalnoren.mbsa.impl.comms.brew;

/**
 * Message passed to and from the BREW native side.
 */
public class BrewCommsMsg {

	/** Module the message is for */
	public String dstModuleID;
	/** Module the message comes from */
	public String srcModuleID;
	/** Message int, see {@link com.zalnoren.mbsa.comms.CommsMessage#getMessageInt()} */
	public int param;
	/** Message body */
	public byte[] buff;
	/** Protocol specific reference, null if not available */
	public Object osProtocolSpecific;

	public BrewCommsMsg() {
	}

	public String toString() {
		return super.toString()
			+ "[" + dstModuleID
			+ "][" + srcModuleID
			+ "][" + param
			+ "][buff.len: " + (buff != null ? buff.length : 0)
			+ "]";
	}
}
