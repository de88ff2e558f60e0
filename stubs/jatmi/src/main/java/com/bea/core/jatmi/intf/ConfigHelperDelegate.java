/*
 * Stand-in for the outside ATMI library (package com.bea.core.jatmi.intf), which no registry serves.
 * Written from this project's callers: the configuration provider the project registers with
 * ConfigHelper (TJAService implements it).
 */
package com.bea.core.jatmi.intf;

import com.bea.core.jatmi.config.TuxedoConnectorRAP;

import javax.transaction.xa.Xid;

import weblogic.wtc.gwt.OatmialServices;
import weblogic.wtc.jatmi.Objinfo;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.gwatmi;

public interface ConfigHelperDelegate
{
	void startTJAService() throws TPException;

	void shutdown();

	int getImplementationId();

	long getImplementedCapabilities();

	String getGlobalMBEncodingMapFile();

	String getGlobalRemoteMBEncoding();

	String getGlobalTpUsrFile();

	String getHomePath();

	Objinfo createObjinfo();

	Xid[] getRecoveredXids();

	void forgetRecoveredXid(Xid xid);

	void addXidTLogMap(Xid xid, TuxedoLoggable tl);

	TuxedoLoggable removeXidTLogMap(Xid xid, int type);

	OatmialServices getTuxedoServices();

	gwatmi getRAPSession(TuxedoConnectorRAP rap, boolean mode);

	boolean updateRuntimeViewList(String vname, Class vclass, int mflags);
}
