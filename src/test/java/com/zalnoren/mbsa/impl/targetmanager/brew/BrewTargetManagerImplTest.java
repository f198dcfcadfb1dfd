/*
 * Tests the brew target manager, fetched from a shared core by component name, through lookup by
 * type, lookup by ID and argument checks. Lookup by type places an iterator in the first slot of a
 * one-element array. That iterator yields a single target and then reports no more.
 */
package com.zalnoren.mbsa.impl.targetmanager.brew;

import static org.junit.Assert.*;

import com.zalnoren.mbsa.impl.core.CoreImpl;
import com.zalnoren.mbsa.targetmanager.TargetID;
import com.zalnoren.mbsa.targetmanager.TargetInfo;
import com.zalnoren.mbsa.targetmanager.TargetIterator;
import com.zalnoren.mbsa.targetmanager.TargetManager;
import com.zalnoren.mbsa.utils.Errors;

import org.junit.Test;

public class BrewTargetManagerImplTest {
    /**
     * Static, so every test instance shares this core; manager() asks it for the manager again on
     * each call.
     */
    static CoreImpl core = new CoreImpl();

    TargetManager manager() throws Exception {
        return (TargetManager)core.getInstance("com.zalnoren.mbsa.targetmanager.comms.brew");
    }

    @Test
    public void findTargetByTypeIteratesItsOneTarget() throws Exception {
        TargetIterator[] iter = new TargetIterator[1];
        assertEquals(0, manager().findTarget("0x0100BEEF", iter));
        TargetInfo info = new TargetInfo();
        assertEquals(0, iter[0].next(info));
        assertEquals("0x0100BEEF", info.getTargetID().getTargetType());
        assertEquals(1, info.getTargetID().getInstanceNumber());
        assertEquals("", info.getAddress().getTransportID());
        assertEquals(Errors.ERR_NO_MORE_FOUND, iter[0].next(info));

        // A fresh search refills iter[0], so dispose acts on an unread iterator, which must then
        // report no more targets.
        manager().findTarget("0x0100BEEF", iter);
        iter[0].dispose();
        assertEquals(Errors.ERR_NO_MORE_FOUND, iter[0].next(info));
    }

    @Test
    public void findTargetByIDFillsACopy() throws Exception {
        TargetID id = new TargetID("0x0100BEEF", 1);
        TargetInfo info = new TargetInfo();
        assertEquals(0, manager().findTarget(id, info));
        // Changing the ID after the call must not reach info, showing findTarget stored its own
        // copy.
        id.setInstanceNumber(2);
        assertEquals("0x0100BEEF", info.getTargetID().getTargetType());
        assertEquals(1, info.getTargetID().getInstanceNumber());
    }

    @Test
    public void badArgumentsGiveInvalidArg() throws Exception {
        // A two-slot out-array is rejected, unlike the one-slot array used above.
        assertEquals(Errors.ERR_INVALID_ARG, manager().findTarget("0x0100BEEF", new TargetIterator[2]));
        assertEquals(Errors.ERR_INVALID_ARG, manager().findTarget((TargetID)null, new TargetInfo()));
        assertEquals(Errors.ERR_INVALID_ARG, manager().listTargets(null));
    }
}
