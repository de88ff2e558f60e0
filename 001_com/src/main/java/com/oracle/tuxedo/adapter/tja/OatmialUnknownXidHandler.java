package com.oracle.tuxedo.adapter.tja;

import com.bea.core.jatmi.common.ntrace;
import com.bea.core.jatmi.intf.TCTask;
import com.oracle.tuxedo.adapter.tdom.dsession;

import weblogic.wtc.jatmi.ReqMsg;
import weblogic.wtc.jatmi.TuxXidRply;
import weblogic.wtc.jatmi.gwatmi;

/**
 * Task that takes one transaction message nobody waits for off the unknown-Xid queue
 * (TJAService.getUnknownTxidRply); TxidHandlerFactory makes one for each message added there.
 * Such a message is a transaction verb of a remote domain or an answer that came too late.
 */
public final class OatmialUnknownXidHandler implements TCTask
{
	private final TuxXidRply rply;
	private String taskName = "OatmialUnknownXidHandler";

	public OatmialUnknownXidHandler(TuxXidRply rply)
	{
		this.rply = rply;
	}

	/**
	 * Takes the oldest message without waiting and hands it to its session to answer; returns 0 (done).
	 */
	public int execute()
	{
		boolean traceEnabled = ntrace.isTraceEnabled(512);
		ReqMsg msg = rply.get_reply(false);
		if (traceEnabled)
			ntrace.doTrace("[/OatmialUnknownXidHandler/execute/" + (msg == null ? null : msg.getReqXidOid()));
		if (msg == null)
		{
			if (traceEnabled)
				ntrace.doTrace("]/OatmialUnknownXidHandler/execute/10/nothing queued");
			return 0;
		}
		// a prepare, commit or rollback of the remote domain is answered by its session; an answer
		// that came after its verb stopped waiting is only released
		gwatmi atmi = msg.getReqXidOid().getAtmiObject();
		if (atmi instanceof dsession)
			((dsession) atmi).answerTransactionRequest(msg.getReply());
		else if (atmi != null && msg.getReply() != null)
			atmi.restoreTfmhToCache(msg.getReply());
		if (traceEnabled)
			ntrace.doTrace("]/OatmialUnknownXidHandler/execute/20/handled");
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
}
