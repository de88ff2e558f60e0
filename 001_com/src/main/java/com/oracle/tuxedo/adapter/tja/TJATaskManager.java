/*
 * Sends adapter tasks to the resource adapter's WorkManager, wrapping each in a TJATaskHandler;
 * after shutdown, scheduling does nothing.
 */
package com.oracle.tuxedo.adapter.tja;

import com.bea.core.jatmi.intf.TCTask;
import com.bea.core.jatmi.intf.TCTaskManager;
import com.oracle.tuxedo.adapter.TuxedoAdapterSupervisor;
import com.oracle.tuxedo.utils.TuxedoLogger;

import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkManager;

import weblogic.wtc.jatmi.TPException;

public final class TJATaskManager implements TCTaskManager
{
	
	// The work manager from the resource adapter
	private static WorkManager _wm = null;
	
	public TJATaskManager()
	{
		// The field is static, so each new instance replaces the work manager used by all of them.
		_wm = TuxedoAdapterSupervisor.getInstance().getWorkManager();
	}
	
	// Nothing is done at initialization here.
	public void initialize()
		throws TPException
	{
	}
	
	public void shutdown(int type)
	{
		_wm = null;
	}
	
	public void schedule(TCTask tsk)
	{
		if( _wm != null )
		{
			try 
			{
				// A WorkException is only trace-logged, so the task is dropped without the caller
				// being told.
				_wm.scheduleWork(new TJATaskHandler(tsk));
			} catch ( WorkException we ) { TuxedoLogger.logTrace("TJATaskManager", "schedule", "WorkException: " + we.getMessage()); }
		}
	}
}
