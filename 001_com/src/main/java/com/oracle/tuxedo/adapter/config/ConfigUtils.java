/*
 * Static helpers for the adapter's configuration layer. They split comma lists, check and parse
 * "//host:port" and "//[ipv6]:port" network addresses, load field-table and view classes by
 * reflection, and parse colon-separated UTC dates. They also map policy keywords to int codes,
 * convert bytes and UUIDs to and from Base64, parse grouped access point specs, start listeners,
 * and encrypt or decrypt strings marked with a "{Salted-AES}" tag. parseNetworkAddress calls
 * isNwAddrFormat first, so its own index arithmetic relies on the shape already being checked.
 * Encryption goes through the supervisor singleton's service, and the class keeps no mutable state
 * of its own.
 */
package com.oracle.tuxedo.adapter.config;

import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.adapter.TuxedoAdapterSupervisor;
import com.oracle.tuxedo.common.EncryptionService;
import com.oracle.tuxedo.common.TuxedoEncryptionServiceException;
import com.oracle.tuxedo.utils.TuxedoLogger;
import com.oracle.tuxedo.utils.encoders.BASE64Decoder;
import com.oracle.tuxedo.utils.encoders.BASE64Encoder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.UUID;

import javax.resource.ResourceException;

import weblogic.wtc.jatmi.FldTbl;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.ViewHelper;

/**
 * A collection of utility functions shared by the adapter layer
 */

public final class ConfigUtils {

	public static final int METAHDR_SIZE = 32;

	public static final String ON_DEMAND     = "ON_DEMAND";
	public static final String ON_STARTUP   = "ON_STARTUP";
	public static final String INCOMING_ONLY   = "INCOMING_ONLY";

	/**
	 * Codes from decideAppKeyType, which returns only TPUSRFILE or CUSTOM.
	 */
	public static final int    APPKEY_TY_UNKNOWN = 0;
	public static final int    APPKEY_TY_TPUSRFILE = 1;
	public static final int    APPKEY_TY_CUSTOM    = 2;

	/**
	 * Codes from decideSecurity; an unknown or null keyword maps to SEC_NONE.
	 */
	public static final int    SEC_NONE  = 0;
	public static final int    SEC_APP_PW = 1;
	public static final int    SEC_DM_PW = 2;

	/**
	 * Codes shared by decideAclPolicy and decideCredentialPolicy.
	 */
	public static final int    LOCAL = 0;
	public static final int    GLOBAL = 1;

	/**
	 * Colon-separated fields from year down to seconds. A SimpleDateFormat built with only a
	 * pattern reads the text in the JVM's default time zone.
	 */
	private final static String  UTC_FMT = "yyyy:MM:dd:HH:mm:ss";

    private static final String _module = "ConfigUtils";

    /**
     * Returns null, not an empty array, for null or empty input. StringTokenizer drops empty
     * tokens and does not trim, so "a,,b" gives {"a","b"} and " a" keeps its leading space.
     */
    public static String[] parseCommaSeparatedString(String str) {
		if ((str == null) || (str.length() == 0))
			return null;

		StringTokenizer tok = new StringTokenizer(str, ",");
		int  cnt = tok.countTokens();
		String[] sa = new String[cnt];
		int i;
		for (i = 0; i < cnt; i++) {
			sa[i] = tok.nextToken();
		}
		return sa;
	}

    /**
     * Stops at the first entry that fails, so only that entry is logged. A null or empty array
     * counts as invalid.
     */
    public static boolean isNwAddrsFormat(String[] nwaddrs) {
		if ((nwaddrs == null) || (nwaddrs.length == 0))
			return false;

		int i;

		for (i = 0; i < nwaddrs.length; i++) {
			if (!isNwAddrFormat(nwaddrs[i])) {
				return false;
			}
		}
		return true;
	}

