package com.oracle.tuxedo.adapter.tja;

import com.bea.core.jatmi.common.ntrace;
import com.bea.core.jatmi.internal.TCRouteEntry;
import com.bea.core.jatmi.intf.TCRouteService;
import com.oracle.tuxedo.adapter.ConfigurationManager;
import com.oracle.tuxedo.adapter.RouteSelector;
import com.oracle.tuxedo.adapter.config.DMImport;
import com.oracle.tuxedo.adapter.config.DMSession;
import com.oracle.tuxedo.adapter.config.Route;
import com.oracle.tuxedo.adapter.config.RouteGroup;
import com.oracle.tuxedo.adapter.config.SessionProxy;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.util.ArrayList;
import java.util.Random;

import javax.transaction.xa.Xid;

import weblogic.wtc.gwt.OatmialServices;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.gwatmi;

/**
 *
 * <p/>
 * This routing services goes to the domain/session containers (@see TJAService)
 * and find the appropriate service target for the requested service. The 
 * services return an ArrayList of Route Selection entry.
 * <p/>
 * The algorithms supported are the following
 * 
 * <p/>
 * <li> <em> RANDOM  : </em> </li>
 * <br> A random route is picked; if it has no available session it is
 * removed from the candidates and another random route is tried.
 *
 * <li> <em> ROUNDROBIN: </em> </li>
 * <br> Used whenever the import's load balancing is not RANDOM. The route
 * with the lowest load is picked; if it has no available session it is
 * removed from the candidates and the next least loaded route is tried.
 * The load of the selected route is then updated with the import's load
 * factor.
 *
 */
public final class TJARouteService implements TCRouteService
{

	private TJAService _svc;
	private OatmialServices _tos = null;
	private boolean _aff = true;
	private Random myRandom;

	public TJARouteService()
	{
		// The affinity flag and the Tuxedo services are captured once, when the instance is built.
		_svc = TJAService.getInstance();
		_aff = _svc.isXaAffinityEnabled();
		_tos = _svc.getTuxedoServices();
		myRandom = new Random();
	}

	public void shutdown(int type)
	{
		// After shutdown these fields are null, so this instance must not be used for routing
		// again.
		_svc = null;
		_tos = null;
		myRandom = null;
		
	}


