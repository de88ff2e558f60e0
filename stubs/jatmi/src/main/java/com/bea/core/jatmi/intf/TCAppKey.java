/*
 * Stand-in for the outside ATMI library (package com.bea.core.jatmi.intf), which no registry serves.
 * Written from this project's callers: an application-key generator of the security
 * service (TJAAppKeyDelegate implements it).
 */
package com.bea.core.jatmi.intf;

import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.UserRec;

public interface TCAppKey
{
	void init(String param, boolean anonAllowed, int defaultAppKey) throws TPException;

	void uninit() throws TPException;

	UserRec getTuxedoUserRecord(TCAuthenticatedUser user);

	void doCache(boolean cached);

	boolean isCached();
}
