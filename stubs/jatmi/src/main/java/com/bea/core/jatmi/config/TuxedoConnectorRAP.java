/*
 * Stand-in for the outside ATMI library (package com.bea.core.jatmi.config), which no registry
 * serves. Written from this project's callers: one remote access point as the XA bookkeeping and
 * the session lookup see it (SessionProxy implements it).
 */
package com.bea.core.jatmi.config;

public interface TuxedoConnectorRAP
{
	void setAccessPoint(String name);

	String getAccessPoint();

	void setAccessPointId(String id);

	String getAccessPointId();

	void setNetworkAddr(String[] addr);

	String[] getNetworkAddr();

	void setTpUsrFile(String file);

	String getTpUsrFile();

	void setAppKey(String appKey);

	String getAppKey();

	void setAllowAnonymous(boolean allow);

	boolean isAllowAnonymous();

	void setDefaultAppKey(int value);

	int getDefaultAppKey();

	void setCustomAppKeyClass(String className);

	String getCustomAppKeyClass();

	void setCustomAppKeyClassParam(String param);

	String getCustomAppKeyClassParam();
}
