/*
 * JCA host launcher around Apache OpenEJB embedded (org.apache.tomee:openejb-core): it stands in for
 * the Java EE container that deploys and runs the resource adapter. Not project code.
 */
package com.oracle.tuxedo.jcahost;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAException;

import org.apache.geronimo.transaction.manager.GeronimoTransactionManager;
import org.apache.geronimo.transaction.manager.TransactionImpl;
import org.apache.openejb.OpenEJB;
import org.apache.openejb.assembler.classic.AppInfo;
import org.apache.openejb.assembler.classic.Assembler;
import org.apache.openejb.config.AppModule;
import org.apache.openejb.config.ConfigurationFactory;
import org.apache.openejb.config.ConnectorModule;
import org.apache.openejb.config.ReadDescriptors;
import org.apache.openejb.jee.Connector;
import org.apache.openejb.jee.EjbJar;
import org.apache.openejb.jee.StatelessBean;
import org.apache.openejb.loader.SystemInstance;

/**
 * Deploys one resource-adapter descriptor (a folder holding META-INF/ra.xml, or the ra.xml itself)
 * in OpenEJB embedded, with the adapter classes taken from the class path, and runs it until stopped.
 * One host at a time in a JVM; a peer host runs in another JVM (startPeer).
 *
 * Property keys given to start, startPeer and main:
 *   Name       a config-property of the resource adapter (Dmconfig, KeyFileName, RemoteAccessPointSpec ...)
 *   cf.Name    a config-property of the connection definition (the managed connection factory)
 *   a.b...     any other key with a dot: a Java system property while the host runs
 *              (com.oracle.tuxedo.ObPhrase, com.oracle.tuxedo.APPDIR ...)
 *
 * What OpenEJB 8.0.16 does here (learnt on a throwaway adapter):
 * - It boots on new InitialContext(props) with java.naming.factory.initial =
 *   org.apache.openejb.core.LocalInitialContextFactory and leaves that factory in the system
 *   properties, so the adapter's own new InitialContext() (any thread) reaches the same writable
 *   JNDI tree: createSubcontext and bind work.
 * - openejb.deployments.classpath=false keeps it from scanning the class path for modules. The
 *   descriptor is read by ReadDescriptors.readConnector and deployed as a ConnectorModule named
 *   MODULE (ConfigurationFactory.configureApplication, Assembler.createApplication); the classes
 *   come from the given class loader. Assembler.destroyApplication undeploys (calls stop()).
 * - The adapter becomes the resource "adapterRA" and its connection definition the resource "adapter",
 *   bound at openejb:Resource/adapter (java:openejb/Resource/adapter too). Each lookup calls
 *   createConnectionFactory(cm) with a Geronimo GenericConnectionManager.
 * - A container property "<resource id>.<Name>" overrides config-property Name of that resource
 *   (adapterRA.Dmconfig, adapter.RemoteAccessPointSpec). A config-property with no value leaves the
 *   bean's own default. Values are converted to the setter's type.
 * - start(BootstrapContext) gets a GeronimoWorkManager (threads "adapterRA-worker-"), createTimer()
 *   gives a java.util.Timer, getXATerminator() the Geronimo transaction manager (HostTransactionManager,
 *   set before the container boots, which reuses it).
 * - With transaction-support XATransaction, allocateConnection inside a transaction begun on
 *   transactionManager() enlists ManagedConnection.getXAResource(): start, end, prepare/commit.
 * - allocateConnection returns a generated subclass proxy of the connection handle unless the
 *   ManagedConnection implements DissociatableManagedConnection (the adapter's does).
 * - Its pool hands a reused ManagedConnection the request info it was created with, so a user name
 *   in the connection spec would not reach the handle; pooling is off (adapter.Pooling=false).
 * - It writes the descriptor it deployed to ra-*.xml in openejb.descriptors.output.folder (here a
 *   temporary folder removed at stop).
 */
public final class JcaHost implements AutoCloseable
{
	/** Module name: the adapter is resource MODULE + "RA", the connection factory resource MODULE. */
	public static final String MODULE = "adapter";
	/** JNDI name of the connection factory. */
	public static final String CF_JNDI_NAME = "openejb:Resource/" + MODULE;
	/** Line printed by main once the adapter is deployed (a peer is up when it shows). */
	public static final String UP = "JCAHOST UP";
	public static final String DOWN = "JCAHOST DOWN";

	private InitialContext ctx;
	private AppInfo app;
	private Path outDir;
	private final Map<String, String> savedSysProps = new HashMap<String, String>();

	private JcaHost() { }

	/**
	 * Boots the container in this JVM and deploys the descriptor with the property overrides.
	 */
	public static JcaHost start(File descriptor, Map<String, String> props) throws Exception
	{
		JcaHost h = new JcaHost();
		try {
			h.deploy(descriptor, props == null ? new HashMap<String, String>() : props);
		} catch (Exception e) {
			h.stop();
			throw e;
		}
		return h;
	}

