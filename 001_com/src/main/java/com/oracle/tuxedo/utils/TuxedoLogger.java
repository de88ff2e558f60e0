/*
 * Routes every static log call to one java.util.logging Logger that the first call sets up. The
 * constructor reads its settings from system properties (APPDIR also from the environment) into
 * static fields, attaches a rotating FileHandler and restyles the root logger's console handlers.
 * Each log method builds that instance when singleton is null, then logs with logrb and the
 * "adapter" bundle for keyed messages or with logp for literal text. The settings are read only on
 * that first call, so properties such as LogDestination must be set before anything logs, as
 * EncryptPassword.doIt does.
 */
package com.oracle.tuxedo.utils;

import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TuxedoLogger {

	// logging parameters
	protected static final int TUXEDO_LOGGER_FILE_SIZE = 100000;
	/**
	 * Defaults for the case where LogFileSize or LogFileCount is absent or not an integer.
	 */
	protected static final int TUXEDO_LOGGER_FILE_COUNT = 10;
	protected static final String TUXEDO_LOGGER_FILE_NAME = "tuxedo";

	/**
	 * Only records that the constructor has run; the logger and every setting live in the static
	 * fields.
	 */
	private static TuxedoLogger singleton = null;

	protected static Logger logger;

	protected static String appdir;

	protected static int limit;
	protected static boolean append;
	protected static int count;
	protected static boolean dest_file = true;
	protected static boolean dest_console = true;
	protected static boolean fmt_xml = false;
	protected static boolean fmt_plain = false;
	protected static String fname;
	protected static String resName;

	public TuxedoLogger() {

		// APPDIR lookup order: system property, then the APPDIR environment variable, then the
		// current directory.
		appdir = System.getProperty("com.oracle.tuxedo.APPDIR");
		if (appdir == null) {
			appdir = System.getenv("APPDIR");
			if (appdir == null) {
				appdir = ".";
			}
		}
		Debug.debug("APPDIR=" + appdir);

		String limit_str = System.getProperty("com.oracle.tuxedo.LogFileSize");
		if (limit_str != null) {
			try {
				// A non-numeric value falls back to the default; a numeric one goes to FileHandler
				// as is, with no range check here.
				Integer ivalue = new Integer(limit_str);
				limit = ivalue.intValue();
			} catch (NumberFormatException nfe) {
				Debug.debug("NumberFormatException: " + nfe.getMessage());
				limit = TUXEDO_LOGGER_FILE_SIZE;
			}
		} else {
			limit = TUXEDO_LOGGER_FILE_SIZE;
		}
		Debug.debug("log file size = " + limit);

		Debug.debug("protected initializer");

		String append_str = System.getProperty("com.oracle.tuxedo.LogFileAppend");
		// Any value other than "true" (case ignored) leaves append false, so FileHandler starts
		// each file fresh.
		if (append_str != null && append_str.equalsIgnoreCase("true")) {
			append = true;
		} else {
			append = false;
		}
		Debug.debug("log file append = " + append);

		String count_str = System.getProperty("com.oracle.tuxedo.LogFileCount");
		if (count_str != null) {
			try {
				Integer ivalue = new Integer(count_str);
				count = ivalue.intValue();
			} catch (NumberFormatException nfe) {
				Debug.debug("NumberFormatException: " + nfe.getMessage());
				count = TUXEDO_LOGGER_FILE_COUNT;
			}
		} else {
			count = TUXEDO_LOGGER_FILE_COUNT;
		}
		Debug.debug("log file count = " + count);

		String fn_str = System.getProperty("com.oracle.tuxedo.LogFileName");
		if (fn_str != null) {
			fname = fn_str;
		} else {
			fname = TUXEDO_LOGGER_FILE_NAME;
		}
		Debug.debug("log file name = " + fname);

		String dest_str = System.getProperty("com.oracle.tuxedo.LogDestination");
		// "file" turns the console off, "console" turns the file off, and any other value or none
		// leaves both on.
		if (dest_str != null) {
			if (dest_str.equalsIgnoreCase("file")) {
				dest_console = false;
			} else if (dest_str.equalsIgnoreCase("console")) {
				dest_file = false;
			}
		}
		Debug.debug("output file: " + dest_file);
		Debug.debug("output console: " + dest_console);

		String fmt_str = System.getProperty("com.oracle.tuxedo.LogFileFormat");
		if (fmt_str != null) {
			if (fmt_str.equalsIgnoreCase("xml")) {
				fmt_xml = true;
			} else if (fmt_str.equalsIgnoreCase("plain")) {
				fmt_plain = true;
			}
		}
		Debug.debug("file format XML: " + fmt_xml);

		// Every constructor run would add one more FileHandler to this logger; the null checks in
		// the log methods keep it to one run.
		logger = Logger.getLogger(TuxedoLogger.class.getName());
		if (dest_file) {
			try {
				// FileHandler replaces %g with the generation number, so with the default name and
				// count the files run from appdir/tuxedo0.log to tuxedo9.log, rotating when one
				// reaches limit bytes.
				FileHandler fh = new FileHandler(appdir + "/" + fname + "%g.log", limit, count, append);
				logger.addHandler(fh);
				fh.setErrorManager(new TuxedoErrorManager(fh));

				if (fmt_plain) {
					fh.setFormatter(new TuxedoPlainFormatter());
				} else if (fmt_xml == true) {
					// keep the file handler's default XML formatter
				} else {
					fh.setFormatter(new TuxedoFormatter());
				}
			} catch (IOException ioe) {
				// The IOException is printed and construction goes on, so logging continues with
				// no file handler.
				ioe.printStackTrace();
			}
		}
		// These are the root logger's handlers, so the new formatter applies to every logger that
		// reaches them, not only this one; the XML setting has no effect on the console.
		if (dest_console) {
			Logger root = Logger.getLogger("");
			Handler[] handlers = root.getHandlers();
			for (int i = 0; i < handlers.length; ++i) {
				if (handlers[i] instanceof java.util.logging.ConsoleHandler) {
					if (fmt_plain) {
						((java.util.logging.ConsoleHandler) handlers[i]).setFormatter(new TuxedoPlainFormatter());
					} else {
						((java.util.logging.ConsoleHandler) handlers[i]).setFormatter(new TuxedoFormatter());
					}
				}
			}
		} else {
			// Without this, records would still travel up to the root console handler even though
			// the console was turned off.
			logger.setUseParentHandlers(false);
		}

	}

	public static void logFatal(String clsName, String mName, String key, Object[] objs) {
		if (singleton == null) {
			singleton = new TuxedoLogger();
		}
		// The key is looked up in the "adapter" bundle by the formatters, which substitute objs
		// into it.
		logger.logrb(Level.SEVERE, clsName, mName, "adapter", key, objs);
	}

	public static void logWarning(String clsName, String mName, String key, Object[] objs) {
		if (singleton == null) {
			singleton = new TuxedoLogger();
		}
		logger.logrb(Level.WARNING, clsName, mName, "adapter", key, objs);
	}

	public static void logInfo(String clsName, String mName, String key, Object[] objs) {
		if (singleton == null) {
			singleton = new TuxedoLogger();
		}
		logger.logrb(Level.INFO, clsName, mName, "adapter", key, objs);
	}

	public static void logException(String clsName, String mName, String key, Throwable th) {
		if (singleton == null) {
			singleton = new TuxedoLogger();
		}
		// Passing the Throwable lets the formatters add their separate exception line after the
		// message.
		logger.logrb(Level.SEVERE, clsName, mName, "adapter", key, th);
	}

	public static void logExceptionWarn(String clsName, String mName, String key, Throwable th) {
		if (singleton == null) {
			singleton = new TuxedoLogger();
		}
		logger.logrb(Level.WARNING, clsName, mName, "adapter", key, th);
	}


	public static void logInformation(String clsName, String mName, String msg) {
		if (singleton == null) {
			singleton = new TuxedoLogger();
		}
		logger.logp(Level.INFO, clsName, mName, msg);
	}

	/**
	 * Unlike the three-argument logDebug, which uses FINER, this one logs at INFO with empty class
	 * and method names.
	 */
	public static void logDebug(String msg) {
		// Also gets sent to "info".
		if (singleton == null) {
			singleton = new TuxedoLogger();
		}
		logger.logp(Level.INFO, "", "", msg);
	}

	public static void logConfig(String clsName, String mName, String msg) {
		if (singleton == null) {
			singleton = new TuxedoLogger();
		}
		logger.logp(Level.CONFIG, clsName, mName, msg);
	}

	/**
	 * FINE is printed with the "TRACE" tag by both formatters; whether it appears depends on the
	 * logger and handler levels, which are not set here.
	 */
	public static void logTrace(String clsName, String mName, String msg) {
		if (singleton == null) {
			singleton = new TuxedoLogger();
		}
		logger.logp(Level.FINE, clsName, mName, msg);
	}

	public static void logDebug(String clsName, String mName, String msg) {
		if (singleton == null) {
			singleton = new TuxedoLogger();
		}
		logger.logp(Level.FINER, clsName, mName, msg);
	}

	public static void logDump(String clsName, String mName, String msg) {
		if (singleton == null) {
			singleton = new TuxedoLogger();
		}
		logger.logp(Level.FINEST, clsName, mName, msg);
	}

	/**
	 * An instance method, so the constructor has already set logger by the time it runs; it emits
	 * one record at each level plus an exception record and a keyed record.
	 */
	public void testIt() {
		System.out.println("> testIt logger = " + logger);
		logger.severe("Major disaster");
		logger.warning("Potential problem");
		logger.info("Standard output");
		logger.config("Some config notes");
		logger.fine("Fine detail");
		logger.finer("Finer detail");
		logger.finest("Finest detail");

		logger.log(Level.SEVERE, "Error During Build", new RuntimeException("Oh, No."));
		logger.logrb(Level.WARNING, "TuxedoLogger", "testIt", "adapter", "TUXEDO_ADAPTER_0001", new Integer(100));

	}

}
