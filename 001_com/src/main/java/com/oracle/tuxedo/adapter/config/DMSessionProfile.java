/*
 * Turns a session profile bean into a session link that supplies connection settings with defaults
 * filled in. The constructor validates the minimum and maximum encryption strengths and records
 * whether keep-alive is on. Every other getter reads the bean at call time and falls back to a
 * default when the bean holds -1 or null, or when shutdown has cleared the bean. Shutdown takes
 * the inherited write lock, clears the bean, removes the link's sessions and deactivates the
 * object, and setFactoryName fills in the internal name.
 */
package com.oracle.tuxedo.adapter.config;

import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.adapter.ConfigurationManager;
import com.oracle.tuxedo.utils.TuxedoLogger;

import weblogic.wtc.jatmi.TPException;

/**
 * A JavaBean that maps to the SessionProfile configuration element of 
 * a domain configuration with XML format.
 */

public class DMSessionProfile extends SessionLink {

	public static final String ON_DEMAND 			= "ON_DEMAND";
	public static final String ON_STARTUP 			= "ON_STARTUP";
	public static final String INCOMING_ONLY 		= "INCOMING_ONLY";

	public static final String LOCAL 				= "Local";
	public static final String GLOBAL				= "Global";

	
	private static final int DFLT_BLOCKTIME = 60000;	//60 seconds.
	private static final long DFLT_RETRYINTERVAL = 60;	//60 seconds.
	/**
	 * Applied only under the ON_STARTUP policy, when the bean's value is -1.
	 */
	private static final long DFLT_MAXRETRIES = Integer.MAX_VALUE;
	private static final int DFLT_CMPLIMIT	= Integer.MAX_VALUE;	//just non-compression.
	private static final long DFLT_KEEPALIVEWAIT = 60;	//60 seconds.
	
	private String _name 	= null;	//no default
	private boolean _doKeepAlive	= false;
	private int _minV		= 0;
	private int _maxV		= 0;

	private DMSessionProfileBean _bean = null;
	private boolean _shutdown = false;
	private final static String _moduleName = "DMSessionProfile";

	private	String	_i_name	= null;

	/**
	 * Constructs a DMSessionProfile using the
	 * Session Profile configuration object. 
	 */
	public DMSessionProfile(DMSessionProfileBean bean) throws TPException {
		super(bean.getProfileName(), OBJ_TY_PROFILE);
		final String _methodName = "DMSessionProfile";
		boolean traceEnabled = ntrace.isTraceEnabled(16);

		if (traceEnabled) TuxedoLogger.logTrace(_moduleName,_methodName,"> ("+bean.getProfileName()+")");
		_name = bean.getProfileName();
		_bean = bean;

		String min = bean.getMinEncryptBits();
		String max = bean.getMaxEncryptBits();
		
		// Both strengths accept only the strings 0, 40, 56, 128 and 256, with null meaning 128;
		// any other text throws TPEINVAL. Example: min "256" with max unset gives 256 against 128
		// and fails the check below.
		if (min == null)
			_minV = 128;
		else if (min.equals("0"))
			_minV = 0;
		else if (min.equals("40"))
			_minV = 40;
		else if (min.equals("56"))
			_minV = 56;
		else if (min.equals("128"))
			_minV = 128;
		else if (min.equals("256"))
			_minV = 256;
		else {
			if (traceEnabled) TuxedoLogger.logTrace(_moduleName,_methodName,"<* return(10) TPException.TPEINVAL");
			throw new TPException(TPException.TPEINVAL, "Invalid Minimum Encryption Strength value.("+min+")");
		}
		
		if (max == null)
			_maxV = 128;
		else if (max.equals("0"))
			_maxV = 0;
		else if (max.equals("40"))
			_maxV = 40;
		else if (max.equals("56"))
			_maxV = 56;
		else if (max.equals("128"))
			_maxV = 128;
		else if (max.equals("256"))
			_maxV = 256;
		else {
			if (traceEnabled) TuxedoLogger.logTrace(_moduleName,_methodName,"<* return(20) TPException.TPEINVAL");
			throw new TPException(TPException.TPEINVAL, "Invalid Maximum Encryption Strength value.("+max+")");
		}

		if (_minV > _maxV) {
			if (traceEnabled) TuxedoLogger.logTrace(_moduleName,_methodName,"<* return(30) TPException.TPEINVAL");
			throw new TPException(TPException.TPEINVAL, "Minimum encryption strength greater than maximum encryption strength.("+min+", "+max+")");
		}

		long ka = bean.getKeepAlive();
		// -1 in the bean means keep-alive is off; any other value, including 0, turns it on for
		// doKeepAlive, getKeepAlive and getKeepAliveWait.
		if (ka != -1) 
			_doKeepAlive = true;
		
		if (traceEnabled) TuxedoLogger.logTrace(_moduleName,_methodName,"< return(40)");
	}

