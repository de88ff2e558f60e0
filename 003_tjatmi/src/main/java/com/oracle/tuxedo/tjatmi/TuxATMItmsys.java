/*
 * Gives system-level access to native code. The static initializer loads the library and registers
 * the natives, after which _getTuxAppCtxt fetches the current application context and
 * _setServerProperty passes its arguments straight through.
 */
package com.oracle.tuxedo.tjatmi;

/** System level TjATMI functions backed by native calls.
 * <p>
 *
 */
public class TuxATMItmsys implements TuxATMIConstants {
	static {
            TuxJSysEngine.loadLibrary();
            registerNatives();
	}

    static TuxAppContext _getTuxAppCtxt() throws TuxATMITPException {
        TuxATMITrace.tmjdebug(307, 
            "> TuxATMItmsys._getTuxAppCtxt(0)");
        
        // Get Application Context
        TuxAppContext appCtxt = getTuxAppContext0();
        // null is the only failure signal here. The error number is read from the native tperrno0
        // but paired with a fixed message instead of the native error text.
        if (null == appCtxt) {
            int tperrno = TuxATMItmutil.tperrno0();
            String errMsg = "ERROR: Current application context is null.";
            TuxATMITrace.tmjdebug(307, 
                "< TuxATMItmsys._getTuxAppCtxt(30) TuxATMITPException: " + errMsg);
            throw new TuxATMITPException(tperrno, errMsg);
        }

        TuxATMITrace.tmjdebug(307, 
            "< TuxATMItmsys._getTuxAppCtxt(60) return (" 
                 + appCtxt.toString() + ")");
        return appCtxt;
    }

    /**
     * Returns the native int unchanged: there is no trace, no argument check and no exception.
     */
    static int _setServerProperty(String key, String val, long flags) {
        return setServerProperty0(key, val, flags);
    }

    //
    // Natives.
    //
    private static native void registerNatives();

    private static native TuxAppContext getTuxAppContext0();
    
    private static native int setServerProperty0(String key, String val, long flags);
}
