/*
 * Signals a service failure that still carries the reply, passing it to the superclass and handing
 * it back through getExceptionReply.
 */
package com.oracle.tuxedo.tjatmi;

//
// This class defines service failure with reply data.
public final class TuxATMITPReplyException extends TuxATMITPException 
{
	public TuxATMITPReplyException(int err, TuxATMIReply aRplyRtn)
		throws TuxATMITPException {
		// User error, user return code and detail are all set to 0.
		super(err, 0, 0, 0, aRplyRtn);

		// only service errors carry reply data
		if ((err != TuxATMIExceptionCode.TPESVCERR) && 
			(err != TuxATMIExceptionCode.TPESVCFAIL)) {
			throw new TuxATMITPException(TuxATMIExceptionCode.TPEINVAL);
		}
	}

	public TuxATMITPReplyException(int err, int uerr, long urcode, long detail, TuxATMIReply aRplyRtn) {
		super(err, uerr, urcode, detail, aRplyRtn);
	}

	public TuxATMITPReplyException(int err, int uerr, long urcode, long detail, long diagnostic, TuxATMIReply aRplyRtn) {
		super(err, uerr, urcode, detail, diagnostic, aRplyRtn);
	}

	public TuxATMIReply getExceptionReply() {
		return getTuxATMIReplyRtn();
	}
}