	/**
	 * Selects the target routes base on the service name and the xid. 
	 * <p/>
	 * First, we fetch the import object and from there, the RouteGroup.
	 * If a specific session is selected and it can provide a session, use
	 * that session, no load balancing is used here.
	 * 
	 * <p/>
	 * Otherwise, we go to round robin or random algorithms to load balance,
	 * depending on the load balancing setting of the import.
	 * 
	 * @param svc : name of the tuxedo service
	 * @param data : XATMI typed buffer
	 * @param xid : global transaction Id, may be null
	 * @param flags : the wtcflags
	 * @return java.util.ArrayList[] : a list of container having active sessions
	 *			(routes) on which the service can be invoked.
	 * @throws weblogic.wtc.jatmi.TPException
	 */
	public ArrayList[] selectTargetRoutes(String svc, TypedBuffer data,
			Xid xid, int flags)
			throws TPException
	{
		boolean traceEnabled = ntrace.isTraceEnabled(2);
		RouteSelector rs = null;
		DMImport imp = null;
		gwatmi myAtmi = null;
		boolean do_connect = false;
		boolean no_connect = false;
		SessionProxy proxy = null;

		if (traceEnabled) {
			TuxedoLogger.logTrace("TJARouteService", "selectTargetRoutes",
					 "> (" + svc + ")");
		}

		rs = _svc.getImport(svc, xid);
		RouteGroup rtg = rs.getRouteGroup();
		imp = rtg.getImport();
		ArrayList selected = new ArrayList();

		// A specifically selected session bypasses load balancing. If that session is null or
		// gives no connection, the code falls through to the route group instead of failing.
		if (rs.isSessionSelected()) {
			DMSession sess = rs.getSpecificSession();
			if (sess != null) {
				String cp = sess.getSessionProfile().getConnectionPolicy();
				// Only ON_DEMAND sessions are asked to connect here; for other policies the
				// connect flag is false.
				if (cp.equalsIgnoreCase("ON_DEMAND")) {
					do_connect = true;
				} else {
					do_connect = false;
				}
				if ((myAtmi = sess.getTsession(do_connect, true)) != null) {
					// Build the route entries
					proxy = sess.getProxy();
					// Both a proxy and a transaction are needed before the session's remote domain
					// is tied to the xid; calls without an xid skip this.
					if (proxy != null && xid != null) {
						_tos.addOutboundRdomToXid(xid, proxy);
					}

					String rname = imp.getRemoteName();
					if (traceEnabled) {
						TuxedoLogger.logDebug("rname = " + rname);
						TuxedoLogger.logDebug("imp.getFactoryName() = " + imp.getFactoryName());
					}
					if (imp.getFactoryName() != null) {
						//then it was set and we need to cut the prefix.
						rname = ConfigurationManager.getNameFromInternalName(rname);
 						svc = ConfigurationManager.getNameFromInternalName(svc);
					}
					if (traceEnabled) {
						TuxedoLogger.logDebug("rname = " + rname);
						TuxedoLogger.logDebug("svc = " + svc);
					}
					if (rname.equals("*")) {
						//asking for the default service
						if (traceEnabled) {
							TuxedoLogger.logDebug("TJARouteService", 
									"selectTargetRoutes", 
									"default service, use service name");
						}
						// This uses svc after the prefix stripping above, so the stripping must
						// stay before this step.
						rname = svc; 
					}
					TCRouteEntry e = new TCRouteEntry(myAtmi, rname);
					selected.add(e);
					ArrayList[] returned = new ArrayList[1];
					returned[0] = selected;
					
					rtg.updateLoad(); //update the route group load
					if (traceEnabled) {
						TuxedoLogger.logTrace("TJARouteService", "selectTargetRoutes",
								"< return (10)");
					}
					return returned;
				}
			}
		}

		// load balancing algorithm
		String alg = imp.getLoadBalancing();
	
		//then the routes
		Route[] rts = rtg.getRoutes();

		// An empty route group is rejected before either algorithm runs, so both loops can rely on
		// at least one route on entry.
		if (rts == null || rts.length == 0) {
			//then, there are no routes in the route group.
			if (traceEnabled) {
				TuxedoLogger.logTrace("TJARouteService", "selectTargetRoutes",
						"*< (20) TPException");
			}
			throw new TPException(TPException.TPENOENT,
					"No route in the route group.");
		}
	
		if (alg.equalsIgnoreCase("RANDOM")) {

			//random route selection
			if (traceEnabled) {
				TuxedoLogger.logTrace("TJARouteService", "selectTargetRoutes", 
						" use RANDOM algorithm");
			}
			// This loop leaves only by returning or throwing, so a RANDOM import never falls
			// through to the round robin code below.
			while (rts.length > 0) {
				//pick a random route
				int idx = getRandomSelection(rts.length);
				ArrayList route_list = getTDomainSession(svc, rts[idx], imp, xid);
				if (route_list != null && route_list.size() != 0) {
					ArrayList[] returned = new ArrayList[1];
					returned[0] = route_list;
					rtg.updateLoad(); //update the route group load
					if (traceEnabled) {
						TuxedoLogger.logTrace("TJARouteService", "selectTargetRoutes",
							"< return(30) success");
					}
					return returned;
				}
				//else, try again..., get rid off this route (no session available)
				rts = reduceRouteArray(rts, idx);
				if (rts == null || rts.length == 0) {
					//out of loop
					if (traceEnabled) {
						TuxedoLogger.logTrace("TJARouteService", "selectTargetRoutes",
								"*< return(40) TPException");
					}
					throw new TPException(TPException.TPENOENT, "No route available.");
				}
			}
		}   //random algorithm implementation
	

		if (traceEnabled) {
			TuxedoLogger.logTrace("TJARouteService", "selectTargetRoutes",
						"use RoundRobin algorithm");
		}
			while (rts.length > 0) {
				if (traceEnabled) {
					TuxedoLogger.logTrace("TJARouteService", "selectTargetRoutes",
						"rts.length = " + rts.length);
				}
				int idx = getRoundRobinSelection(rts);
				if (traceEnabled) {
					TuxedoLogger.logTrace("TJARouteService", "selectTargetRoutes",
							"idx = " + idx);
				}
				ArrayList route_list = getTDomainSession(svc, rts[idx], imp, xid);
				if (route_list != null && route_list.size() != 0) {
					ArrayList[] returned = new ArrayList[1];
					returned[0] = route_list;
					rtg.updateLoad(); //update the route group load
					// Only round robin charges the chosen route with the import's load factor,
					// which is what steers the next call to a less loaded route. The route group
					// load is updated on every successful path.
					rts[idx].updateLoad(rtg.getImport().getLoadFactor());
					if (traceEnabled) {
						TuxedoLogger.logTrace("TJARouteService", "selectTargetRoutes",
								"< return(50) succcess");
					}
					return returned;
				}
				//else, try again..., get rid off this route (no session available)
				rts = reduceRouteArray(rts, idx);
				if (rts == null || rts.length == 0) {
					//out of loop
					if (traceEnabled) {
						TuxedoLogger.logTrace("TJARouteService", "selectTargetRoutes",
								"*< return(60) TPException");
					}
					throw new TPException(TPException.TPENOENT, "No route available.");
				}
			}
			//out of loop
			if (traceEnabled) {
				TuxedoLogger.logTrace("TJARouteService", "selectTargetRoutes",
						"*< return(70) TPException");
			}
			throw new TPException(TPException.TPENOENT, "No route available.");
	}

