/*
 * Wraps native calls as static methods that check their arguments in Java, call the matching
 * native, and turn a failure into a TuxATMITPException. Each wrapper traces entry with tmtrace and
 * tmjdebug, and calls tmtr_ret before it throws or returns. The flags check runs before any native
 * call, so bad flags fail with TPEINVAL without reaching native code. After a native failure the
 * wrapper reads the error number, and in several wrappers also the error detail, through
 * TuxATMItmutil natives.
 */
package com.oracle.tuxedo.tjatmi;

public class TuxATMItmtran implements TuxATMIConstants{
	/**
	 * The library must be loaded before registerNatives, itself native, can be called; both run
	 * once when the class is first initialized, before any wrapper here can reach a native.
	 */
	static
	{
		TuxJSysEngine.loadLibrary();
		registerNatives();
	}

	/**
	 * Returns the native result when it is zero or more. Only flags of 0 are accepted, so flags 1
	 * throws TPEINVAL, while trntime is passed through unchecked. A negative result throws with
	 * tperrno, tperrdetail and both strings in the message.
	 */
	static int _tpbegin(long trntime, long flags)
		throws TuxATMITPException
	{
		TuxATMITrace.tmtrace("TuxATMItmtran.tpbegin", TuxATMITrace._TMTR_ATMI, "%d, 0x%s", trntime, Long.toHexString(flags));
		TuxATMITrace.tmjdebug(307, "> TuxATMItmtran.tpbegin(trntime %d, flags 0x%s)", trntime, Long.toHexString(flags));
		if ( 0 != flags )
		{
			TuxATMITrace.tmjdebug(307, "< TuxATMItmtran.tpbegin(10)");
			TuxATMITrace.tmtr_ret("TuxATMItmtran.tpbegin", TuxATMITrace._TMTR_ATMI, -1);
			String tperrstr = TuxATMItmutil.tpstrerror0(TPEINVAL);
			throw new TuxATMITPException(TPEINVAL, tperrstr);
		}
		// Only the sign of rtn is tested; the cause is then read separately through tperrno0 and
		// tperrordetail0, with detail flags 0.
		int rtn = tpbegin0(trntime, flags);
		if ( 0 > rtn)
		{
			int tperrno = TuxATMItmutil.tperrno0();
			int tperrdetail = TuxATMItmutil.tperrordetail0(0);
			String tpstrerr = TuxATMItmutil.tpstrerror0(tperrno);
			String tpstrerrdetail = TuxATMItmutil.tpstrerrordetail0(tperrdetail, 0);
			String errMsg = "ERROR: return " + rtn + "(tperrno: " + tperrno + ", tperrdetail: " + tperrdetail + ", " +
				"tpstrerr: " + tpstrerr + ", tpstrerrdetail: " + tpstrerrdetail;
			TuxATMITrace.tmtr_ret("TuxATMItmtran.tpbegin", TuxATMITrace._TMTR_ATMI, rtn);
			TuxATMITrace.tmjdebug(307, "< TuxATMItmtran.tpbegin(30) TuxATMITPException: " + errMsg);
			throw new TuxATMITPException(tperrno, tperrdetail, errMsg);
		}
		TuxATMITrace.tmtr_ret("TuxATMItmtran.tpbegin", TuxATMITrace._TMTR_ATMI, rtn);
		TuxATMITrace.tmjdebug(307, "< TuxATMItmtran.tpbegin(40) return " + rtn);
		return rtn;
	}

