package com.oracle.tuxedo.adapter;

import com.oracle.tuxedo.adapter.config.DMSession;
import com.oracle.tuxedo.common.impl.TuxedoEncryptionServiceImpl;
import com.oracle.tuxedo.jcahost.JcaHost;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Shared help for tests that run the adapter in the JCA host (this JVM) against a peer adapter
 * (another JVM). Configs are plain strings put together from the pieces below and written into
 * a temporary folder; each host gets that folder as com.oracle.tuxedo.APPDIR (its log files).
 *
 * <pre>
 *   File dir = AdapterTestSupport.tempDir("x");
 *   int pa = freePort(), pb = freePort();
 *   File a = config(dir, "a.xml", lap("LA", "DOMA", pa), rap("RB", "DOMB", pb),
 *       profile("p", "ON_STARTUP"), session("s", "LA", "RB", "p"), imp("SVC", "s"));
 *   File b = config(dir, "b.xml", lap("LB", "DOMB", pb), rap("RA", "DOMA", pa),
 *       profile("p", "INCOMING_ONLY"), session("s", "LB", "RA", "p"), exp("SVC", "s", "some.Pojo"));
 *   try (JcaHost.Peer peer = startPeer(SERVER, dir, "b", props("Dmconfig", b.getPath()));
 *        JcaHost host = startHost(SERVER, dir, props("Dmconfig", a.getPath()))) {
 *     assertTrue(await(() -> sessionActive("s"), 10000));
 *   }
 * </pre>
 */
public final class AdapterTestSupport
{
	/** The three adapter descriptors (paths relative to the module folder, surefire's working dir). */
	public static final File SERVER = new File("src/main/rar/server").getAbsoluteFile();
	public static final File CLIENT = new File("src/main/rar/client").getAbsoluteFile();
	public static final File FBC = new File("src/main/rar/fbc").getAbsoluteFile();

	/** The folders tempDir made, removed when the JVM ends. */
	private static final List<File> made = new ArrayList<File>();

