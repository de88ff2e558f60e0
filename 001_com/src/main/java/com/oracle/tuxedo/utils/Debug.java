package com.oracle.tuxedo.utils;

/**
 * Start-up tracing for the logger itself, used before the logger exists. Prints to standard error
 * when the system property com.oracle.tuxedo.Debug is "true".
 */
public class Debug {

	private static final boolean debugOn = Boolean.getBoolean("com.oracle.tuxedo.Debug");

	public static void debug(String msg) {
		if (debugOn) {
			System.err.println("[Debug] " + msg);
		}
	}
}
