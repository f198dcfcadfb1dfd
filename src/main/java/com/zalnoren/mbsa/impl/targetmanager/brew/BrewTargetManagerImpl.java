/*
 * Answers target-manager queries for BREW without keeping any registry: register and unregister
 * report success without doing anything, and the lookups build their results straight from the
 * caller's input. The methods share no state, and results go back only through the caller's
 * out-parameters. Each method returns either 0 or Errors.ERR_INVALID_ARG. A search by type places
 * a new iterator in the single slot of the caller's array.
 */
package com.zalnoren.mbsa.impl.targetmanager.brew;

import com.zalnoren.mbsa.targetmanager.TargetID;
import com.zalnoren.mbsa.targetmanager.TargetInfo;
import com.zalnoren.mbsa.targetmanager.TargetIterator;
import com.zalnoren.mbsa.targetmanager.TargetManager;
import com.zalnoren.mbsa.transport.Address;
import com.zalnoren.mbsa.utils.Errors;

/**
 * TargetManager implementation for BREW.
 */
public class BrewTargetManagerImpl implements TargetManager {
    /* (non-Javadoc)
     * @see com.zalnoren.mbsa.core.Base#dispose()
     */
    public void dispose() {}

    /* (non-Javadoc)
     * @see com.zalnoren.mbsa.targetmanager.TargetManager#registerTarget(java.lang.String, com.zalnoren.mbsa.transport.Address, com.zalnoren.mbsa.targetmanager.TargetInfo)
     */
    public int registerTarget(String iTargetType, Address iTransport, TargetInfo oTI) {
        return 0;
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbsa.targetmanager.TargetManager#unregisterTarget(com.zalnoren.mbsa.targetmanager.TargetInfo)
     */
    public int unregisterTarget(TargetInfo iTI) {
        return 0;
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbsa.targetmanager.TargetManager#findTarget(java.lang.String, com.zalnoren.mbsa.targetmanager.TargetIterator[])
     */
    public int findTarget(String iTargetType, TargetIterator[] oTIIter) {
        // The array must have exactly one slot, since the iterator is returned through it. A null
        // type, a null array, or an array of length 0 or 2 gives ERR_INVALID_ARG.
        if(null != iTargetType && null != oTIIter && 1 == oTIIter.length) {
            oTIIter[0] = new BrewTargetIteratorImpl(iTargetType);
            return 0;
        }
        return Errors.ERR_INVALID_ARG;
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbsa.targetmanager.TargetManager#findTarget(com.zalnoren.mbsa.targetmanager.TargetID, com.zalnoren.mbsa.targetmanager.TargetInfo)
     */
    public int findTarget(TargetID iTID, TargetInfo oTI) {
        if(null != iTID && null != oTI) {
            // Replaces any address already held by oTI with a freshly built one.
            oTI.setAddress(new Address("", ""));
            // Builds a new TargetID from the fields of iTID, so later changes to iTID do not reach
            // oTI.
            oTI.setTargetID(new TargetID(iTID.getTargetType(), iTID.getInstanceNumber()));
            return 0;
        }
        return Errors.ERR_INVALID_ARG;
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbsa.targetmanager.TargetManager#listTargets(com.zalnoren.mbsa.targetmanager.TargetIterator[])
     */
    public int listTargets(TargetIterator[] oTIIter) {
        // Uses the same one-slot rule as findTarget by type.
        if(null != oTIIter && 1 == oTIIter.length) {
            return 0;
        }
        return Errors.ERR_INVALID_ARG;
    }
}
