package com.oracle.tuxedo.tjatmi;

public interface TuxATMIConstants extends TuxATMIExceptionCode {
	// // tpreturn() flags** Values must be greater than or
	// equal to zero.
	//
	public static final int TPFAIL = 1;
	public static final int TPSUCCESS = 2;
	/**
	 * A single bit, 1 << 27, well above the values 1 and 2 used by TPFAIL and TPSUCCESS.
	 */
	public static final int TPEXIT = 0x8000000;

	// /** signal definition passed into Tux_signal function **/
	/* TPU_SIG | TPU_DIP | TPU_IGN | TPU_THREAD */
	public static final int TPU_MASK = 0x47;
	/**
	 * TPU_MASK is 0x47 = TPU_SIG 0x01 | TPU_DIP 0x02 | TPU_IGN 0x04 | TPU_THREAD 0x40; it leaves
	 * out 0x08, 0x10 and 0x20.
	 */
	public static final int TPU_SIG = 0x01; /* client/server defn */
	public static final int TPU_DIP = 0x02; /* client/server defn */
	public static final int TPU_IGN = 0x04; /* client/server defn */
	public static final int TPSA_FASTPATH = 0x08; /* client/server defn */
	public static final int TPSA_PROTECTED = 0x10; /* client/server defn */
	public static final int TPMULTICONTEXTS = 0x20;
	public static final int TPU_THREAD = 0x40;

	// // tpcall(),tpabort() in tx_begin() flags** All longs are filled
	// as an int. All longs values must be greater
	// than zero.
	//
	public static final long TPNOBLOCK = 0x1;
	public static final long TPSIGRSTRT = 0x2;
	public static final long TPNOREPLY = 0x4;
	public static final long TPNOTRAN = 0x8;
	public static final long TPTRAN = 0x10;
	public static final long TPNOTIME = 0x20;
	public static final long TPABSOLUTE = 0x40;
	public static final long TPGETANY = 0x80;
	public static final long TPNOCHANGE = 0x100;
	public static final long RESERVED_BIT1 = 0x200; /* reserved strictly */
	public static final long TPCONV = 0x400; /* dependent use */
	public static final long TPSENDONLY = 0x800; /* on client calls */
	public static final long TPRECVONLY = 0x1000; /* of tpacall/getrply */
	public static final long TPACK = 0x2000; /* dependent use */
	public static final long TPACK_INTL = 0x4000; /* reserved strictly */
	/**
	 * RESERVED_BIT3 and TPNOCOPY share bit 0x8000, so a test for either one also matches the
	 * other.
	 */
	public static final long RESERVED_BIT3 = 0x8000; /* reserved strictly */
	public static final long TPNOCOPY = 0x8000; /* JATMI:tpcall, tpgetrply */
	public static final long RESERVED_BIT4 = 0x10000; /* reserved strictly */
	public static final long RESERVED_BIT5 = 0x20000; /* reserved strictly */
	public static final long TPNOFLAGS = 0x0; /* no bits set */

	//
	// // Begin defined constants for TP Queue function definitions.
	//
	public static final long TPQCORRID = 0x1; /* corrid is set */
	public static final long TPQFAILUREQ = 0x2; /* failure queue name set */
	public static final long TPQBEFOREMSGID = 0x4; /* enqueue before msgid */
	public static final long TPQGETBYMSGIDOLD = 0x8; /*
							 * obsolete on dequeue
							 * with msgid
							 */
	public static final long TPQMSGID = 0x10; /*
						 * msgid returned on the
						 * dequeue
						 */
	public static final long TPQPRIORITY = 0x20; /*
						 * priority is set on the
						 * dequeue
						 */
	public static final long TPQTOP = 0x40; /*
						 * enqueue message on top
						 * of the queue
						 */
	public static final long TPQWAIT = 0x80; /* wait for a message */
	public static final long TPQREPLYQ = 0x100; /* reply-to name set */
	public static final long TPQTIME_ABS = 0x200; /*
						 * absolute
						 * timestamp
						 */
	public static final long TPQTIME_REL = 0x400; /*
						 * relative
						 * timestamp
						 */
	public static final long TPQGETBYCORRIDOLD = 0x800; /*
							 * obsolete on dequeue
							 * with corrid
							 */
	public static final long TPQPEEK = 0x1000; /* browse msg */
	public static final long TPQDELIVERYQOS = 0x2000; /*
				 * Deliveryqos
				 * bit
				 */
	public static final long TPQREPLYQOS = 0x4000; /* Replyqos bit */
	public static final long TPQEXPTIME_ABS = 0x8000; /*
					 * Absolute Exp
					 * bit
					 */
	public static final long TPQEXPTIME_REL = 0x10000; /*
					 * Relative Exp
					 * bit
					 */
	public static final long TPQEXPTIME_NONE = 0x20000; /*
					 * None Exp bit
					 */

	// OR'ed values
	public static final long TPQGETBYMSGID = 0x40008L;
	/**
	 * TPQGETBYMSGID 0x40008 is 0x40000 | TPQGETBYMSGIDOLD (0x8), and TPQGETBYCORRID 0x80800 is
	 * 0x80000 | TPQGETBYCORRIDOLD (0x800). Masking with either old flag therefore also matches the
	 * combined one.
	 */
	public static final long TPQGETBYCORRID = 0x80800L;