	private void deploy(File descriptor, Map<String, String> props) throws Exception
	{
		File raXml = descriptor.isDirectory() ? new File(descriptor, "META-INF/ra.xml") : descriptor;
		if (!raXml.isFile())
			throw new IOException("no resource-adapter descriptor at " + raXml);

		Properties p = new Properties();
		for (Map.Entry<String, String> e : props.entrySet()) {
			String k = e.getKey();
			if (k.indexOf('.') < 0)
				p.put(MODULE + "RA." + k, e.getValue());
			else if (k.startsWith("cf."))
				p.put(MODULE + "." + k.substring(3), e.getValue());
			else {
				savedSysProps.put(k, System.getProperty(k));
				System.setProperty(k, e.getValue());
			}
		}
		// after the system properties: the temporary name's random source loads the security
		// properties, which java.security.properties may amend only before then
		outDir = Files.createTempDirectory("jcahost");
		savedSysProps.put(Context.INITIAL_CONTEXT_FACTORY, System.getProperty(Context.INITIAL_CONTEXT_FACTORY));
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
		p.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
		p.put("openejb.deployments.classpath", "false");
		// no pool: its reused connection would get the request info it was made with, not the new
		// request's, and with it the user the adapter gives the connection handle
		p.put(MODULE + ".Pooling", "false");
		p.put("openejb.descriptors.output.folder", outDir.toString());
		SystemInstance.init(p);
		SystemInstance.get().setComponent(TransactionManager.class, new HostTransactionManager());
		ctx = new InitialContext(p);

		ClassLoader cl = JcaHost.class.getClassLoader();
		Connector connector = ReadDescriptors.readConnector(raXml.toURI().toURL());
		String location = raXml.getAbsoluteFile().getParentFile().getParent();
		AppModule appModule = new AppModule(cl, MODULE);
		appModule.getConnectorModules().add(new ConnectorModule(connector, cl, location, MODULE));
		AppInfo info = new ConfigurationFactory().configureApplication(appModule);
		SystemInstance.get().getComponent(Assembler.class).createApplication(info, cl);
		app = info;
		// a container binds the connection factory at deployment; OpenEJB creates it at the first
		// lookup, and the factory-based adapter builds its access points and sessions only then
		connectionFactory();
	}

	/** The connection factory of the deployed connection definition (a new one per call). */
	public ConnectionFactory connectionFactory() throws Exception
	{
		return (ConnectionFactory) ctx.lookup(CF_JNDI_NAME);
	}

	/**
	 * Deploys a stateless session bean of this class (from the host's class path; its annotations,
	 * e.g. @RemoteHome, count). OpenEJB names it in JNDI by its simple class name and interface
	 * kind, e.g. "NameRemoteHome". It goes with the container at stop.
	 */
	public void deployStatelessBean(Class<?> beanClass) throws Exception
	{
		EjbJar jar = new EjbJar(beanClass.getSimpleName());
		jar.addEnterpriseBean(new StatelessBean(beanClass));
		SystemInstance.get().getComponent(Assembler.class).createApplication(
			new ConfigurationFactory().configureApplication(jar), JcaHost.class.getClassLoader());
	}

	/**
	 * Calls service svc with a STRING record through CCI (SYNC_SEND_RECEIVE; the adapter's record
	 * and spec classes, found by name as this host does not build against the adapter) and returns
	 * the reply buffer as text.
	 */
	public String call(String svc, String text) throws Exception
	{
		ClassLoader cl = JcaHost.class.getClassLoader();
		Object spec = cl.loadClass("com.oracle.tuxedo.adapter.cci.TuxedoInteractionSpec").getConstructor().newInstance();
		spec.getClass().getMethod("setFunctionName", String.class).invoke(spec, svc);
		Record in = (Record) cl.loadClass("com.oracle.tuxedo.adapter.cci.TuxedoStringRecord")
			.getConstructor(String.class).newInstance(text);
		Connection c = connectionFactory().getConnection();
		try {
			Record out = c.createInteraction().execute((InteractionSpec) spec, in);
			return out == null ? null : String.valueOf(out.getClass().getMethod("getTypedBuffer").invoke(out));
		} finally {
			c.close();
		}
	}

	/** The container's JNDI context. */
	public Context context()
	{
		return ctx;
	}

	/** The container's transaction manager, into which connections enlist their XAResource. */
	public TransactionManager transactionManager()
	{
		return SystemInstance.get().getComponent(TransactionManager.class);
	}

	/** Undeploys the adapter (its stop() runs), shuts the container down and restores system properties. */
	public synchronized void stop()
	{
		if (ctx == null && outDir == null)
			return;
		try {
			if (app != null)
				SystemInstance.get().getComponent(Assembler.class).destroyApplication(app.path);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			app = null;
			OpenEJB.destroy();
			ctx = null;
			for (Map.Entry<String, String> e : savedSysProps.entrySet()) {
				if (e.getValue() == null)
					System.clearProperty(e.getKey());
				else
					System.setProperty(e.getKey(), e.getValue());
			}
			savedSysProps.clear();
			if (outDir != null) {
				try (Stream<Path> s = Files.walk(outDir)) {
					s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				} catch (IOException e) {
					// left behind in the temporary folder
				}
				outDir = null;
			}
		}
	}

