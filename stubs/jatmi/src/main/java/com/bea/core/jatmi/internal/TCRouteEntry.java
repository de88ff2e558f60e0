/*
 * Stand-in for the outside ATMI library (package com.bea.core.jatmi.internal), which no registry
 * serves. Written from this project's callers: one route picked for a call: the session (gwatmi)
 * that carries it and the service name on the remote side.
 */
package com.bea.core.jatmi.internal;

import weblogic.wtc.jatmi.gwatmi;

public final class TCRouteEntry
{
	private final gwatmi session;
	private final String remoteName;

	public TCRouteEntry(gwatmi session, String remoteName)
	{
		this.session = session;
		this.remoteName = remoteName;
	}

	public Object getSessionGroup()
	{
		return session;
	}

	public String getRemoteName()
	{
		return remoteName;
	}

	public String toString()
	{
		return "TCRouteEntry(" + remoteName + ", " + session + ")";
	}
}
