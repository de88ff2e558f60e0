package com.oracle.tuxedo.adapter.tja;

import com.bea.core.jatmi.intf.TCTask;

import javax.resource.spi.work.Work;

/**
 * Adapts a TCTask to the connector Work contract. The task is rerun while execute returns 2.
 */
public final class TJATaskHandler implements Work
{
	private TCTask task;
	private volatile boolean release = false;
	
	public TJATaskHandler( TCTask new_task )
	{
		task = new_task;
	}
	
	/**
	 * Runs the task for as long as it asks to be restarted.
	 */
	public void run()
	{
    		// Release is checked only between executions, so a running execute finishes first.
    		while( task.execute() == 2 )
    		{
			// If release has been called, then blow out of here.
			if( release == true ) break;
		}
	}
	
	/**
	 * Called by the work manager to complete the WorkItem
	 */
	public void release()
	{
		release = true;
	}

}