	public void close()
	{
		stop();
	}

	/**
	 * The container's Geronimo transaction manager, except that an imported branch it prepared can be
	 * rolled back, as XATerminator.rollback asks (its TransactionImpl rolls back only an active one).
	 */
	static final class HostTransactionManager extends GeronimoTransactionManager
	{
		HostTransactionManager() throws XAException
		{
		}

		@Override
		public void rollback(Transaction tx) throws XAException
		{
			try {
				if (tx.getStatus() == Status.STATUS_PREPARED) {
					Field status = TransactionImpl.class.getDeclaredField("status");
					status.setAccessible(true);
					status.setInt(tx, Status.STATUS_MARKED_ROLLBACK);
				}
			} catch (ReflectiveOperationException | SystemException e) {
				throw (XAException) new XAException(XAException.XAER_RMERR).initCause(e);
			}
			super.rollback(tx);
		}
	}

	/**
	 * Starts a host in another JVM with the same class path, in workDir (null: this one), and
	 * returns once it reports it is up. Its output is copied to System.out, each line with "[peer] ".
	 */
	public static Peer startPeer(File workDir, File descriptor, Map<String, String> props) throws IOException
	{
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(cp);
		cmd.add(JcaHost.class.getName());
		cmd.add(descriptor.getAbsolutePath());
		if (props != null)
			for (Map.Entry<String, String> e : props.entrySet())
				cmd.add(e.getKey() + "=" + e.getValue());
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		if (workDir != null)
			pb.directory(workDir);
		Process proc = pb.start();
		Peer peer = new Peer(proc);
		try {
			peer.up.get(120, TimeUnit.SECONDS);
		} catch (Exception e) {
			peer.stop();
			throw new IOException("peer host did not come up (see its [peer] lines)", e);
		}
		return peer;
	}

	/** A host running in another JVM. */
	public static final class Peer implements AutoCloseable
	{
		private final Process proc;
		private final CompletableFuture<Void> up = new CompletableFuture<Void>();
		private final Thread output;

		private Peer(Process p)
		{
			proc = p;
			output = new Thread(() -> {
				try (BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
					String line;
					while ((line = r.readLine()) != null) {
						System.out.println("[peer] " + line);
						if (line.startsWith(UP))
							up.complete(null);
					}
				} catch (IOException e) {
					// the peer is gone
				}
				up.completeExceptionally(new IOException("peer host ended"));
			}, "jcahost-peer-output");
			output.setDaemon(true);
			output.start();
		}

		/** Stops the peer as SIGTERM does (it undeploys cleanly) and returns its exit code. */
		public int stop()
		{
			// SIGTERM through the handle: Process.destroy() would also close the pipe and lose the last lines
			proc.toHandle().destroy();
			try {
				if (!proc.waitFor(30, TimeUnit.SECONDS))
					proc.destroyForcibly().waitFor();
				output.join(5000);
				return proc.exitValue();
			} catch (InterruptedException e) {
				proc.destroyForcibly();
				Thread.currentThread().interrupt();
				return -1;
			}
		}

		public void close()
		{
			stop();
		}
	}

	/**
	 * java com.oracle.tuxedo.jcahost.JcaHost DESCRIPTOR [NAME=VALUE]... [-call SERVICE STRING]
	 * Deploys the descriptor and serves until stopped (Ctrl-C or SIGTERM undeploys); with -call it
	 * calls the service once (see call), prints "SERVICE: reply" and stops (exit code 1: the call failed).
	 */
	public static void main(String[] args) throws Exception
	{
		if (args.length < 1) {
			System.err.println("usage: java com.oracle.tuxedo.jcahost.JcaHost DESCRIPTOR [NAME=VALUE]... [-call SERVICE STRING]");
			System.err.println("  DESCRIPTOR  folder holding META-INF/ra.xml, or the ra.xml file");
			System.err.println("  Name=VALUE  resource adapter property, cf.Name=VALUE  connection factory property,");
			System.err.println("  a.b=VALUE   system property");
			System.err.println("  -call SERVICE STRING  once up, call SERVICE with a STRING record, print the reply and stop");
			System.exit(2);
		}
		Map<String, String> props = new LinkedHashMap<String, String>();
		String[] call = null;
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("-call") && i + 2 < args.length) {
				call = new String[] { args[i + 1], args[i + 2] };
				i += 2;
				continue;
			}
			int eq = args[i].indexOf('=');
			if (eq <= 0) {
				System.err.println("not NAME=VALUE: " + args[i]);
				System.exit(2);
			}
			props.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		final JcaHost host;
		try {
			host = start(new File(args[0]), props);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			host.stop();
			System.out.println(DOWN);
			done.countDown();
		}, "jcahost-shutdown"));
		System.out.println(UP + " " + CF_JNDI_NAME);
		if (call != null) {
			int rc = 0;
			try {
				System.out.println(call[0] + ": " + host.call(call[0], call[1]));
			} catch (Exception e) {
				System.out.println(call[0] + " failed: " + (e instanceof InvocationTargetException ? e.getCause() : e));
				rc = 1;
			}
			System.exit(rc);
		}
		done.await();
	}
}
