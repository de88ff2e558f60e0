/*
 * Holds the tperrno of a failed ATMI call together with whichever of Uunixerr, user return code,
 * tperrordetail, diagnostic and reply the throwing code supplies. Every constructor ends in the
 * (err, explain) constructor, which sets the message and tperrno. The others then fill the extra
 * fields, and unset ones stay 0 or null. When no text is passed, the message comes from
 * tpstrerror.
 */
package com.oracle.tuxedo.tjatmi;

/**
 * TuxATMITPException - the checked exception of the ATMI calls. It carries the tperrno and,
 * where the failed call gave them, the Uunixerr, the user return code (tpurcode), the
 * tperrordetail, the diagnostic and the reply of the call.
 * Codes are those of TuxATMIExceptionCode.
 */
public class TuxATMITPException extends TuxException {

	private int	tperrno	=	0;
	private int	uunixerr	=	0;
	private long	tpurcode	=	0;
	private long	tperrordetail	=	0;
	private long	diagnostic	=	0;
	/**
	 * Set only through the protected constructors, and read back only through the protected
	 * getter.
	 */
	private TuxATMIReply	replyRtn	=	null;

	public TuxATMITPException(int err) {
		this(err, tpstrerror(err));
	}

	public TuxATMITPException(int err, String explain) {
		super(explain);
		tperrno	=	err;
	}

	/**
	 * For TPEDIAGNOSTIC the long is the diagnostic (the queue calls pass qctl.diagnostic),
	 * for any other code it is the tperrordetail (the transaction and control calls).
	 */
	public TuxATMITPException(int err, long detail, String explain) {
		this(err, explain);
		// Example: (TPEDIAGNOSTIC, 5, text) gives getDiagnostic 5 and getTperrordetail 0; any
		// other code puts the 5 in tperrordetail instead.
		if (TuxATMIExceptionCode.TPEDIAGNOSTIC == err) {
			diagnostic	=	detail;
		} else {
			tperrordetail	=	detail;
		}
	}

	public TuxATMITPException(int err, int uerr, long urcode, long detail) {
		// The public detailed form always leaves diagnostic at 0 and the reply null.
		this(err, uerr, urcode, detail, 0, null);
	}

	protected TuxATMITPException(int err, int uerr, long urcode, long detail, TuxATMIReply aRplyRtn) {
		this(err, uerr, urcode, detail, 0, aRplyRtn);
	}

	protected TuxATMITPException(int err, int uerr, long urcode, long detail, long diag, TuxATMIReply aRplyRtn) {
		// Constructors that take no explanation use tpstrerror(err) as the message, so callers
		// cannot replace it.
		this(err, tpstrerror(err));
		uunixerr	=	uerr;
		tpurcode	=	urcode;
		tperrordetail	=	detail;
		diagnostic	=	diag;
		replyRtn	=	aRplyRtn;
	}

	public int getTperrno() {
		return tperrno;
	}

	public int getUunixerr() {
		return uunixerr;
	}

	public long gettpurcode() {
		return tpurcode;
	}

	public long getTperrordetail() {
		return tperrordetail;
	}

	public long getDiagnostic() {
		return diagnostic;
	}

	protected TuxATMIReply getTuxATMIReplyRtn() {
		return replyRtn;
	}

	/**
	 * tpstrerror - the text of a tperrno, "NAME - meaning" as in TuxATMIExceptionCode,
	 * also for the Java-only codes 2001 to 2003.
	 */
	public static String tpstrerror(int err) {
		// Maps each known tperrno to "NAME - meaning"; any other value gives "unknown tperrno "
		// plus the number, e.g. 9999 gives "unknown tperrno 9999".
		switch (err) {
		case TuxATMIExceptionCode.TPMINVAL:	return "TPMINVAL - no error";
		case TuxATMIExceptionCode.TPEABORT:	return "TPEABORT - transaction marked for rollback, not committed";
		case TuxATMIExceptionCode.TPEBADDESC:	return "TPEBADDESC - bad call descriptor or reply already received";
		case TuxATMIExceptionCode.TPEBLOCK:	return "TPEBLOCK - blocking condition with TPNOBLOCK";
		case TuxATMIExceptionCode.TPEINVAL:	return "TPEINVAL - invalid argument";
		case TuxATMIExceptionCode.TPELIMIT:	return "TPELIMIT - internal blocking condition or configured limit reached";
		case TuxATMIExceptionCode.TPENOENT:	return "TPENOENT - service or entry not known";
		case TuxATMIExceptionCode.TPEOS:	return "TPEOS - operating system error";
		case TuxATMIExceptionCode.TPEPERM:	return "TPEPERM - no permission or credentials";
		case TuxATMIExceptionCode.TPEPROTO:	return "TPEPROTO - call in an improper context";
		case TuxATMIExceptionCode.TPESVCERR:	return "TPESVCERR - service unable to perform the request";
		case TuxATMIExceptionCode.TPESVCFAIL:	return "TPESVCFAIL - service returned TPFAIL";
		case TuxATMIExceptionCode.TPESYSTEM:	return "TPESYSTEM - system error";
		case TuxATMIExceptionCode.TPETIME:	return "TPETIME - timeout";
		case TuxATMIExceptionCode.TPETRAN:	return "TPETRAN - transaction error";
		case TuxATMIExceptionCode.TPGOTSIG:	return "TPGOTSIG - signal received";
		case TuxATMIExceptionCode.TPERMERR:	return "TPERMERR - resource manager error";
		case TuxATMIExceptionCode.TPEITYPE:	return "TPEITYPE - invalid typed buffer";
		case TuxATMIExceptionCode.TPEOTYPE:	return "TPEOTYPE - reply type or subtype not expected";
		case TuxATMIExceptionCode.TPERELEASE:	return "TPERELEASE - invalid release";
		case TuxATMIExceptionCode.TPEHAZARD:	return "TPEHAZARD - transaction not committed completely";
		case TuxATMIExceptionCode.TPEHEURISTIC:	return "TPEHEURISTIC - transaction heuristically committed or rolled back";
		case TuxATMIExceptionCode.TPEEVENT:	return "TPEEVENT - unsolicited event";
		case TuxATMIExceptionCode.TPEMATCH:	return "TPEMATCH - name already in use";
		case TuxATMIExceptionCode.TPEDIAGNOSTIC:	return "TPEDIAGNOSTIC - failed, see the diagnostic";
		case TuxATMIExceptionCode.TPEMIB:	return "TPEMIB - administrative request failed";
		case TuxATMIExceptionCode.TPERTNOUTRPLY:	return "TPERTNOUTRPLY - tpreturn with a reply outstanding";
		case TuxATMIExceptionCode.TPEFWDOUTRPLY:	return "TPEFWDOUTRPLY - tpforward with a reply outstanding";
		case TuxATMIExceptionCode.TPEFWDNOENT:	return "TPEFWDNOENT - tpforward target service not available";
		default:	return "unknown tperrno " + err;
		}
	}
}
