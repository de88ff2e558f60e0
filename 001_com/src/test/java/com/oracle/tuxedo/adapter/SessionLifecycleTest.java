package com.oracle.tuxedo.adapter;

import static com.oracle.tuxedo.adapter.AdapterTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.tuxedo.jcahost.JcaHost;

import java.io.File;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The three adapter kinds start in the host from their own configuration, connect to a peer
 * adapter (another JVM) and stop with their ports released; sessions reconnect, keep-alive
 * notices a silent peer, and the accepting side refuses unknown domains and foreign addresses.
 */
class SessionLifecycleTest
{
	private static final String MYTOLOWER = "com.oracle.tuxedo.test.MyTolower";

	/** Peer domain DOMB (INCOMING_ONLY) at pb, for the three kinds whose domain DOMA is at pa. */
	private static File dir;
	private static int pa, pb;
	private static JcaHost.Peer peer;

	@BeforeAll
	static void startPeer() throws Exception
	{
		dir = tempDir("lifecycle");
		pa = freePort();
		pb = freePort();
		File b = config(dir, "b.xml", lap("LB", "DOMB", pb), rap("RA", "DOMA", pa),
			profile("p", "INCOMING_ONLY"), session("s", "LB", "RA", "p"), exp("TOLOWER", "s", MYTOLOWER));
		peer = AdapterTestSupport.startPeer(SERVER, dir, "b", props("Dmconfig", b.getPath()));
	}

	@AfterAll
	static void stopPeer()
	{
		if (peer != null)
			peer.stop();
	}

	/** Runs the started host: its session comes up, it listens on pa, and after stop pa is free. */
	private static void connectsAndStops(JcaHost host) throws Exception
	{
		try {
			assertTrue(await(() -> allSessionsActive(), 10000), "session to the peer");
			assertFalse(portFree(pa), "listener of the local access point");
		} finally {
			host.stop();
		}
		assertTrue(portFree(pa), "port released at stop");
	}

	/** The server adapter from its XML config (Dmconfig). */
	@Test
	void serverAdapter() throws Exception
	{
		File a = config(dir, "a.xml", lap("LA", "DOMA", pa), rap("RB", "DOMB", pb),
			profile("p", "ON_STARTUP", el("RetryInterval", 1)), session("s", "LA", "RB", "p"), imp("TOLOWER", "s"));
		connectsAndStops(startHost(SERVER, dir, props("Dmconfig", a.getPath())));
	}

	/** The client-side adapter from its access point specs. */
	@Test
	void clientSideAdapter() throws Exception
	{
		connectsAndStops(startHost(CLIENT, dir, props(
			"LocalAccessPointSpec", "//localhost:" + pa + "/domainId=DOMA",
			"RemoteAccessPointSpec", "//localhost:" + pb + "/domainId=DOMB",
			"SpRetryInterval", "1", "ImpResourceName", "TOLOWER")));
	}

	/** The factory-based adapter listens and connects once the host has deployed it, before any lookup. */
	@Test
	void factoryBasedAdapter() throws Exception
	{
		connectsAndStops(startHost(FBC, dir, props(
			"cf.LocalAccessPointSpec", "//localhost:" + pa + "/domainId=DOMA",
			"cf.RemoteAccessPointSpec", "//localhost:" + pb + "/domainId=DOMB",
			"cf.ConnectionFactoryName", "eis/fbc", "cf.SpRetryInterval", "1")));
	}

	/** Server adapters whose configs hold only access points connect over their default sessions. */
	@Test
	void serverAdaptersWithDefaultSessions() throws Exception
	{
		File d = tempDir("dfltsess");
		int qa = freePort(), qb = freePort();
		File a = config(d, "a.xml", lap("LA", "DOMA", qa), rap("RB", "DOMB", qb));
		File b = config(d, "b.xml", lap("LB", "DOMB", qb), rap("RA", "DOMA", qa), exp("TOLOWER", "__sess_0_0", MYTOLOWER));
		try (JcaHost.Peer p = AdapterTestSupport.startPeer(SERVER, d, "b", props("Dmconfig", b.getPath()));
			JcaHost host = startHost(SERVER, d, props("Dmconfig", a.getPath()))) {
			assertTrue(await(() -> allSessionsActive(), 10000), "default session to the peer");
			assertEquals("hello", host.call("TOLOWER", "HELLO"));
		}
	}

