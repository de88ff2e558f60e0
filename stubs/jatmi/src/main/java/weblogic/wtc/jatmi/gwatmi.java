/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: one domain session as the adapter uses it (the adapter's
 * dsession implements it). Calls go out with the Xid of their transaction (null for none) and its
 * timeout; the replies of tprplycall come back on the given TuxRply, those of tpprepare and
 * tpcommit on the given TuxXidRply under the Txid returned. A reply message taken from a queue is
 * handed back with restoreTfmhToCache.
 */
package weblogic.wtc.jatmi;

import javax.transaction.xa.Xid;

import weblogic.wtc.gwt.TuxedoConnection;

public interface gwatmi
{
	Reply tpcall(String svc, TypedBuffer data, int flags, Xid xid, int timeout,
		TuxedoConnection conn) throws TPException, TPReplyException;

	/** Sends a call; rply is null with TPNOREPLY, async is null unless the call has a callback. */
	CallDescriptor tprplycall(TuxRply rply, String svc, TypedBuffer data, int flags, Xid xid,
		int timeout, TuxedoAsyncReply async, TuxedoConnection conn) throws TPException;

	Conversation tpconnect(String svc, TypedBuffer data, int flags, Xid xid, int timeout,
		TuxedoConnection conn) throws TPException;

	byte[] tpenqueue(String qspace, String qname, EnqueueRequest ctl, TypedBuffer data, int flags,
		Xid xid, int timeout, TuxedoConnection conn) throws TPException;

	DequeueReply tpdequeue(String qspace, String qname, byte[] msgid, byte[] corrid,
		boolean doWait, boolean doPeek, int flags, Xid xid, int timeout, TuxedoConnection conn)
		throws TPException;

	void tpcancel(CallDescriptor cd, int flags) throws TPException;

	void tpsprio(int prio, int flags) throws TPException;

	Txid tpprepare(TuxXidRply rply, Xid xid, int timeout) throws TPException;

	/** Commits (commit true) or rolls back the transaction's branch; null when no reply will come. */
	Txid tpcommit(TuxXidRply rply, Xid xid, int timeout, boolean commit) throws TPException;

	/** Feature bits the peer announced (8: one-phase commit supported). */
	int getSessionFeatures();

	void restoreTfmhToCache(tfmh msg);
}
