package com.oracle.tuxedo.adapter.tja;

import weblogic.wtc.jatmi.TPException;

/**
 * Recovery of the transactions that remote domains started in this adapter; TJAService runs its
 * execute() as a task.
 */
public final class OatmialInboundRecover
{
	public OatmialInboundRecover()
	{
	}

	public void execute() throws TPException
	{
		// TODO issue 10: recover the inbound transactions (ask their remote domains for the outcome
		// and commit or roll back here).
		throw new TPException(TPException.TPESYSTEM, "Inbound transaction recovery is not available");
	}
}