	/**
	 * Same shape as _tpbegin: nonzero flags throw TPEINVAL, a negative native result throws with
	 * error number and detail, and any other result is returned.
	 */
	static int _tpcommit(long flags)
		throws TuxATMITPException
	{
		TuxATMITrace.tmtrace("TuxATMItmtran.tpcommit", TuxATMITrace._TMTR_ATMI, "0x%s", Long.toHexString(flags));
		TuxATMITrace.tmjdebug(307, "> TuxATMItmtran.tpcommit(flags 0x%s)", Long.toHexString(flags));
		if ( 0 != flags )
		{
			TuxATMITrace.tmjdebug(307, "< TuxATMItmtran.tpcommit(10)");
			TuxATMITrace.tmtr_ret("TuxATMItmtran.tpcommit", TuxATMITrace._TMTR_ATMI, -1);
			String tperrstr = TuxATMItmutil.tpstrerror0(TPEINVAL);
			throw new TuxATMITPException(TPEINVAL, tperrstr);
		}
		int rtn = tpcommit0(flags);
		if ( 0 > rtn)
		{
			int tperrno = TuxATMItmutil.tperrno0();
			int tperrdetail = TuxATMItmutil.tperrordetail0(0);
			String tpstrerr = TuxATMItmutil.tpstrerror0(tperrno);
			String tpstrerrdetail = TuxATMItmutil.tpstrerrordetail0(tperrdetail, 0);
			String errMsg = "ERROR: return " + rtn + "(tperrno: " + tperrno + ", tperrdetail: " + tperrdetail + ", " +
				"tpstrerr: " + tpstrerr + ", tpstrerrdetail: " + tpstrerrdetail;
			TuxATMITrace.tmtr_ret("TuxATMItmtran.tpcommit", TuxATMITrace._TMTR_ATMI, rtn);
			TuxATMITrace.tmjdebug(307, "< TuxATMItmtran.tpcommit(30) TuxATMITPException: " + errMsg);
			throw new TuxATMITPException(tperrno, tperrdetail, errMsg);
		}
		TuxATMITrace.tmtr_ret("TuxATMItmtran.tpcommit", TuxATMITrace._TMTR_ATMI, rtn);
		TuxATMITrace.tmjdebug(307, "< TuxATMItmtran.tpcommit(40) return " + rtn);
		return rtn;
	}

	/**
	 * Same checks and error mapping as _tpcommit, calling tpabort0.
	 */
	static int _tpabort(long flags)
		throws TuxATMITPException
	{
		TuxATMITrace.tmtrace("TuxATMItmtran.tpabort", TuxATMITrace._TMTR_ATMI, "0x%s", Long.toHexString(flags));
		TuxATMITrace.tmjdebug(307, "> TuxATMItmtran.tpabort(flags 0x%s)", Long.toHexString(flags));
		if ( 0 != flags )
		{
			TuxATMITrace.tmjdebug(307, "< TuxATMItmtran.tpabort(10)");
			TuxATMITrace.tmtr_ret("TuxATMItmtran.tpabort", TuxATMITrace._TMTR_ATMI, -1);
			String tperrstr = TuxATMItmutil.tpstrerror0(TPEINVAL);
			throw new TuxATMITPException(TPEINVAL, tperrstr);
		}
		int rtn = tpabort0(flags);
		if ( 0 > rtn)
		{
			int tperrno = TuxATMItmutil.tperrno0();
			int tperrdetail = TuxATMItmutil.tperrordetail0(0);
			String tpstrerr = TuxATMItmutil.tpstrerror0(tperrno);
			String tpstrerrdetail = TuxATMItmutil.tpstrerrordetail0(tperrdetail, 0);
			String errMsg = "ERROR: return " + rtn + "(tperrno: " + tperrno + ", tperrdetail: " + tperrdetail + ", " +
				"tpstrerr: " + tpstrerr + ", tpstrerrdetail: " + tpstrerrdetail;
			TuxATMITrace.tmtr_ret("TuxATMItmtran.tpabort", TuxATMITrace._TMTR_ATMI, rtn);
			TuxATMITrace.tmjdebug(307, "< TuxATMItmtran.tpabort(30) TuxATMITPException: " + errMsg);
			throw new TuxATMITPException(tperrno, tperrdetail, errMsg);
		}
		TuxATMITrace.tmtr_ret("TuxATMItmtran.tpabort", TuxATMITrace._TMTR_ATMI, rtn);
		TuxATMITrace.tmjdebug(307, "< TuxATMItmtran.tpabort(40) return " + rtn);
		return rtn;
	}

