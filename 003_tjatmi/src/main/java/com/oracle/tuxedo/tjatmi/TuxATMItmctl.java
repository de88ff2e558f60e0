/*
 * Wraps the native ATMI calls that set and get the blocking timeout, the call priority and the
 * current context. Each static method traces its entry, checks its arguments in Java and throws
 * TuxATMITPException with TPEINVAL before any native call if they are bad. Only then does it call
 * its private native counterpart. A failure result from the native side (a negative int or a null
 * context) makes the method fetch tperrno through TuxATMItmutil, turn it into text and throw. On
 * success the native result is traced and returned unchanged.
 */
package com.oracle.tuxedo.tjatmi;

import static com.oracle.tuxedo.tjatmi.TuxATMITrace._TMTR_ATMI;
import static com.oracle.tuxedo.tjatmi.TuxATMITrace.tmjdebug;
import static com.oracle.tuxedo.tjatmi.TuxATMITrace.tmtr_ret;
import static com.oracle.tuxedo.tjatmi.TuxATMITrace.tmtrace;

/**
 * Implementing TuxATMIConstants lets the code use MAXBLKTIME, TPBLK__MASK, TPBLK_MILLISECOND,
 * TPABSOLUTE and TPEINVAL without qualification.
 */
class TuxATMItmctl implements TuxATMIConstants {
	
	/**
	 * Native counterparts of the wrappers below; every wrapper treats a negative return as
	 * failure, except the one for tpsetctxt0, which tests for exactly -1.
	 */
	private static native int tpsblktime0(int blktime, long flags);
	private static native int tpgblktime0(long flags);
	private static native int tpsprio0(int prio, long flags);
	private static native int tpgprio0();
	private static native int tpsetctxt0(TPCONTEXT ctxt, long flags);
	private static native TPCONTEXT tpgetctxt0(long flags);

	private static native void registerNatives();
	static{
		TuxJSysEngine.loadLibrary();
		registerNatives();
	}

	/**
	 * Sets the blocking time after validating it. blktime must lie in 0..MAXBLKTIME inclusive, so
	 * -1 fails at once with TPEINVAL.
	 */
	static int _tpsblktime(int blktime, long flags)
	throws TuxATMITPException{
		String errMsg = null;
		String tpstrerr = null;
		
		tmtrace("TuxATMItmctl.tpsblktime", _TMTR_ATMI, "%d, 0x%s", blktime, Long.toHexString(flags));
		tmjdebug(307, "> TuxATMItmctl.tpsblktime(blktime %d, flags 0x%s)", blktime, Long.toHexString(flags));

		if (0 > blktime || MAXBLKTIME < blktime){
			tmjdebug(307, "< TuxATMItmctl.tpsblktime(10)");
			tmtr_ret("TuxATMItmctl.tpsblktime",_TMTR_ATMI, -1);
			tpstrerr = TuxATMItmutil.tpstrerror0(TPEINVAL);
			throw new TuxATMITPException(TPEINVAL, tpstrerr);
		}

		// In the low 24 bits only bits 0 and 1 may be set: flags 0x3 gives f0 & ~3 = 0 and passes,
		// while 0x4 leaves 4 and is rejected.
		long f0 = flags & 0x00FFFFFF;
		if ( 0L != (f0 & ~3L)){
			tmjdebug(307, "< TuxATMItmctl.tpsblktime(20)");
			tmtr_ret("TuxATMItmctl.tpsblktime",_TMTR_ATMI, -1);
			tpstrerr = TuxATMItmutil.tpstrerror0(TPEINVAL);
			throw new TuxATMITPException(TPEINVAL, tpstrerr);
		}

		// TPBLK__MASK, 0xFF000000, is a negative int, so it is sign-extended to 0xFFFFFFFFFF000000L. This mask
		// therefore covers every bit from 24 up, including the high 32 bits of the long. Only
		// 0x1000000 may be set there: 0x1000003 passes both checks, while 0x2000000 or
		// 0x100000000L is rejected.
		f0 = flags & TPBLK__MASK;
		if ( 0L != (f0 & ~TPBLK_MILLISECOND)){
			tmjdebug(307, "< TuxATMItmctl.tpsblktime(30)");
			tmtr_ret("TuxATMItmctl.tpsblktime", _TMTR_ATMI, -1);
			tpstrerr = TuxATMItmutil.tpstrerror0(TPEINVAL);
			throw new TuxATMITPException(TPEINVAL, tpstrerr);
		}

		// The caller's full flags go to the native call unmasked, because both checks above have
		// already limited which bits can be set.
		int rtn = tpsblktime0(blktime, flags);
		if (0 > rtn){

			// Both the error number and its detail code are fetched. Both codes and their text
			// forms go into the message, and both codes also go into the exception, so a caller
			// can tell the native failure apart from the local TPEINVAL checks.
			int tperrno = TuxATMItmutil.tperrno0();
			int tperrdetail = TuxATMItmutil.tperrordetail0(0);

			tpstrerr = TuxATMItmutil.tpstrerror0(tperrno);
			String tpstrerrdetail = TuxATMItmutil.tpstrerrordetail0(tperrdetail, 0);
			errMsg = "ERROR: return "+rtn+ "(tperrno: "+tperrno + ", tperrdetail: "+tperrdetail+", tpstrerr: "+tpstrerr+", tpstrerrdetail: "+tpstrerrdetail;			
			tmtr_ret("TuxATMItmctl.tpsblktime", _TMTR_ATMI, rtn);
			tmjdebug(307, "< TuxATMItmctl.tpsblktime(40) TuxATMITPException: "+errMsg);
			throw new TuxATMITPException(tperrno, tperrdetail, errMsg);
		}
		tmtr_ret("TuxATMItmctl.tpsblktime", _TMTR_ATMI, rtn);
		tmjdebug(307, "< TuxATMItmctl.tpsblktime(40) return "+rtn);

		return rtn;
	}

