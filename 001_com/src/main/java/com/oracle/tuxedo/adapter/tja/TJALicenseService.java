package com.oracle.tuxedo.adapter.tja;

import com.bea.core.jatmi.common.ntrace;
import com.bea.core.jatmi.intf.TCLicenseService;
import com.oracle.tuxedo.utils.TuxedoLogger;

/**
 * Implements license test services for the implementation of TC.
 */
public final class TJALicenseService implements TCLicenseService {

	/**
	 * Static, so all instances share it. Each constructor sets it again through
	 * updateInstalledEncryptionInfo.
	 */
	private static int myEncryptionLevel = 1;

	/**
	 * Constructor - constructs a TJALicenseService object for use within a
	 * server process.
	 * 
	 */
	public TJALicenseService() {
		updateInstalledEncryptionInfo();
	}

	/**
	 * Call to shutdown the TC. Nothing needs to be released here.
	 * 
	 */
	public void shutdown(final int support) {
	}

	/**
	 * Call to check that the installed license is sufficient to use TC.
	 * 
	 * @return boolean - always true.
	 */
	public boolean isTCLicensed() {
		return true;
	}

	/**
	 * Call to refresh the TC's internal data with license information.
	 * 
	 * @return boolean - always true.
	 */
	public boolean updateLicenseInformation() {
		return true;
	}

	/**
	 * Sets the locally installed encryption level.
	 * 
	 * @return int as a flag denoting the level of encryption supported.
	 */
	public int updateInstalledEncryptionInfo() {
		// Tracing happens only at exactly this trace level, not at higher ones.
		boolean traceEnabled = ntrace.getTraceLevel() == 1000373;
		if (traceEnabled) {
			TuxedoLogger.logTrace(
					"TJALicenseService",
					"updateInstalledEncryptionInfo",
					"> ");
		}

		// 128-bit encryption is reported as installed.
		myEncryptionLevel = 4;

		if (traceEnabled) {
			TuxedoLogger.logTrace(
					"TJALicenseService",
					"updateInstalledEncryptionInfo",
					"< ");
		}
		return myEncryptionLevel;
	}

	/**
	 * Returns the encryption level as pre-set.
	 * 
	 * @return int as a flag denoting the level of encryption supported.
	 */
	public int getInstalledEncryption() {
		boolean traceEnabled = ntrace.getTraceLevel() == 1000373;
		if (traceEnabled) {
			TuxedoLogger.logTrace(
					"TJALicenseService",
					"getInstalledEncryption",
					"> ");
			TuxedoLogger.logTrace(
					"TJALicenseService",
					"getInstalledEncryption",
					"< ");
		}
		return myEncryptionLevel;
	}

	/**
	 * Calculates the set of encryption levels acceptable for a domain link,
	 * limited by the installed encryption level and the requested bit range.
	 * 
	 * @param domain_id
	 *            -- not in use
	 * @param min_encr_bits
	 *            -- mininal encryption bits
	 * @param max_encr_bits
	 *            -- maximal encryption bits
	 * @return encryption level flags, or -1 upon error.
	 */
	public int decideEncryptionLevel(int domain_id, int min_encr_bits,
			int max_encr_bits) {
		final boolean traceEnabled = ntrace.getTraceLevel() == 1000373;
		if (traceEnabled) {
			TuxedoLogger.logTrace(
					"TJALicenseService",
					"decideEncryptionLevel",
					"> " + "(" + min_encr_bits + ", "
							+ max_encr_bits + ")");
		}

		// The local software configuration sets the ceiling on bit depths
		// allowed.
		switch (myEncryptionLevel) {
			// Only levels 1 and 32 lower the maximum. Any other value, including 4, leaves it
			// unchanged.
			case (1) :
				// no encryption is supported
				if (max_encr_bits > 0) {
					max_encr_bits = 0;
				}
				break;
			case (32) :
				// up to 56 bits are supported
				if (max_encr_bits > 56) {
					max_encr_bits = 56;
				}
				break;
			default :
				// 128-bits is available
				break;
		}

		// The requested minimum exceeds what is available.
		if (min_encr_bits > max_encr_bits) {
			if (traceEnabled) {
				TuxedoLogger.logTrace(
						"TJALicenseService",
						"decideEncryptionLevel",
						"< " + "return(10) -1");
			}
			return -1;
		}

		// Offer every level up to the maximum (1 = none, 2 = 40, 0x20 = 56,
		// 4 = 128 bits).
		int flags = 1; // No encryption.
		if (max_encr_bits >= 128) {
			flags |= 0x26;
		} else if (max_encr_bits >= 56) {
			flags |= 0x22;
		} else if (max_encr_bits >= 40) {
			flags |= 2;
		}

		// Drop the levels below the minimum.
		if (min_encr_bits > 56) {
			// A min of 57 or more keeps only the 128-bit flag: 0x27 & ~0x23 = 0x04.
			flags = flags & ~0x23;
		} else if (min_encr_bits > 40) {
			flags = flags & ~3;
		} else if (min_encr_bits > 0) {
			// If max is 1..39 and min is positive, no bit remains and 0 is returned, not -1.
			flags = flags & ~1;
		}

		if (traceEnabled) {
			TuxedoLogger.logTrace(
					"TJALicenseService",
					"decideEncryptionLevel",
					"< return(20)  "
							+ flags);
		}
		return flags;
	}

