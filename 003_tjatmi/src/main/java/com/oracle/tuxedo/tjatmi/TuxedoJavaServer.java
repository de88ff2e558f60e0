package com.oracle.tuxedo.tjatmi;

/**
 * An abstract base class for a Tuxedo Java Application server. This class
 * should be extended by the class that implements a Tuxedo application server.
 * The user must provide implementations of the following java methods to
 * complete the Tuxedo application server.
 * 
 * An example is:<br>
 * 
 * TuxedoJavaServer::tpsvrinit() A user-defined method to perform initialization
 * of Tuxedo Java server.
 * 
 */
public abstract class TuxedoJavaServer implements TuxATMIConstants {

	/**
	 * Get the Tuxedo Java application context instance.
	 * 
	 * @return Tuxedo Java application context instance.
	 * 
	 * @see com.oracle.tuxedo.tjatmi.TuxAppContext
	 * @see com.oracle.tuxedo.tjatmi.TuxException
	 * 
	 */
	static final public TuxAppContext getTuxAppContext() throws TuxException {
		// Every exit path below must call tmtr_ret so the entry and return trace records pair up:
		// -1 before each throw, 0 before the normal return.
		TuxATMITrace.tmtrace("TuxedoJavaServer.getTuxAppContext", TuxATMITrace._TMTR_ATMI, "");
		TuxJDebug.debug(10, "> TuxedoJavaServer.getTuxAppContext(0)");

		TuxAppContext appCtxt = null;
		try {
			appCtxt = TuxATMItmsys._getTuxAppCtxt();
		} catch (TuxATMITPException e) {
			e.printStackTrace();

			TuxATMITrace.tmtr_ret("TuxedoJavaServer.getTuxAppContext", TuxATMITrace._TMTR_ATMI, -1);
			String errMsg = "ERROR: Current application context is null.";
			// The numbers in the debug text (10, 30, 40) differ per exit path, so a log line shows
			// which path was taken.
			TuxJDebug.debug(10, "< TuxedoJavaServer.getTuxAppContext(10): "
					+ "throw TuxException {" + errMsg + "}.");
			throw new TuxException(errMsg);
		}

		// A null context is also reported as TuxException, so a normal return is never null.
		if (appCtxt == null) {
			TuxATMITrace.tmtr_ret("TuxedoJavaServer.getTuxAppContext", TuxATMITrace._TMTR_ATMI, -1);
			String errMsg = "ERROR: Current application context is null.";
			TuxJDebug.debug(10, "< TuxedoJavaServer.getTuxAppContext(30): "
					+ "throw TuxException {" + errMsg + "}.");
			throw new TuxException(errMsg);
		}

		TuxATMITrace.tmtr_ret("TuxedoJavaServer.getTuxAppContext", TuxATMITrace._TMTR_ATMI, 0);
		TuxJDebug.debug(10, "< TuxedoJavaServer.getTuxAppContext(40) "
				+ "return (" + appCtxt.toString() + ")");
		return appCtxt;
	}

	/**
	 * A user-defined method to perform initialization of Tuxedo Java server.
	 * this is an abstract method and must be implemented by the user.
	 * 
	 * @return Zero to indicate success.
	 * 
	 * @throws TuxException
	 *             if a failure occurs.
	 * 
	 * @see com.oracle.tuxedo.tjatmi.TuxException
	 * 
	 */
	public abstract int tpsvrinit() throws TuxException;

	/**
	 * A user-defined method to perform termination of Tuxedo Java server. this
	 * is an abstract method and must be implemented by the user.
	 * 
	 */
	public abstract void tpsvrdone();

	/**
	 * Set/overwrite a single server property.
	 * 
	 * @param key
	 *            a server property to be set
	 * @param val
	 *            a value for the server property
	 * @param flags
	 *            option flags
	 * 
	 */
	static final public void setServerProperty(String key, String val,
			long flags) {
		// Flags are logged in hex. Nothing is checked here; key, val and flags are forwarded
		// unchanged, and a null key or val is logged as "null".
		TuxJDebug.debug(10, "> TuxedoJavaServer.setServerProperty("
				+ key + ", " + val + ", " + Long.toHexString(flags)
				+ ")...");
		TuxATMItmsys._setServerProperty(key, val, flags);
		TuxJDebug.debug(10, "< TuxedoJavaServer.setServerProperty(60)"
				+ " returns.");
	}

}
