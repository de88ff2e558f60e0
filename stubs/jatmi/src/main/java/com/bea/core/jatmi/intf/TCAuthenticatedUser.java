/*
 * Stand-in for the outside ATMI library (package com.bea.core.jatmi.intf), which no registry serves.
 * Written from this project's callers: an authenticated user of the security service
 * (TJAAuthenticatedUser implements it).
 */
package com.bea.core.jatmi.intf;

public interface TCAuthenticatedUser
{
	void setAsCurrentUser();

	Object[] getPrincipals();
}