	static {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			synchronized (made) {
				for (File d : made)
					delete(d);
			}
		}));
		// what the adapter of this JVM logs before a host gives it an APPDIR stays out of the module folder
		if (System.getProperty("com.oracle.tuxedo.APPDIR") == null) {
			try {
				System.setProperty("com.oracle.tuxedo.APPDIR", tempDir("tjalog").getPath());
			} catch (IOException e) {
				throw new ExceptionInInitializerError(e);
			}
		}
	}

	private AdapterTestSupport() { }

	/** A new temporary folder (removed with its content when the JVM ends). */
	public static File tempDir(String prefix) throws IOException
	{
		File d = Files.createTempDirectory(prefix).toFile();
		synchronized (made) {
			made.add(d);
		}
		return d;
	}

	private static void delete(File f)
	{
		File[] l = f.listFiles();
		if (l != null)
			for (File c : l)
				delete(c);
		f.delete();
	}

	/** A port free on this machine just now. */
	public static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A mutable map of key, value, key, value ... */
	public static Map<String, String> props(String... kv)
	{
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i + 1 < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	/** LocalAccessPoint name with AccessPointId id at //localhost:port; extra = more child elements (SSLInfo ...). */
	public static String lap(String name, String id, int port, String... extra)
	{
		return "<LocalAccessPoint name=\"" + name + "\"><AccessPointId>" + id + "</AccessPointId>"
			+ "<NetworkAddress>//localhost:" + port + "</NetworkAddress>" + String.join("", extra) + "</LocalAccessPoint>";
	}

	/** RemoteAccessPoint name with AccessPointId id at //localhost:port; extra = more child elements. */
	public static String rap(String name, String id, int port, String... extra)
	{
		return "<RemoteAccessPoint name=\"" + name + "\"><AccessPointId>" + id + "</AccessPointId>"
			+ "<NetworkAddress>//localhost:" + port + "</NetworkAddress>" + String.join("", extra) + "</RemoteAccessPoint>";
	}

	/** SessionProfile name with the ConnectionPolicy; extra = more child elements, e.g. el("Security", "DM_PW"). */
	public static String profile(String name, String policy, String... extra)
	{
		return "<SessionProfile name=\"" + name + "\"><ConnectionPolicy>" + policy + "</ConnectionPolicy>"
			+ String.join("", extra) + "</SessionProfile>";
	}

	/** Session name between LocalAccessPoint lap and RemoteAccessPoint rap with the profile; extra = PasswordPair ... */
	public static String session(String name, String lap, String rap, String profile, String... extra)
	{
		return "<Session name=\"" + name + "\"><LocalAccessPointName>" + lap + "</LocalAccessPointName>"
			+ "<RemoteAccessPointName>" + rap + "</RemoteAccessPointName><ProfileName>" + profile + "</ProfileName>"
			+ String.join("", extra) + "</Session>";
	}

	/** PasswordPair of a DM_PW session; activation and deactivation yyyy:MM:dd:HH:mm:ss, or null. */
	public static String passwordPair(String local, String remote, String activation, String deactivation)
	{
		return "<PasswordPair>" + el("LocalPasswordEncrypted", local) + el("RemotePasswordEncrypted", remote)
			+ (activation == null ? "" : el("ActivationTime", activation))
			+ (deactivation == null ? "" : el("DeactivationTime", deactivation)) + "</PasswordPair>";
	}

	/** Import of service name (same remote name) over the session. */
	public static String imp(String name, String session)
	{
		return "<Import name=\"" + name + "\">" + el("RemoteName", name) + el("SessionName", session) + "</Import>";
	}

	/** Export of service name over the session, served by the POJO class (a method named like the service). */
	public static String exp(String name, String session, String pojoClass)
	{
		return "<Export name=\"" + name + "\">" + el("RemoteName", name) + el("SessionName", session)
			+ el("Type", "POJO") + el("Source", pojoClass) + "</Export>";
	}

	/** &lt;name&gt;value&lt;/name&gt; */
	public static String el(String name, Object value)
	{
		return "<" + name + ">" + value + "</" + name + ">";
	}

	/** Writes &lt;TJAConfig&gt;sections&lt;/TJAConfig&gt; to dir/file and returns the file. */
	public static File config(File dir, String file, String... sections) throws IOException
	{
		File f = new File(dir, file);
		Files.writeString(f.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TJAConfig>"
			+ String.join("\n", sections) + "</TJAConfig>\n");
		return f;
	}

	/** Starts the host in this JVM with the descriptor; APPDIR (log files) is dir unless given. */
	public static JcaHost startHost(File rar, File dir, Map<String, String> props) throws Exception
	{
		Map<String, String> p = new HashMap<String, String>(props);
		p.putIfAbsent("com.oracle.tuxedo.APPDIR", dir.getPath());
		return JcaHost.start(rar, p);
	}

	/**
	 * Starts a peer host in another JVM working in dir/sub (created; its .lapid, log files, key
	 * file go there); APPDIR is that folder unless given.
	 */
	public static JcaHost.Peer startPeer(File rar, File dir, String sub, Map<String, String> props) throws IOException
	{
		File wd = new File(dir, sub);
		wd.mkdirs();
		Map<String, String> p = new HashMap<String, String>(props);
		p.putIfAbsent("com.oracle.tuxedo.APPDIR", wd.getPath());
		return JcaHost.startPeer(wd, rar, p);
	}

	/** True when the port can be bound on this machine (nobody listens on it). */
	public static boolean portFree(int port)
	{
		try (ServerSocket s = new ServerSocket(port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** A time now + days in the PasswordPair form yyyy:MM:dd:HH:mm:ss (days may be negative). */
	public static String inDays(int days)
	{
		return LocalDateTime.now().plusDays(days).format(DateTimeFormatter.ofPattern("yyyy:MM:dd:HH:mm:ss"));
	}

	/**
	 * The value of a ...Encrypted config element or property: clear encrypted with the key file
	 * (created when absent), as the adapter given KeyFileName=keyFile decrypts it (pass phrase:
	 * the adapter's default, no com.oracle.tuxedo.ObPhrase set).
	 */
	public static String encrypt(File keyFile, String clear) throws Exception
	{
		return new TuxedoEncryptionServiceImpl("default", keyFile.getPath(), " ").encryptString(clear);
	}

	/** The text of the log file a peer started with startPeer(rar, dir, sub, ...) writes (tuxedo0.log). */
	public static String peerLog(File dir, String sub) throws IOException
	{
		File f = new File(new File(dir, sub), "tuxedo0.log");
		return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	/**
	 * Collects what this JVM's adapter logs (TuxedoLogger), messages resolved through the bundle,
	 * while open: try (LogCapture log = new LogCapture()) { ... log.await("accepted", 5000) ... }
	 */
	public static final class LogCapture extends Handler implements AutoCloseable
	{
		private final Logger logger = Logger.getLogger(TuxedoLogger.class.getName());
		private final SimpleFormatter fmt = new SimpleFormatter();
		private final List<String> lines = new ArrayList<String>();

		public LogCapture()
		{
			logger.addHandler(this);
		}

		public void publish(LogRecord r)
		{
			String m = fmt.formatMessage(r);
			synchronized (lines) {
				lines.add(r.getLevel() + " " + m);
			}
		}

		/** The messages so far that contain text. */
		public List<String> matching(String text)
		{
			List<String> l = new ArrayList<String>();
			synchronized (lines) {
				for (String m : lines)
					if (m.contains(text))
						l.add(m);
			}
			return l;
		}

		/** Waits up to ms for a message containing text. */
		public boolean await(String text, long ms) throws InterruptedException
		{
			return AdapterTestSupport.await(() -> !matching(text).isEmpty(), ms);
		}

		public String toString()
		{
			synchronized (lines) {
				return String.join("\n", lines);
			}
		}

		public void flush() { }

		public void close()
		{
			logger.removeHandler(this);
		}
	}

	/** Polls cond every 100 ms up to ms milliseconds; true once it holds. */
	public static boolean await(BooleanSupplier cond, long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(100);
		}
		return true;
	}

	/** The session of this JVM's adapter (factory-based: "factory/name" internal names use factory). */
	public static DMSession session(String name, String factory)
	{
		return ConfigurationManager.getInstance().getSessionByName(name, factory);
	}

	/** True when this JVM's adapter has sessions and all of them are established (ACTIVE). */
	public static boolean allSessionsActive()
	{
		DMSession[] all = ConfigurationManager.getInstance().getAllSessions();
		if (all == null)
			return false;
		for (DMSession s : all)
			if (!s.isSessionActive())
				return false;
		return true;
	}

	/** True when the session of this JVM's adapter is established (ACTIVE). */
	public static boolean sessionActive(String name)
	{
		DMSession s = session(name, null);
		return s != null && s.isSessionActive();
	}
}
