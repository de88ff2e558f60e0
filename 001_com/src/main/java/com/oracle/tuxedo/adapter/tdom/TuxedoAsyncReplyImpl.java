package com.oracle.tuxedo.adapter.tdom;

import com.bea.core.jatmi.common.ntrace;
import com.bea.core.jatmi.internal.TCTaskHelper;
import com.bea.core.jatmi.intf.TCTask;
import com.oracle.tuxedo.adapter.cci.TuxedoJCALocalTransaction;
import com.oracle.tuxedo.adapter.spi.TuxedoLocalTransaction;

import weblogic.wtc.jatmi.CallDescriptor;
import weblogic.wtc.jatmi.ReqOid;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPReplyException;
import weblogic.wtc.jatmi.TdomTcb;
import weblogic.wtc.jatmi.TpacallAsyncReply;
import weblogic.wtc.jatmi.TuxedoAsyncReply;
import weblogic.wtc.jatmi.TuxedoReply;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.UserTcb;
import weblogic.wtc.jatmi.gwatmi;
import weblogic.wtc.jatmi.tfmh;

/**
 * Receiver of the reply of a tpacall made with the application's callback. The session hands it
 * the reply message; it turns the message into a Reply, a TPException or a TPReplyException as
 * tpgetrply does, marks the call's transaction rollback-only where tpgetrply would, and calls the
 * callback on a task of the adapter's work manager (not on the thread that reads the connection).
 */
public final class TuxedoAsyncReplyImpl implements TuxedoAsyncReply
{
	private final TpacallAsyncReply callBack;
	private final TuxedoConnectionImpl conn;
	private final CallDescriptor appCd;
	private final gwatmi myAtmi;

	private TuxedoJCAResource _xa_resource = null;
	private TuxedoLocalTransaction _local_tran = null;
	private TuxedoJCALocalTransaction _jca_tran = null;
	private TuxedoAutoTransaction _autotran = null;

	/**
	 * @param callBack the application's callback
	 * @param conn     the connection the call was made on
	 * @param cd       the descriptor the application holds for the call, null when not known;
	 *                 the Reply then carries the session's descriptor with the session
	 * @param atmi     the session the call was sent on
	 */
	public TuxedoAsyncReplyImpl(TpacallAsyncReply callBack, TuxedoConnectionImpl conn,
		CallDescriptor cd, gwatmi atmi)
	{
		this.callBack = callBack;
		this.conn = conn;
		appCd = cd;
		myAtmi = atmi;
	}

	public void setXAResource(TuxedoJCAResource res)
	{
		_xa_resource = res;
	}

	public void setLocalTransaction(TuxedoLocalTransaction tran)
	{
		_local_tran = tran;
	}

	public void setJCALocalTransaction(TuxedoJCALocalTransaction tran)
	{
		_jca_tran = tran;
	}

	public void setAutoTransaction(TuxedoAutoTransaction tran)
	{
		_autotran = tran;
	}

	/**
	 * The reply (or a made-up failure: timeout, session ended) of the call with the session's
	 * descriptor cd. The message is handed back to the session.
	 */
	public void replyArrived(tfmh msg, CallDescriptor cd)
	{
		boolean traceEnabled = ntrace.isTraceEnabled(2);
		if (traceEnabled)
			ntrace.doTrace("[/TuxedoAsyncReplyImpl/replyArrived/" + cd);

		TdomTcb tdom = (TdomTcb) msg.tdom.body;
		int diagnostic = tdom.get_diagnostic();
		int tpurcode = tdom.getTpurcode();
		int errdetail = tdom.get_errdetail();
		int opcode = tdom.get_opcode();
		TypedBuffer tb = (msg.user == null) ? null : ((UserTcb) msg.user.body).user_data;
		final TuxedoReply ret = new TuxedoReply(tb, tpurcode, (appCd != null) ? appCd : new ReqOid(cd, myAtmi));
		if (myAtmi != null)
			myAtmi.restoreTfmhToCache(msg);

		TPException failure = null;
		if (diagnostic == TPException.TPESVCFAIL || diagnostic == TPException.TPESVCERR)
		{
			setRollbackOnly();
			failure = new TPReplyException(diagnostic, 0, tpurcode, errdetail, ret);
		}
		else if (opcode == dsession.OP_FAIL)
		{
			// as tpgetrply: a timeout, a wrong type or a missing service (unless it is to be
			// ignored) rolls the transaction back
			if (diagnostic == TPException.TPEOTYPE || diagnostic == TPException.TPETIME
				|| (diagnostic == TPException.TPENOENT && !ignoreTPENOENT()))
				setRollbackOnly();
			failure = new TPException(diagnostic, 0, tpurcode, errdetail, ret);
		}

		final TPException result = failure;
		TCTaskHelper.schedule(new TCTask()
		{
			private String taskName = "TuxedoAsyncReplyImpl callback";

			public int execute()
			{
				try
				{
					if (result == null)
						callBack.success(ret);
					else
						callBack.failure(result);
				}
				catch (RuntimeException re)
				{
					if (ntrace.isTraceEnabled(2))
						ntrace.doTrace("/TuxedoAsyncReplyImpl/callback threw " + re);
				}
				return 0;
			}

			public void setTaskName(String name)
			{
				taskName = name;
			}

			public String getTaskName()
			{
				return taskName;
			}
		});
		if (traceEnabled)
			ntrace.doTrace("]/TuxedoAsyncReplyImpl/replyArrived/10/" + (result == null ? ret : result));
	}

	/** The property TuxedoConnectionImpl reads: a value starting with y or Y ignores TPENOENT. */
	private static boolean ignoreTPENOENT()
	{
		String iv = System.getProperty("weblogic.wtc.trans_ignore_tpenoent");
		return iv != null && (iv.startsWith("y") || iv.startsWith("Y"));
	}

	/** Marks the one transaction object of the call, in the order the connection uses. */
	private void setRollbackOnly()
	{
		if (_xa_resource != null)
			_xa_resource.setRollbackOnly();
		else if (_local_tran != null)
			_local_tran.setRollbackOnly();
		else if (_jca_tran != null)
			_jca_tran.setRollbackOnly();
		else if (_autotran != null)
			_autotran.setRollbackOnly();
	}

	public String toString()
	{
		return "TuxedoAsyncReplyImpl(" + callBack + ", " + conn + ")";
	}
}
