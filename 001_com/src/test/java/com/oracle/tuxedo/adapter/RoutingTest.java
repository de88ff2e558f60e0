package com.oracle.tuxedo.adapter;

import static com.oracle.tuxedo.adapter.AdapterTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.oracle.tuxedo.adapter.svc.CallServices;
import com.oracle.tuxedo.jcahost.JcaHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Routing of imports: the peer host serves WHO on two sessions, answering "1" on s1 and "2" on
 * s2 (exports WHO1, WHO2 of CallServices), and TOLOWER on both; this host's session s3 leads to
 * a port nobody listens on.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RoutingTest
{
	private static File dir, a;
	private static JcaHost.Peer peer;
	private static JcaHost host;

	@BeforeAll
	static void start() throws Exception
	{
		dir = tempDir("routing");
		int pa = freePort(), pb1 = freePort(), pb2 = freePort(), pb3 = freePort();
		String sessions = rap("RB1", "DOMB1", pb1) + rap("RB2", "DOMB2", pb2) + profile("p", "ON_DEMAND")
			+ session("s1", "LA", "RB1", "p") + session("s2", "LA", "RB2", "p");
		a = config(dir, "a.xml", lap("LA", "DOMA", pa), sessions, rap("RB3", "DOMB3", pb3), session("s3", "LA", "RB3", "p"),
			imp("WHO", "RoundRobin", "WHO", "s1", "s2"), imp("WHOR", "RANDOM", "WHO", "s1", "s2"),
			imp("WHOF", "RoundRobin", "WHO", "s3", "s1"), imp("LOWER", "RoundRobin", "TOLOWER", "s1"),
			"<Import name=\"TOLOWER\">" + el("SessionName", "s1") + "</Import>");
		File b = config(dir, "b.xml", lap("LB1", "DOMB1", pb1), lap("LB2", "DOMB2", pb2), rap("RA", "DOMA", pa),
			profile("p", "INCOMING_ONLY"), session("t1", "LB1", "RA", "p"), session("t2", "LB2", "RA", "p"),
			"<Export name=\"WHO1\">" + el("RemoteName", "WHO") + el("SessionName", "t1") + el("Source", CallServices.class.getName()) + "</Export>",
			"<Export name=\"WHO2\">" + el("RemoteName", "WHO") + el("SessionName", "t2") + el("Source", CallServices.class.getName()) + "</Export>",
			"<Export name=\"TOLOWER\">" + el("RemoteName", "TOLOWER") + el("SessionName", "t1") + el("SessionName", "t2")
				+ el("Source", "com.oracle.tuxedo.test.MyTolower") + "</Export>");
		peer = startPeer(SERVER, dir, "b", props("Dmconfig", b.getPath()));
		host = startHost(SERVER, dir, props("Dmconfig", a.getPath()));
		config(dir, "default.xml", lap("LA", "DOMA", pa), sessions);
	}

	@AfterAll
	static void stop()
	{
		if (host != null)
			host.stop();
		if (peer != null)
			peer.stop();
	}

	/** RoundRobin takes the two sessions in turn. */
	@Test
	void roundRobin() throws Exception
	{
		List<String> who = calls("WHO", 4);
		assertNotEquals(who.get(0), who.get(1), who.toString());
		assertEquals(who.subList(0, 2), who.subList(2, 4));
	}

	/** RANDOM takes both sessions (20 calls: the chance of one only is 2 in a million). */
	@Test
	void random() throws Exception
	{
		List<String> who = calls("WHOR", 20);
		assertTrue(who.contains("1") && who.contains("2"), who.toString());
	}

	/** A session that cannot connect is passed over for the next route. */
	@Test
	void failover() throws Exception
	{
		assertEquals(List.of("1", "1", "1"), calls("WHOF", 3));
	}

	/** An import calls the peer's service by its RemoteName, or by its own name when it has none. */
	@Test
	void remoteName() throws Exception
	{
		assertEquals("abc", host.call("LOWER", "ABC"));
		assertEquals("abc", host.call("TOLOWER", "ABC"));
	}

	/**
	 * Without imports, the default import * calls any service by its own name over the sessions
	 * (last: it restarts this host without imports).
	 */
	@Test
	@Order(Integer.MAX_VALUE)
	void defaultImport() throws Exception
	{
		host.stop();
		host = null;
		host = startHost(SERVER, dir, props("Dmconfig", new File(dir, "default.xml").getPath()));
		assertEquals(List.of("abc", "abc"), List.of(host.call("TOLOWER", "ABC"), host.call("TOLOWER", "aBc")));
		List<String> who = calls("WHO", 2);
		assertTrue(who.contains("1") && who.contains("2"), who.toString());
	}

	private static List<String> calls(String svc, int n) throws Exception
	{
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < n; i++)
			r.add(host.call(svc, "x"));
		return r;
	}

	private static String imp(String name, String lb, String remote, String... sessions)
	{
		StringBuilder s = new StringBuilder("<Import name=\"" + name + "\">" + el("RemoteName", remote));
		for (String session : sessions)
			s.append(el("SessionName", session));
		return s.append(el("LoadBalancing", lb)).append("</Import>").toString();
	}
}
