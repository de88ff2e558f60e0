/*
 * Each test boots CallServer through HostTestSupport, sends one STRING request through the host
 * and compares the reply text, user return code or tperrno. Services that call others (tpcall,
 * tpacall, tpforward) pack their results into one reply string, so a single assertion checks
 * several steps: for example, ASYNC yields "Btrue" + "Atrue" + TPEBADDESC once cd3 is cancelled.
 */
package com.oracle.tuxedo.tjatmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import weblogic.wtc.jatmi.TypedString;

/** Request dispatch and the call jobs: tpcall, tpacall/tpgetrply/tpcancel, tpreturn/tpforward. */
class CallTest extends HostTestSupport {

	public static class CallServer extends TuxedoJavaServer {
		public int tpsvrinit() throws TuxException {
			return 0;
		}

		public void tpsvrdone() {
		}

		public void ECHO(TPSVCINFO info) throws TuxException {
			ctx().tpreturn(TPSUCCESS, 7, new TypedString(in(info).toUpperCase()), 0);
		}

		public void INFO(TPSVCINFO info) throws TuxException {
			reply(info.getServiceName() + "|" + info.getServiceData().getType() + "|" + info.getAppKey() + "|"
				+ (info.getClientID()[0] == ProcessHandle.current().pid()));
		}

		public void CALL(TPSVCINFO info) throws TuxException {
			TuxATMIReply r = ctx().tpcall("ECHO", info.getServiceData(), 0);
			reply(text(r.getReplyBuffer()) + "/" + r.gettpurcode() + "/" + ctx().tpurcode());
		}

		public void ASYNC(TPSVCINFO info) throws TuxException {
			TuxAppContext c = ctx();
			int cd1 = c.tpacall("ECHO", new TypedString("a"), 0);
			int cd2 = c.tpacall("ECHO", new TypedString("b"), 0);
			int cd3 = c.tpacall("ECHO", new TypedString("c"), 0);
			c.tpcancel(cd3);
			TuxATMIReply r2 = c.tpgetrply(cd2, 0);
			TuxATMIReply any = c.tpgetrply(0, TPGETANY);
			String bad;
			try {
				c.tpgetrply(cd3, 0);
				bad = "none";
			} catch (TuxATMITPException ex) {
				bad = String.valueOf(ex.getTperrno());
			}
			reply(text(r2.getReplyBuffer()) + (r2.getCd() == cd2) + text(any.getReplyBuffer()) + (any.getCd() == cd1) + bad);
		}

		public void FWD(TPSVCINFO info) throws TuxException {
			ctx().tpforward("ECHO", new TypedString(in(info) + "!"), 0);
		}

		public void FAIL(TPSVCINFO info) throws TuxException {
			ctx().tpreturn(TPFAIL, 5, new TypedString("bad " + in(info)), 0);
		}

		public void NORETURN(TPSVCINFO info) {
		}

		public void CALLFAIL(TPSVCINFO info) throws TuxException {
			try {
				ctx().tpcall("FAIL", info.getServiceData(), 0);
				reply("no exception");
			} catch (TuxATMITPReplyException ex) {
				reply(ex.getTperrno() + ":" + text(ex.getExceptionReply().getReplyBuffer()) + ":" + ex.gettpurcode());
			}
		}

		/** tpcall with TPNOREPLY (not allowed), then to an unknown service. */
		public void CALLBAD(TPSVCINFO info) throws TuxException {
			String r = "";
			try {
				ctx().tpcall("ECHO", info.getServiceData(), TPNOREPLY);
			} catch (TuxATMITPException ex) {
				r += ex.getTperrno();
			}
			try {
				ctx().tpcall("NOSUCH", info.getServiceData(), 0);
			} catch (TuxATMITPException ex) {
				r += "," + ex.getTperrno();
			}
			reply(r);
		}
	}

	@Test
	void dispatchBuildsTheBufferAndTpsvcinfoAndReturnsWhatTpreturnRecorded() throws Throwable {
		boot(CallServer.class);
		NativeHost.Reply r = call("ECHO", "hello");
		assertEquals(0, r.getTperrno());
		assertEquals("HELLO", text(r.getData()));
		assertEquals(7, r.getUrcode());
		assertEquals("INFO|STRING|-1|true", text(call("INFO", "x").getData()));
	}

	@Test
	void tpcallReachesAnotherServiceOfTheServer() throws Throwable {
		boot(CallServer.class);
		assertEquals("ABC/7/7", text(call("CALL", "abc").getData()));
	}

	@Test
	void tpacallRepliesComeBackByDescriptorAndCancelledOnesAreGone() throws Throwable {
		boot(CallServer.class);
		assertEquals("Btrue" + "Atrue" + TPEBADDESC, text(call("ASYNC", "").getData()));
	}

	@Test
	void tpforwardHandsTheRequestOnAndTheCallerGetsTheLastReply() throws Throwable {
		boot(CallServer.class);
		NativeHost.Reply r = call("FWD", "go");
		assertEquals(0, r.getTperrno());
		assertEquals("GO!", text(r.getData()));
	}

	@Test
	void failingServiceGivesTpesvcfailWithItsReplyAndMissingTpreturnGivesTpesvcerr() throws Throwable {
		boot(CallServer.class);
		NativeHost.Reply r = call("FAIL", "x");
		assertEquals(TPESVCFAIL, r.getTperrno());
		assertEquals("bad x", text(r.getData()));
		assertEquals(5, r.getUrcode());
		assertEquals(TPESVCERR, call("NORETURN", "x").getTperrno());
		assertEquals(TPESVCFAIL + ":bad y:5", text(call("CALLFAIL", "y").getData()));
	}

	@Test
	void unknownServiceAndBadFlagsAreRefused() throws Throwable {
		boot(CallServer.class);
		assertEquals(TPENOENT, call("NOSUCH", "x").getTperrno());
		assertEquals(TPEINVAL + "," + TPENOENT, text(call("CALLBAD", "x").getData()));
		assertTrue(host.getServices().contains("CALLBAD"));
	}
}
