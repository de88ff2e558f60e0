/*
 * Stand-in for the ATMI calls of the native server process behind the natives of libtuxj; see the class comment.
 */
package com.oracle.tuxedo.tjatmi;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedCArray;
import weblogic.wtc.jatmi.TypedFML;
import weblogic.wtc.jatmi.TypedFML32;
import weblogic.wtc.jatmi.TypedMBString;
import weblogic.wtc.jatmi.TypedString;
import weblogic.wtc.jatmi.TypedView;
import weblogic.wtc.jatmi.TypedView32;
import weblogic.wtc.jatmi.TypedXML;
import weblogic.wtc.jatmi.TypedXOctet;

/**
 * Stand-in for the ATMI side of the native server process that hosts this runtime: the
 * behaviour behind every native method of the package. The stand-in libtuxj.so calls each
 * static method here by the native's own name and descriptor.
 * <p>
 * Per thread it keeps the error state (tperrno, detail, urcode), the bound TuxAppContext, the
 * request being served, the outstanding call descriptors, block time, priority and the
 * transaction. Per process it keeps the queues and the event subscriptions; the service table
 * and the dispatching belong to the running {@link NativeHost}. No method throws to its Java
 * caller, except the meta-TCM getters, whose callers turn any exception into null.
 */
final class NativeHostAtmi implements TuxATMIConstants, TuxATMIExceptionCode {

	private NativeHostAtmi() { }

	/** What the host keeps for one thread. */
	static final class ThreadState {
		int tperrno;
		long tperrordetail;
		long urcode;
		int tmjerrno;
		int ferror;
		TuxAppContext ctx;
		TuxRmManager rm;			// open resource manager of ctx, if any
		TuxAppContext detachedCtx;		// set aside by tpsetctxt(TPNULLCONTEXT)
		NativeHost.Request serving;		// request this thread is serving
		NativeHost.Request nativeForward;	// recorded by tpforward0
		final Map<Integer, Outstanding> outstanding = new LinkedHashMap<Integer, Outstanding>();
		int nextCd = 1;
		long blkNextMs = -1;
		long blkAllMs = 0;
		int nextPrio = -1;
		int lastPrio = 50;
		NativeHostTx.Tx tx;
		boolean txInitiator;
		NativeHostTx.Branch branch;
		long cmtReturn = TP_CMT_COMPLETE;
	}

	static final class Outstanding {
		final CompletableFuture<NativeHost.Result> reply;
		final boolean inTx;
		Outstanding(CompletableFuture<NativeHost.Result> reply, boolean inTx) {
			this.reply = reply;
			this.inTx = inTx;
		}
	}

	private static final ThreadLocal<ThreadState> STATE = ThreadLocal.withInitial(ThreadState::new);

	static ThreadState st() {
		return STATE.get();
	}

	static int fail(int tperrno) {
		ThreadState s = st();
		s.tperrno = tperrno;
		s.tperrordetail = 0;
		return -1;
	}

	/* ------------------------------------------------------------------ */
	/* user log and trace output                                          */
	/* ------------------------------------------------------------------ */

	private static PrintStream ulog;
	private static String ulogName;
	private static PrintStream debugLog;

	/** Writes one line to the user log: ULOGPFX.mmddyy if a prefix is set, else standard error. */
	static synchronized void userlog(String msg) {
		Date now = new Date();
		String prefix = (null != NativeHost.current) ? NativeHost.current.ulogPrefix() : System.getenv("ULOGPFX");
		String name = (null == prefix) ? null : prefix + "." + new SimpleDateFormat("MMddyy").format(now);
		if (null == name || !name.equals(ulogName)) {
			if (null != ulogName) {
				ulog.close();
			}
			ulog = System.err;
			ulogName = null;
			if (null != name) {
				try {
					ulog = new PrintStream(new FileOutputStream(name, true), true);
					ulogName = name;
				} catch (Exception ex) {
					System.err.println("ERROR: cannot open user log " + name + " (" + ex + ")");
				}
			}
		}
		ulog.println(new SimpleDateFormat("HHmmss").format(now) + "." + NativeHost.hostName() + "!"
			+ NativeHost.procName() + "." + ProcessHandle.current().pid() + "." + Thread.currentThread().getId()
			+ ": " + msg);
	}

	private static synchronized void debug(String msg) {
		if (null != debugLog) {
			debugLog.println(msg);
		} else {
			userlog(msg);
		}
	}

	/* ------------------------------------------------------------------ */
	/* TuxATMItmutil                                                      */
	/* ------------------------------------------------------------------ */

	static int tperrno0() {
		return st().tperrno;
	}

	static int tperrordetail0(long flags) {
		return (int) st().tperrordetail;
	}

	static String tpstrerror0(int tperrno) {
		return TuxATMITPException.tpstrerror(tperrno);
	}

	private static final String[] ERRDETAIL = {
		"TPED_MINVAL - no error detail", "TPED_SVCTIMEOUT - the operation timed out",
		"TPED_TERM - the client is terminated or not attached", "TPED_NOUNSOLHANDLER - no unsolicited message handler is set",
		"TPED_NOCLIENT - the client does not exist", "TPED_DOMAINUNREACHABLE - a domain was unreachable",
		"TPED_CLIENTDISCONNECTED - the client was disconnected", "TPED_PERM - no valid credential or permission",
		"TPED_OTS_INTERNAL - internal error in an OTS transaction", "TPED_INVALID_CERTIFICATE - a certificate was invalid",
		"TPED_INVALID_SIGNATURE - digital signature error", "TPED_DECRYPTION_FAILURE - decryption failed",
		"TPED_INVALIDCONTEXT - an invalid context was used", "TPED_INVALID_XA_TRANSACTION - invalid XA transaction",
		"TPED_MBCONV - multibyte buffer invalid or not convertible", "TPED_DECUTCM_FAILURE - decoding failed",
		"TPED_GROUP_FORBIDDEN - group forbidden", "TPED_RDMA_MSGQDAEMON - message queue daemon error",
		"TPED_RDMA_INVALIDQUEUE - invalid queue", "TPED_RDMA_NOMEMORY - out of memory" };

