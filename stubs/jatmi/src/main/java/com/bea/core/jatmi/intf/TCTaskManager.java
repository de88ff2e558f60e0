/*
 * Stand-in for the outside ATMI library (package com.bea.core.jatmi.intf), which no registry serves.
 * Written from this project's callers: the task runner the project registers with
 * TCTaskHelper (TJATaskManager implements it).
 */
package com.bea.core.jatmi.intf;

import weblogic.wtc.jatmi.TPException;

public interface TCTaskManager
{
	void initialize() throws TPException;

	void shutdown(int type);

	void schedule(TCTask task);
}
