package com.oracle.tuxedo.tjatmi;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

// Holds the Tuxedo ATMI environment properties and the settings
// derived from them.
class TuxATMIEnvironment implements TuxATMIConstants {

	// Property names read by this class.
	static final String PROP_TJATMI_DEBUG_LEVEL = "tuxedo.tjatmi" +
	".debugLevel";
	/**
	 * Both names select the same strictly-check setting; when both are set, the strictlyCheck
	 * spelling wins and strictly_check is not read.
	 */
	static final String PROP_TJATMI_STRICTLY_CHECK = "tuxedo.tjatmi" +
	".strictly_check";
	static final String PROP_TJATMI_STRICTLY_CHECK_ALIAS = "tuxedo.tjatmi" +
	".strictlyCheck";
	static final String PROP_TJATMI_DFLT_TRANTIMEOUT = "tuxedo.tjatmi" +
	".defaultTransactionTimeout";
	

	//
	// Default transction timeout value if user does not configure 
	// a default transaction timeout value as property.
	// Please refer function getDefaultTransactionTimeout();
	private static final int DFLT_TJATMI_TRANSACTION_TIMEOUT = 30;
	
	//
	// tuxedo environment properties, for example
	// user-defined ones set by addPropertyKV().
	private static Properties tuxEnvironProp = new Properties();
	

	//
	// Settings derived from the strictly-check property; -1 means the
	// property has not been read yet. Setting tuxedo.tjatmi.strictlyCheck
	// (or tuxedo.tjatmi.strictly_check) to "Yes" or "True" enables them.
	private static int TPFOWARD_THROWEXCEPTION_WHENNOENT = -1;
	private static int TPRETURN_THROWEXCEPTION_WHENOUTRPLY = -1;
	private static int TPFORWARD_THROWEXCEPTION_WHENOUTRPLY = -1;
	/**
	 * Package-visible, unlike the flags above. After the first read it holds whatever int was
	 * parsed, with no range check; for example "0" gives 0.
	 */
	static int TJATMITM_DEFAULT_TRANSACTION_TIMEOUT = -1;
	

	//
	// whether tuxedo.tjatmi.strictlyCheck or tuxedo.tjatmi.strictly_check
	// is set to "Yes" or "True" (case-insensitive).
	// If true, the TJATMI API tpforward() throws a
	// TPENOENT error.
	static boolean allowTpforwardThrowExceptionWhenTPENOENT() {
		// The check outside the lock skips synchronization once the flag is set, and the
		// synchronized enable method checks again so the property is read once. The result is
		// cached, so a later addPropertyKV of the strictly-check property does not change it.
		if (-1 == TPFOWARD_THROWEXCEPTION_WHENNOENT) {
			enableTPFOWARD_THROWEXCEPTION_WHENNOENT();
		}
		return(1 == TPFOWARD_THROWEXCEPTION_WHENNOENT);
	}
	

	// 
	// This function returns <code>true</code> if the strictly-check property is set
	// to "Yes" or "True", so that tpreturn() with an outstanding reply throws an exception.
	static boolean allowTpreturnThrowExceptionWhenOutstandingRply() {
		// Cached independently of the other flags, each on its own first call, so the flags can
		// disagree if the property changes between those calls.
		if (-1 == TPRETURN_THROWEXCEPTION_WHENOUTRPLY) {
			enableTPRETURN_THROWEXCEPTION_WHENOUTRPLY();
		}
		return(1 == TPRETURN_THROWEXCEPTION_WHENOUTRPLY);
	}
	

	// 
	// This function returns <code>true</code> if the strictly-check property is set
	// to "Yes" or "True", so that tpforward() with an outstanding reply throws an exception.
	static boolean allowTpforwardThrowExceptionWhenOutstandingRply() {
		if (-1 == TPFORWARD_THROWEXCEPTION_WHENOUTRPLY) {
			enableTPFORWARD_THROWEXCEPTION_WHENOUTRPLY();
		}
		return(1 == TPFORWARD_THROWEXCEPTION_WHENOUTRPLY);
	}
	

	// 
	// This function returns the configured default transaction timeout
	// from tuxedo.tjatmi.defaultTransactionTimeout, or
	// DFLT_TJATMI_TRANSACTION_TIMEOUT (30 seconds) if it is unset or invalid.
	static int getDefaultTransactionTimeout() {
		if (-1 == TJATMITM_DEFAULT_TRANSACTION_TIMEOUT) {
			setDEFAULT_TRANSACTION_TIMEOUT();
		}
		return(TJATMITM_DEFAULT_TRANSACTION_TIMEOUT);
	}
	
	//
	// The function is used to add properties to the Tuxedo Application
	// Environment. If key or value is null, it will be ignored.
	static synchronized void addPropertyKV(String key , String value) {
		if (null == tuxEnvironProp) {
			return;
		}
		
		if ((null == key) || (null == value)) {
			return;
		}
		
		// The debug-level key is matched ignoring case and applied to TuxJDebug at once, then
		// stored like any other entry. Other keys are stored as given, and getProperty lookups are
		// case-sensitive, so "TUXEDO.TJATMI.STRICTLYCHECK" is not seen by the strictly-check
		// readers.
		if (0 == key.compareToIgnoreCase(PROP_TJATMI_DEBUG_LEVEL)) {
			TuxJDebug.setTuxJDebug(value);
		}
		
		// A duplicate key replaces the earlier value.
		tuxEnvironProp.setProperty(key, value);
	}
	
