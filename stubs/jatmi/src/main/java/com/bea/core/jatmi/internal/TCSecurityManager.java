/*
 * Stand-in for the outside ATMI library (package com.bea.core.jatmi.internal), which no registry
 * serves. Written from this project's callers: the static registration point of the security
 * service (TJASecurityService) that the sessions use.
 */
package com.bea.core.jatmi.internal;

import com.bea.core.jatmi.intf.TCSecurityService;

public final class TCSecurityManager
{
	private static volatile TCSecurityService service;

	private TCSecurityManager()
	{
	}

	public static void initialize(TCSecurityService s)
	{
		service = s;
	}
}
