package com.zalnoren.mbsa.impl.core;

import com.zalnoren.mbsa.comms.CommsListener;
import com.zalnoren.mbsa.comms.CommsMessage;
import com.zalnoren.mbsa.comms.PostListener;
import com.zalnoren.mbsa.impl.utils.ThreadPoolJob;
import com.zalnoren.mbsa.runtimecontroller.RuntimeCallback;
import com.zalnoren.mbsa.targetmanager.TargetID;

/**
 * One listener call from the native queue, run on a pool thread. CoreImpl sets one of the
 * listeners and the values for it.
 */
public class CoreJob
	implements ThreadPoolJob
{
	protected CommsListener commsListener;
	protected PostListener postListener;
	protected RuntimeCallback rtCallback;
	protected TargetID iTargetID;
	protected CommsMessage iMsgRsp;
	protected int iResponseID;
	protected int iRes;
	protected int iMessageID;
	protected int iAction;
	protected int iStatus;

	public
	void run()
	{
		if (commsListener != null)
		{
			commsListener.process(iTargetID, iMsgRsp, iResponseID);
		}
		else if (postListener != null)
		{
			postListener.response(iRes, iTargetID, iMessageID, iMsgRsp);
		}
		else if (rtCallback != null)
		{
			rtCallback.callback(iAction, iStatus, iTargetID);
		}
	}
}