	public void shutdown() {
		final String _methodName = "shutdown";
		boolean traceEnabled = ntrace.isTraceEnabled(16);

		if (traceEnabled) TuxedoLogger.logTrace(_moduleName,_methodName,"> ("+_name+")");
		// Returns early only when the flag is set and the object is also already deactivated;
		// otherwise the steps below run, all inside the write lock.
		if (_shutdown && isObjectDeactivated()) {
			if (traceEnabled) TuxedoLogger.logTrace(_moduleName,_methodName,"< (10)");
			return;
		}

		w.lock();
		_shutdown = true;
		_bean = null;
		removeAllSessionsFromLink();
		deactivateObject();
		w.unlock();
		if (traceEnabled) TuxedoLogger.logTrace(_moduleName,_methodName,"< (20)");
	}

	public String getSessionProfileName() {
		return _name;
	}
	
	public String getSecurity() { 
		return (_shutdown || _bean == null? null : _bean.getSecurity());
	}
	
	public String getConnectionPolicy() { 
		if (_shutdown || _bean == null) 
			return ON_DEMAND;

		// The stored policy is returned as written, while getRetryInterval and getMaxRetries
		// compare it to ON_STARTUP ignoring case.
		String s = _bean.getConnectionPolicy();
		if (s != null)
			return s;

		return ON_DEMAND;
	}

	public String getAclPolicy() { 
		if (_shutdown || _bean == null) 
			return LOCAL;

		String s = _bean.getAclPolicy();
		if (s != null) 
			return s;

		return LOCAL;
	}

	public String getCredentialPolicy() { 
		if (_shutdown || _bean == null) 
			return LOCAL;

		String s = _bean.getCredentialPolicy();
		if (s != null) 
			return s;

		return LOCAL;
	}

	public long getBlockTime() {
		long t;
		if (_shutdown || _bean == null)
			return DFLT_BLOCKTIME;

		if ((t = _bean.getBlockTime()) != -1)
			return t;

		return DFLT_BLOCKTIME;
	}

	public boolean getInteroperate() {
		return (_shutdown || _bean == null? false : _bean.getInteroperate());
	}

	public long getRetryInterval() {
		if (_shutdown || _bean == null) 
			return -1;

		// Retries apply only to the ON_STARTUP policy; for any other or unset policy, or after
		// shutdown, the result is -1. Example: ON_STARTUP with the bean at -1 gives 60.
		String p = _bean.getConnectionPolicy();
		if (p != null && p.equalsIgnoreCase(ON_STARTUP)) {
			long r = _bean.getRetryInterval();
			if (r == -1)
				r = DFLT_RETRYINTERVAL;					
			return r;
		}
		return -1;
	}
	
	public long getMaxRetries() {
		if (_shutdown || _bean == null) 
			return -1;

		String p = _bean.getConnectionPolicy();
		if (p != null && p.equalsIgnoreCase(ON_STARTUP)) {
			// Same rule as getRetryInterval, except that -1 in the bean becomes Integer.MAX_VALUE.
			long r = _bean.getMaxRetries();
			if (r == -1)
				r = DFLT_MAXRETRIES;
			return r;
		}
		return -1;

	}

	public int getCompressionLimit() {
		if (_shutdown || _bean == null) 
			return DFLT_CMPLIMIT;

		int i = _bean.getCmpLimit();
		if (i != -1)
			return i;

		return DFLT_CMPLIMIT;	//default: no compression
	}

	/**
	 * Parsed once in the constructor, so these still return the configured values after shutdown.
	 */
	public int getMinEncryptBits() {
		return _minV; 
	}
	
	public int getMaxEncryptBits() {
		return _maxV;
	}

	public boolean doKeepAlive() {
		return (_shutdown || _bean == null? false : _doKeepAlive);
	}
	
	public long getKeepAlive() {
		// Reads the bean again rather than caching the value, and returns -1 whenever keep-alive
		// was off at construction.
		if (_shutdown || _bean == null || !_doKeepAlive)
			return -1;

		long s = _bean.getKeepAlive();
		if (s != -1) 
			return s;

		return -1;
	}
	
	public long getKeepAliveWait() {
		if (_shutdown || _bean == null || !_doKeepAlive)
			return -1;

		long s = _bean.getKeepAliveWait();
		if (s != -1) 
			return s;

		// With keep-alive on and no wait configured, the wait is 60.
		return DFLT_KEEPALIVEWAIT;
	}
	
	@Override
	public void setFactoryName(String name) {
			_factory_name = name;
			// Unlike DMRemoteAccessPoint there is no id, so only the name gets an internal form; a
			// null factory name keeps the plain name.
			if (name != null) {
				_i_name = ConfigurationManager.getInternalName(_name, _factory_name);
			}
			else 
				_i_name = _name;
	}
	
	public String getInternalName() {
		return _i_name;
	}
}