	static String tpstrerrordetail0(long tperrdetail, long flags) {
		if (0 <= tperrdetail && tperrdetail < ERRDETAIL.length) {
			return ERRDETAIL[(int) tperrdetail];
		}
		return "unknown tperrordetail " + tperrdetail;
	}

	static long tpurcode0() {
		return st().urcode;
	}

	static void tmdebug0(int level, String msg) {
		debug("TMDEBUG(" + level + "): " + msg);
	}

	static void tmjdebug0(int level, String msg) {
		debug("TMJDEBUG(" + level + "): " + msg);
	}

	static void tmjtrcStart0(String funcName, int traceLevel, String msg) {
		userlog("TRACE:at:  { " + funcName + "(" + msg + ")");
	}

	static void tmjtrcEnd0(String funcName, int traceLevel, int rtn) {
		userlog("TRACE:at:  } " + funcName + " = " + rtn);
	}

	static void userlog0(String msg) {
		userlog(msg);
	}

	static void userlog1(String msg) {
		userlog(msg);
	}

	/**
	 * Called as (catalog, message number, argument count, arguments). The catalogue texts are not
	 * here, so the line names the catalogue entry and lists its arguments.
	 */
	static void userlogCatMsg0(int catSet, int msgNo, int argc, String a1, String a2, String a3, String a4, String a5) {
		String[] args = { a1, a2, a3, a4, a5 };
		StringBuilder sb = new StringBuilder("CATALOG(" + catSet + "):" + msgNo + ":");
		for (int i = 0; i < argc && i < args.length; i++) {
			sb.append(' ').append(args[i]);
		}
		userlog(sb.toString());
	}

	static void SET_TPERRNO0(int tperrno) {
		st().tperrno = tperrno;
	}

	static void SET_TPERRORDETAIL0(long tperrdetail) {
		st().tperrordetail = tperrdetail;
	}

	static void SET_TMJERRNO0(int tmjerrno) {
		st().tmjerrno = tmjerrno;
	}

	/* TuxJDebug */

	static void tuxjdebug0(int dbglvl, String msg) {
		debug("TUXJDEBUG(" + dbglvl + "): " + msg);
	}

	/** Sends the TuxJDebug output to the named file from now on. */
	static synchronized void tuxjLdebug0(int dbglvl, String filename) {
		try {
			PrintStream ps = new PrintStream(new FileOutputStream(filename, true), true);
			if (null != debugLog) {
				debugLog.close();
			}
			debugLog = ps;
		} catch (Exception ex) {
			userlog("ERROR: Cannot open debug file " + filename + " (" + ex + ")");
		}
	}

	/* ------------------------------------------------------------------ */
	/* TuxATMItmsys                                                       */
	/* ------------------------------------------------------------------ */

	static TuxAppContext getTuxAppContext0() {
		TuxAppContext ctx = st().ctx;
		if (null == ctx) {
			fail(TPEPROTO);
		}
		return ctx;
	}

	static int setServerProperty0(String key, String val, long flags) {
		NativeHost h = NativeHost.current;
		if (null == h) {
			return fail(TPEPROTO);
		}
		h.launcher().addPropertyKV(key, val);
		return 0;
	}

	/* ------------------------------------------------------------------ */
	/* TuxATMItmsrv                                                       */
	/* ------------------------------------------------------------------ */

	static int tpappthrinit0(TPINIT tpinit, long flags) {
		NativeHost h = NativeHost.current;
		ThreadState s = st();
		if (null == h || null != s.ctx) {
			return fail(TPEPROTO);
		}
		try {
			h.attachThread();
		} catch (Throwable ex) {
			userlog("ERROR: tpappthrinit failed (" + ex + ")");
			return fail(TPESYSTEM);
		}
		return 0;
	}

	static int tpappthrterm0(long flags) {
		NativeHost h = NativeHost.current;
		if (null == h || null == st().ctx) {
			return fail(TPEPROTO);
		}
		h.detachThread();
		return 0;
	}

	/** Records a forward for the service this thread serves; used when no TPRETURN/TPFORWARD is recorded. */
	static int tpforward0(String svcname, TuxATMITuxedoRequest data, long flags) {
		ThreadState s = st();
		if (null == s.serving) {
			return fail(TPEPROTO);
		}
		s.nativeForward = s.serving.forward(svcname, data.getData(), data.getType(), data.getSubType(), data.getEncType());
		return 0;
	}

	static int tpadvertise0(String svcname, String clsname, String methodnm, long flags) {
		NativeHost h = NativeHost.current;
		if (null == h) {
			return fail(TPEPROTO);
		}
		int err = h.advertise(svcname, clsname, methodnm, false);
		return (0 == err) ? 0 : fail(err);
	}

	static int tpunadvertise0(String svcname, long flags) {
		NativeHost h = NativeHost.current;
		if (null == h) {
			return fail(TPEPROTO);
		}
		return (null != h.services().remove(svcname)) ? 0 : fail(TPENOENT);
	}

