package com.oracle.tuxedo.adapter.tdom;

import com.bea.core.jatmi.common.ntrace;
import com.bea.core.jatmi.internal.TCTaskHelper;
import com.bea.core.jatmi.intf.TCTask;
import com.oracle.tuxedo.adapter.TuxedoAdapterSupervisor;
import com.oracle.tuxedo.adapter.tja.TJATaskHandler;

import java.io.DataOutputStream;
import java.util.Timer;

import javax.resource.spi.work.ExecutionContext;
import javax.resource.spi.work.WorkEvent;
import javax.resource.spi.work.WorkListener;
import javax.resource.spi.work.WorkManager;
import javax.transaction.xa.Xid;

import weblogic.wtc.jatmi.BetaFeatures;
import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.ReplyQueue;
import weblogic.wtc.jatmi.SessionAcallDescriptor;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPReplyException;
import weblogic.wtc.jatmi.TdomTcb;
import weblogic.wtc.jatmi.TuxXidRply;
import weblogic.wtc.jatmi.Txid;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.UserTcb;
import weblogic.wtc.jatmi.gwatmi;
import weblogic.wtc.jatmi.tcm;
import weblogic.wtc.jatmi.tfmh;

/**
 * Receiving side of a domain session. The connection context reads each message of an
 * established session and hands it to dispatch (on its read thread): replies go to the calls
 * waiting for them, service requests to the invoker (on a task of the adapter's work manager, so
 * the connection keeps being read while the service runs), keep-alive requests are answered,
 * answers to transaction verbs go to the verbs waiting for them and the remote domain's own verbs
 * to the unknown-Xid reply object, conversation messages to their conversations.
 * When the connection ends the session's outstanding calls get error replies.
 */
public final class rdsession
{
	private static final int TPNOREPLY = 0x04;

	private dsession _session;
	private InvokeSvc _invoker;
	private long _blockTime = 0;

	/**
	 * Only the session and the invoker are kept: once the session is established every message,
	 * replies included, goes out through the session's connection context (not the handshake's
	 * output stream), in the session's protocol and under its local domain name.
	 */
	public rdsession(DataOutputStream out, dsession session, InvokeSvc invoker, int protocol,
		String localDomain, Timer timer, TuxXidRply xidRply, BetaFeatures beta)
	{
		_session = session;
		_invoker = invoker;
	}

	public void set_BlockTime(long blockTime)
	{
		_blockTime = blockTime;
	}

	public void setSessionReference(dsession session)
	{
		_session = session;
	}

	public tfmh allocTfmh()
	{
		dsession s = _session;
		return s != null ? s.allocTfmh() : new tfmh(1);
	}

	/**
	 * Decodes one message of the established session.
	 */
	public void dispatch(tfmh msg)
	{
		final boolean doTraceLevel2 = ntrace.isTraceEnabled(2);
		dsession s = _session;
		if (msg == null || msg.tdom == null || !(msg.tdom.body instanceof TdomTcb) || s == null)
		{
if (doTraceLevel2) ntrace.doTrace("/rdsession/dispatch/no message or session");
			return;
		}
		s.noteActivity();

		TdomTcb tdom = (TdomTcb) msg.tdom.body;
		int opcode = tdom.get_opcode();
if (doTraceLevel2) ntrace.doTrace("[/rdsession/dispatch/" + tdom);

		switch (opcode)
		{
			case dsession.OP_REQUEST:
				request(s, msg, tdom);
				break;
			case dsession.OP_REPLY:
			case dsession.OP_FAIL:
				s.replyArrived(msg);
				break;
			case dsession.OP_KEEPALIVE:
				try
				{
					tfmh rply = new tfmh(1);
					rply.tdom = new tcm(tcm.TDOM, new TdomTcb(dsession.OP_KEEPALIVE_RPLY, tdom.get_reqid(), 0, null));
					s.send_tfmh(rply);
				}
				catch (TPException tpe)
				{
if (doTraceLevel2) ntrace.doTrace("/rdsession/dispatch/keep-alive answer not sent: " + tpe.getMessage());
				}
				s.restoreTfmhToCache(msg);
				break;
			case dsession.OP_KEEPALIVE_RPLY:
				s.restoreTfmhToCache(msg);
				break;
			case dsession.OP_READY:
			case dsession.OP_DONE:
			case dsession.OP_ROLLEDBACK:
			case dsession.OP_RDONLY:
				s.xaReplyArrived(msg);
				break;
			case dsession.OP_PREPARE:
			case dsession.OP_COMMIT:
			case dsession.OP_ROLLBACK:
				// nobody here waits for it: answered on a task (OatmialUnknownXidHandler)
				s.getUnknownRplyObj().add_reply(s, new Txid(tdom.get_tranid()), msg);
				break;
			case dsession.OP_CONV_SEND:
			case dsession.OP_CONV_DISCON:
			case dsession.OP_CONV_END:
				s.convArrived(msg);
				break;
			case dsession.OP_ENQUEUE:
			case dsession.OP_DEQUEUE:
			case dsession.OP_CONNECT:
				// the adapter has neither queue spaces nor conversational services
				try
				{
					tfmh rply = dsession.failureTfmh(tdom.get_reqid(), TPException.TPENOENT);
					if (opcode == dsession.OP_CONNECT)
						((TdomTcb) rply.tdom.body).set_opcode(dsession.OP_CONV_END);
					s.send_tfmh(rply);
				}
				catch (TPException tpe)
				{
if (doTraceLevel2) ntrace.doTrace("/rdsession/dispatch/refusal not sent: " + tpe.getMessage());
				}
				s.restoreTfmhToCache(msg);
				break;
			default:
if (doTraceLevel2) ntrace.doTrace("/rdsession/dispatch/opcode " + opcode + " dropped");
				s.restoreTfmhToCache(msg);
				break;
		}
if (doTraceLevel2) ntrace.doTrace("]/rdsession/dispatch/10/");
	}

