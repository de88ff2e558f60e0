/*
 * JUnit tests that boot a NativeHost with the server classes declared here and check the results
 * of services they call: the environment, config and module properties seen by a server, the
 * engine and module class paths on service threads, debug and logging levels in the user log,
 * which methods and advertised names become services, which tpsvrinit form is run, and that
 * tpsvrthrdone is logged before tpsvrdone at shutdown; one test also runs TuxJSysEngine in a child
 * JVM, once with the given library path and once with the test directory, and checks its exit code
 * and output.
 */
package com.oracle.tuxedo.tjatmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.tuxedo.tjatmi.utils.TuxLoggingUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/** The host's boot and shutdown jobs and the properties a server reads. */
class BootTest extends HostTestSupport {

	public static class PropServer extends TuxedoJavaServer {
		public int tpsvrinit() throws TuxException {
			return 0;
		}

		public void tpsvrdone() {
		}

		public void PROPS(TPSVCINFO info) throws TuxException {
			TuxAppContext c = ctx();
			String before = c.getServerModuleProperty("k4");
			TuxedoJavaServer.setServerProperty("k4", "v4", 0);
			reply(c.getJavaConfigProperty("k1") + "," + c.getTuxConfigProperty("k2") + "," + c.getServerModuleProperty("k3")
				+ "," + c.getProperty("k2") + "," + c.getProperty("k5") + "," + c.getServerModuleName() + "," + before
				+ "," + c.getServerModuleProperty("k4"));
		}

		public void RESOURCE(TPSVCINFO info) throws TuxException {
			reply(String.valueOf(null != Thread.currentThread().getContextClassLoader().getResource(in(info))));
		}

		public void LOG(TPSVCINFO info) throws TuxException {
			TuxLoggingUtil.logInfoMsg("info " + in(info));
			TuxLoggingUtil.logFineMsg("fine " + in(info));
			reply("");
		}
	}

	/** Declares S2 and inherits S1, which is no service of this class. */
	public static class ChildServer extends ParentServer {
		static final ThreadLocal<Boolean> THRINIT = new ThreadLocal<Boolean>();

		public int tpsvrinit() throws TuxException {
			ctx().tpadvertise("EXTRA", ChildServer.class.getName(), "S2", 0);
			return 0;
		}

		public int tpsvrthrinit() {
			THRINIT.set(Boolean.TRUE);
			return 0;
		}

		public void tpsvrthrdone() {
			try {
				ctx().userlog("tpsvrthrdone");
			} catch (TuxException ex) {
				throw new IllegalStateException(ex);
			}
		}

		public void tpsvrdone() {
			try {
				ctx().userlog("tpsvrdone of ChildServer");
			} catch (TuxException ex) {
				throw new IllegalStateException(ex);
			}
		}

		public void S2(TPSVCINFO info) throws TuxException {
			reply("S2 " + info.getServiceName() + " " + THRINIT.get());
		}

		public void S3(TPSVCINFO info) throws TuxException {
			reply("S3");
		}
	}

	public static class ParentServer extends TuxedoJavaServer {
		public int tpsvrinit() throws TuxException {
			return 0;
		}

		public void tpsvrdone() {
		}

		public void S1(TPSVCINFO info) throws TuxException {
			reply("S1");
		}
	}

	/** A helper tpsvrinit(int) beside tpsvrinit(): no tpsvrinit(String...). */
	public static class OverloadInitServer extends TuxedoJavaServer {
		static String called;

		public int tpsvrinit() throws TuxException {
			called = "tpsvrinit()";
			return 0;
		}

		public int tpsvrinit(int n) {
			return n;
		}

		public void tpsvrdone() {
		}
	}

	public static class FailingInitServer extends TuxedoJavaServer {
		public int tpsvrinit() throws TuxException {
			return -1;
		}

		public void tpsvrdone() {
		}
	}

	@Test
	void engineLoadsTheNativeLibraryOrEndsTheProcess() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String cp = System.getProperty("java.class.path");
		Process ok = new ProcessBuilder(java, "-Djava.library.path=" + System.getProperty("java.library.path"), "-cp", cp,
			TuxJSysEngine.class.getName()).redirectErrorStream(true).start();
		String out = new String(ok.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, ok.waitFor());
		assertTrue(out.contains("INFO: TJATMI Release 12.2.2.0, Patch Level 000"), out);

