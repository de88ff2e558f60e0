/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers; only the members they use.
 */
package weblogic.wtc.jatmi;

/**
 * Failure of an ATMI call: tperrno (one of the TPE* codes) with the unix error, user return code,
 * error detail and diagnostic that came with it, and the reply when one came back.
 */
public class TPException extends Exception
{
	public static final int TPMINVAL = 0;
	public static final int TPEABORT = 1;
	public static final int TPEBADDESC = 2;
	public static final int TPEBLOCK = 3;
	public static final int TPEINVAL = 4;
	public static final int TPELIMIT = 5;
	public static final int TPENOENT = 6;
	public static final int TPEOS = 7;
	public static final int TPEPERM = 8;
	public static final int TPEPROTO = 9;
	public static final int TPESVCERR = 10;
	public static final int TPESVCFAIL = 11;
	public static final int TPESYSTEM = 12;
	public static final int TPETIME = 13;
	public static final int TPETRAN = 14;
	public static final int TPGOTSIG = 15;
	public static final int TPERMERR = 16;
	public static final int TPEITYPE = 17;
	public static final int TPEOTYPE = 18;
	public static final int TPERELEASE = 19;
	public static final int TPEHAZARD = 20;
	public static final int TPEHEURISTIC = 21;
	public static final int TPEEVENT = 22;
	public static final int TPEMATCH = 23;
	public static final int TPEDIAGNOSTIC = 24;
	public static final int TPEMIB = 25;
	public static final int TPMAXVAL = 26;

	private static final String[] NAMES = { "TPMINVAL", "TPEABORT", "TPEBADDESC", "TPEBLOCK",
		"TPEINVAL", "TPELIMIT", "TPENOENT", "TPEOS", "TPEPERM", "TPEPROTO", "TPESVCERR",
		"TPESVCFAIL", "TPESYSTEM", "TPETIME", "TPETRAN", "TPGOTSIG", "TPERMERR", "TPEITYPE",
		"TPEOTYPE", "TPERELEASE", "TPEHAZARD", "TPEHEURISTIC", "TPEEVENT", "TPEMATCH",
		"TPEDIAGNOSTIC", "TPEMIB" };

	private final int tperrno;
	private final int uunixerr;
	private final int tpurcode;
	private final int tperrordetail;
	private final int diagnostic;
	final TuxedoReply reply;

	public TPException(int tperrno)
	{
		this(tperrno, tpstrerror(tperrno));
	}

	public TPException(int tperrno, String msg)
	{
		super(msg);
		this.tperrno = tperrno;
		uunixerr = tpurcode = tperrordetail = diagnostic = 0;
		reply = null;
	}

	public TPException(int tperrno, int uunixerr, int tpurcode, int tperrordetail, TuxedoReply reply)
	{
		this(tperrno, uunixerr, tpurcode, tperrordetail, 0, reply);
	}

	/** As the five-value form, with the diagnostic of a TPEDIAGNOSTIC failure. */
	public TPException(int tperrno, int uunixerr, int tpurcode, int tperrordetail, int diagnostic,
		TuxedoReply reply)
	{
		super(tpstrerror(tperrno));
		this.tperrno = tperrno;
		this.uunixerr = uunixerr;
		this.tpurcode = tpurcode;
		this.tperrordetail = tperrordetail;
		this.diagnostic = diagnostic;
		this.reply = reply;
	}

	public int gettperrno()
	{
		return tperrno;
	}

	public int getUunixerr()
	{
		return uunixerr;
	}

	public int gettpurcode()
	{
		return tpurcode;
	}

	public int gettperrordetail()
	{
		return tperrordetail;
	}

	public int getdiagnostic()
	{
		return diagnostic;
	}

	/** The name of a TPE* code, such as "TPEINVAL". */
	public static String tpstrerror(int tperrno)
	{
		if (tperrno >= 0 && tperrno < NAMES.length)
			return NAMES[tperrno];
		return "unknown tperrno " + tperrno;
	}
}
