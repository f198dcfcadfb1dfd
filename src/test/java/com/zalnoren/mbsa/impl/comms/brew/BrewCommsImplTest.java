/*
 * Checks BrewCommsImpl, which getInstance creates for the ID com.zalnoren.mbsa.comms.brew. Modules
 * of this process are reached through the local target and through another app's class ID.
 * Listener calls become strings in events, read with a 5 second wait, and error codes are checked
 * as raw numbers. One test reloads the class under a fresh class loader to run its static setup
 * again without the target type property.
 */
package com.zalnoren.mbsa.impl.comms.brew;

import static org.junit.Assert.*;

import com.zalnoren.mbsa.comms.Comms;
import com.zalnoren.mbsa.comms.CommsListener;
import com.zalnoren.mbsa.comms.CommsMessage;
import com.zalnoren.mbsa.comms.PostListener;
import com.zalnoren.mbsa.impl.core.CoreImpl;
import com.zalnoren.mbsa.targetmanager.TargetID;
import com.zalnoren.mbsa.targetmanager.TargetInfo;
import com.zalnoren.mbsa.transport.Address;
import com.zalnoren.mbsa.transport.TCPTransport;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * BrewCommsImpl with the local target of mbsa.comms.target.type, which Surefire sets, and with
 * other BREW apps, which the stand-in device of stubs/mbsaj_brewcomms.c delivers back to this one.
 */
public class BrewCommsImplTest {

	static CoreImpl core = new CoreImpl();
	Vector instances = new Vector();
	LinkedBlockingQueue events = new LinkedBlockingQueue();

	/** Answers each message with its int plus one, unless told not to answer */
	class Module implements CommsListener, PostListener {
		Comms comms;
		boolean answer = true;
		int responseID;

		public void process(TargetID iTargetID, CommsMessage iMessage, int iResponseID) {
			responseID = iResponseID;
			events.add("process " + iTargetID.getTargetType() + " " + iTargetID.getInstanceNumber() + " " + iMessage.getModuleID());
			if (answer)
				comms.complete(iResponseID, new CommsMessage("reply", iMessage.getMessageInt() + 1, null, null));
		}

		public void response(int iRes, TargetID iDestTargetID, int iMessageID, CommsMessage iResponse) {
			events.add("response " + iRes + " " + iMessageID + " " + (iResponse == null ? null : iResponse.getMessageInt()));
		}
	}

	Comms comms() throws Exception {
		Comms comms = (Comms)core.getInstance("com.zalnoren.mbsa.comms.brew");
		instances.addElement(comms);
		return comms;
	}

	Module bound(String iModuleID) throws Exception {
		Module module = new Module();
		module.comms = comms();
		assertEquals(0, module.comms.bind(iModuleID, module));
		return module;
	}

	/**
	 * Asks the instance for the local target of the TCP transport; a nonzero result fails the
	 * test.
	 */
	TargetInfo local(Comms iComms) {
		TargetID targetID = new TargetID();
		assertEquals(0, iComms.getTargetID(TCPTransport.ID_ITCPTRANSPORT, targetID));
		return new TargetInfo(targetID, new Address());
	}

	/**
	 * Another app is addressed by its class ID as target type, instance 1.
	 */
	TargetInfo app(String iAppClsID) {
		return new TargetInfo(new TargetID(iAppClsID, 1), new Address());
	}

	Object event() throws Exception {
		return events.poll(5, TimeUnit.SECONDS);
	}

	@After
	public void dispose() {
		for (int i = 0; i < instances.size(); i++)
			((Comms)instances.elementAt(i)).dispose();
	}

	@Test
	public void postAndSendReachTheOtherModuleAndBringItsReply() throws Exception {
		Module a = bound("test.a");
		Module b = bound("test.b");
		assertEquals(0, a.comms.postMessage(local(a.comms), new CommsMessage("test.b", 41, null, null), 5000, 9, a));
		// Local messages come from type 0x0100ABCD, instance 1, with the sender's module; the
		// reply's int is 41 plus 1.
		assertEquals("process 0x0100ABCD 1 test.a", event());
		assertEquals("response 0 9 42", event());

		CommsMessage response = new CommsMessage();
		assertEquals(0, b.comms.sendMessage(local(b.comms), new CommsMessage("test.a", 1, null, null), 5000, response));
		assertEquals("process 0x0100ABCD 1 test.b", event());
		assertEquals(2, response.getMessageInt());
		assertEquals("reply", response.getModuleID());
	}

