package com.oracle.tuxedo.adapter.tja;

import weblogic.wtc.jatmi.TPException;

/**
 * Recovery of the transactions that remote domains started in this adapter. TJAService has a
 * method to run its execute() as a task (runRecoverObject), but nothing calls it.
 */
public final class OatmialInboundRecover
{
	public OatmialInboundRecover()
	{
	}

	public void execute() throws TPException
	{
		// The adapter keeps no transaction log (TJATuxedoLoggable writes nothing), so no inbound
		// transaction outlives the process: the branches of a running adapter end through
		// OatmialUnknownXidHandler and there is nothing left here to recover.
	}
}
