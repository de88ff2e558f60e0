/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.gwt), which no registry serves.
 * Written from this project's callers: told when the transaction manager ends the adapter's work on a
 * transaction branch (XAResource.end is passed on).
 */
package weblogic.wtc.gwt;

import javax.transaction.xa.Xid;

public interface TxEnd
{
	void end(Xid xid, int flags);
}
