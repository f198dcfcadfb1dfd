/*
 * Checks the comms TargetManager: targets registered under a type get numbered instances, can be
 * found by type, by full ID or in the full list, and can be unregistered. A new manager is made
 * for each test from one shared core. The registry lasts for the process, so the full list may
 * hold targets registered earlier.
 */
package com.zalnoren.mbsa.impl.targetmanager;

import static org.junit.Assert.*;

import com.zalnoren.mbsa.impl.core.CoreImpl;
import com.zalnoren.mbsa.targetmanager.TargetID;
import com.zalnoren.mbsa.targetmanager.TargetInfo;
import com.zalnoren.mbsa.targetmanager.TargetIterator;
import com.zalnoren.mbsa.targetmanager.TargetManager;
import com.zalnoren.mbsa.transport.Address;
import com.zalnoren.mbsa.utils.Errors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * TargetManagerImpl with the stand-in mbsaj.lib, which keeps one registry for the process.
 */
public class TargetManagerImplTest
{
	static CoreImpl core = new CoreImpl();
	TargetManager manager;

	@Before
	public void create() throws Exception
	{
		manager = (TargetManager)core.getInstance(TargetManager.ID_ITARGETMANAGER_COMMS);
	}

	@After
	public void dispose()
	{
		manager.dispose();
	}

	/**
	 * Gives the error code as text when next fails, or else type, instance and address data, such
	 * as test.device 1 a.
	 */
	String next(TargetIterator iIterator)
	{
		TargetInfo info = new TargetInfo();
		int res = iIterator.next(info);
		return (res != 0 ? "" + res : info.getTargetID().getTargetType() + " " + info.getTargetID().getInstanceNumber() + " " + info.getAddress().getData());
	}

	@Test
	public void registeredTargetsAreFoundListedAndUnregistered() throws Exception
	{
		TargetInfo first = new TargetInfo();
		TargetInfo second = new TargetInfo();
		assertEquals(0, manager.registerTarget("test.device", new Address("tcp", "a"), first));
		assertEquals(0, manager.registerTarget("test.device", new Address("tcp", "b"), second));
		assertEquals(0, manager.registerTarget("test.other", new Address("tcp", "c"), new TargetInfo()));
		// The second target of a type gets instance 2, and the info carries the address it was
		// registered with.
		assertEquals(2, second.getTargetID().getInstanceNumber());
		assertEquals("b", second.getAddress().getData());

		TargetIterator[] iterator = new TargetIterator[1];
		assertEquals(0, manager.findTarget("test.device", iterator));
		assertEquals("test.device 1 a", next(iterator[0]));
		assertEquals("test.device 2 b", next(iterator[0]));
		assertEquals("" + Errors.ERR_NO_MORE_FOUND, next(iterator[0]));

		TargetInfo info = new TargetInfo();
		assertEquals(0, manager.findTarget(new TargetID("test.device", 2), info));
		assertEquals("tcp", info.getAddress().getTransportID());
		assertEquals("b", info.getAddress().getData());

		assertEquals(0, manager.listTargets(iterator));
		String listed = "";
		// Stops at the first string without a space, which is an error code such as
		// ERR_NO_MORE_FOUND.
		for (String target = next(iterator[0]); target.indexOf(' ') > 0; target = next(iterator[0]))
		{
			listed += target + ";";
		}
		// Only the tail is checked because the list may start with targets registered before this
		// test.
		assertTrue(listed, listed.endsWith("test.device 1 a;test.device 2 b;test.other 1 c;"));

		assertEquals(0, manager.unregisterTarget(first));
		assertEquals(Errors.ERR_NOT_FOUND, manager.unregisterTarget(first));
		assertEquals(Errors.ERR_NOT_FOUND, manager.findTarget(first.getTargetID(), info));
		manager.findTarget("test.device", iterator);
		// Only instance 2 is left under the type.
		assertEquals("test.device 2 b", next(iterator[0]));
		assertEquals(0, manager.registerTarget("test.device", new Address("tcp", "d"), info));
		// Freed instance 1 is not reused: the new target gets 3.
		assertEquals(3, info.getTargetID().getInstanceNumber());
	}

	@Test
	public void badArgumentsAreRefused() throws Exception
	{
		assertEquals(Errors.ERR_INVALID_ARG, manager.registerTarget(" ", new Address(), new TargetInfo()));
		assertEquals(Errors.ERR_INVALID_ARG, manager.registerTarget("test.device", null, new TargetInfo()));
		// An empty array has no slot for the iterator.
		assertEquals(Errors.ERR_INVALID_ARG, manager.listTargets(new TargetIterator[0]));
	}
}
