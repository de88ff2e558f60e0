/*
 * Stand-in for the transaction manager of the native server process; see the class comment.
 */
package com.oracle.tuxedo.tjatmi;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Stand-in for the transaction manager of the native server process behind the transaction
 * natives: the transaction level and TPTRANID per thread, suspend/resume, and, for every thread
 * whose context has an open resource manager (TuxRmManager), one XA branch of the global
 * transaction driven through the manager's do_xa* calls: start and end around the work, then
 * prepare and commit (one phase when there is a single branch) or rollback.
 */
final class NativeHostTx implements TuxATMIExceptionCode {

	private NativeHostTx() { }

	private static final int FORMAT_ID = 0x54555831;	// "TUX1"
	private static final AtomicLong SEQ = new AtomicLong();
	private static final Map<Long, Tx> SUSPENDED = new ConcurrentHashMap<Long, Tx>();

	/** One global transaction. */
	static final class Tx {
		final long[] id;
		final byte[] gtrid;
		volatile long deadline;
		volatile boolean rollbackOnly;
		volatile boolean timedOut;
		final List<Branch> branches = new ArrayList<Branch>();

		Tx(long timeoutSecs) {
			long n = SEQ.incrementAndGet();
			id = new long[] { ProcessHandle.current().pid(), n, System.currentTimeMillis() };
			gtrid = ByteBuffer.allocate(24).putLong(id[0]).putLong(id[1]).putLong(id[2]).array();
			deadline = (0 < timeoutSecs) ? System.currentTimeMillis() + timeoutSecs * 1000L : 0;
		}
	}

	/** The branch of one resource manager. */
	static final class Branch {
		final TuxRmManager rm;
		final Xid xid;
		Branch(TuxRmManager rm, Xid xid) {
			this.rm = rm;
			this.xid = xid;
		}
	}

	private static int fail(NativeHostAtmi.ThreadState s, int tperrno) {
		s.tperrno = tperrno;
		s.tperrordetail = 0;
		return -1;
	}

	/** Starts (or joins) the branch of this thread's resource manager. */
	private static void startBranch(NativeHostAtmi.ThreadState s, Tx tx, int flags) throws Exception {
		if (null == s.rm) {
			return;
		}
		Branch b = null;
		synchronized (tx.branches) {
			for (Branch o : tx.branches) {
				if (o.rm == s.rm) {
					b = o;
				}
			}
			if (null == b) {
				byte[] bqual = ByteBuffer.allocate(4).putInt(tx.branches.size() + 1).array();
				b = new Branch(s.rm, s.rm.createXid(FORMAT_ID, tx.gtrid, bqual));
				tx.branches.add(b);
			} else if (XAResource.TMNOFLAGS == flags) {
				flags = XAResource.TMJOIN;
			}
		}
		s.rm.do_xaStart(0, b.xid, flags);
		s.branch = b;
	}

	/** Ends this thread's branch; a failed one is rolled back with the transaction anyway. */
	private static void endBranch(NativeHostAtmi.ThreadState s) {
		if (null == s.branch) {
			return;
		}
		try {
			s.branch.rm.do_xaEnd(0, s.branch.xid, XAResource.TMSUCCESS);
		} catch (Throwable ex) {
			NativeHostAtmi.userlog("ERROR: xa_end failed (" + ex + ")");
			if (null != s.tx) {
				s.tx.rollbackOnly = true;
			}
		}
		s.branch = null;
	}

	static int begin(NativeHostAtmi.ThreadState s, long timeout) {
		if (null != s.tx || null == s.ctx) {
			return fail(s, TPEPROTO);
		}
		Tx tx = new Tx(timeout);
		try {
			startBranch(s, tx, XAResource.TMNOFLAGS);
		} catch (Throwable ex) {
			NativeHostAtmi.userlog("ERROR: xa_start failed (" + ex + ")");
			return fail(s, TPERMERR);
		}
		s.tx = tx;
		s.txInitiator = true;
		return 0;
	}

