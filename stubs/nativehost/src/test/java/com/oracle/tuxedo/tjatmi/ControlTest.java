/*
 * Each test boots CtlServer, whose tpsvrinit registers the STATS admin command, and drives it
 * through host.call or host.admin. Services such as CONTROL and ADVERTISE run several calls in a
 * row and join their results with commas, so each position in the expected string checks one step.
 * The expected priorities follow from the 50 seen by default: an absolute 80 reaches ECHO as 80,
 * and a relative -20 gives 30. Admin commands are reached only through host.admin, so calling
 * STATS as a service gives TPENOENT.
 */
package com.oracle.tuxedo.tjatmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import weblogic.wtc.jatmi.TypedString;

/**
 * Admin commands, block time, priority and contexts, dynamic advertising, the
 * user log, meta-TCM fields and the message header and bulletin board values.
 */
class ControlTest extends HostTestSupport {

	static final int CACHE_CMD = 197776161;		// FML32 string field
	static final int LONG_FLD = (1 << 25) | 7;	// FML32 long field

	public static class CtlServer extends TuxedoJavaServer {
		public int tpsvrinit() throws TuxException {
			ctx().tpregadmcmd("STATS", CtlServer.class.getName(), "stats", 0);
			return 0;
		}

		public void tpsvrdone() {
		}

		public void stats(TPSVCINFO info) throws TuxException {
			reply("stats of " + in(info));
		}

		public void hidden(TPSVCINFO info) throws TuxException {
			reply("hidden " + info.getServiceName());
		}

		public void ECHO(TPSVCINFO info) throws TuxException {
			reply(in(info) + "@" + ctx().tpgprio());
		}

		public void SLOW(TPSVCINFO info) throws Exception {
			Thread.sleep(1500);
			reply("late");
		}

		public void CONTROL(TPSVCINFO info) throws TuxException {
			TuxAppContext c = ctx();
			c.tpsblktime(5, TPBLK_ALL);
			String r = c.tpgblktime(TPBLK_ALL) + ",";
			c.tpsprio(80, TPABSOLUTE);
			r += text(c.tpcall("ECHO", new TypedString("p"), 0).getReplyBuffer()) + "," + c.tpgprio() + ",";
			try {
				c.tpsprio(101, 0);
			} catch (TuxATMITPException ex) {
				r += ex.getTperrno() + ",";
			}
			c.tpsblktime(300, TPBLK_NEXT | TPBLK_MILLISECOND);
			try {
				c.tpcall("SLOW", new TypedString(""), 0);
			} catch (TuxATMITPException ex) {
				r += ex.getTperrno() + ",";
			}
			r += TuxAppContextUtil.tpgetctxt(0).isSingleContext() + ",";
			TuxAppContextUtil.tpsetctxt(TPCONTEXT.TPCONTEXT_NULL, 0);
			r += TuxAppContextUtil.tpgetctxt(0).isNullContext() + ",";
			try {
				TuxAppContextUtil.getTuxAppContext();
			} catch (TuxATMITPException ex) {
				r += ex.getTperrno() + ",";
			}
			TuxAppContextUtil.tpsetctxt(TPCONTEXT.TPCONTEXT_SINGLE, 0);
			reply(r + (c == ctx()));
		}

		public void PRIO(TPSVCINFO info) throws TuxException {
			ctx().tpsprio(-20, 0);
			reply(text(ctx().tpcall("ECHO", new TypedString("p"), 0).getReplyBuffer()));
		}

		/** A thread of the application joins with tpappthrinit, calls a service, and leaves. */
		public void THREAD(TPSVCINFO info) throws Exception {
			String[] out = new String[1];
			Thread t = new Thread(() -> {
				try {
					TuxAppContextUtil.tpappthrinit(new TPINIT());
					out[0] = text(TuxAppContextUtil.getTuxAppContext().tpcall("ECHO", new TypedString("t"), 0).getReplyBuffer());
					TuxAppContextUtil.tpappthrterm();
					TuxAppContextUtil.getTuxAppContext();
				} catch (TuxATMITPException ex) {
					out[0] += "," + ex.getTperrno();
				}
			});
			t.start();
			t.join();
			reply(out[0]);
		}

