/*
 * Declares native entry points for the error number and detail that TuxATMItmtran reads after a
 * failed call, their string forms and setters, and debug, trace and user-log output; only
 * _tpurcode has a Java body. The static initializer loads the library before registerNatives, as
 * in TuxATMItmtran.
 */
package com.oracle.tuxedo.tjatmi;

public class TuxATMItmutil implements TuxATMIConstants {

	static {
       TuxJSysEngine.loadLibrary();
       registerNatives();
    }

	/**
	 * Returns tpurcode0's long result unchanged, with no tracing or error check.
	 */
	static long _tpurcode()
	{
		return tpurcode0();
	}

	static native int tperrno0();

	static native int tperrordetail0(long flags);

	static native String tpstrerror0(int tperrno);

	static native String tpstrerrordetail0(long tperrdetail, long flags);

	static native long tpurcode0();

	static native void tmdebug0(int level, String msg);

	static native void tmjdebug0(int level, String msg);

	static native void tmjtrcStart0(String funcName, int traceLevel, String msg);

	static native void tmjtrcEnd0(String funcName, int traceLevel, int rtn);

	static native void userlog0(String msg);

	static native void userlog1(String msg);

	static native void userlogCatMsg0(
			int logLevel,
			int catSetNo,
			int catMsgNo,
			String format,
			String arg1,
			String arg2,
			String arg3,
			String arg4);

	static native void SET_TPERRNO0(int tperrno);

	static native void SET_TPERRORDETAIL0(long tperrdetail);

	static native void SET_TMJERRNO0(int tmjerrno);

	private static native void registerNatives();

}