	/**
	 * Both sessions come back after the peer went away; the one with MaxRetries 2 gives up
	 * while the peer is away and stays down.
	 */
	@Test
	void reconnectsAfterPeerComesBack() throws Exception
	{
		File d = tempDir("reconnect");
		int qa = freePort(), q1 = freePort(), q2 = freePort();
		File a = config(d, "a.xml", lap("LA", "DOMA", qa), rap("R1", "DOMB1", q1), rap("R2", "DOMB2", q2),
			profile("p", "ON_STARTUP", el("RetryInterval", 1)),
			profile("once", "ON_STARTUP", el("RetryInterval", 1), el("MaxRetries", 2)),
			session("s1", "LA", "R1", "p"), session("s2", "LA", "R2", "once"));
		File b = config(d, "b.xml", lap("L1", "DOMB1", q1), lap("L2", "DOMB2", q2), rap("RA", "DOMA", qa),
			profile("p", "INCOMING_ONLY"), session("t1", "L1", "RA", "p"), session("t2", "L2", "RA", "p"));
		JcaHost.Peer p = AdapterTestSupport.startPeer(SERVER, d, "b1", props("Dmconfig", b.getPath()));
		try (JcaHost host = startHost(SERVER, d, props("Dmconfig", a.getPath()))) {
			assertTrue(await(() -> allSessionsActive(), 10000));
			p.stop();
			assertTrue(await(() -> !sessionActive("s1") && !sessionActive("s2"), 5000));
			Thread.sleep(3500); // s2 uses up its two attempts
			p = AdapterTestSupport.startPeer(SERVER, d, "b2", props("Dmconfig", b.getPath()));
			assertTrue(await(() -> sessionActive("s1"), 5000), "s1 reconnects");
			Thread.sleep(1500);
			assertFalse(sessionActive("s2"), "s2 gave up after MaxRetries");
		} finally {
			p.stop();
		}
	}

	/** Keep-alive requests are answered while the peer lives; a frozen peer ends the session. */
	@Test
	void keepAliveNoticesSilentPeer() throws Exception
	{
		File d = tempDir("keepalive");
		int qa = freePort(), qb = freePort();
		File a = config(d, "a.xml", lap("LA", "DOMA", qa), rap("RB", "DOMB", qb),
			profile("p", "ON_STARTUP", el("RetryInterval", 30), el("BlockTime", 2000),
				el("KeepAlive", 1), el("KeepAliveWait", 1)),
			session("s", "LA", "RB", "p"));
		File b = config(d, "b.xml", lap("LB", "DOMB", qb), rap("RA", "DOMA", qa),
			profile("p", "INCOMING_ONLY"), session("s", "LB", "RA", "p"));
		Set<Long> before = children();
		try (JcaHost.Peer p = AdapterTestSupport.startPeer(SERVER, d, "b", props("Dmconfig", b.getPath()));
		     JcaHost host = startHost(SERVER, d, props("Dmconfig", a.getPath()));
		     LogCapture log = new LogCapture()) {
			Set<Long> pids = children();
			pids.removeAll(before);
			assertTrue(pids.size() == 1, "the peer's process");
			long pid = pids.iterator().next();
			assertTrue(await(() -> sessionActive("s"), 10000));
			Thread.sleep(3000); // several keep-alive rounds, answered
			assertTrue(sessionActive("s"), "answered keep-alive keeps the session");
			signal("STOP", pid);
			try {
				assertTrue(await(() -> !sessionActive("s"), 6000), "silent peer noticed");
				assertTrue(log.await("No keep-alive answer from remote domain DOMB", 1000), log.toString());
			} finally {
				signal("CONT", pid);
			}
		}
	}