	public static boolean isNwAddrFormat(String nwaddr) {
		if ((nwaddr==null) || (!nwaddr.startsWith("//"))) {
			if (nwaddr == null) {
				TuxedoLogger.logWarning(_module, "isNwAddrFormat", "TJA_0008", null);
			} else  {
				Object[] objs = {nwaddr};
				TuxedoLogger.logWarning(_module, "isNwAddrFormat", "TJA_0009", objs);
			}
			return false;
		}

		int l_bracket = nwaddr.indexOf('[');
		if (l_bracket == -1) {
			// expected a IPv4 format
			int colon_idx = nwaddr.indexOf(':');
			// A colon below index 3 means an empty host after "//". A colon in last place means
			// there is no port text.
			if ((colon_idx < 3) || (colon_idx + 1 >= nwaddr.length())) {
				Object[] objs = {nwaddr};
				TuxedoLogger.logWarning(_module, "isNwAddrFormat", "TJA_0010", objs);
				return false;
			}
			String ipa = nwaddr.substring(2, colon_idx);
			if (Character.isDigit(ipa.charAt(0))) {
				// verify IP format.
				int count = 0;
				int intval = 0;
				String strval = null;
				StringTokenizer st = new StringTokenizer(ipa, ".");
				while (st.hasMoreTokens()) {
					strval = st.nextToken();
					try {
						intval = Integer.parseInt(strval, 10);
					} catch (NumberFormatException nfe) {
						Object[] objs = {nwaddr};
						TuxedoLogger.logWarning(_module, "isNwAddrFormat", "TJA_0012", objs);
						return false;
					}
					if ((intval < 0) || (intval > 255)) {
						Object[] objs = {nwaddr};
						TuxedoLogger.logWarning(_module, "isNwAddrFormat", "TJA_0011", objs);
						return false;
					}
					count ++;
				}
				// A digit-led host needs exactly four dot-separated parts, each 0..255.
				if (count != 4) {
					Object[] objs = {nwaddr};
					TuxedoLogger.logWarning(_module, "isNwAddrFormat", "TJA_0013", objs);
					return false;
				}
			}
			// verify port #
			try {
				// Only a negative port or non-numeric text is rejected here; there is no upper
				// bound. Because the first colon is used, "//a:1:2" yields port text "1:2", which
				// fails the parse with TJA_0015.
				int port = Integer.parseInt(nwaddr.substring(colon_idx + 1), 10);
				if (port < 0) {
					Object[] objs = {nwaddr};
					TuxedoLogger.logWarning(_module, "isNwAddrFormat", "TJA_0011", objs);
					return false;
				}
			} catch (NumberFormatException nfe) {
				Object[] objs = {nwaddr};
				TuxedoLogger.logWarning(_module, "isNwAddrFormat", "TJA_0015", objs);
				return false;
			}

			return true;
		}

		// expected a IPv6 Format.
		int r_bracket = nwaddr.indexOf(']', l_bracket);
		if (r_bracket == -1) {
			Object[] objs = {nwaddr};
			TuxedoLogger.logWarning(_module, "isNwAddrFormat", "TJA_0016", objs);
			return false;
		}

		int port_colon = nwaddr.indexOf(':', r_bracket + 1);
		if (port_colon == -1) {
			Object[] objs = {nwaddr};
			TuxedoLogger.logWarning(_module, "isNwAddrFormat", "TJA_0017", objs);
			return false;
		}

		String addr6 = nwaddr.substring(l_bracket + 1, r_bracket);
		String port6 =  nwaddr.substring(port_colon + 1);
		// verify port #.
		try {
			int port = Integer.parseInt(port6, 10);
			if (port < 0) {
				Object[] objs = {nwaddr};
				TuxedoLogger.logWarning(_module, "isNwAddrFormat", "TJA_0018", objs);
				return false;
			}
		} catch (NumberFormatException nfe) {
			Object[] objs = {nwaddr};
			TuxedoLogger.logWarning(_module, "isNwAddrFormat", "TJA_0011", objs);
			return false;
		}

		// With no "::" the address must have exactly eight colon-separated groups, each up to four
		// hex digits, e.g. "fe80:0:0:0:0:0:0:1".
		int double_colon = addr6.indexOf("::");
		if (double_colon == -1) {
			// should have pieces separated by colons
			StringTokenizer a6_tok = new StringTokenizer(addr6, ":");
			int count = a6_tok.countTokens();
			if (count != 8) {
				Object[] objs = {nwaddr};
				TuxedoLogger.logWarning(_module, "isNwAddrFormat", "TJA_0020", objs);
				return false;
			}
			int  i;
			for (i = 0; i < count; i++) {
				String tok = a6_tok.nextToken();
				// verify IPv6 address string piece.
				if (!verifyPiece(tok, nwaddr))
					return false;
			}
		}
		else {
			// double colon form.
			int colon_3 = addr6.indexOf(":::");
			if (colon_3 != -1) {
				Object[] objs = {nwaddr};
				TuxedoLogger.logWarning(_module, "isNwAddrFormat", "TJA_0021", objs);
				return false;
			}
			int n_double_colon = addr6.indexOf("::", double_colon + 1);
			if (n_double_colon != -1) {
				Object[] objs = {nwaddr};
				TuxedoLogger.logWarning(_module, "isNwAddrFormat", "TJA_0022", objs);
				return false;
			}
			int period = addr6.indexOf('.');
			if (period == -1) {
				StringTokenizer a6_tok = new StringTokenizer(addr6, ":");
				int   i;
				int count = a6_tok.countTokens();
				for (i = 0; i < count; i++) {
					String tok = a6_tok.nextToken();
					// verify IPv6 address string piece.
					if (!verifyPiece(tok, nwaddr))
						return false;
				}
			} else {
				// IPv4 compatible format
				StringTokenizer a6_tok = new StringTokenizer(addr6, ":");
				int   i;
				int count = a6_tok.countTokens();
				for (i = 0; i < count; i++) {
					String tok = a6_tok.nextToken();
					if (i < (count - 1)) {
						if (!verifyPiece(tok, nwaddr))
							return false;
					} else {
						// last one.
						if (!verifyV4Piece(tok, nwaddr))
							return false;
					}
				}
			}
		}

		return true;
	}

