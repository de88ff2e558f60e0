/*
 * Checks queue and conversational calls made through the adapter against a RemoteDomain listening
 * on its own port. Setup writes a config whose single ON_DEMAND session imports QSPACE and CONV,
 * starts the host from it and opens one connection that both tests share. Teardown closes
 * connection, host and remote domain in that order.
 */
package com.oracle.tuxedo.adapter.tdom;

import static com.oracle.tuxedo.adapter.AdapterTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.tuxedo.adapter.TDomainContext;
import com.oracle.tuxedo.adapter.cci.TuxedoInteraction;
import com.oracle.tuxedo.adapter.cci.TuxedoJCAConnection;
import com.oracle.tuxedo.jcahost.JcaHost;
import com.oracle.tuxedo.remotedomain.RemoteDomain;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weblogic.wtc.jatmi.Conversation;
import weblogic.wtc.jatmi.DequeueReply;
import weblogic.wtc.jatmi.EnqueueRequest;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPReplyException;
import weblogic.wtc.jatmi.TypedString;

/**
 * Queues and conversations of a remote domain (the stand-in RemoteDomain with queue space QSPACE
 * and conversational service CONV) through the adapter in the host.
 */
class QueuesConversationsTest
{
	/**
	 * Flag and event values the tests pass in or compare with the adapter's results, kept here as
	 * plain ints.
	 */
	private static final int TPSENDONLY = 0x800, TPRECVONLY = 0x1000;
	private static final int TPEV_DISCONIMM = 0x01, TPEV_SVCSUCC = 0x08, TPEV_SENDONLY = 0x20;
	/**
	 * Diagnostic expected, together with TPEDIAGNOSTIC, when tpdequeue finds the queue empty.
	 */
	private static final int QMENOMSG = -11;

	private static RemoteDomain remote;
	private static JcaHost host;
	private static TuxedoJCAConnection con;

	@BeforeAll
	static void start() throws Exception
	{
		remote = new RemoteDomain("DOMR", "QSPACE", "CONV");
		File dir = tempDir("qctest");
		// The remote access point takes the RemoteDomain's port, so the RemoteDomain must exist
		// before the config is written.
		File config = config(dir, "a.xml", lap("LA", "DOMA", freePort()), rap("RR", "DOMR", remote.getPort()),
			profile("p", "ON_DEMAND", el("Security", "NONE")), session("s", "LA", "RR", "p"), imp("QSPACE", "s"), imp("CONV", "s"));
		host = startHost(SERVER, dir, props("Dmconfig", config.getPath()));
		con = (TuxedoJCAConnection) host.connectionFactory().getConnection();
	}

	@AfterAll
	static void stop() throws Exception
	{
		// Each null check lets teardown run when setup stopped part way.
		if (con != null)
			con.close();
		if (host != null)
			host.stop();
		if (remote != null)
			remote.close();
	}

	/** Enqueue and dequeue: by correlation id, then the first; an empty queue gives QMENOMSG. */
	@Test
	void enqueueDequeue() throws Exception
	{
		TuxedoInteraction i = (TuxedoInteraction) con.createInteraction();
		byte[] first = i.tpenqueue("QSPACE", "Q1", new EnqueueRequest("c1".getBytes()), new TypedString("first"), 0);
		i.tpenqueue("QSPACE", "Q1", new EnqueueRequest("c2".getBytes()), new TypedString("second"), 0);

		// Dequeue by correlation id c2 takes the second message although the first was enqueued
		// earlier; the plain dequeue after it then gets the first.
		DequeueReply r = i.tpdequeue("QSPACE", "Q1", null, "c2".getBytes(), false, false, 0);
		assertEquals("second", r.getReplyBuffer().toString());
		assertArrayEquals("c2".getBytes(), r.getCorrid());
		r = i.tpdequeue("QSPACE", "Q1", 0);
		assertEquals("first", r.getReplyBuffer().toString());
		assertArrayEquals(first, r.getMsgid());

		TPException e = assertThrows(TPException.class, () -> i.tpdequeue("QSPACE", "Q1", 0));
		assertEquals(TPException.TPEDIAGNOSTIC, e.gettperrno());
		assertEquals(QMENOMSG, e.getdiagnostic());
	}

	/** A conversation in turns ended by the service, and one the service disconnects. */
	@Test
	void conversation() throws Exception
	{
		TDomainContext ctx = con.getTDomainContext();
		// Opened in send mode; sending with TPRECVONLY hands the turn to CONV, whose answer
		// arrives as a TPReplyException carrying the event and the buffer.
		Conversation c = ctx.tpconnect("CONV", new TypedString("hello"), TPSENDONLY);
		c.tpsend(new TypedString("world"), TPRECVONLY);
		TPReplyException ev = assertThrows(TPReplyException.class, () -> c.tprecv(0));
		assertEquals(TPEV_SENDONLY, ev.getrevent());
		assertEquals("HELLO WORLD", ev.getExceptionReply().getReplyBuffer().toString());
		c.tpsend(new TypedString("bye"), TPRECVONLY);
		ev = assertThrows(TPReplyException.class, () -> c.tprecv(0));
		assertEquals(TPEV_SVCSUCC, ev.getrevent());
		assertEquals("BYE", ev.getExceptionReply().getReplyBuffer().toString());

		// Connecting in receive mode with hangup makes CONV disconnect, after which the descriptor
		// is invalid and tpsend fails with TPEBADDESC.
		Conversation d = ctx.tpconnect("CONV", new TypedString("hangup"), TPRECVONLY);
		assertEquals(TPEV_DISCONIMM, assertThrows(TPReplyException.class, () -> d.tprecv(0)).getrevent());
		assertEquals(TPException.TPEBADDESC, assertThrows(TPException.class, () -> d.tpsend(new TypedString("x"), 0)).gettperrno());
	}
}
