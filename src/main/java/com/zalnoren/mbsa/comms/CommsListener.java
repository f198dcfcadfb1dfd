package com.zalnoren.mbsa.comms;

import com.zalnoren.mbsa.targetmanager.TargetID;

/**
 * Receives the messages sent to the module bound with {@link Comms#bind(String, CommsListener)}.
 */
public interface CommsListener
{
	/**
	 * Processes a received message.
	 * 
	 * @param iTargetID Target from which the message came.
	 * @param iMessage The message; its module ID is the sender's module.
	 * @param iResponseID Identifier to pass to {@link Comms#complete(int, CommsMessage)} with the reply.
	 */
	public void process(TargetID iTargetID, CommsMessage iMessage, int iResponseID);
}
