/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.gwt), which no registry serves.
 * Written from this project's callers: one connection of an application to the remote
 * domains (the adapter's TuxedoConnectionImpl implements it); the sessions get it with each call.
 */
package weblogic.wtc.gwt;

import java.util.ArrayList;

import javax.transaction.xa.Xid;

import weblogic.wtc.jatmi.CallDescriptor;
import weblogic.wtc.jatmi.Conversation;
import weblogic.wtc.jatmi.DequeueReply;
import weblogic.wtc.jatmi.EnqueueRequest;
import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPReplyException;
import weblogic.wtc.jatmi.TpacallAsyncReply;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.UserRec;

/**
 * Declares the calls an application makes on this connection: synchronous, asynchronous and
 * conversational service calls, reply fetch and cancel, queue enqueue and dequeue, route lookup,
 * call priority, user identity, view mapping, rollback-only state and the end of its transaction
 * work.
 */
public interface TuxedoConnection
{
	ArrayList getProviderRoute(String svc, TypedBuffer data, Xid xid, int flags) throws TPException;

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

	void tpterm();

	Conversation tpconnect(String svc, TypedBuffer data, int flags) throws TPException;

	boolean isTerminated();

	boolean getRollbackOnly() throws TPException;

	void setUserRecord(UserRec id);

	UserRec getUserRecord();

	void setUser(String user);

	void updateViewMap(String viewname, Class viewclass, int flags) throws TPException;

	void tpsprio(int prio, int flags) throws TPException;

	void xaEndCalled();
}