	@Test
	public void postsToAnUnboundModuleOrUncompletedAreReported() throws Exception {
		Module a = bound("test.a");
		assertEquals(0, a.comms.postMessage(local(a.comms), new CommsMessage("test.nobody", 1, null, null), 100, 1, a));
		// A local post to an unbound module fails in response's iRes, with -504 and no reply.
		assertEquals("response -504 1 null", event());

		a.answer = false;
		assertEquals(0, a.comms.postMessage(local(a.comms), new CommsMessage("test.a", 1, null, null), 100, 2, a));
		assertEquals("process 0x0100ABCD 1 test.a", event());
		// Unanswered within 100 ms, the post ends with -7007 and no reply.
		assertEquals("response -7007 2 null", event());
	}

	@Test
	public void postAndSendReachAnotherAppThroughTheDeviceAndBringItsReply() throws Exception {
		Module a = bound("test.a");
		Module b = bound("test.b");
		assertEquals(0, a.comms.postMessage(app("0x0100BEEF"), new CommsMessage("test.b", 41, null, null), 5000, 9, a));
		// Through the device the sender type reads 0x100beef, not the string 0x0100BEEF given to
		// app().
		assertEquals("process 0x100beef 1 test.a", event());
		assertEquals("response 0 9 42", event());

		CommsMessage response = new CommsMessage();
		assertEquals(0, b.comms.sendMessage(app("0x0100BEEF"), new CommsMessage("test.a", 1, null, null), 5000, response));
		assertEquals("process 0x100beef 1 test.b", event());
		assertEquals(2, response.getMessageInt());
		assertEquals("reply", response.getModuleID());
	}

	@Test
	public void devicePostsToAnUnboundModuleUncompletedOrToABadAppAreReported() throws Exception {
		Module a = bound("test.a");
		assertEquals(0, a.comms.postMessage(app("0x0100BEEF"), new CommsMessage("test.nobody", 1, null, null), 5000, 1, a));
		// Through the device the post itself succeeds with result 0, and the -504 comes back as
		// the reply's int.
		assertEquals("response 0 1 -504", event());

		a.answer = false;
		assertEquals(0, a.comms.postMessage(app("0x0100BEEF"), new CommsMessage("test.a", 1, null, null), 300, 2, a));
		assertEquals("process 0x100beef 1 test.a", event());
		assertEquals("response -7007 2 null", event());
		// The timed-out response ID is refused with -504.
		assertEquals(-504, a.comms.complete(a.responseID, new CommsMessage("late", 0, null, null)));

		// The type brew.app is refused by postMessage itself with -2, not through response.
		assertEquals(-2, a.comms.postMessage(app("brew.app"), new CommsMessage("test.a", 1, null, null), 300, 3, a));
	}

	@Test(timeout = 20000)
	public void withoutATargetTypeEachConstructorThrowsAndKeepsNoInstance() throws Exception {
		// A class loader of its own reads the properties again: no target type, no native library
		String targetType = System.clearProperty("mbsa.comms.target.type");
		System.setProperty("mbsa.brewcomms.lib.disable", "true");
		try {
			URL classes = BrewCommsImpl.class.getProtectionDomain().getCodeSource().getLocation();
			// A null parent makes this loader define BrewCommsImpl anew from the classes location,
			// so its static setup reads the changed properties.
			Class brewComms = new URLClassLoader(new URL[] {classes}, null).loadClass(BrewCommsImpl.class.getName());
			// Two tries check that a failed construction leaves nothing that lets the next one
			// succeed.
			for (int i = 0; i < 2; i++) {
				try {
					brewComms.getConstructor().newInstance();
					fail();
				} catch (InvocationTargetException e) {
					// The cause must be a plain Exception, not a subclass or an Error.
					assertEquals(Exception.class, e.getCause().getClass());
				}
			}
			Field javaInstances = brewComms.getDeclaredField("javaInstances");
			javaInstances.setAccessible(true);
			// Neither failed construction was kept in the static javaInstances list.
			assertEquals(0, ((Vector)javaInstances.get(null)).size());
		} finally {
			// Restores the target type so later tests again get the local target.
			System.setProperty("mbsa.comms.target.type", targetType);
			System.clearProperty("mbsa.brewcomms.lib.disable");
		}
	}

	@Test
	public void bindRejectsBadArgumentsAndSecondBinds() throws Exception {
		Module a = bound("test.a");
		Comms other = comms();
		// A blank ID and a null listener both give -502.
		assertEquals(-502, other.bind(" ", a));
		assertEquals(-502, other.bind("test.b", null));
		// The code is -7003 when a bound instance binds again, and -7001 when another instance
		// asks for a taken ID.
		assertEquals(-7003, a.comms.bind("test.b", a));
		assertEquals(-7001, other.bind("test.a", a));
	}

	@Test
	public void disposeFreesTheModuleID() throws Exception {
		// This unbound instance stays open while a.comms is disposed and test.a is bound again.
		comms();
		Module a = bound("test.a");
		a.comms.dispose();
		bound("test.a");
	}
}