	/**
	 * With APP_PW, a remote domain that connects again while its earlier connection is still
	 * held (a second peer of the same domain) is accepted.
	 */
	@Test
	void appPasswordDomainReconnectsWhileOldConnectionHeld() throws Exception
	{
		File d = tempDir("apppw");
		File key = new File(d, "key.dat");
		String res = "<Resources>" + el("ApplicationPasswordEncrypted", encrypt(key, "apppw1")) + "</Resources>";
		int qa = freePort(), q1 = freePort(), q2 = freePort();
		File a = config(d, "a.xml", res, lap("LA", "DOMA", qa), rap("RB", "DOMB", q1),
			profile("p", "INCOMING_ONLY", el("Security", "APP_PW")), session("s", "LA", "RB", "p"));
		String b = rap("RA", "DOMA", qa) + profile("p", "ON_STARTUP", el("RetryInterval", 1), el("Security", "APP_PW"))
			+ session("s", "LB", "RA", "p");
		File b1 = config(d, "b1.xml", res, lap("LB", "DOMB", q1), b), b2 = config(d, "b2.xml", res, lap("LB", "DOMB", q2), b);
		String accepted = "Connection from remote domain DOMB accepted";
		try (LogCapture log = new LogCapture();
		     JcaHost host = startHost(SERVER, d, props("Dmconfig", a.getPath(), "KeyFileName", key.getPath()));
		     JcaHost.Peer p1 = AdapterTestSupport.startPeer(SERVER, d, "b1", props("Dmconfig", b1.getPath(), "KeyFileName", key.getPath()))) {
			assertTrue(await(() -> sessionActive("s"), 10000));
			try (JcaHost.Peer p2 = AdapterTestSupport.startPeer(SERVER, d, "b2", props("Dmconfig", b2.getPath(), "KeyFileName", key.getPath()))) {
				assertTrue(await(() -> log.matching(accepted).size() > 1, 10000), log.toString());
				assertTrue(log.matching("requires an application password").isEmpty(), log.toString());
			}
		}
	}

	/**
	 * The accepting side (this host) refuses a domain id it has no remote access point for, and
	 * a connection from an address outside the remote access point's NetworkAddress.
	 */
	@Test
	void refusesUnknownDomainAndForeignAddress() throws Exception
	{
		File d = tempDir("refuse");
		int h1 = freePort(), h2 = freePort(), q1 = freePort(), q2 = freePort();
		// LH1 knows DOMP1 only at an address that is not this machine, LH2 knows DOMQ only
		File a = config(d, "a.xml", lap("LH1", "DOMH1", h1), lap("LH2", "DOMH2", h2),
			"<RemoteAccessPoint name=\"RP\"><AccessPointId>DOMP1</AccessPointId>"
				+ "<NetworkAddress>//elsewhere.invalid:" + q1 + "</NetworkAddress></RemoteAccessPoint>",
			rap("RQ", "DOMQ", q2), profile("p", "INCOMING_ONLY"),
			session("s1", "LH1", "RP", "p"), session("s2", "LH2", "RQ", "p"));
		// the peer connects to LH1 as DOMP1 (from localhost) and to LH2 as the unknown DOMX
		File b = config(d, "b.xml", lap("LP1", "DOMP1", q1), lap("LP2", "DOMX", q2),
			rap("RH1", "DOMH1", h1), rap("RH2", "DOMH2", h2),
			profile("p", "ON_STARTUP", el("RetryInterval", 1)),
			session("t1", "LP1", "RH1", "p"), session("t2", "LP2", "RH2", "p"));
		try (LogCapture log = new LogCapture();
		     JcaHost host = startHost(SERVER, d, props("Dmconfig", a.getPath()));
		     JcaHost.Peer p = AdapterTestSupport.startPeer(SERVER, d, "b", props("Dmconfig", b.getPath()))) {
			assertTrue(log.await("refused: Unknown remote domain DOMX", 10000), log.toString());
			Thread.sleep(1500); // the peer has tried LH1 as often
			assertFalse(sessionActive("s1"), "foreign address refused");
			assertTrue(log.matching("DOMP1").isEmpty(), log.toString());
			assertFalse(peerLog(d, "b").contains("Connected to remote domain"));
		}
	}

	private static Set<Long> children()
	{
		return ProcessHandle.current().children().map(ProcessHandle::pid).collect(Collectors.toSet());
	}

	private static void signal(String sig, long pid) throws Exception
	{
		new ProcessBuilder("kill", "-" + sig, Long.toString(pid)).inheritIO().start().waitFor();
	}
}
