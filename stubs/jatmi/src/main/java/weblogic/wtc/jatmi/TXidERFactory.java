/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: makes the task that handles a transaction reply nobody
 * waits for (the adapter's TxidHandlerFactory implements it).
 */
package weblogic.wtc.jatmi;

import com.bea.core.jatmi.intf.TCTask;

public interface TXidERFactory
{
	TCTask getWork(TuxXidRply rply);
}
