/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: a reply taken from a reply queue together with its key.
 */
package weblogic.wtc.jatmi;

public final class ReqMsg
{
	private final ReqOid oid;
	private final ReqXidOid xoid;
	private final tfmh reply;

	public ReqMsg(ReqOid oid, tfmh reply)
	{
		this.oid = oid;
		this.xoid = null;
		this.reply = reply;
	}

	public ReqMsg(ReqXidOid xoid, tfmh reply)
	{
		this.oid = null;
		this.xoid = xoid;
		this.reply = reply;
	}

	/** The key of an ordinary reply (from TuxRply). */
	public ReqOid getReqOid()
	{
		return oid;
	}

	/** The key of a transaction-control reply (from TuxXidRply). */
	public ReqXidOid getReqXidOid()
	{
		return xoid;
	}

	public tfmh getReply()
	{
		return reply;
	}
}