	/**
	 * Reads the blocking time and applies the same two flag checks as _tpsblktime, in the same
	 * order. There is no range check because no time value is passed in.
	 */
	static int _tpgblktime(long flags)
	throws TuxATMITPException{
		String errMsg = null;
		String tpstrerr = null;
		
		tmtrace("TuxATMItmctl.tpgblktime", _TMTR_ATMI, "0x%s", Long.toHexString(flags));
		tmjdebug(307, "> TuxATMItmctl.tpgblktime(flags 0x%s)", Long.toHexString(flags));

		long f0 = flags & 0x00FFFFFF;
		if ( 0L != (f0 & ~3L)){
			tmjdebug(307, "< TuxATMItmctl.tpgblktime(20)");
			tmtr_ret("TuxATMItmctl.tpgblktime",_TMTR_ATMI, -1);
			tpstrerr = TuxATMItmutil.tpstrerror0(TPEINVAL);
			throw new TuxATMITPException(TPEINVAL, tpstrerr);
		}

		f0 = flags & TPBLK__MASK;
		if ( 0L != (f0 & ~TPBLK_MILLISECOND)){
			tmjdebug(307, "< TuxATMItmctl.tpgblktime(30)");
			tmtr_ret("TuxATMItmctl.tpgblktime", _TMTR_ATMI, -1);
			tpstrerr = TuxATMItmutil.tpstrerror0(TPEINVAL);
			throw new TuxATMITPException(TPEINVAL, tpstrerr);
		}

		int rtn = tpgblktime0(flags);
		if (0 > rtn){

			int tperrno = TuxATMItmutil.tperrno0();
			int tperrdetail = TuxATMItmutil.tperrordetail0(0);

			tpstrerr = TuxATMItmutil.tpstrerror0(tperrno);
			String tpstrerrdetail = TuxATMItmutil.tpstrerrordetail0(tperrdetail, 0);
			errMsg = "ERROR: return "+rtn+ "(tperrno: "+tperrno + ", tperrdetail: "+tperrdetail+", tpstrerr: "+tpstrerr+", tpstrerrdetail: "+tpstrerrdetail;			
			tmtr_ret("TuxATMItmctl.tpgblktime", _TMTR_ATMI, rtn);
			tmjdebug(307, "< TuxATMItmctl.tpgblktime(30) TuxATMITPException: "+errMsg);
			throw new TuxATMITPException(tperrno, tperrdetail, errMsg);
		}
		tmtr_ret("TuxATMItmctl.tpsblktime", _TMTR_ATMI, rtn);
		tmjdebug(307, "< TuxATMItmctl.tpgblktime(40) return "+rtn);

		return rtn;
	}

