package com.zalnoren.mbsa.targetmanager;

import com.zalnoren.mbsa.core.Base;

/**
 * Iterates over the targets found by the TargetManager
 */
public
interface TargetIterator extends Base {
    /**
     * Fills the information of the next target
     * @param oTargetInfo the target information
     * @return 0 in case of success, ERR_NO_MORE_FOUND after the last target, or an error code
     */
    public int next(TargetInfo oTargetInfo);
}