	/**
	 * A service request of the remote domain: runs it on a task, so reading goes on. A request of
	 * a transaction joins it: the task runs as work in the session's branch of that transaction
	 * (imported into the container, which the XATerminator then finishes), and the answer goes
	 * out once the work has left the branch. Without an XATerminator it runs outside.
	 */
	private void request(dsession s, tfmh msg, TdomTcb tdom)
	{
		TypedBuffer data = (msg.user == null) ? null : ((UserTcb) msg.user.body).user_data;
		RequestTask task = new RequestTask(s, tdom.get_service(), data, tdom.get_flags(), tdom.get_reqid(),
			tdom.get_username());
		TuxedoAdapterSupervisor sup = TuxedoAdapterSupervisor.getInstance();
		WorkManager wm = sup.getWorkManager();
		if (tdom.get_tranid() == null || sup.getXATerminator() == null || wm == null)
		{
			TCTaskHelper.schedule(task);
			return;
		}
		try
		{
			task.xid = s.inboundXid(tdom.get_tranid());
			ExecutionContext ec = new ExecutionContext();
			ec.setXid(task.xid);
			task.held = true;
			wm.scheduleWork(new TJATaskHandler(task), WorkManager.INDEFINITE, ec, task);
		}
		catch (Exception e)
		{
			if (ntrace.isTraceEnabled(2))
				ntrace.doTrace("/rdsession/request/not joined to " + task.xid + ": " + e);
			task.failure(TPException.TPETRAN, null);
			task.release();
		}
	}

	/**
	 * The connection has ended: the session's outstanding calls get error replies and the session
	 * ends (its termination handler is told).
	 */
	public void connectionHasTerminated()
	{
		dsession s = _session;
		if (ntrace.isTraceEnabled(2))
			ntrace.doTrace("/rdsession/connectionHasTerminated/" + s);
		if (s != null)
			s.connectionLost();
	}

	/** A long transfer is going on: the peer is alive. */
	public void informNetActivities()
	{
		dsession s = _session;
		if (s != null)
			s.noteActivity();
	}

	/** A transactional call has timed out: its reply queue gets a TPETIME reply. */
	public void transactionalCallTimeout(gwatmi atmi, ReplyQueue rp, SessionAcallDescriptor cd)
	{
		if (ntrace.isTraceEnabled(2))
			ntrace.doTrace("/rdsession/transactionalCallTimeout/" + cd);
		dsession s = (atmi instanceof dsession) ? (dsession) atmi : _session;
		if (s != null)
			s.timeoutCall(rp, cd);
	}

