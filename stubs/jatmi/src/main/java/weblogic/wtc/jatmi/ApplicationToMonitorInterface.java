/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: the ATMI calls an application makes
 * (the adapter's TDomainContext implements it).
 */
package weblogic.wtc.jatmi;

public interface ApplicationToMonitorInterface
{
	CallDescriptor tpacall(String svc, TypedBuffer data, int flags) throws TPException;

	CallDescriptor tpacall(String svc, TypedBuffer data, int flags, TpacallAsyncReply callBack)
		throws TPException;

	void tpcancel(CallDescriptor cd, int flags) throws TPException;

	Reply tpgetrply(CallDescriptor cd, int flags) throws TPException, TPReplyException;

	byte[] tpenqueue(String qspace, String qname, EnqueueRequest ctl, TypedBuffer data, int flags)
		throws TPException;

	DequeueReply tpdequeue(String qspace, String qname, byte[] msgid, byte[] corrid,
		boolean doWait, boolean doPeek, int flags) throws TPException;

	DequeueReply tpdequeue(String qspace, String qname, int flags) throws TPException;

	Reply tpcall(String svc, TypedBuffer data, int flags) throws TPException, TPReplyException;

	Conversation tpconnect(String svc, TypedBuffer data, int flags)
		throws TPException, TPReplyException;

	void tpsprio(int prio, int flags) throws TPException;

	void tpterm();

	void setUserName(String username);

	void xaEndCalled();
}
