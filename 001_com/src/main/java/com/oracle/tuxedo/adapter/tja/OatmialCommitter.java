package com.oracle.tuxedo.adapter.tja;

import com.bea.core.jatmi.intf.TCTask;

/**
 * Task that retries the commit of transactions whose commit did not finish; OatmialCommitterTimer
 * schedules it.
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
		// TODO issue 10: retry the commit of the transactions left to commit; nothing creates this
		// task before then.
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