	//
	// Get a property from the Tuxedo Application Environment.
	// Returns null if the key is not set.
	static String getProperty(String key) {
		if (null == tuxEnvironProp) {
			return(null);
		}
		
		return(tuxEnvironProp.getProperty(key));
	}
	
	//
	// This function is used to merge the Tuxedo Application Environment
	// properties into the JVM system properties.
	static synchronized void mergeIntoSystemProperties() {
		// Entries copied here overwrite system properties with the same key; system properties not
		// in the environment are kept.
		Properties sysProp = System.getProperties();
		Map.Entry e = null;
		
		if (null == tuxEnvironProp) {
			return;
		}
		
		// copy key and value from tuxEnvironProp to sysProp
		Iterator itor = tuxEnvironProp.entrySet().iterator();
		while (itor.hasNext()) {
			e = (Map.Entry)itor.next();
			sysProp.setProperty((String)e.getKey(), (String)e.getValue());
		}
		
		// set back
		System.setProperties(sysProp);
	}
	
	//
	// This function is used to list the Tuxedo Application Environment properties.
	static void listATMIEnvironmentProperties() {
		Map.Entry e = null;
	
		if (null == tuxEnvironProp) {
			return;
		}

		// Entries come out in hash-table order, not insertion order.
		TuxATMItmutil.userlog1("List Tuxedo Application environment properties...");
		Iterator itor = tuxEnvironProp.entrySet().iterator();
		while (itor.hasNext()) {
			e = (Map.Entry)itor.next();
			TuxATMItmutil.userlog1("  |-> " + e.getKey() + ": " + e.getValue());
		}
	}
	

	//
	// This function is used to list all JVM system properties.
	static void listSystemProperties() {
		
		Properties sysProp = System.getProperties();
		Map.Entry e = null;
		
		Iterator itor = sysProp.entrySet().iterator();
		TuxATMItmutil.userlog1("List JVM System environment properties...");
		while (itor.hasNext()) {
			e = (Map.Entry)itor.next();
			TuxATMItmutil.userlog1("  |-> " + e.getKey() + ": " + e.getValue());
		}
	}
	
	//
	// This function travels Properties and dumps information.
	private static void travelProperties(Properties prop) {
		if (null == prop) {
			return;
		}
		
		Map.Entry e = null;
		Iterator itor = prop.entrySet().iterator();
		while (itor.hasNext()) {
			e = (Map.Entry)itor.next();
			// Disp key and value
			System.out.println(e.getKey() + ": " + e.getValue());
		}
	}
	
	//
	// Reads the strictly-check property once; the alias takes precedence.
	private static synchronized void enableTPFOWARD_THROWEXCEPTION_WHENNOENT() {
		if (-1 == TPFOWARD_THROWEXCEPTION_WHENNOENT) {
			// get tuxedo.tjatmi.strictlyCheck
			String v = getProperty(PROP_TJATMI_STRICTLY_CHECK_ALIAS);
			// Any value other than "Yes" or "True", such as "1" or "on", disables the flag, and it
			// still stops the fallback to strictly_check.
			if (null != v) {
				
				TuxJDebug.debug(1, PROP_TJATMI_STRICTLY_CHECK_ALIAS + " is set to " + v);
				if (0 == v.compareToIgnoreCase("Yes") || 0 == v.compareToIgnoreCase("True")) {
					TPFOWARD_THROWEXCEPTION_WHENNOENT = 1;
				} else {
					TPFOWARD_THROWEXCEPTION_WHENNOENT = 0;
				}
				
				return;
			} 
			
			// get tuxedo.tjatmi.strictly_check
			
			v = getProperty(PROP_TJATMI_STRICTLY_CHECK);
			if (null != v) {
				
				TuxJDebug.debug(1, PROP_TJATMI_STRICTLY_CHECK + " is set to " + v);
				if (0 == v.compareToIgnoreCase("Yes") || 0 == v.compareToIgnoreCase("True")) {
					TPFOWARD_THROWEXCEPTION_WHENNOENT = 1;
				} else {
					TPFOWARD_THROWEXCEPTION_WHENNOENT = 0;
				}
				
				return;
			}
		
			// Neither name is set, so the flag is disabled.
			TPFOWARD_THROWEXCEPTION_WHENNOENT = 0;
			return;
		}
	}
	
