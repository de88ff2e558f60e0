/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers; only the members they use.
 */
package weblogic.wtc.jatmi;

/** A failure that came back with a reply (TPESVCFAIL, TPESVCERR): the reply is kept. */
public class TPReplyException extends TPException
{
	public TPReplyException(int tperrno, int uunixerr, int tpurcode, int tperrordetail,
		TuxedoReply reply)
	{
		super(tperrno, uunixerr, tpurcode, tperrordetail, reply);
	}

	public Reply getExceptionReply()
	{
		return reply;
	}

	/** The conversation event that came with the failure; none outside conversations. */
	public int getrevent()
	{
		return 0;
	}
}