	static int tpregadmcmd0(String command, String clsname, String methodnm, long flags) {
		NativeHost h = NativeHost.current;
		if (null == h) {
			return fail(TPEPROTO);
		}
		int err = h.advertise(command, clsname, methodnm, true);
		return (0 == err) ? 0 : fail(err);
	}

	static int tpunregadmcmd0(String command, long flags) {
		NativeHost h = NativeHost.current;
		if (null == h) {
			return fail(TPEPROTO);
		}
		return (null != h.adminCommands().remove(command)) ? 0 : fail(TPENOENT);
	}

	static int haveOutstandingMesssages0(long flags) {
		return st().outstanding.size();
	}

	static int isFwdServciceExisting0(String svcnm, long ivkflags, long flags) {
		NativeHost h = NativeHost.current;
		if (null == h) {
			return fail(TPEPROTO);
		}
		return h.services().containsKey(svcnm) ? 1 : 0;
	}

	/* ------------------------------------------------------------------ */
	/* TuxATMItmcall                                                      */
	/* ------------------------------------------------------------------ */

	/** Builds a request from this thread, or sets tperrno and returns null. */
	private static NativeHost.Request newRequest(String svc, TuxATMITuxedoRequest req, long flags) {
		NativeHost h = NativeHost.current;
		ThreadState s = st();
		if (null == h || null == s.ctx) {
			fail(TPEPROTO);
			return null;
		}
		if (!h.services().containsKey(svc)) {
			fail(TPENOENT);
			return null;
		}
		NativeHost.Request rq = h.newRequest(svc, req.getData(), req.getType(), req.getSubType(), req.getEncType(), flags);
		if (0 == (flags & TPNOTRAN)) {
			rq.tx = s.tx;
		}
		return rq;
	}

	/** Milliseconds a blocking call may wait: TPNOTIME, else the next or the all block time, else the host default. */
	private static long blockTime(long flags) {
		ThreadState s = st();
		long ms = NativeHost.current.defaultBlockTimeMs();
		if (0 <= s.blkNextMs) {
			ms = s.blkNextMs;
			s.blkNextMs = -1;
		} else if (0 < s.blkAllMs) {
			ms = s.blkAllMs;
		}
		return (0 != (flags & TPNOTIME)) ? 0 : ms;
	}

	private static NativeHost.Result await(CompletableFuture<NativeHost.Result> f, long ms) throws TimeoutException {
		try {
			return (0 < ms) ? f.get(ms, TimeUnit.MILLISECONDS) : f.get();
		} catch (TimeoutException ex) {
			throw ex;
		} catch (Exception ex) {
			return NativeHost.Result.error(TPESYSTEM);
		}
	}

	/** Turns a result into the reply object the Java side reads, and sets this thread's error state. */
	private static TuxATMITuxedoReply reply(NativeHost.Result res, int cd) {
		ThreadState s = st();
		TuxATMITuxedoReply r = new TuxATMITuxedoReply();
		r.setCd(cd);
		r.setTpurcode(res.urcode);
		s.urcode = res.urcode;
		s.tperrno = res.tperrno;
		s.lastPrio = res.prio;
		if (null != res.data) {
			try {
				TuxAppContext ctx = s.ctx;
				r.setReplyBuffer(TuxATMIBufTrans.transByteArrayToJavaTypedBuffer(res.data, res.type, res.subtype, res.enctype,
					ctx.getAppCtxtFML16FldTbls(), ctx.getAppCtxtFML32FldTbls()));
				r.setType(res.type);
				r.setSubType(res.subtype);
				r.setEncType(res.enctype);
			} catch (TuxATMITPException ex) {
				res = NativeHost.Result.error(TPEOTYPE);
				s.tperrno = TPEOTYPE;
			}
		}
		if (0 != res.tperrno) {
			r.setRetCode(-1);
			r.setTperrno(res.tperrno);
			r.setTperrnoStr(TuxATMITPException.tpstrerror(res.tperrno));
			if (null != s.tx && (TPESVCFAIL == res.tperrno || TPESVCERR == res.tperrno || TPETIME == res.tperrno)) {
				s.tx.rollbackOnly = true;
			}
		}
		return r;
	}

	static TuxATMITuxedoReply tpcall0(String serv, TuxATMITuxedoRequest tuxReqst, long flag) {
		NativeHost.Request rq = newRequest(serv, tuxReqst, flag);
		if (null == rq) {
			return null;
		}
		try {
			return reply(await(NativeHost.current.submit(rq), blockTime(flag)), 0);
		} catch (TimeoutException ex) {
			fail(TPETIME);
			return null;
		}
	}

	static int tpacall0(String serv, TuxATMITuxedoRequest tuxReqst, long flag) {
		ThreadState s = st();
		if (0 != (flag & TPNOREPLY) && null != s.tx && 0 == (flag & TPNOTRAN)) {
			return fail(TPEINVAL);
		}
		NativeHost.Request rq = newRequest(serv, tuxReqst, flag);
		if (null == rq) {
			return -1;
		}
		if (0 != (flag & TPNOREPLY)) {
			NativeHost.current.submit(rq);
			return 0;
		}
		int cd = s.nextCd++;
		rq.cd = cd;
		s.outstanding.put(cd, new Outstanding(NativeHost.current.submit(rq), null != rq.tx));
		return cd;
	}

