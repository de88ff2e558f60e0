/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: the type gwatmi.tprplycall takes for the receiver of the
 * reply of a call made with a callback. The adapter's TuxedoAsyncReplyImpl implements it, so this
 * library does not name that class.
 */
package weblogic.wtc.jatmi;

public interface TuxedoAsyncReply
{
	/** The session hands over the reply message of the call with its descriptor cd. */
	void replyArrived(tfmh msg, CallDescriptor cd);
}
