package com.zalnoren.mbsa.comms;

import com.zalnoren.mbsa.targetmanager.TargetID;

/**
 * Receives the result of a message posted with <code>Comms.postMessage()</code>.
 */
public interface PostListener
{
	/**
	 * Reports the result of a posted message.
	 * 
	 * @param iRes Empty error when the reply came, otherwise specific error.
	 * @param iDestTargetID Target to which the message was posted.
	 * @param iMessageID Identifier given to <code>postMessage()</code>.
	 * @param iResponse The reply, or null when there is none.
	 */
	public void response(int iRes, TargetID iDestTargetID, int iMessageID, CommsMessage iResponse);
}