	static TuxATMITuxedoReply tpgetrply0(int callDescriptor, long flag) {
		ThreadState s = st();
		int cd = callDescriptor;
		if (0 != (flag & TPGETANY)) {
			cd = -1;
			for (Map.Entry<Integer, Outstanding> e : s.outstanding.entrySet()) {
				if (-1 == cd || e.getValue().reply.isDone()) {
					cd = e.getKey();
					if (e.getValue().reply.isDone()) {
						break;
					}
				}
			}
		}
		Outstanding o = s.outstanding.get(cd);
		if (null == o) {
			TuxATMITuxedoReply r = new TuxATMITuxedoReply();
			r.setRetCode(-1);
			r.setTperrno(TPEBADDESC);
			s.tperrno = TPEBADDESC;
			return r;
		}
		if (0 != (flag & TPNOBLOCK) && !o.reply.isDone()) {
			TuxATMITuxedoReply r = new TuxATMITuxedoReply();
			r.setRetCode(-1);
			r.setTperrno(TPEBLOCK);
			s.tperrno = TPEBLOCK;
			return r;
		}
		try {
			NativeHost.Result res = await(o.reply, blockTime(flag));
			s.outstanding.remove(cd);
			return reply(res, cd);
		} catch (TimeoutException ex) {
			TuxATMITuxedoReply r = new TuxATMITuxedoReply();
			r.setRetCode(-1);
			r.setTperrno(TPETIME);
			r.setCd(cd);
			s.tperrno = TPETIME;
			return r;
		}
	}

	static int tpcancel0(int callDescriptor) {
		ThreadState s = st();
		Outstanding o = s.outstanding.get(callDescriptor);
		if (null == o) {
			return fail(TPEBADDESC);
		}
		if (o.inTx) {
			return fail(TPETRAN);
		}
		s.outstanding.remove(callDescriptor);
		return 0;
	}

	/* ------------------------------------------------------------------ */
	/* TuxATMItmctl                                                       */
	/* ------------------------------------------------------------------ */

	static int tpsblktime0(int blktime, long flags) {
		ThreadState s = st();
		long ms = (0 != (flags & TPBLK_MILLISECOND)) ? blktime : blktime * 1000L;
		if (TPBLK_NEXT == (flags & 3)) {
			s.blkNextMs = ms;
		} else if (TPBLK_ALL == (flags & 3)) {
			s.blkAllMs = ms;
		} else {
			return fail(TPEINVAL);
		}
		return 0;
	}

	static int tpgblktime0(long flags) {
		ThreadState s = st();
		long ms;
		if (TPBLK_NEXT == (flags & 3)) {
			ms = Math.max(0, s.blkNextMs);
		} else if (TPBLK_ALL == (flags & 3)) {
			ms = s.blkAllMs;
		} else if (0 == (flags & 3)) {
			ms = (0 <= s.blkNextMs) ? s.blkNextMs : s.blkAllMs;
		} else {
			return fail(TPEINVAL);
		}
		return (int) ((0 != (flags & TPBLK_MILLISECOND)) ? ms : ms / 1000L);
	}

	/** TPABSOLUTE gives the priority as is, else it is added to the default priority 50. */
	static int tpsprio0(int prio, long flags) {
		// A relative priority is always added to 50 in this stub. Tuxedo adds it to the default
		// priority configured for the service being called, which need not be 50.
		int p = (0 != (flags & TPABSOLUTE)) ? prio : 50 + prio;
		st().nextPrio = Math.max(1, Math.min(TM_PRIORANGE, p));
		return 0;
	}

	static int tpgprio0() {
		return st().lastPrio;
	}

	static int tpsetctxt0(TPCONTEXT ctxt, long flags) {
		ThreadState s = st();
		NativeHost h = NativeHost.current;
		if (null == ctxt || ctxt.isInvalidContext()) {
			return fail(TPEINVAL);
		}
		if (ctxt.isNullContext()) {
			if (null != s.ctx) {
				s.detachedCtx = s.ctx;
				s.ctx = null;
			}
			return 0;
		}
		if (!ctxt.isSingleContext()) {
			return fail(TPEINVAL);
		}
		if (null == s.ctx) {
			if (null != s.detachedCtx) {
				s.ctx = s.detachedCtx;
				s.detachedCtx = null;
			} else if (null != h) {
				s.ctx = h.mainContext();
			} else {
				return fail(TPEPROTO);
			}
		}
		return 0;
	}

	static TPCONTEXT tpgetctxt0(long flags) {
		return new TPCONTEXT((null != st().ctx) ? TPCONTEXT.TPSINGLECONTEXT : TPCONTEXT.TPNULLCONTEXT);
	}

	/* ------------------------------------------------------------------ */
	/* TuxATMItmtran (kept in NativeHostTx)                               */
	/* ------------------------------------------------------------------ */

	static int tpbegin0(long trntime, long flags) {
		return NativeHostTx.begin(st(), trntime);
	}

	static int tpcommit0(long flags) {
		return NativeHostTx.commit(st());
	}

	static int tpabort0(long flags) {
		return NativeHostTx.abort(st());
	}

	static TPTRANID tpsuspend0(long flags) {
		return NativeHostTx.suspend(st());
	}

	static int tpresume0(TPTRANID trnid, long flags) {
		return NativeHostTx.resume(st(), trnid);
	}

	static int tpgetlev0() {
		return (null != st().tx) ? 1 : 0;
	}

	static int tpscmt0(long flags) {
		ThreadState s = st();
		if (TP_CMT_LOGGED != flags && TP_CMT_COMPLETE != flags) {
			return fail(TPEINVAL);
		}
		long prev = s.cmtReturn;
		s.cmtReturn = flags;
		return (int) prev;
	}