	/** delivery Quality of Service values for tpenqueue */
	public static final long TPQQOSDEFAULTPERSIST = 1; /*
						 * use persitence
						 * setting from qspace
						 */
	public static final long TPQQOSPERSISTENT = 2; /* persistent message */
	/**
	 * The delivery QoS values are the distinct bits 1, 2 and 4.
	 */
	public static final long TPQQOSNONPERSISTENT = 4; /* non-persistent */

	/* Tuxedo Event Broker/Utility definitions */
	public static final long TPEVSERVICE = 0x1L;
	public static final long TPEVQUEUE = 0x2L; /* reserved for future usage */
	public static final long TPEVTRAN = 0x4L;
	public static final long TPEVPERSIST = 0x8L;
	public static final long TPEVRESERVED1 = 0x10L; /*
							 * reserved for future
							 * usage
							 */
	public static final long TPEVRESERVED2 = 0x20L; /*
							 * reserved for future
							 * usage
							 */
	public static final long TPEVRESERVED3 = 0x40L; /*
							 * reserved for future
							 * usage
							 */

	/* Tuxedo FML - FJOIN option flags */
	public static final int FUPDATE = 1;
	public static final int FCONCAT = 2;
	public static final int FJOIN = 3;
	public static final int FOJOIN = 4;

	// /**
	// * hardcoded WTC variation for this value could be less than 0
	// */
	public static final long TPADVADMINSVC = -2147483648L;

	/**
	 * TPADVADMINSVC above equals Integer.MIN_VALUE. Narrowed to int it is 0x80000000, the sign bit
	 * alone; as a long, its upper 32 bits are set as well.
	 */
	public static final long MAXBLKTIME = 0x7fffL; /*
						 * maximum blocking time
						 */

	public static final long TPBLK_NEXT = 1L;
	public static final long TPBLK_ALL = 2L;

	// /** set unit in seconds */
	public static final long TPBLK_SECOND = 0L;
	/** set unit in milliseconds */
	public static final long TPBLK_MILLISECOND = (1L << 24L);

	/**
	 * Block-time units sit in bits 24-31: TPBLK_MILLISECOND is 0x1000000 and TPBLK_MICROSECOND is
	 * 0x2000000, so the low 24 bits stay free, as in TPBLK_MILLISECOND | 500. TPBLK__MASK below
	 * shifts the int 0xff, so it is computed as the negative int 0xff000000 and sign-extends to
	 * 0xffffffffff000000L as a long.
	 */
	public static final long TPBLK_MICROSECOND = (2L << 24L);
	/* bitmask for unit in blocktimet */
	public static final long TPBLK__MASK = (0xff << 24L);

	/* tpcommit(3) return values */
	public static final long TP_CMT_LOGGED = 0x01;
	public static final long TP_CMT_COMPLETE = 0x02;

	/*
	 * experimental: transaction manager priority range - defaults to range 0
	 * to 100
	 */
	public static final int TM_PRIORANGE = 100;

	/* Values for XA environment variables */
	public static final long TPXPARSNEVER = 0x01;
	public static final long TPXPARSALWAYS = 0x02;
	public static final long TPXPARSSCHFULL = 0x04;
	public static final long TPXPARSCONFATAL = 0x08;
	public static final long TPXPARSNSPACE = 0x10;
	public static final long TPXPARSDOSCH = 0x20;
	public static final long TPXPARSEREFN = 0x40;
	public static final long TPXPARSNOEXIT = 0x80;
	public static final long TPXPARSNOINCWS = 0x100;
	public static final long TPXPARSCACHESET = 0x200;
	public static final long TPXPARSCACHERESET = 0x400;
	// Supports any URI
	public static final long TPXPARSSTDURI = 0x800;
	public static final long TPXPARSUSECACHEDGRAM = 0x1000;
	public static final long TPXMLALLOWEMPTY = 0x2000;

	// /**
	// * Other ATMI constants not really in Tuxedo ATMI C interface
	// */
	public static final int MAXTIDENT = 30;
	public static final int TPCONVMAXSTR = 256;
	public static final int XATMI_SERVICE_NAME_LENGTH = 128;

	/**
	 * The longest type names in TuxATMIBufTrans (X_COMMON, X_C_TYPE, MBSTRING) are exactly 8
	 * characters. Subtypes, which serve as view names there, allow 16.
	 */
	public static final int TMTYPELEN = 8;
	public static final int TMSTYPELEN = 16;

	public static final int EB_TA_EVENTNAME_MAXLEN = 31;
	public static final int EB_TA_COMMAND_MAXLEN = 255;
	public static final int EB_TA_USERLOG_MAXLEN = 255;
	public static final int EB_TA_EVENT_EXPR_MAXLEN = 255;
	public static final int EB_TA_EVENT_FILTER_MAXLEN = 255;
	/**
	 * The binary filter limit of 64000 is far larger than the 255 allowed for the text filter.
	 */
	public static final int EB_TA_EVENT_FILTER_BINARY_MAXLEN = 64000;
	public static final int EB_TA_QSPACE_MAXLEN = 15;
	public static final int EB_TA_QNAME_MAXLEN = 127;
	public static final int EB_TA_CLIENTID_MAXLEN = 78;
}