	/**
	 * Makes ctxt the current context. flags must be exactly zero, so any nonzero value fails with
	 * TPEINVAL, while ctxt is passed through without any check here.
	 */
	static int _tpsetctxt(TPCONTEXT ctxt, long flags)
	throws TuxATMITPException{
		String tpstrerr = null;
		
		tmtrace("TuxATMItmctl.tpsetctxt", _TMTR_ATMI, "0x%s", Long.toHexString(flags));
		tmjdebug(307, "> TuxATMItmctl.tpsetctxt(flags 0x%s)", Long.toHexString(flags));

		if (0L != flags){
			tmjdebug(307, "< TuxATMItmctl.tpsetctxt(10)");
			tmtr_ret("TuxATMItmctl.tpsetctxt",_TMTR_ATMI, -1);
			tpstrerr = TuxATMItmutil.tpstrerror0(TPEINVAL);
			throw new TuxATMITPException(TPEINVAL, tpstrerr);
		}
		int rtn = tpsetctxt0(ctxt, flags);
		// Only a return of exactly -1 is treated as failure, and any other value is returned to
		// the caller as is.
		if (-1 == rtn){

			tmjdebug(307, "< TuxATMItmctl.tpsetctxt(30)");
			tmtr_ret("TuxATMItmctl.tpsetctxt",_TMTR_ATMI, -1);

			int tperrno = TuxATMItmutil.tperrno0();
			tpstrerr = TuxATMItmutil.tpstrerror0(tperrno);
			// This exception carries only tperrno and its text, with no detail code, unlike the
			// blocking-time methods.
			throw new TuxATMITPException(tperrno, tpstrerr);
		}
		tmtr_ret("TuxATMItmctl.tpsetctxt", _TMTR_ATMI, rtn);
		tmjdebug(307, "< TuxATMItmctl.tpsetctxt(60) return", rtn);

		return rtn;
	}

	/**
	 * Returns the current context. flags must be zero, and a null from the native call is the
	 * failure signal.
	 */
	static TPCONTEXT _tpgetctxt(long flags)
	throws TuxATMITPException{
		String tpstrerr = null;
		
		tmtrace("TuxATMItmctl.tpgetctxt", _TMTR_ATMI, "0x%s", Long.toHexString(flags));
		tmjdebug(307, "> TuxATMItmctl.tpgetctxt(flags 0x%s)", Long.toHexString(flags));

		if (0L != flags){
			tmjdebug(307, "< TuxATMItmctl.tpgetctxt(10)");
			tmtr_ret("TuxATMItmctl.tpgetctxt",_TMTR_ATMI, -1);
			tpstrerr = TuxATMItmutil.tpstrerror0(TPEINVAL);
			throw new TuxATMITPException(TPEINVAL, tpstrerr);
		}
		TPCONTEXT tuxCtx = null;
		tuxCtx = tpgetctxt0(flags);
		if (null == tuxCtx){

			tmjdebug(307, "< TuxATMItmctl.tpgetctxt(30)");
			tmtr_ret("TuxATMItmctl.tpgetctxt",_TMTR_ATMI, -1);

			int tperrno = TuxATMItmutil.tperrno0();
			tpstrerr = TuxATMItmutil.tpstrerror0(tperrno);
			throw new TuxATMITPException(tperrno, tpstrerr);
		}
		// The context value is cast to int only for the trace call; the object returned is the one
		// the native call produced.
		tmtr_ret("TuxATMItmctl.tpgetctxt", _TMTR_ATMI, (int)tuxCtx.getContext());
		tmjdebug(307, "< TuxATMItmctl.tpgetctxt(60) return"+tuxCtx.getContext());

		return tuxCtx;
	}

