package com.oracle.tuxedo.adapter.tja;

import com.bea.core.jatmi.common.ntrace;
import com.bea.core.jatmi.intf.TCTask;

import weblogic.wtc.jatmi.ReqMsg;
import weblogic.wtc.jatmi.TuxXidRply;
import weblogic.wtc.jatmi.gwatmi;

/**
 * Task that takes one transaction message nobody waits for off the unknown-Xid queue
 * (TJAService.getUnknownTxidRply); TxidHandlerFactory makes one for each message added there.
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
	 * Takes the oldest message without waiting and hands it back to its session; returns 0 (done).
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
		// TODO issue 10: answer the message for the Xid (a reply to the remote domain's commit or
		// rollback request, or the end of a late prepare/commit reply) instead of only releasing it.
		gwatmi atmi = msg.getReqXidOid().getAtmiObject();
		if (atmi != null && msg.getReply() != null)
			atmi.restoreTfmhToCache(msg.getReply());
		if (traceEnabled)
			ntrace.doTrace("]/OatmialUnknownXidHandler/execute/20/released");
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
