package com.oracle.tuxedo.tjatmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import weblogic.wtc.jatmi.TypedString;

/** Queues and events. */
class QueueEventTest extends HostTestSupport {

	static byte[] corrid(String s) {
		byte[] b = new byte[TPQCTL.TMCORRIDLEN];
		System.arraycopy(s.getBytes(), 0, b, 0, s.length());
		return b;
	}

	public static class QServer extends TuxedoJavaServer {
		public int tpsvrinit() throws TuxException {
			return 0;
		}

		public void tpsvrdone() {
		}

		public void QUEUE(TPSVCINFO info) throws TuxException {
			TuxAppContext c = ctx();
			TPQCTL e1 = new TPQCTL();
			c.tpenqueue("QS", "Q1", e1, new TypedString("first"), 0);
			TPQCTL e2 = new TPQCTL();
			e2.setFlags(TPQCORRID | TPQPRIORITY | TPQREPLYQ);
			e2.setCorrID(corrid("c2"));
			e2.setPriority(70);
			e2.setReplyQueue("RQ");
			e2.setUsrCode(9);
			c.tpenqueue("QS", "Q1", e2, new TypedString("second"), 0);
			c.tpenqueue("QS", "Q1", null, new TypedString("third"), 0);

			TPQCTL d = new TPQCTL();
			d.setFlags(TPQGETBYCORRID);
			d.setCorrID(corrid("c2"));
			TuxATMIReply r = c.tpdequeue("QS", "Q1", d, 0);
			String out = text(r.getReplyBuffer()) + "," + d.getPriority() + "," + d.getReplyQueue() + "," + d.getUsrCode() + ","
				+ java.util.Arrays.equals(e2.getMsgID(), d.getMsgID()) + ",";
			TPQCTL top = new TPQCTL();
			top.setFlags(TPQTOP);
			c.tpenqueue("QS", "Q1", top, new TypedString("zeroth"), 0);
			TPQCTL peek = new TPQCTL();
			peek.setFlags(TPQPEEK);
			out += text(c.tpdequeue("QS", "Q1", peek, 0).getReplyBuffer()) + ",";
			for (int i = 0; i < 3; i++) {
				out += text(c.tpdequeue("QS", "Q1", new TPQCTL(), 0).getReplyBuffer()) + ",";
			}
			TPQCTL empty = new TPQCTL();
			try {
				c.tpdequeue("QS", "Q1", empty, 0);
			} catch (TuxATMITPException ex) {
				out += ex.getTperrno() + "/" + ex.getDiagnostic() + "/" + empty.getDiagnostic() + ",";
			}
			try {
				c.tpenqueue("QS", "", new TPQCTL(), new TypedString("x"), 0);
			} catch (TuxATMITPException ex) {
				out += ex.getTperrno();
			}
			reply(out);
		}

		public void SUBSCRIBE(TPSVCINFO info) throws TuxException {
			TuxAppContext c = ctx();
			long h1 = c.tpsubscribe("ORDER\\..*", null, new TPEVCTL(TPEVSERVICE, "ONEVENT", null, null), 0);
			long h2 = c.tpsubscribe("ORDER\\.NEW", "big.*", new TPEVCTL(TPEVQUEUE, "QS", "EVQ", null), 0);
			String out = "";
			try {
				c.tpsubscribe("ORDER\\..*", null, new TPEVCTL(TPEVSERVICE, "ONEVENT", null, null), 0);
			} catch (TuxATMITPException ex) {
				out += ex.getTperrno() + ",";
			}
			c.tppost("ORDER.NEW", new TypedString("big order"), 0);
			out += c.tpurcode() + ",";
			c.tppost("ORDER.NEW", new TypedString("small order"), 0);
			out += c.tpurcode() + ",";
			c.tppost("OTHER", new TypedString("x"), 0);
			out += c.tpurcode() + ",";
			c.tpunsubscribe(h1, 0);
			c.tpunsubscribe(h2, 0);
			try {
				c.tpunsubscribe(h2, 0);
			} catch (TuxATMITPException ex) {
				out += ex.getTperrno() + ",";
			}
			TPQCTL wait = new TPQCTL();
			wait.setFlags(TPQWAIT);
			out += text(c.tpdequeue("QS", "EVQ", wait, 0).getReplyBuffer());
			for (int i = 0; i < 2; i++) {
				TPQCTL w = new TPQCTL();
				w.setFlags(TPQWAIT);
				out += "," + text(c.tpdequeue("QS", "SEEN", w, 0).getReplyBuffer());
			}
			c.tpnotify(info.getCLIENTID(), new TypedString("note"), 0);
			c.tpbroadcast("SITE1", null, null, new TypedString("hello all"), 0);
			reply(out);
		}

		public void SHORTCORRID(TPSVCINFO info) throws TuxException {
			TuxAppContext c = ctx();
			for (String id : new String[] { "c1", "c2" }) {
				TPQCTL e = new TPQCTL();
				e.setFlags(TPQCORRID);
				e.setCorrID(id.getBytes());
				c.tpenqueue("QS", "Q2", e, new TypedString(id), 0);
			}
			TPQCTL d = new TPQCTL();
			d.setFlags(TPQGETBYCORRID);
			d.setCorrID("c2".getBytes());
			reply(text(c.tpdequeue("QS", "Q2", d, 0).getReplyBuffer()));
		}

		public void NODATA(TPSVCINFO info) throws TuxException {
			TuxAppContext c = ctx();
			c.tppost("NONE", null, 0);
			c.tpnotify(info.getCLIENTID(), null, 0);
			c.tpbroadcast("SITE1", null, null, null, 0);
			reply("sent");
		}

		/** Subscribed service: records what it got in queue SEEN. */
		public void ONEVENT(TPSVCINFO info) throws TuxException {
			ctx().tpenqueue("QS", "SEEN", new TPQCTL(), info.getServiceData(), 0);
			reply("");
		}
	}

	@Test
	void queuesKeepOrderAndSelectByCorrelationId() throws Throwable {
		boot(QServer.class);
		assertEquals("second,70,RQ,9,true,zeroth,zeroth,first,third," + TPEDIAGNOSTIC + "/-11/-11," + TPEINVAL,
			text(call("QUEUE", "").getData()));
	}

	@Test
	void shortCorrelationIdsArePadded() throws Throwable {
		boot(QServer.class);
		assertEquals("c2", text(call("SHORTCORRID", "").getData()));
	}

	@Test
	void postedEventsReachSubscribedServicesAndQueues() throws Throwable {
		boot(QServer.class);
		String out = text(call("SUBSCRIBE", "").getData());
		assertTrue(out.equals(TPEMATCH + ",2,1,0," + TPENOENT + ",big order,big order,small order")
			|| out.equals(TPEMATCH + ",2,1,0," + TPENOENT + ",big order,small order,big order"), out);
		String log = ulog();
		// The host under test writes tpnotify and tpbroadcast lines to the user log, giving the
		// client ID as this process's id followed by three zeros. Tuxedo would instead deliver
		// these as unsolicited messages to the matching clients.
		assertTrue(log.contains("tpnotify to CLIENTID { " + ProcessHandle.current().pid() + " 0 0 0 }: note"), log);
		assertTrue(log.contains("tpbroadcast to lmid=SITE1, usrname=null, cltname=null: hello all"), log);
	}

	@Test
	void postNotifyAndBroadcastTakeNoData() throws Throwable {
		boot(QServer.class);
		assertEquals("sent", text(call("NODATA", "").getData()));
	}
}
