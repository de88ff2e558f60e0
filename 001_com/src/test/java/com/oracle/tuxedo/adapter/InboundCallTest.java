package com.oracle.tuxedo.adapter;

import static com.oracle.tuxedo.adapter.AdapterTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.oracle.tuxedo.adapter.cci.TuxedoInteractionSpec;
import com.oracle.tuxedo.adapter.cci.TuxedoConnectionSpec;
import com.oracle.tuxedo.adapter.cci.TuxedoStringRecord;
import com.oracle.tuxedo.adapter.svc.CallServices;
import com.oracle.tuxedo.adapter.svc.EchoBean;
import com.oracle.tuxedo.adapter.svc.UserKeys;
import com.oracle.tuxedo.jcahost.JcaHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.resource.cci.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The peer host calls services that this host exports: TOLOWER (a plain class) and EJBECHO
 * (EchoBean, deployed in this host). This host calls the peer's RELAY (CallServices), which makes
 * the peer's call and answers its reply or "TPERRNO n". This host sends its callers' users
 * (CredentialPolicy GLOBAL) to the peer's APPKEY (CallServices), which the peer's remote access
 * point gives keys for (UserKeys, default key 7): on session s under ACLPolicy GLOBAL, on s2 (here
 * as APPKEYL) under LOCAL.
 */
class InboundCallTest
{
	private static JcaHost.Peer peer;
	private static JcaHost host;

	@BeforeAll
	static void start() throws Exception
	{
		File dir = tempDir("inbound");
		int pa = freePort(), pb = freePort(), pb2 = freePort();
		File a = config(dir, "a.xml", lap("LA", "DOMA", pa), rap("RB", "DOMB", pb), rap("RB2", "DOMB2", pb2),
			profile("p", "ON_DEMAND", el("CredentialPolicy", "GLOBAL")), session("s", "LA", "RB", "p"),
			session("s2", "LA", "RB2", "p"), imp("RELAY", "s"), imp("APPKEY", "s"),
			"<Import name=\"APPKEYL\">" + el("RemoteName", "APPKEY") + el("SessionName", "s2") + "</Import>",
			exp("TOLOWER", "s", "com.oracle.tuxedo.test.MyTolower"),
			"<Export name=\"EJBECHO\">" + el("RemoteName", "EJBECHO") + el("SessionName", "s") + el("Type", "EJB")
				+ el("Source", EchoBean.class.getSimpleName() + "RemoteHome") + "</Export>");
		File b = config(dir, "b.xml", lap("LB", "DOMB", pb), lap("LB2", "DOMB2", pb2), rap("RA", "DOMA", pa,
				el("DefaultApplicationKey", 7), el("CustomApplicationKey", el("ApplicationKeyClass", UserKeys.class.getName()))),
			profile("p", "INCOMING_ONLY", el("ACLPolicy", "GLOBAL")), profile("l", "INCOMING_ONLY"),
			session("s", "LB", "RA", "p"), session("s2", "LB2", "RA", "l"), exp("RELAY", "s", CallServices.class.getName()),
			"<Export name=\"APPKEY\">" + el("RemoteName", "APPKEY") + el("SessionName", "s") + el("SessionName", "s2")
				+ el("Source", CallServices.class.getName()) + "</Export>",
			imp("TOLOWER", "s"), imp("EJBECHO", "s"), imp("NOEXP", "s"));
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

	/**
	 * Each call of a connection got for a user carries it: under GLOBAL the service sees the user's
	 * key, under LOCAL the default key.
	 */
	@Test
	void callersKeyCrossesSession() throws Exception
	{
		assertEquals("[101, 101, 7]", callsAs("alice", "APPKEY", "APPKEY", "APPKEYL").toString());
		assertEquals("[102]", callsAs("bob", "APPKEY").toString());
	}

	/** The replies of the services called in turn on one connection got for user (connection spec). */
	private static List<String> callsAs(String user, String... svcs) throws Exception
	{
		TuxedoConnectionSpec cs = new TuxedoConnectionSpec();
		cs.setUserName(user);
		Connection c = host.connectionFactory().getConnection(cs);
		List<String> r = new ArrayList<String>();
		try
		{
			for (String svc : svcs)
				r.add(((TuxedoStringRecord) c.createInteraction().execute(
					CallTestSupport.spec(svc, TuxedoInteractionSpec.SYNC_SEND_RECEIVE), new TuxedoStringRecord(""))).getString());
		}
		finally
		{
			c.close();
		}
		return r;
	}

	/** A service this host does not export is refused with TPENOENT. */
	@Test
	void serviceNotExportedIsRefused() throws Exception
	{
		assertEquals("TPERRNO 6", host.call("RELAY", "NOEXP:x"));
	}
}
