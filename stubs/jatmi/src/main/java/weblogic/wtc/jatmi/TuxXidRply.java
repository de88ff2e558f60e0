/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: the reply queue of transaction-control requests (prepare,
 * commit, rollback). The session adds each reply under its ReqXidOid; the transaction code waits
 * for it by key. A queue made with a TXidERFactory holds replies nobody waits for: each one added
 * schedules the factory's task, which takes it with get_reply.
 */
package weblogic.wtc.jatmi;

import com.bea.core.jatmi.internal.TCTaskHelper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class TuxXidRply
{
	private final TXidERFactory factory;
	private final LinkedHashMap<ReqXidOid, tfmh> replies = new LinkedHashMap<ReqXidOid, tfmh>();
	private final Map<gwatmi, Boolean> dropped = new WeakHashMap<gwatmi, Boolean>();
	private int drops;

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
		synchronized (this) {
			replies.put(new ReqXidOid(txid, atmi), reply);
			notifyAll();
		}
		if (factory != null)
			TCTaskHelper.schedule(factory.getWork(this));
	}

	public synchronized void drop_session(gwatmi atmi)
	{
		dropped.put(atmi, Boolean.TRUE);
		drops++;
		notifyAll();
	}

	/**
	 * The reply for one transaction on one session. Without block, null when it has not arrived;
	 * with block, waits for it and gives null only when that session has ended.
	 */
	public synchronized tfmh get_specific_reply(ReqXidOid key, boolean block)
	{
		for (;;) {
			tfmh m = replies.remove(key);
			if (m != null || !block || dropped.containsKey(key.getAtmiObject()))
				return m;
			try {
				wait();
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
	}

	/** The oldest reply with its key; null when there is none (and, waiting, when a session ends). */
	public synchronized ReqMsg get_reply(boolean block)
	{
		int seen = drops;
		for (;;) {
			Iterator<Map.Entry<ReqXidOid, tfmh>> it = replies.entrySet().iterator();
			if (it.hasNext()) {
				Map.Entry<ReqXidOid, tfmh> e = it.next();
				it.remove();
				return new ReqMsg(e.getKey(), e.getValue());
			}
			if (!block || drops != seen)
				return null;
			try {
				wait();
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
	}
}
