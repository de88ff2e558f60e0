package com.oracle.tuxedo.adapter.tja;

import com.bea.core.jatmi.common.ntrace;
import com.bea.core.jatmi.internal.ConfigHelper;
import com.bea.core.jatmi.intf.TCTask;
import com.oracle.tuxedo.adapter.tdom.TuxedoJCAResource;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import weblogic.wtc.gwt.OatmialServices;

/**
 * Task that retries the commit of transactions whose commit did not finish; OatmialCommitterTimer
 * schedules it. Such a transaction is flagged for commit retry and keeps the remote domains that
 * have not answered yet; the commit goes to them again (as on recovery) and, once they have all
 * answered, the flag is cleared. A commit that finds no session again stays flagged for the next
 * run.
 */
public final class OatmialCommitter implements TCTask
{
	private String taskName = "OatmialCommitter";

	public OatmialCommitter()
	{
	}

	/**
	 * Returns 0 (done, not rerun).
	 */
	public int execute()
	{
		boolean traceEnabled = ntrace.isTraceEnabled(512);
		OatmialServices tos = ConfigHelper.getTuxedoServices();
		if (tos == null)
			return 0;
		Xid[] xids = TJAService.getCommitRetryXids();
		for (int i = 0; i < xids.length; i++)
		{
			if (!tos.getCommitRetry(xids[i]))
				continue;
			if (traceEnabled)
				ntrace.doTrace("/OatmialCommitter/execute/commit again " + xids[i]);
			try
			{
				new TuxedoJCAResource(tos).recoveryCommit(xids[i], false);
				tos.setCommitRetry(xids[i], false);
			}
			catch (XAException xae)
			{
				if (traceEnabled)
					ntrace.doTrace("/OatmialCommitter/execute/" + xids[i] + " failed: " + xae.errorCode);
				// all answered, with a rollback or heuristic outcome: nothing left to retry
				if (xae.errorCode != XAException.XAER_RMERR)
					tos.setCommitRetry(xids[i], false);
			}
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
}
