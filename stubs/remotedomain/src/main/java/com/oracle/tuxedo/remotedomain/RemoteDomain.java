/*
 * Stand-in for a remote transaction-processing domain that offers a queue space and a
 * conversational service, which no registry serves and for which the adapter has no serving side.
 * It listens on a port of this machine (localhost), takes the adapter's connection, answers the
 * handshake without security or link-level encryption and then speaks the session messages of
 * the adapter's dsession (see its class comment) through the library stand-in's tfmh:
 * - enqueue/dequeue on in-memory queues of its one queue space (dequeue by message id or
 *   correlation id, peek, wait for a message up to ten seconds; none: TPEDIAGNOSTIC with QMENOMSG);
 * - one conversational service: it gathers the STRING messages sent to it and, when it gets
 *   control, sends them back upper-cased with control; "bye" ends the service with success
 *   (data "BYE"), "hangup" disconnects it.
 */
package com.oracle.tuxedo.remotedomain;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import weblogic.wtc.jatmi.TdomTcb;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedString;
import weblogic.wtc.jatmi.UserTcb;
import weblogic.wtc.jatmi.tcm;
import weblogic.wtc.jatmi.tfmh;

public class RemoteDomain
{
	private static final int OP_REPLY = 2, OP_FAIL = 3, OP_ENQUEUE = 4, OP_DEQUEUE = 5;
	private static final int OP_INIT = 14, OP_INIT_RPLY = 15;
	private static final int OP_CONNECT = 25, OP_CONV_SEND = 26, OP_CONV_DISCON = 27, OP_CONV_END = 28;
	private static final int TPRECVONLY = 0x1000;
	private static final int TPENOENT = 6, TPEDIAGNOSTIC = 24, QMENOMSG = -11;
	private static final long DEQUEUE_WAIT = 10000;

	private final String domainId;
	private final String qspace;
	private final String convService;
	private final ServerSocket server;
	private final HashMap<String, LinkedList<Object[]>> queues = new HashMap<String, LinkedList<Object[]>>();
	private int msgids = 0;

	/** Listens on a free port of localhost for the adapter's connection. */
	public RemoteDomain(String domainId, String qspace, String convService) throws IOException
	{
		this.domainId = domainId;
		this.qspace = qspace;
		this.convService = convService;
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::accept, "remotedomain " + domainId);
		t.setDaemon(true);
		t.start();
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public void close() throws IOException
	{
		server.close();
	}

	private void accept()
	{
		while (!server.isClosed())
		{
			try
			{
				Socket s = server.accept();
				Thread t = new Thread(() -> session(s), "remotedomain session");
				t.setDaemon(true);
				t.start();
			}
			catch (IOException ioe)
			{
				return;
			}
		}
	}

	/** One connection: the handshake, then the messages until the adapter closes it. */
	private void session(Socket s)
	{
		HashMap<Integer, ArrayList<String>> convs = new HashMap<Integer, ArrayList<String>>();
		try
		{
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			tfmh init = new tfmh(1);
			if (init.read_dom_65_tfmh(in, 10) != 0 || ((TdomTcb) init.tdom.body).get_opcode() != OP_INIT)
				throw new IOException("no init message");
			TdomTcb rply = new TdomTcb(OP_INIT_RPLY, ((TdomTcb) init.tdom.body).get_reqid(), 0, null);
			rply.set_lle_flags(1);
			init.tdom = new tcm(tcm.TDOM, rply);
			init.user = null;
			init.write_dom_65_tfmh(out, domainId, 10, Integer.MAX_VALUE);
			for (;;)
			{
				tfmh m = new tfmh(1);
				if (m.read_tfmh(in) != 0)
					throw new IOException("bad message");
				TdomTcb tdom = (TdomTcb) m.tdom.body;
				switch (tdom.get_opcode())
				{
					case OP_ENQUEUE:
						enqueue(out, tdom, data(m));
						break;
					case OP_DEQUEUE:
						Thread t = new Thread(() -> dequeue(out, tdom), "remotedomain dequeue");
						t.setDaemon(true);
						t.start();
						break;
					case OP_CONNECT:
						if (!convService.equals(tdom.get_service()))
						{
							send(out, answer(OP_CONV_END, tdom.get_reqid(), TPENOENT), null);
							break;
						}
						convs.put(tdom.get_reqid(), new ArrayList<String>());
						converse(out, convs, tdom, data(m));
						break;
					case OP_CONV_SEND:
						converse(out, convs, tdom, data(m));
						break;
					case OP_CONV_DISCON:
						convs.remove(tdom.get_reqid());
						break;
					default:
						break;
				}
			}
		}
		catch (IOException ioe)
		{
			try
			{
				s.close();
			}
			catch (IOException ignore)
			{
			}
		}
	}