	/**
	 * Calculates the encryption level to use, given a requested range of bits
	 * and the levels offered by the remote site.
	 * 
	 * @param dombid
	 *            -- release of the remote domain
	 * @param minEnc
	 *            -- minimal encryption bits
	 * @param maxEnc
	 *            -- maximal encryption bits
	 * @param required
	 *            -- encryption flags offered by the remote site
	 * @return int as a flag denoting the negotiated level of encryption, or -1
	 *         upon error.
	 */
	public int acceptEncryptionLevel(int dombid, int minEnc, int maxEnc,
			int required) {
		boolean traceEnabled = ntrace.getTraceLevel() == 1000373;

		if (traceEnabled) {
			TuxedoLogger.logTrace(
					"TJALicenseService",
					"acceptEncryptionLevel",
					"> ");
		}

		// The local software configuration sets the ceiling on bit depths
		// allowed.
		switch (myEncryptionLevel) {
			case (1) :
				// no encryption is supported
				if (maxEnc > 0) {
					maxEnc = 0;
				}
				break;
			case (32) :
				// up to 56 bits are supported
				if (maxEnc > 56) {
					maxEnc = 56;
				}
				break;
			default :
				break;
		}

		// The requested minimum exceeds what is available.
		if (minEnc > maxEnc) {
			if (traceEnabled) {
				TuxedoLogger.logTrace(
						"TJALicenseService",
						"acceptEncryptionLevel",
						"< " + "return(10) -1");
			}
			return -1;
		}

		// Offer every level up to the maximum (1 = none, 2 = 40, 0x20 = 56,
		// 4 = 128 bits).
		int flags = 1; // No encryption.
		if (maxEnc >= 128) {
			flags |= 0x26;
		} else if (maxEnc >= 56) {
			flags |= 0x22;
		} else if (maxEnc >= 40) {
			flags |= 2;
		}

		// Drop the levels below the minimum.
		if (minEnc > 56) {
			flags = flags & ~0x23;
		} else if (minEnc > 40) {
			flags = flags & ~3;
		} else if (minEnc > 0) {
			flags = flags & ~1;
		}

		// The remote flags are only taken into account for releases above 11.
		int negflags;
		// At release 11 or below, the remote mask is replaced by 1, so only "no encryption" can be
		// agreed.
		if (dombid > 11) {
			negflags = required;
		} else {
			negflags = 1;
		}
		// For example, local 0x26 and remote 0x24 give 0x24, and the checks below pick 4 (128
		// bits).
		negflags = negflags & flags;

		// Pick the strongest common level.
		if ((negflags & 4) != 0) {
			negflags = 4;
		} else if ((negflags & 0x20) != 0) {
			negflags = 0x20;
		} else if ((negflags & 2) != 0) {
			negflags = 2;
		}

		if (traceEnabled) {
			TuxedoLogger.logTrace(
					"TJALicenseService",
					"acceptEncryptionLevel",
					"< " + "return(20) "
							+ negflags);
		}
		return negflags;
	}

}