	/**
	 * Unlike the int wrappers, failure is signalled by tpsuspend0 returning null rather than a
	 * negative number; the exception then carries only the error number and its string, without
	 * the detail.
	 */
	static TPTRANID _tpsuspend(long flags)
		throws TuxATMITPException
	{
		TuxATMITrace.tmtrace("TuxATMItmtran.tpsuspend", TuxATMITrace._TMTR_ATMI, "");
		TuxATMITrace.tmjdebug(307, "> TuxATMItmtran.tpsuspend(0)");
		TPTRANID trnId = null;

		if ( 0 != flags )
		{
			TuxATMITrace.tmtr_ret("TuxATMItmtran.tpsuspend", TuxATMITrace._TMTR_ATMI, -1);
			TuxATMITrace.tmjdebug(307, "< TuxATMItmtran.tpsuspend(0)");
			String tperrstr = TuxATMItmutil.tpstrerror0(TPEINVAL);
			throw new TuxATMITPException(TPEINVAL, tperrstr);
		}

		trnId = tpsuspend0(flags);

		// Null is the only failure test here, so a non-null TPTRANID is returned as it is, with no
		// further check.
		if (null == trnId)
		{
			TuxATMITrace.tmtr_ret("TuxATMItmtran.tpsuspend", TuxATMITrace._TMTR_ATMI, -1);
			TuxATMITrace.tmjdebug(307, "< TuxATMItmtran.tpsuspend(0)");
			int tperrno = TuxATMItmutil.tperrno0();
			String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);
			throw new TuxATMITPException(tperrno, tperrstr);
		}