    /**
     * Returns EndPoint(host, port text, port value). Example "//[::1]:9000" gives host "::1", port
     * text "9000" and port 9000. A null address throws TPEINVAL directly. A malformed address logs
     * TJA_0023 and throws TPEINVAL.
     */
    public static EndPoint parseNetworkAddress(String nwaddr) throws TPException {
		if (nwaddr == null)
			throw new TPException(TPException.TPEINVAL, "Error, null net work address found");
		if (!isNwAddrFormat(nwaddr)) {
			Object[] objs = {nwaddr};
			TuxedoLogger.logWarning(_module, "parseNetworkAddress", "TJA_0023", objs);
			throw new TPException(TPException.TPEINVAL, "Unsupported network address format " + nwaddr + " found.");
		}

		String ipa, port_address;
		int port_a;

		int l_bracket = nwaddr.indexOf('[');
		if (l_bracket == -1) {
			// expected a IPv4 format
			int colon_idx = nwaddr.indexOf(':');
			ipa = nwaddr.substring(2, colon_idx);
			port_address = nwaddr.substring(colon_idx + 1);
			try {
				port_a = Integer.parseInt(port_address, 10);
			} catch (NumberFormatException nfe) {
				throw new TPException(TPException.TPEINVAL, "Invalid port number format.(" + port_address + ")");
			}
		}
		else {
			// IPv6 format
			int r_bracket = nwaddr.indexOf(']', l_bracket);
			// Searching from r_bracket finds the same colon as searching from r_bracket + 1,
			// because the character at r_bracket is ']'.
			int port_colon = nwaddr.indexOf(':', r_bracket);
			ipa = nwaddr.substring(l_bracket + 1, r_bracket);
			port_address = nwaddr.substring(port_colon + 1);
			try {
				port_a = Integer.parseInt(port_address, 10);
			} catch (NumberFormatException nfe) {
				throw new TPException(TPException.TPEINVAL, "Invalid port number format.(" + port_address + ")");
			}
		}
		return new EndPoint(ipa, port_address, port_a);
	}

