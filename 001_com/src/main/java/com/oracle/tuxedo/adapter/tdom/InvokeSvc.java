package com.oracle.tuxedo.adapter.tdom;

import javax.transaction.xa.Xid;

import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPRequestAsyncReply;
import weblogic.wtc.jatmi.TypedBuffer;

/**
 * Hands a service request that a remote domain sent on a session to the local service.<br/>
 * The receiving side of a session (rdsession) decodes the request message and calls
 * {@link #invoke} on a task of the adapter's work manager (TCTaskHelper), so the service may
 * block and may itself call out on the same session. The invoker (TuxedoInvoke, one per
 * DMSession) finds the export, builds the service information and runs the service; the answer
 * goes back through the given {@link ServiceReply}, which sends the reply message on the session
 * the request came through.
 */
public interface InvokeSvc {

	/**
	 * The answer path of one inbound request. The rdsession makes one per request; it may be
	 * called from any thread, once: the first success or failure sends the reply, later calls
	 * are ignored. When the caller sent TPNOREPLY nothing is sent.
	 */
	public interface ServiceReply extends TPRequestAsyncReply {

		/**
		 * Sends a successful reply (tpreturn TPSUCCESS): the reply buffer (may be null) and the
		 * application return code of the given Reply, e.g. a TPServiceInformation after
		 * setReplyBuffer.
		 */
		public void success(Reply reply);

		/**
		 * Sends a failed reply. With TPESVCFAIL the buffer and return code of reply (may be null)
		 * go with it (tpreturn TPFAIL); other codes (TPENOENT, TPESVCERR, TPEPERM, TPESYSTEM...)
		 * are sent as an error without data.
		 */
		public void failure(int tperrno, Reply reply);
	}

	/**
	 * Runs one inbound service request. It may return before the service has answered (the
	 * service then calls reply later), but it must answer every request exactly once through
	 * reply, by success/failure or by throwing.
	 *
	 * @param svc    name of the service as the remote domain requested it (the export's RemoteName)
	 * @param data   the request buffer, null when the request carried none
	 * @param flags  the caller's flags as sent (TPNOREPLY 4, TPTRAN 1 ...)
	 * @param cd     the request's reply id: the call descriptor under which the caller waits
	 * @param appkey application key of the caller, -1 when unknown
	 * @param user   user name that came with the request, null when none
	 * @param xid    the transaction the request belongs to, null when none
	 * @param reply  the answer path of this request (never null, also with TPNOREPLY)
	 * @exception TPException the request failed before the service answered: the rdsession sends
	 *            a failed reply with its tperrno (a TPReplyException: TPESVCFAIL with its reply)
	 */
	public void invoke(String svc, TypedBuffer data, int flags, int cd, int appkey, String user,
		Xid xid, ServiceReply reply) throws TPException;
}
