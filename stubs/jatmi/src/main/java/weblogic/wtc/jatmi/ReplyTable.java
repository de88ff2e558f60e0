/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * The keyed reply store that TuxRply and TuxXidRply share: replies in arrival order under their
 * key, waiters woken when a reply comes or a session ends.
 */
package weblogic.wtc.jatmi;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

abstract class ReplyTable<K>
{
	private final LinkedHashMap<K, tfmh> replies = new LinkedHashMap<K, tfmh>();
	private final Map<gwatmi, Boolean> dropped = new WeakHashMap<gwatmi, Boolean>();
	private int drops;

	synchronized void put(K key, tfmh reply)
	{
		replies.put(key, reply);
		notifyAll();
	}

	public synchronized void drop_session(gwatmi atmi)
	{
		dropped.put(atmi, Boolean.TRUE);
		drops++;
		notifyAll();
	}

	/**
	 * The reply under key, sent on session atmi. Without block, null when it has not arrived;
	 * with block, waits for it and gives null only when that session has ended.
	 */
	synchronized tfmh take(K key, gwatmi atmi, boolean block)
	{
		for (;;) {
			tfmh m = replies.remove(key);
			if (m != null || !block || dropped.containsKey(atmi))
				return m;
			if (!pause())
				return null;
		}
	}

	/**
	 * The oldest reply with its key. Without block, null when there is none; with block, waits
	 * for one and gives null when a session ends meanwhile.
	 */
	synchronized Map.Entry<K, tfmh> takeOldest(boolean block)
	{
		int seen = drops;
		for (;;) {
			Iterator<Map.Entry<K, tfmh>> it = replies.entrySet().iterator();
			if (it.hasNext()) {
				Map.Entry<K, tfmh> e = it.next();
				it.remove();
				return e;
			}
			if (!block || drops != seen)
				return null;
			if (!pause())
				return null;
		}
	}

	/** Waits for the next change; false when interrupted. */
	private boolean pause()
	{
		try {
			wait();
			return true;
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