    /**
     * Runs two passes: the first counts non-empty names to size the array, the second creates each
     * class through its no-arg constructor. A class that fails is logged as TJA_0030 and skipped,
     * so trailing slots stay null. Example: {"a.B", "", "c.D"} with c.D failing gives a length-2
     * array [B instance, null]. Returns null when nothing loads.
     */
    public static FldTbl[] getFldTblClasses(String[] tbl) {
		if ((tbl == null) || (tbl.length == 0)) {
			return null;
		}

		int i = 0;
		int count = 0;

		for (i = 0; i < tbl.length; i++) {
			if ((tbl[i] != null) && (tbl[i].length() != 0)) {
				count ++;
			}
		}

		if (count == 0) {
			return null;
		}

		FldTbl[] ftbls = new FldTbl[count];
		String tblclnm = null;
		int tblcnt = 0;
		for (i = 0; i < tbl.length; i++) {
			if ((tbl[i] != null) && (tbl[i].length() != 0)) {
				tblclnm = tbl[i];
				try {
					Class tblcl = Class.forName(tblclnm);
					ftbls[tblcnt ++] = (FldTbl) tblcl.newInstance();
				}
				catch (Exception e) {
					Object[] objs = {tblclnm};
					TuxedoLogger.logWarning(_module, "getFldTblClasses", "TJA_0030", objs);
				}
			}
		}
		if (tblcnt == 0) {
			return null;
		} else {
			return ftbls;
		}
	}

	/**
	 * Registers each non-empty class name with the ViewHelper singleton under its simple name,
	 * e.g. "com.x.MyView" becomes view "MyView". A name without a dot is used whole, since
	 * lastIndexOf gives -1 and -1 + 1 = 0. A failure is logged as TJA_0031 and the loop moves on
	 * to the next name.
	 */
	public static void setViewTables(String[] tbls) {
		boolean  traceEnabled = ntrace.isTraceEnabled(16);
		String _method = "setViewTables";
		if (traceEnabled) {
			TuxedoLogger.logTrace(_module, _method, "> ("+tbls+")");
		}
		if (tbls == null || tbls.length == 0) {
	    	if(traceEnabled) {
	    		TuxedoLogger.logTrace(_module, _method, "< (10)");
	    	}
			return;
		}

	    ViewHelper viewinst = ViewHelper.getInstance();
	    String vname = null;
		String tblclnm = null;

	    if(traceEnabled) {
			TuxedoLogger.logDebug(_module, _method, "tbls.length = "+tbls.length);
	    }

		for (int i = 0; i < tbls.length; i++) {
			if(tbls[i] == null || tbls[i].length() == 0) {
				if(traceEnabled) {
					TuxedoLogger.logDebug(_module, _method, "skip index "+i);
				}
				continue;
			} else {
			    if(traceEnabled) {
			        TuxedoLogger.logDebug(_module, _method, "tblclnm = "+tbls[i]);
			    }
			    tblclnm = tbls[i];
			}

			try {
	            vname = tblclnm.substring(tblclnm.lastIndexOf('.') + 1);
	            viewinst.setViewClass(vname, tblclnm);

	            if(traceEnabled) {
	                TuxedoLogger.logDebug(_module, _method, "vname = "+vname+" is installed");
	            }
			}
			catch(Exception ex) {
				Object[] objs = {tblclnm, ex.getMessage()};
				TuxedoLogger.logWarning(_module, _method, "TJA_0031", objs);
				if(traceEnabled) {
					ex.printStackTrace();
					TuxedoLogger.logDebug(_module, _method, "exception :"+ex.getMessage());
					TuxedoLogger.logDebug(_module, _method, "exception occurred, let it continue processing");
				}				
			}
		}
	    if(traceEnabled) {
			TuxedoLogger.logTrace(_module, _method, "< (20)");
		}	

		return;
	}

