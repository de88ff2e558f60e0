package com.oracle.tuxedo.tjatmi;

/**
 * TuxAppContextUtil - A class with static methods providing access to the current
 * Tuxedo application context, context switching and per-thread application
 * initialization/termination.
 */
public  class TuxAppContextUtil implements TuxATMIConstants {

	/**
	 * Never returns null. It either returns the current context or throws TuxATMITPException with
	 * code 9.
	 */
	public final static TuxAppContext getTuxAppContext() throws TuxATMITPException
		{
			TuxATMITrace.tmtrace("TuxAppContextUtil.getTuxAppContext", TuxATMITrace._TMTR_ATMI,"");
			TuxATMITrace.tmjdebug(320, "> TuxAppContextUtil.getTuxAppContext(0)");
			TuxAppContext appCtxt;
			// The original exception's code and message are dropped, and callers see only code 9
			// with the message below.
			try {
				appCtxt     =   TuxATMItmsys._getTuxAppCtxt();
			} catch (TuxATMITPException e) {
				TuxATMITrace.tmtr_ret("TuxAppContextUtil.getTuxAppContext", TuxATMITrace._TMTR_ATMI, -1);
				TuxATMITrace.tmjdebug(320, "< TuxAppContextUtil.getTuxAppContext(0)");
				String	errMsg  =   "ERROR: Current application context is null.";
				throw new TuxATMITPException(TPEPROTO, errMsg);
			}
			// A lookup that succeeds but yields no context is reported exactly like a failed
			// lookup.
			if (null == appCtxt) {
				TuxATMITrace.tmtr_ret("TuxAppContextUtil.getTuxAppContext", TuxATMITrace._TMTR_ATMI, -1);
				TuxATMITrace.tmjdebug(320, "< TuxAppContextUtil.getTuxAppContext(10)");
				String	errMsg  =   "ERROR: Current application context is null.";
				throw new TuxATMITPException(TPEPROTO, errMsg);
			}
			TuxATMITrace.tmtr_ret("TuxAppContextUtil.getTuxAppContext", TuxATMITrace._TMTR_ATMI, 0);
			TuxATMITrace.tmjdebug(320, "< TuxAppContextUtil.getTuxAppContext(40) return (" + appCtxt.toString() + ")");

			return appCtxt;
		}

	// the following methods for context switching
	public final static int tpsetctxt(TPCONTEXT ctxt, long flags) throws TuxATMITPException
		{ return TuxATMItmctl._tpsetctxt(ctxt, flags); }
	public final static TPCONTEXT tpgetctxt(long flags) throws TuxATMITPException
		{ return TuxATMItmctl._tpgetctxt(flags); }

	/**
	 * tpappthrinit - Prepare the scope for the following service calls on the tuxj thread.
	 *
	 * @Param tpthrinfo - TPINIT info to initialize tux server thread.
	 * @throw   TuxATMITPException
	 */
	public final static int tpappthrinit(TPINIT tpthrinfo) throws TuxATMITPException { return TuxATMItmsrv._tpappthrinit(tpthrinfo); }

	/**
	 * tpappthrterm - Cleanup the scope for the service calls of the tuxj thread.
	 * Prerequisite is that tpappthrinit() is called on the tuxj thread.
	 *
	 * @throw TuxATMITPException
	 */
	public final static int tpappthrterm() throws TuxATMITPException { return TuxATMItmsrv._tpappthrterm(); }
}