	//
	private static synchronized void enableTPRETURN_THROWEXCEPTION_WHENOUTRPLY() {
		if (-1 == TPRETURN_THROWEXCEPTION_WHENOUTRPLY) {
			// get tuxedo.tjatmi.strictlyCheck
			String v = getProperty(PROP_TJATMI_STRICTLY_CHECK_ALIAS);
			if (null != v) {
				TuxJDebug.debug(1, PROP_TJATMI_STRICTLY_CHECK_ALIAS + " is set to " + v);
				if (0 == v.compareToIgnoreCase("Yes") || 0 == v.compareToIgnoreCase("True")) {
					TPRETURN_THROWEXCEPTION_WHENOUTRPLY = 1;
				} else {
					TPRETURN_THROWEXCEPTION_WHENOUTRPLY = 0;
				}
				return;
			}
			
			// get tuxedo.tjatmi.strictly_check
			v = getProperty(PROP_TJATMI_STRICTLY_CHECK);
			if (null != v) {
				TuxJDebug.debug(1, PROP_TJATMI_STRICTLY_CHECK + " is set to " + v);
				if (0 == v.compareToIgnoreCase("Yes") || 0 == v.compareToIgnoreCase("True")) {
					TPRETURN_THROWEXCEPTION_WHENOUTRPLY = 1;
				} else {
					TPRETURN_THROWEXCEPTION_WHENOUTRPLY = 0;
				}
			
				return;
			}
			
			
			TPRETURN_THROWEXCEPTION_WHENOUTRPLY = 0;
			return;
		}
	}
	
	//
	private static synchronized void enableTPFORWARD_THROWEXCEPTION_WHENOUTRPLY() {
		if (-1 == TPFORWARD_THROWEXCEPTION_WHENOUTRPLY) {
			// get tuxedo.tjatmi.strictlyCheck
			String v = getProperty(PROP_TJATMI_STRICTLY_CHECK_ALIAS);
			if (null != v) {
				
				TuxJDebug.debug(1, PROP_TJATMI_STRICTLY_CHECK_ALIAS + " is set to " + v);
				if (0 == v.compareToIgnoreCase("Yes") || 0 == v.compareToIgnoreCase("True")) {
					TPFORWARD_THROWEXCEPTION_WHENOUTRPLY = 1;
				} else {
					TPFORWARD_THROWEXCEPTION_WHENOUTRPLY = 0;
				}
				return;
			}
			
			// get tuxedo.tjatmi.strictly_check
			v = getProperty(PROP_TJATMI_STRICTLY_CHECK);
			if (null != v) {
				
				TuxJDebug.debug(1, PROP_TJATMI_STRICTLY_CHECK + " is set to " + v);
				if (0 == v.compareToIgnoreCase("Yes") || 0 == v.compareToIgnoreCase("True")) {
					TPFORWARD_THROWEXCEPTION_WHENOUTRPLY = 1;
				} else {
					TPFORWARD_THROWEXCEPTION_WHENOUTRPLY = 0;
				}
				return;
			}
			
			
			TPFORWARD_THROWEXCEPTION_WHENOUTRPLY = 0;
			return;
		}
	}
	

	//
	private static synchronized void setDEFAULT_TRANSACTION_TIMEOUT() {
		if (-1 == TJATMITM_DEFAULT_TRANSACTION_TIMEOUT) {
			// get tuxedo.tjatmi.defaultTransactionTimeout
			String v = getProperty(PROP_TJATMI_DFLT_TRANTIMEOUT);
			if (null != v) {
				TuxJDebug.debug(1, PROP_TJATMI_DFLT_TRANTIMEOUT + " is set to " + v);
				try {
					// Surrounding spaces make parseInt fail, so " 60" falls back to 30 while "60"
					// gives 60.
					TJATMITM_DEFAULT_TRANSACTION_TIMEOUT = Integer.parseInt(v);
				} catch (NumberFormatException ex) {
					// parse value failure 
					TuxATMItmutil.userlog1("WARN: Invalid transaction timeout value ".concat(v)
										   .concat(", uses built-in default transaction timeout value ")
										   .concat(Integer.toString(DFLT_TJATMI_TRANSACTION_TIMEOUT)));
					TJATMITM_DEFAULT_TRANSACTION_TIMEOUT = DFLT_TJATMI_TRANSACTION_TIMEOUT;
				}
				return;
			}
			
		    // The property is unset, so the built-in 30 is used.
		    TJATMITM_DEFAULT_TRANSACTION_TIMEOUT = DFLT_TJATMI_TRANSACTION_TIMEOUT;
			return;
		}
	}
	
	//
	// test 
	public static void main(String[] args) {
		// Test driver: adds five entries, copies them into the system properties, then logs both
		// sets.
		String key;
		String value;
		
		key = "TMJAVASVR_Key1";
		value = "TMJAVASVR_value1";
		addPropertyKV(key, value);
		
		key = "TMJAVASVR_Key2";
		value = "TMJAVASVR_value2";
		addPropertyKV(key, value);

		key = "TMJAVASVR_Key3";
		value = "TMJAVASVR_value3";
		addPropertyKV(key, value);
		
		key = "TMJAVASVR_Key4";
		value = "TMJAVASVR_value4";
		addPropertyKV(key, value);
		
		key = "TMJAVASVR_Key5";
		value = "TMJAVASVR_value5";
		addPropertyKV(key, value);
		
		mergeIntoSystemProperties();
		
		System.out.println("List current Tuxedo ATMI Environment properties...");
		listATMIEnvironmentProperties();

		System.out.println("\n\nList current system properties...");
		listSystemProperties();
	}
}
