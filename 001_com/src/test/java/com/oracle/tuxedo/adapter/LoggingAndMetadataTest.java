/*
 * Starts a peer and this JVM's host from a pair of generated configs, then checks what the peer
 * logs and the metadata the adapter reports. The logging test sends System.out through a Tee so
 * the peer's console lines are still printed and also captured. It waits for the accept message,
 * restores System.out, then reads the peer's log file. The metadata test waits for session s, then
 * compares the metadata of the factory, of a connection got for a user, and of a managed
 * connection. domainPair supplies both configs: a connects on startup, b only accepts.
 */
package com.oracle.tuxedo.adapter;

import static com.oracle.tuxedo.adapter.AdapterTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.tuxedo.adapter.cci.TuxedoConnectionSpec;
import com.oracle.tuxedo.adapter.cci.TuxedoRAMetaDataImpl;
import com.oracle.tuxedo.jcahost.JcaHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

import org.junit.jupiter.api.Test;

/** The adapter's log and its metadata, in the host with a peer. */
class LoggingAndMetadataTest
{
	/**
	 * Both checks look for this exact text, once at the end of a console line and once inside the
	 * log file, so any change to its wording breaks both.
	 */
	private static final String ACCEPTED = "INFO[ResponderSession,do_accept]TJA_0068:Connection from remote domain DOMA accepted.";

	/**
	 * The peer logs its messages, resolved through the bundle, both to the console and to
	 * the file LogFileName names in APPDIR.
	 */
	@Test
	void logsThroughBundleToConsoleAndFile() throws Exception
	{
		File dir = tempDir("logging");
		File[] ab = domainPair(dir);
		File a = ab[0], b = ab[1];
		// the peer's console comes to this JVM's System.out, line by line
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// Saved so the finally can put it back even when startup or the wait fails; otherwise
		// later output in this JVM would keep filling the buffer.
		PrintStream out = System.out;
		System.setOut(new PrintStream(new Tee(out, console), true));
		try (JcaHost.Peer peer = startPeer(SERVER, dir, "b", props("Dmconfig", b.getPath(),
				"com.oracle.tuxedo.LogFileName", "tjalog"));
		     JcaHost host = startHost(SERVER, dir, props("Dmconfig", a.getPath()))) {
			// A line counts only if it starts with the peer's prefix and ends with ACCEPTED, so
			// lines not from the peer never match.
			assertTrue(await(() -> console.toString(StandardCharsets.UTF_8).lines()
				.anyMatch(l -> l.startsWith("[peer] ") && l.endsWith(ACCEPTED)), 10000), "console");
		} finally {
			System.setOut(out);
		}
		// Read after the try has stopped both adapters; the test expects LogFileName tjalog to
		// give tjalog0.log in the peer's directory b.
		String file = Files.readString(new File(dir, "b/tjalog0.log").toPath());
		assertTrue(file.contains(ACCEPTED), file);
	}

	/** Metadata of the adapter, of a connection (with its user) and of a managed connection. */
	@Test
	void metadata() throws Exception
	{
		File dir = tempDir("metadata");
		File[] ab = domainPair(dir);
		File a = ab[0], b = ab[1];
		try (JcaHost.Peer peer = startPeer(SERVER, dir, "b", props("Dmconfig", b.getPath()));
		     JcaHost host = startHost(SERVER, dir, props("Dmconfig", a.getPath()))) {
			assertTrue(await(() -> sessionActive("s"), 10000));
			ConnectionFactory cf = host.connectionFactory();
			ResourceAdapterMetaData ra = cf.getMetaData();
			// Compared with a fresh TuxedoRAMetaDataImpl instead of a literal, so the test holds
			// whatever name the class reports.
			assertEquals(new TuxedoRAMetaDataImpl().getAdapterName(), ra.getAdapterName());
			assertEquals("1.5", ra.getSpecVersion());
			assertTrue(ra.supportsExecuteWithInputAndOutputRecord());

			TuxedoConnectionSpec spec = new TuxedoConnectionSpec();
			spec.setUserName("joe");
			Connection c = cf.getConnection(spec);
			String product;
			try {
				// Read before the connection closes, and kept so the managed connection's metadata
				// can be checked against the same product name.
				product = c.getMetaData().getEISProductName();
				assertEquals("joe", c.getMetaData().getUserName());
			} finally {
				c.close();
			}

			ManagedConnectionFactory mcf = TuxedoAdapterSupervisor.getInstance().getManagedConnectionFactory();
			// Made straight from the supervisor's factory with no subject and no request info;
			// destroyed in the finally so it is not left behind.
			ManagedConnection mc = mcf.createManagedConnection(null, null);
			try {
				assertEquals(product, mc.getMetaData().getEISProductName());
				assertEquals(0, mc.getMetaData().getMaxConnections());
			} finally {
				mc.destroy();
			}
		}
	}

	/** Configs a (DOMA, connects on start) and b (DOMB, incoming only) of one session s, on free ports. */
	private static File[] domainPair(File dir) throws Exception
	{
		int pa = freePort(), pb = freePort();
		return new File[] {
			config(dir, "a.xml", lap("LA", "DOMA", pa), rap("RB", "DOMB", pb),
				profile("p", "ON_STARTUP", el("RetryInterval", 1)), session("s", "LA", "RB", "p")),
			config(dir, "b.xml", lap("LB", "DOMB", pb), rap("RA", "DOMA", pa),
				profile("p", "INCOMING_ONLY"), session("s", "LB", "RA", "p")) };
	}

	/** Writes to two streams. */
	private static final class Tee extends OutputStream
	{
		private final OutputStream a, b;

		Tee(OutputStream a, OutputStream b)
		{
			this.a = a;
			this.b = b;
		}

		/**
		 * Synchronized, so writes from two threads reach both streams in the same order; each byte
		 * goes to a first, and an exception there skips b.
		 */
		public synchronized void write(int c) throws java.io.IOException
		{
			a.write(c);
			b.write(c);
		}

		public synchronized void write(byte[] buf, int off, int len) throws java.io.IOException
		{
			a.write(buf, off, len);
			b.write(buf, off, len);
		}
	}
}
