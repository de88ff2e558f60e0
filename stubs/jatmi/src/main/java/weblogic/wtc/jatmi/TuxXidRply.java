/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: the reply queue of transaction-control requests (prepare,
 * commit, rollback). The session adds each reply under its ReqXidOid; the transaction code waits
 * for it by key. A queue made with a TXidERFactory holds replies nobody waits for: each one added
 * schedules the factory's task, which takes it with get_reply.
 */
package weblogic.wtc.jatmi;

import com.bea.core.jatmi.internal.TCTaskHelper;

import java.util.Map;

public class TuxXidRply extends ReplyTable<ReqXidOid>
{
	private final TXidERFactory factory;

	public TuxXidRply()
	{
		this(null);
	}

	public TuxXidRply(TXidERFactory factory)
	{
		this.factory = factory;
	}

	public void add_reply(gwatmi atmi, Txid txid, tfmh reply)
	{
		put(new ReqXidOid(txid, atmi), reply);
		if (factory != null)
			TCTaskHelper.schedule(factory.getWork(this));
	}

	/**
	 * The reply for one transaction on one session. Without block, null when it has not arrived;
	 * with block, waits for it and gives null only when that session has ended.
	 */
	public tfmh get_specific_reply(ReqXidOid key, boolean block)
	{
		return take(key, key.getAtmiObject(), block);
	}

	/** The oldest reply with its key; null when there is none (and, waiting, when a session ends). */
	public ReqMsg get_reply(boolean block)
	{
		Map.Entry<ReqXidOid, tfmh> e = takeOldest(block);
		return e == null ? null : new ReqMsg(e.getKey(), e.getValue());
	}
}
