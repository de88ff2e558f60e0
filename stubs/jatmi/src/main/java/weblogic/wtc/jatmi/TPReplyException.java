/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers; only the members they use.
 */
package weblogic.wtc.jatmi;

/**
 * A failure that came back with a reply (TPESVCFAIL, TPESVCERR, a conversation's TPEEVENT): the
 * reply is kept, and for TPEEVENT the event.
 */
public class TPReplyException extends TPException
{
	private final int revent;

	public TPReplyException(int tperrno, int uunixerr, int tpurcode, int tperrordetail,
		TuxedoReply reply)
	{
		this(tperrno, uunixerr, tpurcode, tperrordetail, reply, 0);
	}

	public TPReplyException(int tperrno, int uunixerr, int tpurcode, int tperrordetail,
		TuxedoReply reply, int revent)
	{
		super(tperrno, uunixerr, tpurcode, tperrordetail, reply);
		this.revent = revent;
	}

	public Reply getExceptionReply()
	{
		return reply;
	}

	/** The conversation event that came with the failure; none outside conversations. */
	public int getrevent()
	{
		return revent;
	}
}
