/*
 * Points at one route in a RouteGroup and at one session in that route, both by index, where a
 * negative index means nothing is chosen. The indices are checked against the group's current
 * arrays on each call, and out-of-range or negative values resolve to null.
 */
package com.oracle.tuxedo.adapter;

import com.oracle.tuxedo.adapter.config.DMSession;
import com.oracle.tuxedo.adapter.config.Route;
import com.oracle.tuxedo.adapter.config.RouteGroup;

public class RouteSelector {

	private RouteGroup rtg = null;
	private int rt_idx = -1;
	private int s_idx = -1;

	public RouteSelector(RouteGroup rtg, int idx1, int idx2) {
		this.rtg = rtg;
		rt_idx = idx1;
		s_idx = idx2;
	}

	public RouteGroup getRouteGroup() {
		return rtg;
	}

	public int getRouteIndex() {
		return rt_idx;
	}

	public int getSessionIndex() {
		return s_idx;
	}

	public boolean isSessionSelected() {
		if ((rt_idx < 0) || (s_idx < 0))
			return false;
		return true;
	}

	/**
	 * The index is checked only against the upper bound here, because the negative case is
	 * filtered out first.
	 */
	public Route getSpecificRoute() {
		Route rt = null;
		Route[] rts = null;

		if (rt_idx >= 0) {
			rts = rtg.getRoutes();
			if (rt_idx < rts.length)
				rt = rts[rt_idx];
		}

		return rt;
	}

	/**
	 * Both indices must be non-negative. A route index past the end makes getSpecificRoute return
	 * null, which also yields null here.
	 */
	public DMSession getSpecificSession() {
		Route rt = null;
		DMSession[] sa = null;

		if (isSessionSelected()) {
			rt = getSpecificRoute();
			if (rt != null) {
				sa = rt.getSessions();
				if (s_idx < sa.length)
					return sa[s_idx];
			}
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("RouteSelector(" + rtg.getServiceName() + ": ");

		sb.append(rt_idx);
		sb.append(" : ");
		sb.append(s_idx);
		sb.append(" )");

		return sb.toString();
	}

}
