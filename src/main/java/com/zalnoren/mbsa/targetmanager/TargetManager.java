package com.zalnoren.mbsa.targetmanager;

import com.zalnoren.mbsa.core.Base;
import com.zalnoren.mbsa.transport.Address;

/**
 * The pTargetManager interface
 */
public
interface TargetManager extends Base {
    public static final String ID_ITARGETMANAGER_COMMS = "com.zalnoren.mbsa.targetmanager.comms";
    public static final String ID_MODULE_ITARGETMANAGER = "com.zalnoren.mbsa.targetmanager";
    /**
     * Action codes run from 6001 to 6007, one per operation. Keep them distinct, because each code
     * selects a single operation.
     */
    public static final int ACTION_TM_REGISTER = 6001; //!< the action to register target
    public static final int ACTION_TM_UNREGISTER = 6002; //!< the action to unregister target
    public static final int ACTION_TM_FIND_TARGET_TYPE = 6003; //!< the action to find target by type
    public static final int ACTION_TM_FIND_TARGET_ID = 6004; //!< the action to find target by target ID
    public static final int ACTION_TM_LIST_TARGETS = 6005; //!< the action to list targets
    /**
     * NEXT_TARGET and FREE_ID have no matching method in this interface.
     */
    public static final int ACTION_TM_NEXT_TARGET = 6006; //!< the action to get the next target
    public static final int ACTION_TM_FREE_ID = 6007; //!< the action to free target ID

    /**
    * Register a target
    * @param iTargetType the LUID of the information service
    * @param iAddr the address to which the information consumer listens
    * @param oTargetInfo contains the address, the transport id and the system name of the registered target
    * @return 0 in case of success or an error code
    */
    public int registerTarget(String iTargetType, Address iAddr, TargetInfo oTargetInfo);
    /**
     * Unregister a target
     * @param iTargetInfo contains the address, the transport id and the system name of the registered target
     * @return 0 in case of success or an error code
     */
    public int unregisterTarget(TargetInfo iTargetInfo);
    /**
     * Finds information services that support the specified target type
     * @param iTargetType the LUID of the target type supported by the info service to be found
     * @param oTargetInfoIter the iterator over all information services that support the target type
     * @return 0 in case of success or an error code
     */
    public int findTarget(String iTargetType, TargetIterator[] oTargetInfoIter);
    /**
     * Finds the target with the given target ID
     * @param iTargetID The target ID
     * @param oTargetInfo the target information
     * @return 0 in case of success or an error code
     */
    public int findTarget(TargetID iTargetID, TargetInfo oTargetInfo);
    /**
     * Lists all information services
     * @param oTargetInfoIter the iterator over all information services
     * @return 0 in case of success or an error code
     */
    public int listTargets(TargetIterator[] oTargetInfoIter);
}
