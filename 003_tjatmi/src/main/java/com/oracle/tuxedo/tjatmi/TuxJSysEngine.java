/*
 * Loads the native TJATMI library when the class is first initialized. It tries two library names,
 * ends the JVM if neither loads, and then applies any debug level found in the environment. The
 * other static methods are package-level helpers: choosing and setting thread context class
 * loaders, adding expanded path lists to a loader through ClassLoaderUtils, and constructing
 * TuxJLauncher objects with debug tracing. The remaining ones map a text name to a
 * java.util.logging level and report fixed release and patch strings.
 */
package com.oracle.tuxedo.tjatmi;

import com.oracle.tuxedo.tjatmi.clsutils.ClassLoaderUtils;
import com.oracle.tuxedo.tjatmi.utils.FileUtils;
import com.oracle.tuxedo.tjatmi.utils.TuxLoggingUtil;

  /**
  *<p>
  *TuxJSysEngine is the Engine to the TJATMI.
  * It loads the TJATMI native library and manages the class loaders,
  * extension class paths and debugging/logging levels.
  *</p>      
  */ 
  
  public final class TuxJSysEngine {
  	
  	/**
  	 * Read and written under the class lock in loadLibrary, and set only after one of the two
  	 * libraries has loaded.
  	 */
  	private static boolean tuxjLoaded = false;
  	
  	/**
  	 * System.loadLibrary adds the platform prefix and suffix, so on Linux this name is looked up
  	 * as liblibtuxj.so and the fallback below as libtuxj.so.
  	 */
  	private static final String tuxjLib = "libtuxj";
  	private static final String tuxjLib2 = "tuxj";
  	/**
  	 * Reported by getTUXJRelease and main, together with the patch level below.
  	 */
  	private static final String tuxjRelease = "12.2.2.0";
  	private static final String tuxjPatchLvl = "000";
  	
  	static {	
  		// Runs once at class initialization, so the library is loaded before any static method of
  		// this class executes.
  		loadLibrary();
  	}
  	
  	/**
  	 * Package-visible and safe to call again; once the flag is set, later calls return at once
  	 * without reloading or rereading the environment.
  	 */
  	static void loadLibrary() {
  		synchronized (TuxJSysEngine.class) {
  			if (tuxjLoaded) {
  				return;
  			}
  			
  			try {
  				// Fisrt Try libtuxj
  				System.loadLibrary(tuxjLib);
  			} catch (Throwable ex) {
  				try {
  					System.loadLibrary(tuxjLib2);
  				} catch (Throwable ex2) {
  					// The message names only the first library but carries the class and text of
  					// the second failure.
  					String errMsg = "ERROR: Cannot load " + tuxjLib + "." 
  					  + " (" + ex2.getClass().getName() + ") [" + ex2.getMessage() + "].";
                    System.out.println (errMsg);
                    // Failure ends the whole JVM with status 1 instead of throwing, so no caller
                    // ever sees a partly loaded engine.
                    System.exit (1);
  				}
  			}
  			tuxjLoaded = true;
  			
  			// Read only on the first successful load. The text goes to TuxJDebug, which accepts
  			// either a plain number such as "5" or range syntax starting with x, such as
  			// "x0-3,10".
  			String debugLvl = System.getenv ("TMJ_DEBUG_LEVEL");
  			if (null != debugLvl) {
  				TuxJDebug.setTuxJDebug (debugLvl);
  			}
  			
  			return;
  		}
  	}
  	
  	static ClassLoader getCurrentClassLoader () {
  		TuxJDebug.debug (
  				TuxJDebug.TUXJ_DBGLVL_ENGINE, 
  				"> TuxJSysEngine.getCurrentClassLoader()...");
  		// May be null if no context loader was set for this thread.
  		ClassLoader cl = Thread.currentThread().getContextClassLoader();
  		TuxJDebug.debug (
  				TuxJDebug.TUXJ_DBGLVL_ENGINE, 
  				"< TuxJSysEngine.getCurrentClassLoader() return { " + cl + " }.");
  		return cl;
  	}
  	
  	static ClassLoader getSystemClassLoader () {
  		TuxJDebug.debug (
  				TuxJDebug.TUXJ_DBGLVL_ENGINE, 
  				"> TuxJSysEngine.getSystemClassLoader()...");
  		ClassLoader cl = ClassLoader.getSystemClassLoader ();
  		TuxJDebug.debug (
  				TuxJDebug.TUXJ_DBGLVL_ENGINE, 
  				"< TuxJSysEngine.getSystemClassLoader() return { " + cl + " }.");
  		return cl;
  	}
  	
  	static ClassLoader getEngineClassLoader () {
  		TuxJDebug.debug (
  				TuxJDebug.TUXJ_DBGLVL_ENGINE, 
  				"> TuxJSysEngine.getEngineClassLoader()...");
  		// Falls back in order: the loader that defined this class, then the thread's context
  		// loader, then the system loader. The first is null when the class comes from the
  		// bootstrap loader.
  		ClassLoader cl = TuxJSysEngine.class.getClassLoader ();
  		if (null == cl) {
  			cl = Thread.currentThread().getContextClassLoader();
  			if (null == cl) {
  				cl = ClassLoader.getSystemClassLoader ();
  			}
  		}
  		
  		TuxJDebug.debug (
  				TuxJDebug.TUXJ_DBGLVL_ENGINE, 
  				"< TuxJSysEngine.getEngineClassLoader() return { " + cl + " }.");
  		return cl;
  	}
  	
  	static void addExtClassPaths (String extPath) {
  		TuxJDebug.debug (
  				TuxJDebug.TUXJ_DBGLVL_ENGINE, 
  				"> TuxJSysEngine.addExtClassPaths(): add \"" + extPath + "\" into extension class path...");
  		
  		try {
  			// Always uses the calling thread's context loader. FileUtils.getExpandingPaths turns
  			// extPath into individual entries, and a null result adds nothing.
  			ClassLoader cl = Thread.currentThread().getContextClassLoader();
  			TuxJDebug.debug (
  					TuxJDebug.TUXJ_DBGLVL_ENGINE, 
  					"  TuxJSysEngine.addExtClassPaths(): Class Loader = { " 
  			                                    + cl + " }.");
  			
  			// Expand the given path string into an array of paths.
  			String[] strArray = FileUtils.getExpandingPaths (extPath);
  			
  			if (null != strArray) {
  				// Add each extended jar into ext class paths
  				for (String s : strArray) {
  					ClassLoaderUtils.invokeAddURL (cl, s);
  					TuxJDebug.debug (
  							TuxJDebug.TUXJ_DBGLVL_ENGINE, 
  							"|-TuxJSysEngine.addExtClassPaths(): add \"" + s + "\" into class path.");
  				}
  			}
  		} catch (Throwable ex) {
  			// Any failure is printed and passed on to the caller. Paths added
  			// before the failure stay added.
  			ex.printStackTrace ();
  			TuxJDebug.debug (
  					TuxJDebug.TUXJ_DBGLVL_ENGINE, 
  					"< TuxJSysEngine.addExtClassPaths(): Caught exception: " + ex.getClass().getName(), 
  					ex);
  			// Wrapping in RuntimeException lets checked exceptions and Errors alike reach callers
  			// that declare nothing.
  			throw new RuntimeException (ex);
  		}
  		TuxJDebug.debug (
  				TuxJDebug.TUXJ_DBGLVL_ENGINE, 
  				"< TuxJSysEngine.addExtClassPaths() completed.");
  		
  		return;
  	}
  	
  	static void addExtClassPaths (ClassLoader cl, String extPath) {
  		TuxJDebug.debug (
  				TuxJDebug.TUXJ_DBGLVL_ENGINE, 
  				"> TuxJSysEngine.addExtClassPaths(" + cl + ", " + extPath + ")...");
  		
  		try {
  			// A non-null loader becomes the thread's context loader and is not restored
  			// afterwards, so the caller keeps it. A null loader means the current context loader
  			// is used unchanged.
  			if (null != cl) {
  				TuxJDebug.debug (
  						TuxJDebug.TUXJ_DBGLVL_ENGINE, 
  						"  setContextClassLoader with { " + cl + " }.");
  				Thread.currentThread().setContextClassLoader(cl);
  			} else {
  				// Get the current context class loader
  				cl = Thread.currentThread().getContextClassLoader();
  				TuxJDebug.debug (
  						TuxJDebug.TUXJ_DBGLVL_ENGINE, 
  						"  Current context Class Loader = { " + cl + " }");
  			}
  			
  			TuxJDebug.debug (
  					TuxJDebug.TUXJ_DBGLVL_ENGINE, 
  					"  TuxJSysEngine.addExtClassPaths(): Class Loader = { "
  			                           + Thread.currentThread().getContextClassLoader() + " }.");
  			
  			// Expand the given path string into an array of paths.
  			String[] strArray = FileUtils.getExpandingPaths (extPath);
  			
  			if (null != strArray) {
  				// Add each extended jar into ext class paths
  				for (String s : strArray) {
  					// Entries go to cl, which is the same loader now installed as the context
  					// loader in both branches.
  					ClassLoaderUtils.invokeAddURL (cl, s);
  					TuxJDebug.debug (
  							TuxJDebug.TUXJ_DBGLVL_ENGINE, 
  							"|-TuxJSysEngine.addExtClassPaths(): add \"" + s + "\" into class path.");
  				}
  			}
  		} catch (Throwable ex) {
  			ex.printStackTrace ();
  			TuxJDebug.debug (
  					TuxJDebug.TUXJ_DBGLVL_ENGINE, 
  					"< TuxJSysEngine.addExtClassPaths(): Caught exception: " + ex.getClass().getName(), 
  					ex);
  			throw new RuntimeException (ex);
  		}
  		TuxJDebug.debug (
  				TuxJDebug.TUXJ_DBGLVL_ENGINE, 
  				"< TuxJSysEngine.addExtClassPaths() completed.");
  		
  		return;
  	}
  	
  	static void setContextClassLoader (ClassLoader cl) {
  		TuxJDebug.debug (
  				TuxJDebug.TUXJ_DBGLVL_ENGINE, 
  				"> TuxJSysEngine.setEngineCtxClassLoader(" + cl + ")...");
  		// A null argument is ignored, leaving the current context loader in place.
  		if (null != cl) {
  			Thread.currentThread().setContextClassLoader(cl);
  		}
  		TuxJDebug.debug (
  				TuxJDebug.TUXJ_DBGLVL_ENGINE, 
  				"< TuxJSysEngine.setEngineCtxClassLoader() completed.");
  		return;
  	}
  	
  	static String[] listSysURLs() {
  		// Lists only the system class loader's URLs, not those added to a context loader.
  		return ClassLoaderUtils.listURLs(ClassLoader.getSystemClassLoader());
  	}
  	
  	/**
  	 * The three overloads differ only in the TuxJLauncher constructor they call. An Exception is
  	 * printed, logged and rethrown unchanged, while an Error passes through without being logged.
  	 */
  	static TuxJLauncher createTuxJLauncher () throws Throwable {
  		TuxJLauncher tjl = null;
  		TuxJDebug.debug (
  				TuxJDebug.TUXJ_DBGLVL_ENGINE, 
  				"> TuxJSysEngine.createTuxJLauncher()...");
  		try {
  			tjl = new TuxJLauncher ();
  		} catch (Exception ex) {
  			ex.printStackTrace ();
  			TuxJDebug.debug (
  					TuxJDebug.TUXJ_DBGLVL_ENGINE, 
  					"< TuxJSysEngine.createTuxJLauncher(): Caught Exception {Exception}. throw");
  			throw ex;
  		}
  		TuxJDebug.debug (
  				TuxJDebug.TUXJ_DBGLVL_ENGINE, 
  				"< TuxJSysEngine.createTuxJLauncher() returns { " + tjl + " }.");
  		return tjl;
  	}
  	
  	static TuxJLauncher createTuxJLauncher (boolean useSysCL) throws Throwable {
  		TuxJLauncher tjl = null;
  		TuxJDebug.debug (
  				TuxJDebug.TUXJ_DBGLVL_ENGINE, 
  				"> TuxJSysEngine.createTuxJLauncher(" + useSysCL + ")...");
  		try {
  			tjl = new TuxJLauncher (useSysCL);
  		} catch (Exception ex) {
  			ex.printStackTrace ();
  			TuxJDebug.debug (
  					TuxJDebug.TUXJ_DBGLVL_ENGINE, 
  					"< TuxJSysEngine.createTuxJLauncher(): Caught Exception {Exception}. throw");
  			throw ex;
  		}
  		TuxJDebug.debug (
  				TuxJDebug.TUXJ_DBGLVL_ENGINE, 
  				"< TuxJSysEngine.createTuxJLauncher() returns { " + tjl + " }.");
  		return tjl;
  	}
  	
  	static TuxJLauncher createTuxJLauncher (ClassLoader cl) throws Throwable {
  		TuxJLauncher tjl = null;
  		TuxJDebug.debug (
  				TuxJDebug.TUXJ_DBGLVL_ENGINE, 
  				"> TuxJSysEngine.createTuxJLauncher(" + cl + ")...");
  		try {
  			tjl = new TuxJLauncher (cl);
  		} catch (Exception ex) {
  			ex.printStackTrace ();
  			TuxJDebug.debug (
  					TuxJDebug.TUXJ_DBGLVL_ENGINE, 
  					"< TuxJSysEngine.createTuxJLauncher(): Caught Exception {Exception}. throw");
  			throw ex;
  		}
  		TuxJDebug.debug (
  				TuxJDebug.TUXJ_DBGLVL_ENGINE, 
  				"< TuxJSysEngine.createTuxJLauncher() returns { " + tjl + " }.");
  		return tjl;
  	}
  	
  	static void setTuxLoggingLevel (String strLogLvl) {
  		java.util.logging.Level logLvl = null;
  		
  		if (null == strLogLvl) {
  			strLogLvl = "OFF";
  		}
  		
  		// Names are matched case-insensitively, and null and unknown names both give OFF. For
  		// example "warning" maps to WARNING, while "DEBUG" maps to OFF.
  		if (strLogLvl.equalsIgnoreCase("OFF")) {
  			logLvl = java.util.logging.Level.OFF;
  		} else if (strLogLvl.equalsIgnoreCase("ALL")) {
  			logLvl = java.util.logging.Level.ALL;
  		} else if (strLogLvl.equalsIgnoreCase("FINEST")) {
  			logLvl = java.util.logging.Level.FINEST;
  		} else if (strLogLvl.equalsIgnoreCase("FINER")) {
  			logLvl = java.util.logging.Level.FINER;
  		} else if (strLogLvl.equalsIgnoreCase("FINE")) {
  			logLvl = java.util.logging.Level.FINE;
  		} else if (strLogLvl.equalsIgnoreCase("CONFIG")) {
  			logLvl = java.util.logging.Level.CONFIG;
  		} else if (strLogLvl.equalsIgnoreCase("INFO")) {
  			logLvl = java.util.logging.Level.INFO;
  		} else if (strLogLvl.equalsIgnoreCase("WARNING")) {
  			logLvl = java.util.logging.Level.WARNING;
  		} else if (strLogLvl.equalsIgnoreCase("SEVERE")) {
  			logLvl = java.util.logging.Level.SEVERE;
  		} else {
  			logLvl = java.util.logging.Level.OFF;
  		}
  		// Applies the chosen level through TuxLoggingUtil.
  		TuxLoggingUtil.setLogLevel(logLvl);
  	}
  	
  	static void setTuxJDebugLvl (String dbglvl) {
  		// A null level leaves the current debug settings unchanged.
  		if (null != dbglvl) {
  			TuxJDebug.setTuxJDebug (dbglvl);
  		}
  	}
  	
  	public static String getTUXJRelease() {
  		return tuxjRelease;
  	}
  	
  	public static String getTUXJPatchLevel() {
  		return tuxjPatchLvl;
  	}
  	
  	/**
  	 * Calling this first initializes the class, which either loads the library or ends the JVM, so
  	 * a normal return reports true.
  	 */
  	public static boolean isTUXJloaded() {
  		return tuxjLoaded;
  	}
  	
  	public static void main (String[] args) {
  		// Referencing the class runs the static initializer, so even printing the release needs
  		// the native library to be loadable.
  		System.out.println ("INFO: TJATMI Release " 
  				+ TuxJSysEngine.getTUXJRelease()
  				+ ", Patch Level "
  				+ TuxJSysEngine.getTUXJPatchLevel());
  	}

}