	static TPTRANID getTPTRANID0(long handle) {
		NativeHostTx.Tx tx = st().tx;
		return (null != tx) ? new TPTRANID(tx.id) : new TPTRANID();
	}

	static int isTransactionAlive0(long handle) {
		return (null != st().tx) ? 1 : 0;
	}

	static int setRollbackOnly0(long handle) {
		NativeHostTx.Tx tx = st().tx;
		if (null == tx) {
			return fail(TPEPROTO);
		}
		tx.rollbackOnly = true;
		return 0;
	}

	static int setRollbackAsTimeout0(long handle) {
		NativeHostTx.Tx tx = st().tx;
		if (null == tx) {
			return fail(TPEPROTO);
		}
		tx.rollbackOnly = true;
		tx.timedOut = true;
		return 0;
	}

	static int setTransactionTimeLeft0(TPTRANID trnid, long timeLeft, long flags) {
		NativeHostTx.Tx tx = NativeHostTx.find(st(), trnid);
		if (null == tx) {
			return fail(TPEINVAL);
		}
		tx.deadline = System.currentTimeMillis() + timeLeft * 1000L;
		return 0;
	}

	/* ------------------------------------------------------------------ */
	/* TuxATMItmque: in-memory FIFOs per queue space and queue name       */
	/* ------------------------------------------------------------------ */

	private static final class QMsg {
		byte[] data;
		String type, subtype, enctype;
		byte[] msgid, corrid;
		long priority = 50, urcode, appkey, deliveryQos, replyQos, expTime, availAt;
		String replyq, failq;
		long[] cltid;
	}

	/**
	 * Queues exist only in this map, keyed by "qspace:qname", in this stub. Their messages are
	 * lost when the JVM exits, and only threads of this process can reach them. Tuxedo /Q, by
	 * contrast, keeps messages in a queue space on disk that other processes can open.
	 */
	private static final Map<String, ArrayDeque<QMsg>> QUEUES = new HashMap<String, ArrayDeque<QMsg>>();
	private static final AtomicLong MSGSEQ = new AtomicLong();

	private static int diag(TPQCTL qctl, long diagnostic) {
		if (null != qctl) {
			qctl.setDiagnostic(diagnostic);
		}
		return fail(TPEDIAGNOSTIC);
	}

	static int tpenqueue0(String qspace, String qname, TPQCTL qctl, TuxATMITuxedoRequest request, long flags) {
		ThreadState s = st();
		QMsg m = new QMsg();
		m.data = request.getData();
		m.type = request.getType();
		m.subtype = request.getSubType();
		m.enctype = request.getEncType();
		m.msgid = new byte[TPQCTL.TMMSGIDLEN];
		long seq = MSGSEQ.incrementAndGet();
		for (int i = 0; i < 8; i++) {
			m.msgid[i] = (byte) (seq >>> (8 * (7 - i)));
		}
		m.cltid = clientId(s);
		m.appkey = appKey(s);
		long qf = (null != qctl) ? qctl.flags : 0;
		if (0 != (qf & TPQPRIORITY)) {
			if (qctl.priority < 1 || qctl.priority > 100) {
				return diag(qctl, QMEINVAL);
			}
			m.priority = qctl.priority;
		}
		if (0 != (qf & TPQCORRID)) {
			m.corrid = qctl.corrid;
		}
		if (0 != (qf & TPQREPLYQ)) {
			m.replyq = qctl.replyqueue;
		}
		if (0 != (qf & TPQFAILUREQ)) {
			m.failq = qctl.failurequeue;
		}
		if (0 != (qf & TPQDELIVERYQOS)) {
			m.deliveryQos = qctl.delivery_qos;
		}
		if (0 != (qf & TPQREPLYQOS)) {
			m.replyQos = qctl.reply_qos;
		}
		long now = System.currentTimeMillis();
		if (0 != (qf & TPQTIME_ABS)) {
			m.availAt = qctl.deq_time * 1000L;
		} else if (0 != (qf & TPQTIME_REL)) {
			m.availAt = now + qctl.deq_time * 1000L;
		}
		if (0 != (qf & TPQEXPTIME_ABS)) {
			m.expTime = qctl.exp_time * 1000L;
		} else if (0 != (qf & TPQEXPTIME_REL)) {
			m.expTime = now + qctl.exp_time * 1000L;
		}
		if (null != qctl) {
			m.urcode = qctl.urcode;
		}
		synchronized (QUEUES) {
			ArrayDeque<QMsg> q = QUEUES.computeIfAbsent(qspace + ":" + qname, k -> new ArrayDeque<QMsg>());
			if (0 != (qf & TPQTOP)) {
				q.addFirst(m);
			} else if (0 != (qf & TPQBEFOREMSGID)) {
				ArrayList<QMsg> all = new ArrayList<QMsg>(q);
				int at = -1;
				for (int i = 0; i < all.size() && at < 0; i++) {
					if (java.util.Arrays.equals(all.get(i).msgid, qctl.msgid)) {
						at = i;
					}
				}
				if (at < 0) {
					return diag(qctl, QMEINVAL);
				}
				all.add(at, m);
				q.clear();
				q.addAll(all);
			} else {
				q.addLast(m);
			}
			QUEUES.notifyAll();
		}
		if (null != qctl) {
			qctl.msgid = m.msgid.clone();
			qctl.setDiagnostic(QMNONE);
		}
		return 0;
	}

