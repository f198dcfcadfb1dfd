/*
 * Checks CoreImpl directly: getInstance maps an ID to a new object of its class or gives null, and
 * the process methods run this class's listener methods on pool threads. Each listener call
 * records the thread name and its arguments in calls. The expected strings therefore show both the
 * thread each kind runs on and that the values pass unchanged. Each test gets a new core, disposed
 * afterwards.
 */
package com.zalnoren.mbsa.impl.core;

import static org.junit.Assert.*;

import com.zalnoren.mbsa.comms.CommsListener;
import com.zalnoren.mbsa.comms.CommsMessage;
import com.zalnoren.mbsa.comms.PostListener;
import com.zalnoren.mbsa.core.Base;
import com.zalnoren.mbsa.impl.runtimecontroller.RuntimeControllerImpl;
import com.zalnoren.mbsa.impl.targetmanager.brew.BrewTargetManagerImpl;
import com.zalnoren.mbsa.runtimecontroller.RuntimeCallback;
import com.zalnoren.mbsa.targetmanager.TargetID;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class CoreImplTest
	implements CommsListener, PostListener, RuntimeCallback
{
	CoreImpl core = new CoreImpl();
	LinkedBlockingQueue calls = new LinkedBlockingQueue();

	@After
	public void dispose()
	{
		core.dispose();
	}

	@Test
	public void getInstanceCreatesMappedClass() throws Exception
	{
		// Spaces around the ID are trimmed, and each call gives a new instance.
		Base base = core.getInstance(" com.zalnoren.mbsa.targetmanager.comms.brew ");
		assertTrue(base instanceof BrewTargetManagerImpl);
		assertNotSame(base, core.getInstance("com.zalnoren.mbsa.targetmanager.comms.brew"));
		assertTrue(core.getInstance("com.zalnoren.mbsa.rtc.comms") instanceof RuntimeControllerImpl);
	}

	@Test
	public void getInstanceGivesNullForUnknownBlankAndUnusableClasses() throws Exception
	{
		// instancesMap can be filled directly; an unknown class and a class that does not
		// implement Base both come back as null, not as an exception.
		core.instancesMap.put("test.missing", "com.zalnoren.mbsa.NoSuchClass");
		core.instancesMap.put("test.notbase", "java.lang.String");
		assertNull(core.getInstance("com.zalnoren.mbsa.unknown"));
		assertNull(core.getInstance("  "));
		assertNull(core.getInstance("test.missing"));
		assertNull(core.getInstance("test.notbase"));
	}

	@Test
	public void listenersRunOnPoolThreadsWithTheGivenValues() throws Exception
	{
		TargetID target = new TargetID("t", 2);
		CommsMessage msg = new CommsMessage("m", 7, null, null);
		core.processCommsListener(this, target, msg, 5);
		// The job runs on a thread named [mBSA][CommsListener], which begins the recorded string.
		assertEquals("[mBSA][CommsListener] process " + target + msg + 5, calls.poll(5, TimeUnit.SECONDS));
		core.processPostListener(this, -7007, target, 9, msg);
		assertEquals("[mBSA][PostListener] response -7007" + target + 9 + msg, calls.poll(5, TimeUnit.SECONDS));
		core.processRuntimeCallback(this, 3, 4, target);
		// Action 3 and status 4 are joined with no separator, hence 34.
		assertEquals("[mBSA][RuntimeCallback] callback 34" + target, calls.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void queueCallsProcessIdleWhenNothingCame() throws Exception
	{
		CoreImpl idle = new CoreImpl()
		{
			protected void processIdle()
			{
				calls.add("idle");
			}
		};
		// The core calls processIdle on its own once built, with no event sent.
		assertEquals("idle", calls.poll(5, TimeUnit.SECONDS));
		idle.dispose();
		// A second dispose must not fail.
		idle.dispose();
	}

	public void process(TargetID iTargetID, CommsMessage iMessage, int iResponseID)
	{
		calls.add(Thread.currentThread().getName() + " process " + iTargetID + iMessage + iResponseID);
	}

	public void response(int iRes, TargetID iDestTargetID, int iMessageID, CommsMessage iResponse)
	{
		calls.add(Thread.currentThread().getName() + " response " + iRes + iDestTargetID + iMessageID + iResponse);
	}

	public void callback(int iAction, int iStatus, TargetID iTargetID)
	{
		calls.add(Thread.currentThread().getName() + " callback " + iAction + iStatus + iTargetID);
	}
}