		TuxATMITrace.tmtr_ret("TuxATMItmtran.tpsuspend", TuxATMITrace._TMTR_ATMI, 0);
		TuxATMITrace.tmjdebug(307, "< TuxATMItmtran.tpsuspend(40) return 0");
		return trnId;
	}

	/**
	 * Rejects nonzero flags, a null trnid, or one whose isNull() is true, with TPEINVAL before the
	 * native call; the null test comes first in the condition so a null trnid never reaches
	 * isNull() and cannot raise NullPointerException.
	 */
	static int _tpresume(TPTRANID trnid, long flags)
		throws TuxATMITPException
	{
		TuxATMITrace.tmtrace("TuxATMItmtran.tpresume", TuxATMITrace._TMTR_ATMI, "");
		TuxATMITrace.tmjdebug(307, "> TuxATMItmtran.tpresume(0)");
		int rtn = 0;

		if ( 0 != flags || null == trnid || trnid.isNull())
		{
			TuxATMITrace.tmtr_ret("TuxATMItmtran.tpresume", TuxATMITrace._TMTR_ATMI, -1);
			TuxATMITrace.tmjdebug(307, "< TuxATMItmtran.tpresume(10)");
			String tperrstr = TuxATMItmutil.tpstrerror0(TPEINVAL);
			throw new TuxATMITPException(TPEINVAL, tperrstr);
		}

		rtn = tpresume0(trnid, flags);

		// Only the error number is read here, after the exit trace calls, and no error detail goes
		// into the exception.
		if(0 > rtn)
		{
			TuxATMITrace.tmtr_ret("TuxATMItmtran.tpresume", TuxATMITrace._TMTR_ATMI, rtn);
			TuxATMITrace.tmjdebug(307, "< TuxATMItmtran.tpresume(30)"+rtn);
			int tperrno = TuxATMItmutil.tperrno0();
			String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);
			throw new TuxATMITPException(tperrno, tperrstr);
		}

		TuxATMITrace.tmtr_ret("TuxATMItmtran.tpresume", TuxATMITrace._TMTR_ATMI, rtn);
		TuxATMITrace.tmjdebug(307, "< TuxATMItmtran.tpresume(40) return " + rtn);
		return rtn;
	}

	/**
	 * Takes no flags, so there is no validation step; a negative native result is mapped as in
	 * _tpbegin and any other value is returned.
	 */
	static int _tpgetlev()
		throws TuxATMITPException
	{
		TuxATMITrace.tmtrace("TuxATMItmtran.tpgetlev", TuxATMITrace._TMTR_ATMI, "");
		TuxATMITrace.tmjdebug(307, "> TuxATMItmtran.tpgetlev(0)");
		int rtn = tpgetlev0();
		if ( 0 > rtn)
		{
			int tperrno = TuxATMItmutil.tperrno0();
			int tperrdetail = TuxATMItmutil.tperrordetail0(0);
			String tpstrerr = TuxATMItmutil.tpstrerror0(tperrno);
			String tpstrerrdetail = TuxATMItmutil.tpstrerrordetail0(tperrdetail, 0);
			String errMsg = "ERROR: return " + rtn + "(tperrno: " + tperrno + ", tperrdetail: " + tperrdetail + ", " +
				"tpstrerr: " + tpstrerr + ", tpstrerrdetail: " + tpstrerrdetail;
			TuxATMITrace.tmtr_ret("TuxATMItmtran.tpgetlev", TuxATMITrace._TMTR_ATMI, rtn);
			TuxATMITrace.tmjdebug(307, "< TuxATMItmtran.tpgetlev(30) TuxATMITPException: " + errMsg);
			throw new TuxATMITPException(tperrno, tperrdetail, errMsg);
		}
		TuxATMITrace.tmtr_ret("TuxATMItmtran.tpgetlev", TuxATMITrace._TMTR_ATMI, rtn);
		TuxATMITrace.tmjdebug(307, "< TuxATMItmtran.tpgetlev(40) return " + rtn);
		return rtn;
	}

	/**
	 * Flags 0 to 3 pass the mask test: for 2, 2 & ~3 is 0 and the call proceeds; for 4, 4 & ~3 is
	 * 4 and TPEINVAL is thrown. Failure mapping then follows _tpresume, with no error detail.
	 */
	static int _tpscmt(long flags)
		throws TuxATMITPException
	{
		TuxATMITrace.tmtrace("TuxATMItmtran.tpscmt", TuxATMITrace._TMTR_ATMI, "");
		TuxATMITrace.tmjdebug(307, "> TuxATMItmtran.tpscmt(0)");

		// only the two lowest flag bits are accepted
		if ( 0 != (flags & ~3L) )
		{
			TuxATMITrace.tmtr_ret("TuxATMItmtran.tpscmt", TuxATMITrace._TMTR_ATMI, -1);
			TuxATMITrace.tmjdebug(307, "< TuxATMItmtran.tpscmt(10)-1");
			String tperrstr = TuxATMItmutil.tpstrerror0(TPEINVAL);
			throw new TuxATMITPException(TPEINVAL, tperrstr);
		}

		int rtn = tpscmt0(flags);

		if (0 > rtn)
		{
			TuxATMITrace.tmtr_ret("TuxATMItmtran.tpscmt", TuxATMITrace._TMTR_ATMI, rtn);
			TuxATMITrace.tmjdebug(307, "< TuxATMItmtran.tpscmt(30)" + rtn);
			int tperrno = TuxATMItmutil.tperrno0();
			String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);
			throw new TuxATMITPException(tperrno, tperrstr);
		}

		TuxATMITrace.tmtr_ret("TuxATMItmtran.tpscmt", TuxATMITrace._TMTR_ATMI, rtn);
		TuxATMITrace.tmjdebug(307, "< TuxATMItmtran.tpscmt(40) return " + rtn);
		return rtn;
	}

	// Native Methods

	static native int tpbegin0(long trntime, long flags);

	static native int tpcommit0(long flags);

	static native int tpabort0(long flags);

	static native TPTRANID tpsuspend0(long flags);

	static native int tpresume0(TPTRANID trnid, long flags);

	static native int tpgetlev0();

	static native int tpscmt0(long flags);

	static native TPTRANID getTPTRANID0(long handle);

	static native int isTransactionAlive0(long handle);

	static native int setRollbackOnly0(long handle);

	static native int setRollbackAsTimeout0(long handle);

	static native int setTransactionTimeLeft0(TPTRANID trnid, long timeLeft, long flags);

	/**
	 * Private, so it is reached only from the static initializer above, after the library is
	 * loaded.
	 */
	private static native void registerNatives();
}
