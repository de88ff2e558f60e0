/*
 * Stand-in for the outside ATMI library (package com.bea.core.jatmi.internal), which no registry
 * serves. Written from this project's callers: the static entry to the transaction service
 * registered at start-up (TJATransactionService).
 */
package com.bea.core.jatmi.internal;

import com.bea.core.jatmi.intf.TCTransactionService;

import weblogic.wtc.jatmi.TPException;

public final class TCTransactionHelper
{
	private static volatile TCTransactionService service;

	private TCTransactionHelper()
	{
	}

	public static void initialize(TCTransactionService s) throws TPException
	{
		if (s == null)
			throw new TPException(TPException.TPEINVAL, "No transaction service");
		service = s;
	}

	/** The transaction timeout in seconds, -1 when there is none. */
	public static int getRealTransactionTimeout()
	{
		TCTransactionService s = service;
		return s == null ? -1 : s.getRealTransactionTimeout();
	}
}