    /**
     * Returns -1 for null, empty or "NEVER" (any case), otherwise epoch milliseconds.
     * DateFormat.parse(String) need not consume the whole text, so trailing characters after the
     * seconds are ignored.
     */
    public static long parseUTC(String date) throws TPException {
		if ((date == null) || (date.length() == 0) || (date.compareToIgnoreCase("NEVER") == 0)) {
			return -1;
		}

		long date_v = 0;
        // A fresh formatter per call, since SimpleDateFormat keeps parse state and must not be
        // shared between threads.
        SimpleDateFormat fmt = new SimpleDateFormat(UTC_FMT);
        try {
            Date d = fmt.parse(date);
			date_v = d.getTime();
        } catch(ParseException pe) {
            throw new TPException(TPException.TPEINVAL, "Invalid or unsupported UTC format(" + date + ")");
        }

		return date_v;
	}

	/**
	 * A group passes if it has at most four characters and parses as hexadecimal: "fe80" passes,
	 * "12345" fails with TJA_0024, "g1" fails with TJA_0025. original is used only in the log
	 * message.
	 */
	private static boolean verifyPiece(String piece, String original) {
		if (piece.length() > 4) {
			Object[] objs = {original};
			TuxedoLogger.logWarning(_module, "verifyPiece", "TJA_0024", objs);
			return false;
		}
		try {
			Integer.parseInt(piece, 16);
		} catch (NumberFormatException nfe) {
			Object[] objs = {original};
			TuxedoLogger.logWarning(_module, "verifyPiece", "TJA_0025", objs);
			return false;
		}
		return true;
	}
	/**
	 * The embedded IPv4 tail needs four dot-separated parts, each at most three characters and
	 * 0..255.
	 */
	private static boolean verifyV4Piece(String piece, String original) {
		StringTokenizer tok = new StringTokenizer(piece, ".");
		int cnt = tok.countTokens();

		if (cnt != 4) {
			Object[] objs = {original};
			TuxedoLogger.logWarning(_module, "verifyV4Piece", "TJA_0026", objs);
			return false;
		}

		int i;
		int n;
		for (i = 0; i < cnt; i++) {
			String addr = tok.nextToken();
			if (addr.length() > 3) {
				Object[] objs = {original};
				TuxedoLogger.logWarning(_module, "verifyV4Piece", "TJA_0027", objs);
				return false;
			}
			try {
				n = Integer.parseInt(addr, 10);
				if( (n < 0) || (n > 255)) {
					Object[] objs = {original};
					TuxedoLogger.logWarning(_module, "verifyV4Piece", "TJA_0028", objs);
					return false;
				}
			} catch (NumberFormatException nfe) {
				Object[] objs = {original};
				TuxedoLogger.logWarning(_module, "verifyV4Piece", "TJA_0029", objs);
				return false;
			}
		}
		return true;
	}

	/**
	 * Matching ignores case, e.g. "app_pw" gives SEC_APP_PW.
	 */
	public static int decideSecurity(String str) {
		if( (str == null) || (str.equalsIgnoreCase("NONE")) ) {
			return SEC_NONE;
		} else if ( str.equalsIgnoreCase("APP_PW")) {
			return SEC_APP_PW;
		} else if ( str.equalsIgnoreCase("DM_PW")) {
			return SEC_DM_PW;
		} else {
			return SEC_NONE;
		}
	}

	/**
	 * Anything other than "GLOBAL" (any case), including null, yields LOCAL.
	 */
	public static int decideAclPolicy(String str) {
		if ((str == null) || (str.equalsIgnoreCase("LOCAL"))) {
			return LOCAL;
		} else if (str.equalsIgnoreCase("GLOBAL")) {
			return GLOBAL;
		} else {
			return LOCAL;
		}
	}

	public static int decideCredentialPolicy(String str) {
		if ((str == null) || (str.equalsIgnoreCase("LOCAL"))) {
			return LOCAL;
		} else if (str.equalsIgnoreCase("GLOBAL")) {
			return GLOBAL;
		} else {
			return LOCAL;
		}
	}

	/**
	 * rap must be non-null because it is dereferenced at once.
	 */
	public static int decideAppKeyType(DMRemoteAccessPoint rap) {
		if (rap.isCustomApplicationKey()) {
			return APPKEY_TY_CUSTOM;
		} else {
			return APPKEY_TY_TPUSRFILE;
		}
	}