	/**
	 * Return any integer from 0 to length - 1
	 *
	 */
	private int getRandomSelection(int len) {
		// nextInt can be negative, and negating Integer.MIN_VALUE overflows back to itself, so
		// that value is mapped to MAX_VALUE instead. For example, -7 becomes 7, and with len 3 the
		// result is 7 % 3 = 1. The result always falls in 0..len-1 provided len > 0, which the
		// callers' loops guarantee.
		int tmprand = myRandom.nextInt();
		if (tmprand < 0) {
			if (tmprand == Integer.MIN_VALUE) {
				tmprand = Integer.MAX_VALUE;
			} else {
				tmprand *= -1;
			}
		}
		return tmprand % len;
	}
	/**
	 * Return the index of the Route element with the lowest load
	 *
	 */
	private int getRoundRobinSelection(Route[] rts) {
		boolean traceEnabled = ntrace.isTraceEnabled(2);
		if (traceEnabled) {
			TuxedoLogger.logTrace("TJARouteService", "getRoundRobinSelection",
						"trs.length = " + rts.length);
		}
		// The strict "<" keeps the first of equal loads, so loads {5, 2, 2} give index 1. If every
		// load is Long.MAX_VALUE, index 0 is returned.
		int i, idx = 0;
		long t, load = Long.MAX_VALUE;
		for (i = 0; i < rts.length; i++) {
			if ((t = rts[i].getLoad()) < load) {
				idx = i;
				load = t;
			}	
		}
			
		if (traceEnabled) {
			TuxedoLogger.logTrace("TJARouteService", "getRoundRobinSelection",
					"< return(10) " + idx);
		}
		return idx;
	}


