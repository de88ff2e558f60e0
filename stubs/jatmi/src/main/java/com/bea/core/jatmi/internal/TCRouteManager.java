/*
 * Stand-in for the outside ATMI library (package com.bea.core.jatmi.internal), which no registry
 * serves. Written from this project's callers: the static entry to the routing service registered
 * at start-up (TJARouteService).
 */
package com.bea.core.jatmi.internal;

import com.bea.core.jatmi.intf.TCRouteService;

import java.util.ArrayList;

import javax.transaction.xa.Xid;

import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TypedBuffer;

public final class TCRouteManager
{
	private static volatile TCRouteService service;

	private TCRouteManager()
	{
	}

	/** Registers the routing service; the second argument (routing interface level) is not used. */
	public static void initialize2(TCRouteService s, int level)
	{
		service = s;
	}

	public static ArrayList[] selectTargetRoutes(String svc, TypedBuffer data, Xid xid, int flags)
		throws TPException
	{
		TCRouteService s = service;
		if (s == null)
			throw new TPException(TPException.TPESYSTEM, "No routing service for " + svc);
		return s.selectTargetRoutes(svc, data, xid, flags);
	}
}