	/**
	 * Returns null for null or empty input instead of an empty string.
	 */
	public static String byteArrayToBase64String(byte[] ba) {
		if( (ba == null) || (ba.length == 0 )) {
			return null;
		}

		BASE64Encoder encoder = new BASE64Encoder();
		return encoder.encodeBuffer(ba);
	}

	/**
	 * Any decoding error is swallowed and null is returned, so callers cannot tell bad input from
	 * empty input.
	 */
	public static byte[] base64StringToByteArray(String b64) {
		byte[] ba = null;

		if( (b64 == null) || (b64.length() <= 0)) {
			return ba;
		}
		try {
			BASE64Decoder decoder = new BASE64Decoder();
			ba = decoder.decodeBuffer(b64);
		} catch(Exception e) {
			ba = null;
		}

		return ba;
	}

	/**
	 * Packs the random UUID big-endian, most significant half first, into 16 bytes. 16 bytes
	 * encode to 24 Base64 characters, the length constructUUIDFromBase64String requires.
	 */
	public static String generateRandomUUIDBase64String() {
		UUID ran = UUID.randomUUID();

		long msb = ran.getMostSignificantBits();
		long lsb = ran.getLeastSignificantBits();

		byte ba[] = new byte[16];
		ba[0] = (byte)((msb >> 56) & 0xff);
		ba[1] = (byte)((msb >> 48) & 0xff);
		ba[2] = (byte)((msb >> 40) & 0xff);
		ba[3] = (byte)((msb >> 32) & 0xff);
		ba[4] = (byte)((msb >> 24) & 0xff);
		ba[5] = (byte)((msb >> 16) & 0xff);
		ba[6] = (byte)((msb >> 8) & 0xff);
		ba[7] = (byte)((msb >> 0) & 0xff);

		ba[8] = (byte)((lsb >> 56) & 0xff);
		ba[9] = (byte)((lsb >> 48) & 0xff);
		ba[10] = (byte)((lsb >> 40) & 0xff);
		ba[11] = (byte)((lsb >> 32) & 0xff);
		ba[12] = (byte)((lsb >> 24) & 0xff);
		ba[13] = (byte)((lsb >> 16) & 0xff);
		ba[14] = (byte)((lsb >> 8) & 0xff);
		ba[15] = (byte)((lsb >> 0) & 0xff);

		return byteArrayToBase64String(ba);
	}

	/**
	 * b64 must be non-null, and any length other than 24 returns null. The bytes are reassembled
	 * in the same big-endian order that generateRandomUUIDBase64String wrote them.
	 */
	public static UUID constructUUIDFromBase64String(String b64) {
		UUID n = null;

		if(b64.length() == 24) {
			long msb = 0;
			long lsb = 0;
			byte[] ba = base64StringToByteArray(b64);

			// Masking with 0xff stops sign extension: byte 0x80 widens to -128, and without the
			// mask it would set every upper bit of msb.
			msb |= (((long)ba[0] & 0xff) << 56);
			msb |= (((long)ba[1] & 0xff) << 48);
			msb |= (((long)ba[2] & 0xff) << 40);
			msb |= (((long)ba[3] & 0xff) << 32);
			msb |= (((long)ba[4] & 0xff) << 24);
			msb |= (((long)ba[5] & 0xff) << 16);
			msb |= (((long)ba[6] & 0xff) << 8);
			msb |= (((long)ba[7] & 0xff) << 0);

			lsb |= (((long)ba[8] & 0xff) << 56);
			lsb |= (((long)ba[9] & 0xff) << 48);
			lsb |= (((long)ba[10] & 0xff) << 40);
			lsb |= (((long)ba[11] & 0xff) << 32);
			lsb |= (((long)ba[12] & 0xff) << 24);
			lsb |= (((long)ba[13] & 0xff) << 16);
			lsb |= (((long)ba[14] & 0xff) << 8);
			lsb |= (((long)ba[15] & 0xff) << 0);

			n = new UUID(msb, lsb);
		}

		return n;
	}

