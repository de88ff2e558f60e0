/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: the application's callback for the reply of a tpacall
 * made with one.
 */
package weblogic.wtc.jatmi;

public interface TpacallAsyncReply
{
	void success(Reply reply);

	/** A TPReplyException (TPESVCFAIL, TPESVCERR) carries the reply. */
	void failure(TPException e);
}
