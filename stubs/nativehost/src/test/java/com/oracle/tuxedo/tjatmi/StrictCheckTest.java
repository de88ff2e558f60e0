/*
 * Checks that with strict checking on, tpreturn and tpforward with a reply outstanding, and
 * tpforward to an unknown service, are refused.
 */
package com.oracle.tuxedo.tjatmi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import weblogic.wtc.jatmi.TypedString;

/** tpreturn/tpforward under tuxedo.tjatmi.strictlyCheck (read once per process, so a class of its own). */
class StrictCheckTest extends HostTestSupport {

	public static class StrictServer extends TuxedoJavaServer {
		public int tpsvrinit() throws TuxException {
			return 0;
		}

		public void tpsvrdone() {
		}

		public void ECHO(TPSVCINFO info) throws TuxException {
			reply(in(info));
		}

		public void CHECKS(TPSVCINFO info) throws TuxException {
			TuxAppContext c = ctx();
			String out = "";
			int cd = c.tpacall("ECHO", new TypedString("a"), 0);
			try {
				c.tpreturn(TPSUCCESS, 0, new TypedString("early"), 0);
			} catch (TuxATMITPException ex) {
				out += ex.getTperrno() + ",";
			}
			try {
				c.tpforward("ECHO", new TypedString("early"), 0);
			} catch (TuxATMITPException ex) {
				out += ex.getTperrno() + ",";
			}
			c.tpgetrply(cd, 0);
			try {
				c.tpforward("NOSUCH", new TypedString("x"), 0);
			} catch (TuxATMITPException ex) {
				out += ex.getTperrno();
			}
			reply(out);
		}
	}

	@Test
	void outstandingRepliesAndUnknownForwardTargetsAreRefused() throws Throwable {
		boot(StrictServer.class, "env.tuxedo.tjatmi.strictlyCheck=yes");
		assertEquals(TPERTNOUTRPLY + "," + TPEFWDOUTRPLY + "," + TPEFWDNOENT, text(call("CHECKS", "").getData()));
	}
}