	/**
	 * Entries are comma-separated "addresses/domainId=ID", and parentheses group several addresses
	 * under one domain. Example: "//h1:1/domainId=A,(//h2:2,//h3:3/domainId=B)" splits into
	 * "//h1:1/domainId=A", "(//h2:2" and "//h3:3/domainId=B)". This yields specs (A, {"//h1:1"})
	 * and (B, {"//h2:2","//h3:3"}).
	 */
	public static AccessPointSpec[]     parseAccessPointSpec(String spec) throws ResourceException {
		if ((spec == null) || (spec.length() == 0)) {
			throw new ResourceException("Empty Access Point Spec.");
		}
		if (spec.length() < 16) {
			throw new ResourceException("Invalid Access Point Spec format.");
		}
		if (spec.indexOf("/domainId=") == -1) {
			throw new ResourceException("Invalid Access Point Spec format, missing Domain Id.");
		}

		StringTokenizer tok = new StringTokenizer(spec, ",");
		int  cnt = tok.countTokens();
		String[] fragment = new String[cnt];
		String s1, s2;
		AccessPointSpec[] aps = null;
		int idx = -1;
		ArrayList<String> rap_list = new ArrayList<String>();
		int j;
		for (j = 0; j < cnt; j++) {
			fragment[j] = tok.nextToken();
		}

		// processing.
		boolean start = true;
		StringBuilder sb = null;
		// start is true outside a group. While inside, fragments are collected in sb until one
		// contains ')'.
		for (j = 0; j < cnt; j++) {
			if (start) {
				if (fragment[j].startsWith("(")) {
					// starting point
					if (fragment[j].indexOf('(', 1) != -1) {
						throw new ResourceException("Badly formatted Access Point Spec, too many '('.");
					}
					start = false;
					sb = new StringBuilder(fragment[j].substring(1));
				} else {
					// in normal status, shouldn't see a ')'
					if (fragment[j].indexOf(')') != -1) {
						throw new ResourceException("Badly formatted Access Point Spec, unbalanced ')'.");
					}

					if (fragment[j].indexOf("/domainId=") == -1) {
						throw new ResourceException("Badly formatted Access Point Spec, missing domainId.");
					}
					rap_list.add(fragment[j]);
					// next fragment.
				}
			} else {
				// within a group
				if ((idx = fragment[j].indexOf(')')) != -1) {
					// ending a group.
					if (fragment[j].indexOf(')', idx + 1) != -1) {
						throw new ResourceException("Badly formatted Access Point Spec, too many ')'.");
					}
					// Text after ')' is appended straight onto the group, so "x)y" adds "xy".
					s1 = fragment[j].substring(0, idx);
					s2 = fragment[j].substring(idx + 1);

					sb.append(",");
					sb.append(s1);
					sb.append(s2);

					start = true;
					s1 = sb.toString();

					if (s1.indexOf("/domainId=") == -1) {
						throw new ResourceException("Badly formatted Access Point Spec, missing domainId." + s1);
					}
					rap_list.add(s1);
					sb = null;
				} else {
					if (fragment[j].indexOf('(') != -1) {
						throw new ResourceException("Badly formatted Access Point Spec, nested grouping is not supported.");
					}

					sb.append(",");
					sb.append(fragment[j]);
				}
			}
		}


		// Reaching the end while still in a group means a '(' was never closed.
		if (!start) {
			throw new ResourceException("Badly formatted Access Point Spec, miss ending ')'.");
		}

		// build array.
		j = rap_list.size();
		if (j == 0) {
			throw new ResourceException("Empty Access Point Spec entry.");
		}

		aps = new AccessPointSpec[j];
		int i;
		AccessPointSpec ap;
		for (i = 0; i < j; i++) {
			String rap_str = rap_list.get(i);
			// Everything after the first "/domainId=" becomes the id, and the text before it is
			// split on commas into the address list.
			idx = rap_str.indexOf("/domainId=");
			if (idx == -1) {
				throw new ResourceException("Badly formatted Access Point Spec, missing domain Id.");
			}

			String id = rap_str.substring(idx + "/domainId=" .length());
			String nwa = rap_str.substring(0, idx);
			String[] nwa_a = parseCommaSeparatedString(nwa);
			ap = new AccessPointSpec(id, nwa_a);
			aps[i] = ap;
		}

		return aps;
	}

