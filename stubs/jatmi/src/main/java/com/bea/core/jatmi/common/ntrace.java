/*
 * Stand-in for the outside ATMI library (package com.bea.core.jatmi.common), which no registry
 * serves. Written from this project's callers: the static trace facade. init() hands it the
 * project's LogService (TJALogService); before that tracing is off.
 */
package com.bea.core.jatmi.common;

import com.bea.core.jatmi.intf.LogService;

public final class ntrace
{
	private static volatile LogService log;
	private static volatile int traceLevel;

	private ntrace()
	{
	}

	public static void init(LogService service)
	{
		log = service;
	}

	public static boolean isTraceEnabled(int type)
	{
		LogService l = log;
		return l != null && l.isTraceEnabled(type);
	}

	public static void doTrace(String text)
	{
		LogService l = log;
		if (l != null)
			l.doTrace(text);
	}

	/** The level set through this facade; 0 until setTraceLevel is called. */
	public static int getTraceLevel()
	{
		return traceLevel;
	}

	/** Sets the level here and on the registered LogService. */
	public static void setTraceLevel(int level)
	{
		traceLevel = level;
		LogService l = log;
		if (l != null)
			l.setTraceLevel(level);
	}
}