	/**
	 * Reduces the route array (by one) by removing the entry at
	 * the given index location; returns null when nothing is left
	 * or the input is invalid.
	 * 
	 */
	private Route[] reduceRouteArray(Route[] input, int idx) {
		// For example, [A, B, C] with idx 1 gives [A, C]. A one-element input gives null, which
		// callers treat as no routes left.
		if (input == null || input.length == 0 || idx >= input.length) {
			return null;
		}
		int size = input.length - 1;
		if (size > 0) {
			Route[] output = new Route[size];
			int i, j = 0;
			for (i = 0; i < input.length; i++) {
				if (i != idx) {
					output[j] = input[i];
					j++;
				}
			}
			return output;
		}
		return null;
	}

	/**
	 * This method creates the ArrayList to return for a given route and list of
	 * DMSessions it indicates (will look a bit like the selectTargetRoutes).
	 * Returns null if the route has no sessions.
	 *
	 */
	private ArrayList getTDomainSession(String svc, Route rt, DMImport imp,
			Xid xid) {
		TCRouteEntry e;
		boolean traceEnabled = ntrace.isTraceEnabled(2);
		if (traceEnabled) {
			TuxedoLogger.logTrace("TJARouteService", "getTDomainSession",
				"> (rt = " + rt + ", import = " + imp + ", xid = " + xid + ")");
		}
		if (rt == null) {
			if (traceEnabled) {
				TuxedoLogger.logTrace("TJARouteService", "getTDomainSession",
						"< return(10) null");
			}
			return null;

		}
		// A null route, or one without sessions, yields null, which makes the caller drop that
		// route and try another.
		DMSession[] sessions = rt.getSessions();
		if (sessions == null || sessions.length == 0) {
			if (traceEnabled) {
				TuxedoLogger.logTrace("TJARouteService", "getTDomainSession",
						"< return(10) null");
			}
			return null;
		}
	
		gwatmi myAtmi;
		ArrayList sel = new ArrayList();
		boolean no_connect = false;	//set once a session is obtained; later sessions are not connected on demand
		boolean connect = false;
		boolean added = false;
		
		for (int i=0; i < sessions.length; i++) {
			DMSession s = sessions[i];
			if (s == null) {
				if (traceEnabled) {
					TuxedoLogger.logTrace("TJARouteService", "getTDomainSession",
							"session idx " + i + " is null, skip it");
				}
				continue;
			}
			String cp = s.getSessionProfile().getConnectionPolicy();
			// Once one session has been obtained, later ON_DEMAND sessions are asked with connect
			// false, so a single call asks at most one session to connect.
			if (!no_connect && cp.equalsIgnoreCase("ON_DEMAND")) {
				connect = true;
			} else {
				connect = false;
			}

			if ((myAtmi = s.getTsession(connect, true)) != null) {
				SessionProxy proxy;

				// Build the route entries
				if (xid != null && !added) {
					//associate the transaction with the remote domain
					//of the first available session only.
					added = true;
					proxy = s.getProxy();
					_tos.addOutboundRdomToXid(xid, proxy);
				}	
				no_connect = true;
				String rname = imp.getRemoteName();
				if (imp.getFactoryName() != null) {
					//then it was set and we need to cut the prefix.
					rname = ConfigurationManager.getNameFromInternalName(rname);
 					svc = ConfigurationManager.getNameFromInternalName(svc);
				}
				if (traceEnabled) {
					 TuxedoLogger.logDebug("rname = " + rname);
					 TuxedoLogger.logDebug("svc   = " + svc);
				}
				if (rname.equals("*")) {
					//asking for the default service
					if (traceEnabled) {
						TuxedoLogger.logDebug("TJARouteService", 
								"getTDomainSession", 
								"default service, use service name");
					}
					rname = svc; 
				}
				e = new TCRouteEntry(myAtmi, rname);
				sel.add(e);
			}
		}
		if (traceEnabled) {
			TuxedoLogger.logTrace("TJARouteService", "getTDomainSession",
				"< return(20) return " + sel);
		}
		// This returns an empty list rather than null when no session yields a connection, and
		// callers treat both as an unusable route.
		return sel;
	}
}