	/**
	 * Uses trace level 2. An access point with no listening address returns without starting
	 * anything. A TPException from the start is logged as TJA_0309 and rethrown as a
	 * ResourceException with the same message.
	 */
	public static void startListener(DMLocalAccessPoint lap) throws ResourceException {
		boolean  traceEnabled = ntrace.isTraceEnabled(2);
		String _method = "startListener";
		if (traceEnabled) {
			TuxedoLogger.logTrace(_module, _method, "> (" + lap.getAccessPointName() + ")");
			TuxedoLogger.logDebug("lap.hasListeningAddress() : " + lap.hasListeningAddress());
		}

		try {
			// start a listener only if a listening address is configured
			if (lap.hasListeningAddress()) {
				lap.startListener();
			}
		} catch (TPException tpe) {
			Object[] objs = {lap.getAccessPointName(), lap.getFactoryName()};
			TuxedoLogger.logWarning(_module, _method, "TJA_0309", objs);

			if (traceEnabled) {
				TuxedoLogger.logTrace(_module, _method, "<* return(10) ResourceException:" +
				tpe.getMessage());
			}
			throw new ResourceException(tpe.getMessage());
		}

		if (traceEnabled) {
			TuxedoLogger.logTrace(_module, _method, "< return(20) success");
		}
	}

	/**
	 * Returns the input unchanged when it is null, empty, or begins with "{Salted-AES}" (any
	 * case). If the exact tag appears later, text before it is dropped: "x{Salted-AES}abc" returns
	 * "{Salted-AES}abc". Otherwise the supervisor's service encrypts it. With no supervisor or
	 * service, or when encryption throws, the plaintext comes back.
	 */
	public static String encryptString(String str) {
		String estr = str;

		boolean already_encrypted = false;
		int i = -1;

		if(str != null && str.length() >= 1) {
			if(str.charAt(0) == '{') {
				i = str.indexOf('}');
				if(i != -1) {
					String alg = str.substring(1, i);
					if("Salted-AES".equalsIgnoreCase(alg)) {
						already_encrypted = true;
					}
				}
			}

			if(!already_encrypted) {
				if( (i = str.indexOf("{Salted-AES}")) != -1) {
					estr = str.substring(i);
					already_encrypted = true;
				}
			}

			if(!already_encrypted) {
				try {
					TuxedoAdapterSupervisor sup = TuxedoAdapterSupervisor.getInstance();
					if(sup!=null) {
						EncryptionService es = sup.getEncryptionService();
						if(es!=null)
							estr=es.encryptString(str);
					}
				} catch(TuxedoEncryptionServiceException tese ) {}
			}
		}

		return estr;
	}

	/**
	 * Only tagged input is decrypted, and untagged text is returned as is. If the tag appears
	 * later, decryption starts at the tag, e.g. "x{Salted-AES}abc" sends "{Salted-AES}abc". A
	 * service error returns null. A missing supervisor or service returns the input unchanged.
	 */
	public static String decryptString(String estr) {
		String str = estr;

		boolean is_encrypted = false;
		int i = -1;

		if(estr != null && estr.length() >= 1) {
			if(estr.charAt(0) == '{') {
				i = estr.indexOf('}');
				if(i != -1) {
					String alg = estr.substring(1, i);
					if("Salted-AES".equalsIgnoreCase(alg)) {
						is_encrypted = true;
					}
				}
			}

			if(!is_encrypted) {
				if( (i = estr.indexOf("{Salted-AES}")) != -1) {
					// str still holds the original input here, so this takes the suffix from the
					// tag onward.
					estr = str.substring(i);
					is_encrypted = true;
				}
			}

			if(is_encrypted) {
				try {
					TuxedoAdapterSupervisor sup = TuxedoAdapterSupervisor.getInstance();
					if(sup!=null) {
						EncryptionService es = sup.getEncryptionService();
						if(es!=null)
							str=es.decryptString(estr);
					}
				} catch(TuxedoEncryptionServiceException tese ) {
					str = null;
				}
			}
		}

		return str;
	}
}
