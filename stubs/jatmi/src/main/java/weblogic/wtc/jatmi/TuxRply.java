/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: the reply queue of ordinary calls (one per connection). The
 * session adds each reply under its ReqOid; the caller takes one reply by key or the oldest one,
 * waiting or not. A null from a waiting get means the session of the call has ended.
 */
package weblogic.wtc.jatmi;

import java.util.Map;

public class TuxRply extends ReplyTable<ReqOid> implements ReplyQueue
{
	public TuxRply()
	{
	}

	public void add_reply(gwatmi atmi, CallDescriptor cd, tfmh reply)
	{
		put(new ReqOid(cd, atmi), reply);
	}

	/**
	 * The reply of one call. Without block, null when it has not arrived; with block, waits for it
	 * and gives null only when the call's session has ended.
	 */
	public tfmh get_specific_reply(ReqOid key, boolean block)
	{
		return take(key, key.getAtmiObject(), block);
	}

	/**
	 * The oldest reply of any call. Without block, null when there is none; with block, waits for
	 * one and gives null when a session ends meanwhile.
	 */
	public ReqMsg get_reply(boolean block)
	{
		Map.Entry<ReqOid, tfmh> e = takeOldest(block);
		return e == null ? null : new ReqMsg(e.getKey(), e.getValue());
	}
}
