/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: the reply queue of ordinary calls (one per connection). The
 * session adds each reply under its ReqOid; the caller takes one reply by key or the oldest one,
 * waiting or not. A null from a waiting get means the session of the call has ended.
 */
package weblogic.wtc.jatmi;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class TuxRply implements ReplyQueue
{
	private final LinkedHashMap<ReqOid, tfmh> replies = new LinkedHashMap<ReqOid, tfmh>();
	private final Map<gwatmi, Boolean> dropped = new WeakHashMap<gwatmi, Boolean>();
	private int drops;

	public TuxRply()
	{
	}

	public synchronized void add_reply(gwatmi atmi, CallDescriptor cd, tfmh reply)
	{
		replies.put(new ReqOid(cd, atmi), reply);
		notifyAll();
	}

	public synchronized void drop_session(gwatmi atmi)
	{
		dropped.put(atmi, Boolean.TRUE);
		drops++;
		notifyAll();
	}

	/**
	 * The reply of one call. Without block, null when it has not arrived; with block, waits for it
	 * and gives null only when the call's session has ended.
	 */
	public synchronized tfmh get_specific_reply(ReqOid key, boolean block)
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

	/**
	 * The oldest reply of any call. Without block, null when there is none; with block, waits for
	 * one and gives null when a session ends meanwhile.
	 */
	public synchronized ReqMsg get_reply(boolean block)
	{
		int seen = drops;
		for (;;) {
			Iterator<Map.Entry<ReqOid, tfmh>> it = replies.entrySet().iterator();
			if (it.hasNext()) {
				Map.Entry<ReqOid, tfmh> e = it.next();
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