	private static boolean qmatch(QMsg m, TPQCTL qctl, long now) {
		if (0 != m.availAt && now < m.availAt) {
			return false;
		}
		if (TPQGETBYMSGID == (qctl.flags & TPQGETBYMSGID) && !java.util.Arrays.equals(m.msgid, qctl.msgid)) {
			return false;
		}
		if (TPQGETBYCORRID == (qctl.flags & TPQGETBYCORRID) && !java.util.Arrays.equals(m.corrid, qctl.corrid)) {
			return false;
		}
		return true;
	}

	static TuxATMITuxedoReply tpdequeue0(String qspace, String qname, TPQCTL qctl, long flags) {
		ThreadState s = st();
		if (null == qctl || null == s.ctx) {
			fail((null == qctl) ? TPEINVAL : TPEPROTO);
			return null;
		}
		long waitUntil = (0 != (qctl.flags & TPQWAIT)) ? System.currentTimeMillis() + Math.max(1, blockTime(flags)) : 0;
		QMsg found = null;
		synchronized (QUEUES) {
			while (true) {
				long now = System.currentTimeMillis();
				ArrayDeque<QMsg> q = QUEUES.get(qspace + ":" + qname);
				if (null != q) {
					for (Iterator<QMsg> it = q.iterator(); it.hasNext() && null == found;) {
						QMsg m = it.next();
						if (0 != m.expTime && now > m.expTime) {
							it.remove();
						} else if (qmatch(m, qctl, now)) {
							found = m;
							if (0 == (qctl.flags & TPQPEEK)) {
								it.remove();
							}
						}
					}
				}
				if (null != found || now >= waitUntil) {
					break;
				}
				try {
					QUEUES.wait(Math.max(1, Math.min(waitUntil - now, 100)));
				} catch (InterruptedException ex) {
					break;
				}
			}
		}
		TuxATMITuxedoReply r;
		if (null == found) {
			diag(qctl, QMENOMSG);
			r = new TuxATMITuxedoReply();
			r.setRetCode(-1);
			r.setTperrno(TPEDIAGNOSTIC);
			r.setDiagnostic(QMENOMSG);
			return r;
		}
		NativeHost.Result res = new NativeHost.Result(0, found.urcode, found.data, found.type, found.subtype, found.enctype);
		res.prio = (int) found.priority;
		r = reply(res, 0);
		long of = TPQPRIORITY | TPQMSGID | (qctl.flags & (TPQPEEK | TPQWAIT));
		qctl.priority = found.priority;
		qctl.msgid = found.msgid.clone();
		if (null != found.corrid) {
			of |= TPQCORRID;
			qctl.corrid = found.corrid.clone();
		}
		if (null != found.replyq) {
			of |= TPQREPLYQ;
			qctl.replyqueue = found.replyq;
		}
		if (null != found.failq) {
			of |= TPQFAILUREQ;
			qctl.failurequeue = found.failq;
		}
		if (0 != found.deliveryQos) {
			of |= TPQDELIVERYQOS;
			qctl.delivery_qos = found.deliveryQos;
		}
		if (0 != found.replyQos) {
			of |= TPQREPLYQOS;
			qctl.reply_qos = found.replyQos;
		}
		if (0 != found.expTime) {
			of |= TPQEXPTIME_ABS;
			qctl.exp_time = found.expTime / 1000L;
		}
		qctl.flags = of;
		qctl.urcode = found.urcode;
		qctl.setAppKey(found.appkey);
		qctl.setClientID(found.cltid);
		qctl.setDiagnostic(QMNONE);
		return r;
	}

	static long[] clientId(ThreadState s) {
		if (null != s.serving && null != s.serving.cltid) {
			return s.serving.cltid;
		}
		return new long[] { ProcessHandle.current().pid(), Thread.currentThread().getId(), 0, 0 };
	}

	static long appKey(ThreadState s) {
		return (null != s.serving) ? s.serving.appkey : -1L;
	}

	/* ------------------------------------------------------------------ */
	/* TuxATMItmevt                                                       */
	/* ------------------------------------------------------------------ */

	private static final class Subscription {
		long handle;
		Pattern expr;
		Pattern filter;
		long flags;
		String name1, name2;
		TPQCTL qctl;
		String key;
	}

	private static final Map<Long, Subscription> SUBSCRIPTIONS = new ConcurrentHashMap<Long, Subscription>();
	private static final AtomicLong SUBSEQ = new AtomicLong();

	static long tpsubscribe0(TPSUBSCRIBE subscribe, TPEVCTL ctl, long flags) {
		Subscription sub = new Subscription();
		try {
			// This stub compiles the event expression and the filter as java.util.regex patterns,
			// and each must match the whole event name or text. Tuxedo instead reads event
			// expressions in its own regular-expression syntax (recomp).
			sub.expr = Pattern.compile(subscribe.eventexpr);
			sub.filter = (null == subscribe.eventfilter) ? null : Pattern.compile(subscribe.eventfilter);
		} catch (Exception ex) {
			return fail(TPEINVAL);
		}
		sub.flags = ctl.flags;
		sub.name1 = ctl.name1;
		sub.name2 = ctl.name2;
		sub.qctl = ctl.qctrl;
		if ((0 != (sub.flags & TPEVSERVICE) && null == sub.name1)
			|| (0 != (sub.flags & TPEVQUEUE) && (null == sub.name1 || null == sub.name2))) {
			return fail(TPEINVAL);
		}
		sub.key = subscribe.eventexpr + "|" + subscribe.eventfilter + "|" + (sub.flags & (TPEVSERVICE | TPEVQUEUE))
			+ "|" + sub.name1 + "|" + sub.name2;
		synchronized (SUBSCRIPTIONS) {
			for (Subscription other : SUBSCRIPTIONS.values()) {
				if (other.key.equals(sub.key)) {
					return fail(TPEMATCH);
				}
			}
			sub.handle = SUBSEQ.incrementAndGet();
			SUBSCRIPTIONS.put(sub.handle, sub);
		}
		return sub.handle;
	}

