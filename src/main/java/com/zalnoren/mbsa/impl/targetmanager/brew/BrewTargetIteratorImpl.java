package com.zalnoren.mbsa.impl.targetmanager.brew;

import com.zalnoren.mbsa.targetmanager.TargetID;
import com.zalnoren.mbsa.targetmanager.TargetInfo;
import com.zalnoren.mbsa.targetmanager.TargetIterator;
import com.zalnoren.mbsa.transport.Address;
import com.zalnoren.mbsa.utils.Errors;

/**
 * TargetIterator implementation for BREW. A target type (an APPCLSID) has one target, instance 1.
 */
public class BrewTargetIteratorImpl implements TargetIterator, Errors {
    // null once the target has been given or the iterator is disposed
    protected String targetType;

    public BrewTargetIteratorImpl(String iTargetType) {
        targetType = iTargetType;
    }

    public int next(TargetInfo oTargetInfo) {
        if(null == targetType) {
            return ERR_NO_MORE_FOUND;
        }
        oTargetInfo.setTargetID(new TargetID(targetType, 1));
        oTargetInfo.setAddress(new Address("", ""));
        targetType = null;
        return 0;
    }

    public void dispose() {
        targetType = null;
    }
}
