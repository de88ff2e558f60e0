/*
 * Stand-in for the outside ATMI library (package com.bea.core.jatmi.intf), which no registry serves.
 * Written from this project's callers: the license and encryption-level service the
 * project registers with TCLicenseManager (TJALicenseService implements it).
 */
package com.bea.core.jatmi.intf;

public interface TCLicenseService
{
	void shutdown(int type);

	boolean isTCLicensed();

	boolean updateLicenseInformation();

	int updateInstalledEncryptionInfo();

	int getInstalledEncryption();

	int decideEncryptionLevel(int domainId, int minBits, int maxBits);

	int acceptEncryptionLevel(int release, int minBits, int maxBits, int offered);
}