	private static TypedBuffer data(tfmh m)
	{
		return (m.user == null) ? null : ((UserTcb) m.user.body).user_data;
	}

	private static TdomTcb answer(int opcode, int reqid, int diagnostic)
	{
		TdomTcb t = new TdomTcb(opcode, reqid, 0, null);
		t.set_diagnostic(diagnostic);
		return t;
	}

	private static void send(DataOutputStream out, TdomTcb tdom, TypedBuffer data) throws IOException
	{
		tfmh m = new tfmh(1);
		m.tdom = new tcm(tcm.TDOM, tdom);
		if (data != null)
			m.user = new tcm(tcm.USER, new UserTcb(data));
		synchronized (out)
		{
			m.write_tfmh(out, Integer.MAX_VALUE);
		}
	}

	private void enqueue(DataOutputStream out, TdomTcb tdom, TypedBuffer data) throws IOException
	{
		if (!qspace.equals(tdom.get_service()))
		{
			send(out, answer(OP_FAIL, tdom.get_reqid(), TPENOENT), null);
			return;
		}
		byte[] msgid;
		synchronized (queues)
		{
			msgid = ("msg" + (++msgids)).getBytes();
			queues.computeIfAbsent(tdom.get_qname(), k -> new LinkedList<Object[]>())
				.add(new Object[] { data, msgid, tdom.get_corrid() });
			queues.notifyAll();
		}
		TdomTcb r = answer(OP_REPLY, tdom.get_reqid(), 0);
		r.set_msgid(msgid);
		send(out, r, null);
	}

	/** Takes the wanted message (info 1 = wait for it, 2 = leave it there). */
	private void dequeue(DataOutputStream out, TdomTcb tdom)
	{
		Object[] found = null;
		try
		{
			if (!qspace.equals(tdom.get_service()))
			{
				send(out, answer(OP_FAIL, tdom.get_reqid(), TPENOENT), null);
				return;
			}
			long end = System.currentTimeMillis() + DEQUEUE_WAIT;
			synchronized (queues)
			{
				for (;;)
				{
					LinkedList<Object[]> q = queues.get(tdom.get_qname());
					for (Iterator<Object[]> it = (q == null) ? null : q.iterator(); it != null && it.hasNext();)
					{
						Object[] e = it.next();
						if ((tdom.get_msgid() == null || Arrays.equals(tdom.get_msgid(), (byte[]) e[1]))
							&& (tdom.get_corrid() == null || Arrays.equals(tdom.get_corrid(), (byte[]) e[2])))
						{
							found = e;
							if ((tdom.get_info() & 2) == 0)
								it.remove();
							break;
						}
					}
					long left = end - System.currentTimeMillis();
					if (found != null || (tdom.get_info() & 1) == 0 || left <= 0)
						break;
					queues.wait(left);
				}
			}
			if (found == null)
			{
				TdomTcb r = answer(OP_FAIL, tdom.get_reqid(), TPEDIAGNOSTIC);
				r.set_errdetail(QMENOMSG);
				send(out, r, null);
				return;
			}
			TdomTcb r = answer(OP_REPLY, tdom.get_reqid(), 0);
			r.set_msgid((byte[]) found[1]);
			r.set_corrid((byte[]) found[2]);
			send(out, r, (TypedBuffer) found[0]);
		}
		catch (IOException | InterruptedException e)
		{
			// the connection has gone: nothing to answer
		}
	}

	/** The conversational service: gathers what it is sent and answers when it gets control. */
	private void converse(DataOutputStream out, HashMap<Integer, ArrayList<String>> convs, TdomTcb tdom,
		TypedBuffer data) throws IOException
	{
		int cd = tdom.get_reqid();
		ArrayList<String> got = convs.get(cd);
		if (got == null)
			return;
		if (data != null)
			got.add(data.toString());
		if ((tdom.get_flags() & TPRECVONLY) == 0)
			return;
		if (got.contains("bye"))
		{
			convs.remove(cd);
			send(out, answer(OP_CONV_END, cd, 0), new TypedString("BYE"));
		}
		else if (got.contains("hangup"))
		{
			convs.remove(cd);
			send(out, answer(OP_CONV_DISCON, cd, 0), null);
		}
		else
		{
			TdomTcb r = new TdomTcb(OP_CONV_SEND, cd, TPRECVONLY, null);
			send(out, r, new TypedString(String.join(" ", got).toUpperCase()));
			got.clear();
		}
	}
}