	/** A handle of -1 removes every subscription. */
	static int tpunsubscribe0(long subscription, long flags) {
		if (-1L == subscription) {
			st().urcode = SUBSCRIPTIONS.size();
			SUBSCRIPTIONS.clear();
			return 0;
		}
		return (null != SUBSCRIPTIONS.remove(subscription)) ? 0 : fail(TPENOENT);
	}

	/** Readable form of a request's data for the log and for STRING filters. */
	private static String text(byte[] data, String type, String subtype, String enctype) {
		if (null == data) {
			return "";
		}
		try {
			TypedBuffer b = TuxATMIBufTrans.transByteArrayToJavaTypedBuffer(data, type, subtype, enctype, null, null);
			return text(b);
		} catch (Exception ex) {
			return type + "(" + data.length + " bytes)";
		}
	}

	static String text(TypedBuffer b) {
		if (null == b) {
			return "";
		}
		if (b instanceof TypedString) {
			return ((TypedString) b).getStringBuffer().toString();
		}
		if (b instanceof TypedMBString) {
			return new String(((TypedMBString) b).getBytes(), java.nio.charset.Charset.forName(
				null != ((TypedMBString) b).getMBEncoding() ? ((TypedMBString) b).getMBEncoding() : "UTF-8"));
		}
		if (b instanceof TypedXML) {
			return new String(((TypedXML) b).xmlarray, java.nio.charset.StandardCharsets.UTF_8).trim();
		}
		if (b instanceof TypedCArray) {
			return new String(((TypedCArray) b).carray, 0, ((TypedCArray) b).getSendSize(), java.nio.charset.StandardCharsets.ISO_8859_1);
		}
		if (b instanceof TypedXOctet) {
			return new String(((TypedXOctet) b).carray, 0, ((TypedXOctet) b).getSendSize(), java.nio.charset.StandardCharsets.ISO_8859_1);
		}
		return b.toString();
	}

	static int tppost0(String eventname, TuxATMITuxedoRequest request, long flags) {
		ThreadState s = st();
		NativeHost h = NativeHost.current;
		if (null == h || null == s.ctx) {
			return fail(TPEPROTO);
		}
		String data = null;
		int matched = 0;
		for (Subscription sub : SUBSCRIPTIONS.values()) {
			if (!sub.expr.matcher(eventname).matches()) {
				continue;
			}
			// This stub applies a filter only to STRING data. For any other buffer type the filter
			// is ignored, and the event goes to every subscription whose expression matches.
			// Tuxedo, by contrast, also evaluates filters on FML and VIEW buffers as boolean
			// expressions over their fields.
			if (null != sub.filter && "STRING".equals(request.getType())) {
				if (null == data) {
					data = text(request.getData(), request.getType(), request.getSubType(), request.getEncType());
				}
				if (!sub.filter.matcher(data).matches()) {
					continue;
				}
			}
			matched++;
			if (0 != (sub.flags & TPEVSERVICE)) {
				NativeHost.Request rq = h.newRequest(sub.name1, request.getData(), request.getType(),
					request.getSubType(), request.getEncType(), TPNOREPLY);
				if (0 != (sub.flags & TPEVTRAN) && 0 == (flags & TPNOTRAN)) {
					rq.tx = s.tx;
				}
				if (h.services().containsKey(sub.name1)) {
					h.submit(rq);
				} else {
					userlog("WARN: tppost(" + eventname + "): subscribed service " + sub.name1 + " is not advertised");
				}
			} else if (0 != (sub.flags & TPEVQUEUE)) {
				TPQCTL q = new TPQCTL();
				if (null != sub.qctl) {
					q.flags = sub.qctl.flags;
					q.priority = sub.qctl.priority;
					q.corrid = sub.qctl.corrid;
					q.replyqueue = sub.qctl.replyqueue;
					q.failurequeue = sub.qctl.failurequeue;
				}
				tpenqueue0(sub.name1, sub.name2, q, request, 0);
			} else {
				userlog("EVENT " + eventname + " to subscriber " + sub.handle + ": "
					+ text(request.getData(), request.getType(), request.getSubType(), request.getEncType()));
			}
		}
		s.urcode = matched;
		return 0;
	}

	static int tpnotify0(CLIENTID cltid, TuxATMITuxedoRequest request, long flags) {
		// This stub only logs the message and returns 0 for any client id. Tuxedo sends it as an
		// unsolicited message to that client and fails when the client cannot be reached.
		userlog("tpnotify to " + cltid + ": "
			+ text(request.getData(), request.getType(), request.getSubType(), request.getEncType()));
		return 0;
	}

	static int tpbroadcast0(TPBROADCAST bcast, TuxATMITuxedoRequest request, long flags) {
		// As with tpnotify0, the broadcast is only logged and always returns 0 in this stub.
		// Tuxedo delivers it as an unsolicited message to every client that matches the
		// broadcast's criteria.
		userlog("tpbroadcast to " + bcast + ": "
			+ text(request.getData(), request.getType(), request.getSubType(), request.getEncType()));
		return 0;
	}

