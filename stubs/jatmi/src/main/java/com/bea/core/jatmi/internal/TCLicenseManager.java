/*
 * Stand-in for the outside ATMI library (package com.bea.core.jatmi.internal), which no registry
 * serves. Written from this project's callers: the static entry to the license service registered at
 * start-up (TJALicenseService). Without one every encryption level is refused (-1).
 */
package com.bea.core.jatmi.internal;

import com.bea.core.jatmi.intf.TCLicenseService;

public final class TCLicenseManager
{
	private static volatile TCLicenseService service;

	private TCLicenseManager()
	{
	}

	public static void initialize(TCLicenseService s)
	{
		service = s;
	}

	/** Levels offered by the connecting side: a mask of 1 (none), 2 (40), 0x20 (56), 4 (128 bits). */
	public static int decideEncryptionLevel(int domainId, int minBits, int maxBits)
	{
		TCLicenseService s = service;
		return s == null ? -1 : s.decideEncryptionLevel(domainId, minBits, maxBits);
	}

	/** The one level the accepting side picks from the peer's offer; 0 or less when none fits. */
	public static int acceptEncryptionLevel(int release, int minBits, int maxBits, int offered)
	{
		TCLicenseService s = service;
		return s == null ? -1 : s.acceptEncryptionLevel(release, minBits, maxBits, offered);
	}
}