		public void ADVERTISE(TPSVCINFO info) throws TuxException {
			TuxAppContext c = ctx();
			String r;
			if ("add".equals(in(info))) {
				r = String.valueOf(c.tpadvertise("NEWSVC", CtlServer.class.getName(), "hidden", 0));
				try {
					c.tpadvertise(".DOT", CtlServer.class.getName(), "hidden", 0);
				} catch (TuxATMITPException ex) {
					r += "," + ex.getTperrno();
				}
				try {
					c.tpadvertise("NEWSVC", CtlServer.class.getName(), "ECHO", 0);
				} catch (TuxATMITPException ex) {
					r += "," + ex.getTperrno();
				}
				c.tpregadmcmd("HIDE", CtlServer.class.getName(), "hidden", 0);
			} else {
				r = c.tpunadvertise("NEWSVC", 0) + "," + c.tpunregadmcmd("HIDE", 0);
			}
			reply(r);
		}

		public void LOG(TPSVCINFO info) throws TuxException {
			ctx().userlog("user line %d", 42);
			TuxATMITrace.userLog(TuxATMITrace.TUXJ_CAT, 132, "arg1", "arg2");
			reply("");
		}

		public void META(TPSVCINFO info) throws TuxException {
			reply(TuxMetaTcmUtil.getFldFromMetaTcm(CACHE_CMD, 0) + "," + TuxMetaTcmUtil.getFldFromMetaTcm(CACHE_CMD, 1) + ","
				+ TuxMetaTcmUtil.getFldFromMetaTcm(CACHE_CMD, 2) + "," + TuxMetaTcmUtil.getFldFromMetaTcm(LONG_FLD, 0) + ","
				+ TuxMetaTcmUtil.getFldFromMetaTcm(LONG_FLD, 1));
		}

		public void HEADER(TPSVCINFO info) throws TuxException {
			reply(TuxATMItmmsg.getMhdrFlags() + "," + TuxATMItmbbp.getBBPoptions() + "," + TuxATMItmbbp.getBBPsectype());
		}
	}

	@Test
	void adminCommandRegisteredByTheServerRuns() throws Throwable {
		boot(CtlServer.class);
		NativeHost.Reply r = host.admin("STATS", new TypedString("x"));
		assertEquals(0, r.getTperrno());
		assertEquals("stats of x", text(r.getData()));
		assertEquals(TPENOENT, host.admin("NOCMD", null).getTperrno());
		assertEquals(TPENOENT, call("STATS", "x").getTperrno());
	}

	@Test
	void blockTimePriorityAndContextsPerThread() throws Throwable {
		boot(CtlServer.class);
		assertEquals("5,p@80,80," + TPEINVAL + "," + TPETIME + ",true,true," + TPEPROTO + ",true",
			text(call("CONTROL", "").getData()));
		assertEquals("t@50," + TPEPROTO, text(call("THREAD", "").getData()));
	}

	@Test
	void negativeRelativePriorityLowersTheNextRequest() throws Throwable {
		boot(CtlServer.class);
		assertEquals("p@30", text(call("PRIO", "").getData()));
	}

	@Test
	void servicesAndAdminCommandsAdvertisedAtRunTime() throws Throwable {
		boot(CtlServer.class);
		assertEquals("0," + TPEINVAL + "," + TPEMATCH, text(call("ADVERTISE", "add").getData()));
		assertEquals("hidden NEWSVC", text(call("NEWSVC", "").getData()));
		assertEquals("hidden HIDE", text(host.admin("HIDE", null).getData()));
		assertEquals("0,0", text(call("ADVERTISE", "remove").getData()));
		assertEquals(TPENOENT, call("NEWSVC", "").getTperrno());
		assertEquals(TPENOENT, host.admin("HIDE", null).getTperrno());
	}

	@Test
	void userLogGetsServerAndCatalogueLines() throws Throwable {
		boot(CtlServer.class);
		call("LOG", "");
		String log = ulog();
		assertTrue(log.contains("user line 42"), log);
		assertTrue(log.contains("CATALOG(56):132: arg1 arg2"), log);
	}

	@Test
	void metaTcmFieldsOfTheRequestAreReadByType() throws Throwable {
		boot(CtlServer.class);
		Map<Integer, List<Object>> meta = new HashMap<Integer, List<Object>>();
		meta.put(CACHE_CMD, new ArrayList<Object>(Arrays.asList("PUT", "GET")));
		meta.put(LONG_FLD, new ArrayList<Object>(Arrays.asList("12")));
		assertEquals("PUT,GET,null,12,null", text(host.call("META", new TypedString(""), 0, meta).getData()));
		assertEquals("null,null,null,null,null", text(call("META", "").getData()));
	}

	@Test
	void messageHeaderFlagsAndBulletinBoardValues() throws Throwable {
		boot(CtlServer.class, "bb.options=0x21", "bb.sectype=2");
		assertEquals(TPNOTRAN + ",33,2", text(host.call("HEADER", new TypedString(""), TPNOTRAN, null).getData()));
	}
}
