package com.oracle.tuxedo.utils;

import java.util.logging.ErrorManager;
import java.util.logging.FileHandler;

/**
 * Error manager of the log file handler: a failure to write or format a record is reported on
 * standard error, naming the handler, instead of being dropped after the first one.
 */
public class TuxedoErrorManager extends ErrorManager {

	private FileHandler handler;

	public TuxedoErrorManager(FileHandler handler) {
		this.handler = handler;
	}

	@Override
	public synchronized void error(String msg, Exception ex, int code) {
		System.err.println("TuxedoLogger: " + handler + " error " + code + (msg == null ? "" : ": " + msg));
		if (ex != null) {
			System.err.println("TuxedoLogger: " + ex);
		}
	}
}
