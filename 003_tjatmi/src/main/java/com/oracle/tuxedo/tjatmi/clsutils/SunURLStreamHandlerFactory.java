package com.oracle.tuxedo.tjatmi.clsutils;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * URL stream handler factory of this runtime's application class loaders: every protocol is served by
 * the JDK's own handler (sun.net.www.protocol.*). Returning null makes java.net.URL use that
 * built-in handler, the only way to reach it since those packages are not exported (Java 9+).
 */
public class SunURLStreamHandlerFactory implements URLStreamHandlerFactory {

	@Override
	public URLStreamHandler createURLStreamHandler(String protocol) {
		return null;
	}
}