	/**
	 * One inbound service request: calls the invoker with the application key of the user the
	 * request was made for (dsession.appKeyOf) and answers the remote domain once, through the
	 * session the request came on.
	 */
	private final class RequestTask implements TCTask, InvokeSvc.ServiceReply, WorkListener
	{
		private final dsession s;
		private final String svc;
		private final TypedBuffer data;
		private final int flags;
		private final int reqid;
		private final String user;
		private boolean answered = false;
		private String taskName;
		/* the branch the request joined; held while its work runs, the answer then waits */
		Xid xid = null;
		boolean held = false;
		private tfmh pending = null;

		RequestTask(dsession s, String svc, TypedBuffer data, int flags, int reqid, String user)
		{
			this.s = s;
			this.svc = svc;
			this.data = data;
			this.flags = flags;
			this.reqid = reqid;
			this.user = user;
			taskName = "rdsession request " + svc + "/" + reqid;
		}

		public int execute()
		{
			final boolean doTraceLevel2 = ntrace.isTraceEnabled(2);
if (doTraceLevel2) ntrace.doTrace("[/rdsession/RequestTask/execute/" + svc + "/" + reqid);
			InvokeSvc invoker = _invoker;
			try
			{
				if (invoker == null)
				{
					failure(TPException.TPENOENT, null);
				}
				else
				{
					invoker.invoke(svc, data, flags, reqid, s.appKeyOf(user), user, xid, this);
				}
			}
			catch (TPReplyException tre)
			{
				failure(tre.gettperrno(), tre.getExceptionReply());
			}
			catch (TPException tpe)
			{
				failure(tpe.gettperrno(), null);
			}
			catch (RuntimeException re)
			{
if (doTraceLevel2) ntrace.doTrace("/rdsession/RequestTask/execute/" + re);
				failure(TPException.TPESVCERR, null);
			}
if (doTraceLevel2) ntrace.doTrace("]/rdsession/RequestTask/execute/10/");
			return 0;
		}

		public void success(Reply reply)
		{
			answer(dsession.OP_REPLY, 0, reply);
		}

		public void failure(int tperrno, Reply reply)
		{
			if (tperrno <= 0)
				tperrno = TPException.TPESVCERR;
			boolean withData = (tperrno == TPException.TPESVCFAIL || tperrno == TPException.TPESVCERR);
			answer(dsession.OP_FAIL, tperrno, withData ? reply : null);
		}

		private void answer(int opcode, int tperrno, Reply reply)
		{
			synchronized (this)
			{
				if (answered)
					return;
				answered = true;
			}
			if ((flags & TPNOREPLY) != 0)
				return;
			TdomTcb tdom = new TdomTcb(opcode, reqid, 0, null);
			tdom.set_diagnostic(tperrno);
			tfmh msg = new tfmh(1);
			msg.tdom = new tcm(tcm.TDOM, tdom);
			if (reply != null)
			{
				tdom.setTpurcode(reply.gettpurcode());
				if (reply.getReplyBuffer() != null)
					msg.user = new tcm(tcm.USER, new UserTcb(reply.getReplyBuffer()));
			}
			synchronized (this)
			{
				if (held)
				{
					pending = msg;
					return;
				}
			}
			send(msg);
		}

		private void send(tfmh msg)
		{
			try
			{
				s.send_tfmh(msg);
			}
			catch (TPException tpe)
			{
				if (ntrace.isTraceEnabled(2))
					ntrace.doTrace("/rdsession/RequestTask/reply to " + reqid + " not sent: " + tpe.getMessage());
				if (tpe.gettperrno() == TPException.TPEITYPE)
				{
					// the reply buffer could not be encoded: the caller still gets an answer
					try
					{
						s.send_tfmh(dsession.failureTfmh(reqid, TPException.TPESVCERR));
					}
					catch (TPException ignore)
					{
					}
				}
			}
		}

		/** The work has left the transaction branch: the answer held till then goes out. */
		void release()
		{
			tfmh m;
			synchronized (this)
			{
				held = false;
				m = pending;
				pending = null;
			}
			if (m != null)
				send(m);
		}

		public void workAccepted(WorkEvent e)
		{
		}

		public void workStarted(WorkEvent e)
		{
		}

		public void workRejected(WorkEvent e)
		{
			failure(TPException.TPETRAN, null);
			release();
		}

		public void workCompleted(WorkEvent e)
		{
			if (e.getException() != null)
				failure(TPException.TPETRAN, null);
			release();
		}

		public void setTaskName(String name)
		{
			taskName = name;
		}

		public String getTaskName()
		{
			return taskName;
		}
	}
}