	/* ------------------------------------------------------------------ */
	/* TuxMetaTcmUtil: the meta-TCM fields of the request being served    */
	/* ------------------------------------------------------------------ */

	private static Object meta(int fldid, int occurrence) {
		ThreadState s = st();
		List<Object> vals = (null == s.serving || null == s.serving.meta) ? null : s.serving.meta.get(fldid);
		if (null == vals || occurrence < 0 || occurrence >= vals.size()) {
			throw new IllegalArgumentException("meta-TCM field " + fldid + "[" + occurrence + "] not present");
		}
		return vals.get(occurrence);
	}

	static char getCharFromMetaTcm0(int fldid, int occurrence) {
		Object v = meta(fldid, occurrence);
		return (v instanceof Character) ? (Character) v : v.toString().charAt(0);
	}

	static String getStringFromMetaTcm0(int fldid, int occurrence) {
		try {
			return meta(fldid, occurrence).toString();
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	static byte[] getCArrayFromMetaTcm0(int fldid, int occurrence) {
		try {
			Object v = meta(fldid, occurrence);
			return (v instanceof byte[]) ? (byte[]) v : v.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	static long getLongFromMetaTcm0(int fldid, int occurrence) {
		Object v = meta(fldid, occurrence);
		return (v instanceof Number) ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
	}

	static short getShortFromMetaTcm0(int fldid, int occurrence) {
		Object v = meta(fldid, occurrence);
		return (v instanceof Number) ? ((Number) v).shortValue() : Short.parseShort(v.toString().trim());
	}

	static float getFloatFromMetaTcm0(int fldid, int occurrence) {
		Object v = meta(fldid, occurrence);
		return (v instanceof Number) ? ((Number) v).floatValue() : Float.parseFloat(v.toString().trim());
	}

	static double getDoubleFromMetaTcm0(int fldid, int occurrence) {
		Object v = meta(fldid, occurrence);
		return (v instanceof Number) ? ((Number) v).doubleValue() : Double.parseDouble(v.toString().trim());
	}

	/* ------------------------------------------------------------------ */
	/* TuxATMItmbbp, TuxATMItmmsg                                         */
	/* ------------------------------------------------------------------ */

	static int getBBPoptions0() {
		return (null != NativeHost.current) ? NativeHost.current.bbOptions() : 0;
	}

	static int getBBPsectype0() {
		return (null != NativeHost.current) ? NativeHost.current.securityType() : 0;
	}

	static void setBBPaaa_flagOAM0() {
		if (null != NativeHost.current) {
			NativeHost.current.setAaaOam();
		}
	}

	/** Flags of the request this thread serves. */
	static long getMhdrFlags0() {
		NativeHost.Request rq = st().serving;
		return (null != rq) ? rq.flags : 0L;
	}

	/* ------------------------------------------------------------------ */
	/* TuxATMIBufCnv, TuxATMItmxfml (kept in NativeHostConv)              */
	/* ------------------------------------------------------------------ */

	static TypedView FvftosT0(byte[] buffer, String vname, long flags) {
		return (TypedView) NativeHostConv.fmlToView(buffer, "FML", vname);
	}

	static TypedView32 Fvftos32T0(byte[] buffer, String vname, long flags) {
		return (TypedView32) NativeHostConv.fmlToView(buffer, "FML32", vname);
	}

	static TypedFML FvstofT0(byte[] buffer, String vname, int mode, long flags) {
		return (TypedFML) NativeHostConv.viewToFml(null, buffer, "FML", vname, mode);
	}

	static TypedFML32 Fvstof32T0(byte[] buffer, String vname, int mode, long flags) {
		return (TypedFML32) NativeHostConv.viewToFml(null, buffer, "FML32", vname, mode);
	}

	static TypedFML FvstofT1(byte[] fmlBuffer, byte[] viewBuffer, String vname, int mode, long flags) {
		return (TypedFML) NativeHostConv.viewToFml(fmlBuffer, viewBuffer, "FML", vname, mode);
	}

	static TypedFML32 Fvstof32T1(byte[] fmlBuffer, byte[] viewBuffer, String vname, int mode, long flags) {
		return (TypedFML32) NativeHostConv.viewToFml(fmlBuffer, viewBuffer, "FML32", vname, mode);
	}

	static int FerrorT0() {
		return st().ferror;
	}

	static String FstrerrorT0(int ferror) {
		return NativeHostConv.fstrerror(ferror);
	}

	static int Ferror32T0() {
		return st().ferror;
	}

	static String Fstrerror32T0(int ferror32) {
		return NativeHostConv.fstrerror(ferror32);
	}

	static TypedFML tpxmltofmlT0(byte[] data, String vfile, String rtag, long flags) {
		return (TypedFML) NativeHostConv.xmlToFml(data, "FML", rtag);
	}

	static TypedFML32 tpxmltofml32T0(byte[] data, String vfile, String rtag, long flags) {
		return (TypedFML32) NativeHostConv.xmlToFml(data, "FML32", rtag);
	}

	static TypedXML tpfmltoxmlT0(byte[] fdata, String vfile, String rtag, long flags) {
		return NativeHostConv.fmlToXml(fdata, "FML", rtag);
	}

	static TypedXML tpfml32toxmlT0(byte[] fdata, String vfile, String rtag, long flags) {
		return NativeHostConv.fmlToXml(fdata, "FML32", rtag);
	}
}
