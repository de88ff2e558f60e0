/*
 * Stand-in for the outside ATMI library (package com.bea.core.jatmi.intf), which no registry serves.
 * Written from this project's callers: the routing service the project registers with
 * TCRouteManager (TJARouteService implements it).
 */
package com.bea.core.jatmi.intf;

import java.util.ArrayList;

import javax.transaction.xa.Xid;

import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TypedBuffer;

public interface TCRouteService
{
	void shutdown(int type);

	/** Candidate routes for a service; each list holds TCRouteEntry objects. */
	ArrayList[] selectTargetRoutes(String svc, TypedBuffer data, Xid xid, int flags)
		throws TPException;
}
