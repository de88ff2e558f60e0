package com.oracle.tuxedo.adapter;

import static com.oracle.tuxedo.adapter.AdapterTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.oracle.tuxedo.adapter.svc.CallServices;
import com.oracle.tuxedo.adapter.svc.EchoBean;
import com.oracle.tuxedo.jcahost.JcaHost;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J13: the peer host calls services that this host exports: TOLOWER (a plain class) and EJBECHO
 * (EchoBean, deployed in this host). This host calls the peer's RELAY (CallServices), which makes
 * the peer's call and answers its reply or "TPERRNO n".
 */
class InboundCallTest
{
	private static JcaHost.Peer peer;
	private static JcaHost host;

	@BeforeAll
	static void start() throws Exception
	{
		File dir = tempDir("inbound");
		int pa = freePort(), pb = freePort();
		File a = config(dir, "a.xml", lap("LA", "DOMA", pa), rap("RB", "DOMB", pb),
			profile("p", "ON_DEMAND"), session("s", "LA", "RB", "p"), imp("RELAY", "s"),
			exp("TOLOWER", "s", "com.oracle.tuxedo.test.MyTolower"),
			"<Export name=\"EJBECHO\">" + el("RemoteName", "EJBECHO") + el("SessionName", "s") + el("Type", "EJB")
				+ el("Source", EchoBean.class.getSimpleName() + "RemoteHome") + "</Export>");
		File b = config(dir, "b.xml", lap("LB", "DOMB", pb), rap("RA", "DOMA", pa),
			profile("p", "INCOMING_ONLY"), session("s", "LB", "RA", "p"),
			exp("RELAY", "s", CallServices.class.getName()), imp("TOLOWER", "s"), imp("EJBECHO", "s"), imp("NOEXP", "s"));
		peer = startPeer(SERVER, dir, "b", props("Dmconfig", b.getPath()));
		host = startHost(SERVER, dir, props("Dmconfig", a.getPath()));
		host.deployStatelessBean(EchoBean.class);
	}

	@AfterAll
	static void stop()
	{
		if (host != null)
			host.stop();
		if (peer != null)
			peer.stop();
	}

	@Test
	void peerCallsExportedClass() throws Exception
	{
		assertEquals("hello", host.call("RELAY", "TOLOWER:HeLLo"));
	}

	@Test
	void peerCallsExportedEjb() throws Exception
	{
		assertEquals("ejb bean", host.call("RELAY", "EJBECHO:bean"));
	}

	/** A service this host does not export is refused with TPENOENT. */
	@Test
	void serviceNotExportedIsRefused() throws Exception
	{
		assertEquals("TPERRNO 6", host.call("RELAY", "NOEXP:x"));
	}
}