	/**
	 * Sets the priority. The lower bound depends on TPABSOLUTE: prio -5 passes with flags 0 but
	 * fails once TPABSOLUTE is set, and 101 fails either way.
	 */
	static int _tpsprio(int prio, long flags)
	throws TuxATMITPException{
		String tpstrerr = null;
		
		tmtrace("TuxATMItmctl.tpsprio", _TMTR_ATMI, "%d, 0x%s", prio, Long.toHexString(flags));
		tmjdebug(307, "> TuxATMItmctl.tpsprio(prio %d, flags 0x%s)", prio, Long.toHexString(flags));

		// With the absolute flag 0x40, priority must lie in 0 to 100 inclusive; a relative value
		// may lie in -100 to 100.
		if (((0L != (flags & TPABSOLUTE)) ? 0 : -100) > prio || 100 < prio){
			tmjdebug(307, "< TuxATMItmctl.tpsprio(10)", -1);
			tmtr_ret("TuxATMItmctl.tpsprio",_TMTR_ATMI, -1);
			tpstrerr = TuxATMItmutil.tpstrerror0(TPEINVAL);
			throw new TuxATMITPException(TPEINVAL, tpstrerr);
		}

		// After this check flags can only be 0 or TPABSOLUTE. The range test runs first, so an
		// out-of-range prio fails with TPEINVAL whatever the flags.
		if ( 0L != (flags & ~TPABSOLUTE)){
			tmjdebug(307, "< TuxATMItmctl.tpsprio(20)", -1);
			tmtr_ret("TuxATMItmctl.tpsprio",_TMTR_ATMI, -1);
			tpstrerr = TuxATMItmutil.tpstrerror0(TPEINVAL);
			throw new TuxATMITPException(TPEINVAL, tpstrerr);
		}

		int rtn = tpsprio0(prio, flags);
		if (0 > rtn){
			tmtr_ret("TuxATMItmctl.tpsprio", _TMTR_ATMI, rtn);
			tmjdebug(307, "< TuxATMItmctl.tpsprio(40) returns "+rtn);

			int tperrno = TuxATMItmutil.tperrno0();
			tpstrerr = TuxATMItmutil.tpstrerror0(tperrno);
			throw new TuxATMITPException(tperrno, tpstrerr);
		}
		tmtr_ret("TuxATMItmctl.tpsprio", _TMTR_ATMI, rtn);
		tmjdebug(307, "< TuxATMItmctl.tpsprio(60) return "+rtn);

		return rtn;
	}

	/**
	 * Reads the priority. It takes no arguments, so there is nothing to validate, and a negative
	 * native result is converted into an exception built from tperrno.
	 */
	static int _tpgprio()
	throws TuxATMITPException{
		String tpstrerr = null;
		
		tmtrace("TuxATMItmctl.tpgprio", _TMTR_ATMI, "");
		tmjdebug(307, "> TuxATMItmctl.tpgprio(0)");
		int rtn = tpgprio0();
		if (0 > rtn){
			tmtr_ret("TuxATMItmctl.tpgprio", _TMTR_ATMI, rtn);
			tmjdebug(307, "< TuxATMItmctl.tpgprio(10) returns "+rtn);

			int tperrno = TuxATMItmutil.tperrno0();
			tpstrerr = TuxATMItmutil.tpstrerror0(tperrno);
			throw new TuxATMITPException(tperrno, tpstrerr);
		}
		
		tmtr_ret("TuxATMItmctl.tpgprio", _TMTR_ATMI, rtn);
		tmjdebug(307, "< TuxATMItmctl.tpgprio(20) return "+rtn);

		return rtn;
	}
}
