package com.oracle.tuxedo.tjatmi;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedString;

/** Boots a server class in the stand-in host for one test, as the native server process would. */
abstract class HostTestSupport implements TuxATMIConstants {

	@TempDir
	Path dir;

	NativeHost host;

	/** Boots server with the given key=value configuration; the user log goes to dir/ULOG. */
	NativeHost boot(Class<?> server, String... config) throws Throwable {
		Properties p = new Properties();
		p.setProperty("module.name", "testmod");
		p.setProperty("module.server", server.getName());
		p.setProperty("ulog", dir.resolve("ULOG").toString());
		for (String kv : config) {
			String[] a = kv.split("=", 2);
			p.setProperty(a[0], a[1]);
		}
		host = new NativeHost(p);
		host.boot();
		return host;
	}

	@AfterEach
	void stopHost() {
		if (null != host) {
			host.shutdown();
		}
	}

	NativeHost.Reply call(String svc, String data) throws Exception {
		return host.call(svc, null == data ? null : new TypedString(data));
	}

	static String text(TypedBuffer b) {
		return (null == b) ? null : ((TypedString) b).getStringBuffer().toString();
	}

	/** Everything written to the user log so far. */
	String ulog() throws Exception {
		try (Stream<Path> s = Files.list(dir)) {
			return s.filter(f -> f.getFileName().toString().startsWith("ULOG."))
				.map(f -> {
					try {
						return new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
					} catch (Exception ex) {
						return "";
					}
				}).collect(Collectors.joining());
		}
	}

	/** The context of the calling service thread. */
	static TuxAppContext ctx() throws TuxException {
		return TuxedoJavaServer.getTuxAppContext();
	}

	/** Returns s as the STRING reply of the service being served. */
	static void reply(String s) throws TuxException {
		ctx().tpreturn(TPSUCCESS, 0, new TypedString(s), 0);
	}

	static String in(TPSVCINFO info) {
		return text(info.getServiceData());
	}
}
