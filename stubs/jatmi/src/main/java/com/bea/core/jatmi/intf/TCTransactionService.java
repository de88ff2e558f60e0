/*
 * Stand-in for the outside ATMI library (package com.bea.core.jatmi.intf), which no registry serves.
 * Written from this project's callers: the transaction service the project registers with
 * TCTransactionHelper (TJATransactionService implements it). The members that take or give a
 * javax.transaction type are left out: this module has no JTA API on its class path and nothing
 * calls them through the interface.
 */
package com.bea.core.jatmi.intf;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public interface TCTransactionService
{
	void shutdown(int type);

	/** Transaction timeout in seconds, -1 when unknown. */
	int getRealTransactionTimeout();

	void unregisterResource(String name);

	TuxedoLoggable createTuxedoLoggable();

	TuxedoLoggable createTuxedoLoggable(Xid xid, int type);

	XAResource getXAResource();

	Xid getXidFromThread();

	int getXidFormatId();
}
