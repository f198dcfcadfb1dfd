/*
 * Runs a request and reply between two modules of one process, then registers a target and lists
 * all targets. The core makes every service object. The server's listener answers each message
 * through complete, using the response ID it was given. The client's sendMessage blocks for up to
 * 5000 ms until that reply fills the message passed in. Everything made is disposed before the
 * core.
 */
import com.zalnoren.mbsa.comms.Comms;
import com.zalnoren.mbsa.comms.CommsListener;
import com.zalnoren.mbsa.comms.CommsMessage;
import com.zalnoren.mbsa.impl.core.CoreImpl;
import com.zalnoren.mbsa.targetmanager.TargetID;
import com.zalnoren.mbsa.targetmanager.TargetInfo;
import com.zalnoren.mbsa.targetmanager.TargetIterator;
import com.zalnoren.mbsa.targetmanager.TargetManager;
import com.zalnoren.mbsa.transport.Address;
import com.zalnoren.mbsa.transport.TCPTransport;

/**
 * One module answers another's sendMessage, then a target is registered and listed. After the
 * build: java -cp target/classes -Djava.library.path=target/native example/Example.java
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		CoreImpl core = new CoreImpl();
		final Comms server = (Comms)core.getInstance(Comms.ID_ICOMMS);
		Comms client = (Comms)core.getInstance(Comms.ID_ICOMMS);
		server.bind("example.server", new CommsListener()
		{
			public void process(TargetID iTargetID, CommsMessage iMessage, int iResponseID)
			{
				// With 21 sent, the reply carries 42 and the bytes of pong.
				server.complete(iResponseID, new CommsMessage("example.server", iMessage.getMessageInt() * 2, "pong".getBytes(), null));
			}
		});
		client.bind("example.client", new CommsListener()
		{
			public void process(TargetID iTargetID, CommsMessage iMessage, int iResponseID)
			{
			}
		});
		TargetID node = new TargetID();
		// Fills node with the local target for the TCP transport; its return code is not checked.
		client.getTargetID(TCPTransport.ID_ITCPTRANSPORT, node);
		CommsMessage reply = new CommsMessage();
		int res = client.sendMessage(new TargetInfo(node, new Address()), new CommsMessage("example.server", 21, "ping".getBytes(), null), 5000, reply);
		System.out.println("sendMessage: " + res + ", reply " + reply.getMessageInt() + " " + new String(reply.getDataBuffer()) + " from " + reply.getModuleID());

		TargetManager manager = (TargetManager)core.getInstance(TargetManager.ID_ITARGETMANAGER_COMMS);
		TargetInfo info = new TargetInfo();
		manager.registerTarget("example.device", new Address(TCPTransport.ID_ITCPTRANSPORT, "localhost:5000"), info);
		TargetIterator[] iterator = new TargetIterator[1];
		manager.listTargets(iterator);
		// The same info is refilled for each target; the loop ends on the first nonzero code,
		// ERR_NO_MORE_FOUND after the last target.
		while (iterator[0].next(info) == 0)
		{
			System.out.println("target: " + info.getTargetID().getTargetType() + " " + info.getTargetID().getInstanceNumber() + " at " + info.getAddress().getData());
		}
		manager.dispose();
		client.dispose();
		server.dispose();
		core.dispose();
	}
}
