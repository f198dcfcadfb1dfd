package com.zalnoren.mbsa.runtimecontroller;

import com.zalnoren.mbsa.targetmanager.TargetID;

/**
 * Implemented by the library's caller to learn of runtime actions on a target.
 */
public interface RuntimeCallback
{
	/**
	 * @param iAction the runtime action
	 * @param iStatus the status of the action
	 * @param iTargetID the target of the action
	 */
	public void callback(int iAction, int iStatus, TargetID iTargetID);
}
