/*
 * Stand-in for the outside ATMI library (package com.bea.core.jatmi.internal), which no registry
 * serves. Written from this project's callers: the static entry to the configuration provider
 * registered at start-up (TJAService); each call forwards to it.
 */
package com.bea.core.jatmi.internal;

import com.bea.core.jatmi.config.TuxedoConnectorRAP;
import com.bea.core.jatmi.intf.ConfigHelperDelegate;

import javax.transaction.xa.Xid;

import weblogic.wtc.gwt.OatmialServices;
import weblogic.wtc.jatmi.gwatmi;

public final class ConfigHelper
{
	private static volatile ConfigHelperDelegate delegate;

	private ConfigHelper()
	{
	}

	public static void initialize(ConfigHelperDelegate d)
	{
		delegate = d;
	}

	/** The XA bookkeeping of the provider; null before start-up. */
	public static OatmialServices getTuxedoServices()
	{
		ConfigHelperDelegate d = delegate;
		return d == null ? null : d.getTuxedoServices();
	}

	public static Xid[] getRecoveredXids()
	{
		ConfigHelperDelegate d = delegate;
		return d == null ? null : d.getRecoveredXids();
	}

	/** The session of a remote access point; mode true connects it when it is down. */
	public static gwatmi getRAPSession(TuxedoConnectorRAP rap, boolean mode)
	{
		ConfigHelperDelegate d = delegate;
		return d == null ? null : d.getRAPSession(rap, mode);
	}

	public static void updateRuntimeViewList(String vname, Class vclass, int flags)
	{
		ConfigHelperDelegate d = delegate;
		if (d != null)
			d.updateRuntimeViewList(vname, vclass, flags);
	}
}