		Process none = new ProcessBuilder(java, "-Djava.library.path=" + dir, "-cp", cp,
			TuxJSysEngine.class.getName()).redirectErrorStream(true).start();
		out = new String(none.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(1, none.waitFor());
		assertTrue(out.contains("ERROR: Cannot load libtuxj."), out);
	}

	@Test
	void debugAndLoggingLevelsGoToTheUserLog() throws Throwable {
		boot(PropServer.class, "tuxj.debugLevel=10", "tuxj.loggingLevel=INFO");
		call("LOG", "m1");
		String log = ulog();
		assertTrue(log.contains("TuxAppContext.genTypedBuffer"), log);
		assertTrue(log.contains("info m1"), log);
		assertTrue(!log.contains("fine m1"), log);
	}

	@Test
	void environmentConfigAndModulePropertiesReachTheServer() throws Throwable {
		boot(PropServer.class, "env.k1=v1", "tuxcfg.k2=v2", "tuxcfg.k5=v5", "module.prop.k3=v3", "module.prop.k2=mod");
		assertEquals("v1,v2,v3,mod,v5,testmod,null,v4", text(call("PROPS", "").getData()));
	}

	@Test
	void engineAndModuleClassPathsAreSeenByTheServiceThreads() throws Throwable {
		Path ext = Files.createDirectories(dir.resolve("ext"));
		Path mod = Files.createDirectories(dir.resolve("mod"));
		Files.write(ext.resolve("ext-marker.txt"), new byte[] { 1 });
		Files.write(mod.resolve("mod-marker.txt"), new byte[] { 1 });
		boot(PropServer.class, "tuxj.extClassPath=" + ext, "module.classpath=" + mod);
		assertEquals("true", text(call("RESOURCE", "ext-marker.txt").getData()));
		assertEquals("true", text(call("RESOURCE", "mod-marker.txt").getData()));
		assertEquals("false", text(call("RESOURCE", "no-marker.txt").getData()));
		String log = ulog();
		assertTrue(log.contains("List class paths of current Tuxedo Application Class Loader"), log);
		assertTrue(log.contains(mod.toFile().toURI().toString()), log);
	}

	@Test
	void onlyDeclaredServiceMethodsAndAdvertisedNamesAreServed() throws Throwable {
		boot(ChildServer.class);
		assertEquals(new TreeSet<String>(Arrays.asList("EXTRA", "S2", "S3")), host.getServices());
		assertEquals(TPENOENT, call("S1", "").getTperrno());
		assertEquals("S2 EXTRA true", text(call("EXTRA", "").getData()));
	}

	@Test
	void configuredServiceListMapsNamesToMethods() throws Throwable {
		boot(ChildServer.class, "module.services=ALIAS=S3,S2");
		Set<String> svcs = host.getServices();
		assertEquals(new TreeSet<String>(Arrays.asList("ALIAS", "EXTRA", "S2")), svcs);
		assertEquals("S3", text(call("ALIAS", "").getData()));
	}

	@Test
	void anotherOneParameterTpsvrinitIsNotTheArgumentForm() throws Throwable {
		boot(OverloadInitServer.class, "module.args=-x");
		assertEquals("tpsvrinit()", OverloadInitServer.called);
	}

	@Test
	void shutdownCallsTpsvrthrdoneAndTpsvrdone() throws Throwable {
		boot(ChildServer.class);
		call("S2", "");
		host.shutdown();
		String log = ulog();
		assertTrue(log.contains("tpsvrthrdone"), log);
		assertTrue(log.indexOf("tpsvrdone of ChildServer") > log.indexOf("tpsvrthrdone"), log);
	}

	@Test
	void bootFailsOnAMissingServerClassOrAFailingTpsvrinit() {
		assertThrows(ClassNotFoundException.class, () -> boot(BootTest.class.getName() + "$NoServer"));
		assertThrows(IllegalStateException.class, () -> boot(FailingInitServer.class));
		host = null;
	}

	private void boot(String cls) throws Throwable {
		java.util.Properties p = new java.util.Properties();
		p.setProperty("module.server", cls);
		p.setProperty("ulog", dir.resolve("ULOG").toString());
		new NativeHost(p).boot();
	}
}
