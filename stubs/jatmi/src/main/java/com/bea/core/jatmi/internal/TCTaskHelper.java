/*
 * Stand-in for the outside ATMI library (package com.bea.core.jatmi.internal), which no registry
 * serves. Written from this project's callers: the static entry to the task runner registered at
 * start-up (TJATaskManager).
 */
package com.bea.core.jatmi.internal;

import com.bea.core.jatmi.common.ntrace;
import com.bea.core.jatmi.intf.TCTask;
import com.bea.core.jatmi.intf.TCTaskManager;

public final class TCTaskHelper
{
	private static volatile TCTaskManager manager;

	public TCTaskHelper()
	{
	}

	public static void initialize(TCTaskManager m)
	{
		manager = m;
	}

	/** Hands the task to the registered runner; without one the task is not run. */
	public static void schedule(TCTask task)
	{
		TCTaskManager m = manager;
		if (m == null) {
			if (ntrace.isTraceEnabled(4))
				ntrace.doTrace("/TCTaskHelper/schedule/no task manager, task "
					+ task.getTaskName() + " dropped");
			return;
		}
		m.schedule(task);
	}

	/** Stops the registered runner; later schedules are dropped. */
	public void shutdown(int type)
	{
		TCTaskManager m = manager;
		manager = null;
		if (m != null)
			m.shutdown(type);
	}
}
