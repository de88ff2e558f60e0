/*
 * Hands each TuxXidRply to a new OatmialUnknownXidHandler task.
 */
package com.oracle.tuxedo.adapter.tja;

import com.bea.core.jatmi.intf.TCTask;

import weblogic.wtc.jatmi.TXidERFactory;
import weblogic.wtc.jatmi.TuxXidRply;

class TxidHandlerFactory implements TXidERFactory {
	public TxidHandlerFactory() {
	}

	public TCTask getWork(TuxXidRply rply) {
		return new OatmialUnknownXidHandler(rply);
	}
}
