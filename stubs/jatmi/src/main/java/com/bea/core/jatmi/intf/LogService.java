/*
 * Stand-in for the outside ATMI library (package com.bea.core.jatmi.intf), which no registry serves.
 * Written from this project's callers: the trace sink the project hands to ntrace.init
 * (TJALogService implements it).
 */
package com.bea.core.jatmi.intf;

public interface LogService
{
	void setTraceLevel(int level);

	void doTrace(String text);

	void doTrace(int type, String text);

	void doTrace(int level, int type, String text);

	boolean isTraceEnabled(int type);

	boolean isMixedTraceEnabled(int typeMask);
}
