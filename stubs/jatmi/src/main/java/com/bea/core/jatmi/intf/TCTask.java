/*
 * Stand-in for the outside ATMI library (package com.bea.core.jatmi.intf), which no registry serves.
 * Written from this project's callers: a unit of work run through TCTaskHelper.schedule.
 * execute() returns 2 to be run again and 0 when done.
 */
package com.bea.core.jatmi.intf;

public interface TCTask
{
	int execute();

	void setTaskName(String name);

	String getTaskName();
}
