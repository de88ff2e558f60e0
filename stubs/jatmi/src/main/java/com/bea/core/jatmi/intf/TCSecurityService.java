/*
 * Stand-in for the outside ATMI library (package com.bea.core.jatmi.intf), which no registry serves.
 * Written from this project's callers: the security service the project registers with
 * TCSecurityManager (TJASecurityService implements it).
 */
package com.bea.core.jatmi.intf;

import javax.security.auth.login.LoginException;

public interface TCSecurityService
{
	void shutdown(int type);

	void pushUser(TCAuthenticatedUser user);

	TCAuthenticatedUser getUser();

	void popUser();

	String getAnonymousUserName();

	TCAuthenticatedUser impersonate(String username) throws LoginException;

	TCAppKey getAppKeyGenerator(String sel, String className, String initParam, boolean anonAllowed,
		int defaultAppKey);

	int getSecProviderId();

	String getSecProviderName();
}