	static int commit(NativeHostAtmi.ThreadState s) {
		Tx tx = s.tx;
		if (null == tx || !s.txInitiator) {
			return fail(s, TPEPROTO);
		}
		endBranch(s);
		s.tx = null;
		s.txInitiator = false;
		if (0 != tx.deadline && System.currentTimeMillis() > tx.deadline) {
			tx.timedOut = true;
		}
		if (tx.rollbackOnly || tx.timedOut) {
			rollbackAll(tx);
			return fail(s, tx.timedOut ? TPETIME : TPEABORT);
		}
		List<Branch> prepared = new ArrayList<Branch>();
		boolean onePhase = (1 == tx.branches.size());
		if (!onePhase) {
			for (Branch b : tx.branches) {
				try {
					if (XAResource.XA_RDONLY != b.rm.do_xaPrepare(0, b.xid)) {
						prepared.add(b);
					}
				} catch (Throwable ex) {
					NativeHostAtmi.userlog("ERROR: xa_prepare failed (" + ex + ")");
					rollbackAll(tx);
					return fail(s, TPEABORT);
				}
			}
		} else {
			prepared.addAll(tx.branches);
		}
		boolean hazard = false;
		for (Branch b : prepared) {
			try {
				b.rm.do_xaCommit(0, b.xid, onePhase);
			} catch (XAException ex) {
				NativeHostAtmi.userlog("ERROR: xa_commit failed (" + ex + ", " + ex.errorCode + ")");
				if (onePhase && ex.errorCode >= XAException.XA_RBBASE && ex.errorCode <= XAException.XA_RBEND) {
					return fail(s, TPEABORT);
				}
				hazard = true;
			} catch (Throwable ex) {
				NativeHostAtmi.userlog("ERROR: xa_commit failed (" + ex + ")");
				hazard = true;
			}
		}
		return hazard ? fail(s, TPEHAZARD) : 0;
	}

	private static void rollbackAll(Tx tx) {
		for (Branch b : tx.branches) {
			try {
				b.rm.do_xaRollback(0, b.xid);
			} catch (Throwable ex) {
				NativeHostAtmi.userlog("ERROR: xa_rollback failed (" + ex + ")");
			}
		}
	}

	static int abort(NativeHostAtmi.ThreadState s) {
		Tx tx = s.tx;
		if (null == tx || !s.txInitiator) {
			return fail(s, TPEPROTO);
		}
		endBranch(s);
		s.tx = null;
		s.txInitiator = false;
		rollbackAll(tx);
		return 0;
	}

	static TPTRANID suspend(NativeHostAtmi.ThreadState s) {
		Tx tx = s.tx;
		if (null == tx || !s.txInitiator) {
			fail(s, TPEPROTO);
			return null;
		}
		for (NativeHostAtmi.Outstanding o : s.outstanding.values()) {
			if (o.inTx) {
				fail(s, TPEPROTO);
				return null;
			}
		}
		endBranch(s);
		s.tx = null;
		s.txInitiator = false;
		SUSPENDED.put(tx.id[1], tx);
		return new TPTRANID(tx.id);
	}

	static int resume(NativeHostAtmi.ThreadState s, TPTRANID trnid) {
		if (null != s.tx) {
			return fail(s, TPEPROTO);
		}
		long[] id = trnid.getTranID();
		Tx tx = (null != id && 3 == id.length) ? SUSPENDED.remove(id[1]) : null;
		if (null == tx) {
			return fail(s, TPEINVAL);
		}
		try {
			startBranch(s, tx, XAResource.TMNOFLAGS);
		} catch (Throwable ex) {
			NativeHostAtmi.userlog("ERROR: xa_start failed (" + ex + ")");
			tx.rollbackOnly = true;
		}
		s.tx = tx;
		s.txInitiator = true;
		return 0;
	}

	/** The current or a suspended transaction with this id. */
	static Tx find(NativeHostAtmi.ThreadState s, TPTRANID trnid) {
		long[] id = (null != trnid) ? trnid.getTranID() : null;
		if (null == id || 3 != id.length) {
			return null;
		}
		if (null != s.tx && s.tx.id[1] == id[1]) {
			return s.tx;
		}
		return SUSPENDED.get(id[1]);
	}

	/** A dispatch thread takes part in the caller's transaction; false when there is none. */
	static boolean join(NativeHostAtmi.ThreadState s, Tx tx) {
		if (null == tx) {
			return false;
		}
		s.tx = tx;
		s.txInitiator = false;
		try {
			startBranch(s, tx, XAResource.TMNOFLAGS);
		} catch (Throwable ex) {
			NativeHostAtmi.userlog("ERROR: xa_start failed (" + ex + ")");
			tx.rollbackOnly = true;
		}
		return true;
	}

	/**
	 * After the service: ends this thread's branch (marking the transaction rollback-only unless
	 * the service succeeded). A transaction the service began and left open is rolled back, and
	 * false is returned.
	 */
	static boolean leave(NativeHostAtmi.ThreadState s, Tx tx, boolean ok) {
		boolean clean = true;
		if (null != s.tx && s.txInitiator) {
			abort(s);
			clean = false;
		}
		if (null != tx) {
			endBranch(s);
			if (!ok) {
				tx.rollbackOnly = true;
			}
		}
		s.tx = null;
		s.txInitiator = false;
		return clean;
	}
}
