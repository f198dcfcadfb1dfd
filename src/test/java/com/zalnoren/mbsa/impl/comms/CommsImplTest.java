/*
 * Drives CommsImpl through the shared core: modules bound in this process send, post and complete
 * messages to one another. Each listener call is turned into a string in events, which the test
 * thread reads with a 5 second wait. Every Comms made by comms() is disposed after each test,
 * which frees its module ID for the next test.
 */
package com.zalnoren.mbsa.impl.comms;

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
import com.zalnoren.mbsa.utils.Errors;

import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * CommsImpl with the stand-in mbsaj.lib, where every message goes to a module of this process.
 */
public class CommsImplTest
{
	static CoreImpl core = new CoreImpl();
	static TargetInfo node = new TargetInfo(new TargetID(Comms.MBSA_TARGET_TYPE, Comms.MBSA_INSTANCE_NUMBER), new Address());
	Vector instances = new Vector();
	/**
	 * Listener calls come on pool threads; poll returns null after 5 seconds, so a missing call
	 * fails an assertEquals instead of hanging.
	 */
	LinkedBlockingQueue events = new LinkedBlockingQueue();

	/** Records what it gets and answers with the message's int plus one and its data, unless told not to */
	class Module
		implements CommsListener, PostListener
	{
		Comms comms;
		boolean answer = true;
		int responseID;

		public void process(TargetID iTargetID, CommsMessage iMessage, int iResponseID)
		{
			// Kept so a test can call complete again after the message timed out.
			responseID = iResponseID;
			events.add("process " + iTargetID.getTargetType() + " " + iTargetID.getInstanceNumber() + " " + iMessage.getModuleID());
			if (answer)
			{
				// The module itself goes in as the protocol-specific object, which lets a test
				// check that the sender gets it back.
				comms.complete(iResponseID, new CommsMessage("reply", iMessage.getMessageInt() + 1, iMessage.getDataBuffer(), this));
			}
		}

		public void response(int iRes, TargetID iDestTargetID, int iMessageID, CommsMessage iResponse)
		{
			events.add("response " + iRes + " " + iMessageID + " " + (iResponse == null ? null : iResponse.getMessageInt()));
		}
	}

	Comms comms() throws Exception
	{
		Comms comms = (Comms)core.getInstance(Comms.ID_ICOMMS);
		instances.addElement(comms);
		return comms;
	}

	Module bound(String iModuleID) throws Exception
	{
		Module module = new Module();
		module.comms = comms();
		assertEquals(0, module.comms.bind(iModuleID, module));
		return module;
	}

	Object event() throws Exception
	{
		return events.poll(5, TimeUnit.SECONDS);
	}

	@After
	public void dispose()
	{
		// bindAndSendErrors disposes a.comms itself, so here dispose runs a second time on that
		// instance.
		for (int i = 0; i < instances.size(); i++)
		{
			((Comms)instances.elementAt(i)).dispose();
		}
	}

	@Test
	public void sendAndPostBringTheReplyOfTheOtherModule() throws Exception
	{
		Module a = bound("test.a");
		Module b = bound("test.b");
		byte[] data = { 1, 2 };
		CommsMessage response = new CommsMessage();
		assertEquals(0, a.comms.sendMessage(node, new CommsMessage("test.b", 41, data, null), 5000, response));
		assertEquals("process " + Comms.MBSA_TARGET_TYPE + " 1 test.a", event());
		assertEquals("reply", response.getModuleID());
		assertEquals(42, response.getMessageInt());
		assertArrayEquals(data, response.getDataBuffer());
		// Equal bytes in a different array: the reply's buffer is a copy.
		assertNotSame(data, response.getDataBuffer());
		assertSame(b, response.getProtocolSpecificObject());

		assertEquals(0, b.comms.postMessage(node, new CommsMessage("test.a", 1, null, null), 5000, 9, b));
		assertEquals("process " + Comms.MBSA_TARGET_TYPE + " 1 test.b", event());
		// Result 0, message ID 9, and the reply's int, 1 plus 1.
		assertEquals("response 0 9 2", event());
	}

	@Test
	public void uncompletedMessagesTimeOutAndLateCompletesAreNotFound() throws Exception
	{
		Module a = bound("test.a");
		a.answer = false;
		// a sends to itself but does not answer, so sendMessage waits 200 ms and returns the
		// timeout code.
		assertEquals(Comms.ERR_COMMS_TIMEOUTED, a.comms.sendMessage(node, new CommsMessage("test.a", 1, null, null), 200, new CommsMessage()));
		assertEquals("process " + Comms.MBSA_TARGET_TYPE + " 1 test.a", event());
		// Once the message has timed out, its response ID is gone.
		assertEquals(Errors.ERR_NOT_FOUND, a.comms.complete(a.responseID, null));

		assertEquals(0, a.comms.postMessage(node, new CommsMessage("test.a", 1, null, null), 200, 3, a));
		assertEquals("process " + Comms.MBSA_TARGET_TYPE + " 1 test.a", event());
		// postMessage returns 0 at once; the timeout arrives later through response, with the
		// given ID 3 and no reply.
		assertEquals("response " + Comms.ERR_COMMS_TIMEOUTED + " 3 null", event());
		assertEquals(Errors.ERR_NOT_FOUND, a.comms.complete(a.responseID, null));
		assertEquals(Errors.ERR_NOT_FOUND, a.comms.complete(-1, null));
	}

	@Test
	public void bindAndSendErrors() throws Exception
	{
		Module a = bound("test.a");
		Comms other = comms();
		// other has no bound module, so it cannot post.
		assertEquals(Comms.ERR_COMMS_MODULE_NOT_BIND, other.postMessage(node, new CommsMessage("test.a", 1, null, null), 0, 1, a));
		assertEquals(Errors.ERR_NOT_FOUND, a.comms.sendMessage(node, new CommsMessage("test.nobody", 1, null, null), 0, new CommsMessage()));
		assertEquals(Errors.ERR_INVALID_ARG, other.bind(" ", a));
		assertEquals(Comms.ERR_COMMS_INVALID_LISTENER, other.bind("test.b", null));
		assertEquals(Comms.ERR_COMMS_INSTANCE_ALREADY_BIND, a.comms.bind("test.b", a));
		assertEquals(Comms.ERR_COMMS_MODULE_ALREADY_BIND, other.bind("test.a", a));
		a.comms.dispose();
		// Disposing a frees test.a; the failed binds above left other unbound, so it may now take
		// that ID.
		assertEquals(0, other.bind("test.a", a));
	}

	@Test
	public void getTargetIDKnowsOnlyTcp() throws Exception
	{
		Comms comms = comms();
		TargetID targetID = new TargetID();
		assertEquals(0, comms.getTargetID(TCPTransport.ID_ITCPTRANSPORT, targetID));
		assertEquals(Comms.MBSA_TARGET_TYPE, targetID.getTargetType());
		assertEquals(Comms.MBSA_INSTANCE_NUMBER, targetID.getInstanceNumber());
		// Any transport ID but TCP is refused.
		assertEquals(Comms.ERR_COMMS_TRANSPORT_UNKNOWN, comms.getTargetID("com.zalnoren.mbsa.transport.usb", targetID));
	}
}
