/*
 * Holds configuration key/value pairs in one lazily created static Properties table. addPropertyKV
 * fills it, getProperty reads it, and listTuxConfigProperties writes every entry to the user log.
 * Before the first add, reads return null and listing writes nothing.
 */
package com.oracle.tuxedo.tjatmi;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

class TuxCfgProperties implements TuxATMIConstants {
	
	private static Properties tuxSvrOptionProp = null;
	
	// Map Tuxedo Configuration to tuxSvrOptionProp
	static synchronized void addPropertyKV (String key, String value) {
		if (null == tuxSvrOptionProp) {
			tuxSvrOptionProp = new Properties ();
		}
		
		// Pairs with a null key or value are dropped silently, because Properties rejects nulls.
		if (null != key 
		    && null != value) {
			tuxSvrOptionProp.setProperty (key, value);
		}
	}
	
	static String getProperty (String key) {
		if (null == tuxSvrOptionProp) {
			return null;
		} else {
			return tuxSvrOptionProp.getProperty (key);
		}
	}
	
	static void listTuxConfigProperties () {
		if (null == tuxSvrOptionProp) {
			return;
		}
		
		TuxATMItmutil.userlog1 ("List Tux-Config properties...");
		Iterator itor = tuxSvrOptionProp.entrySet().iterator();
	    while (itor.hasNext()) {
	       Map.Entry e = (Map.Entry)itor.next();
	       TuxATMItmutil.userlog1 ("  |-> " + e.getKey() + ": " + e.getValue());
	    }
	    
	    return;
	}
}
