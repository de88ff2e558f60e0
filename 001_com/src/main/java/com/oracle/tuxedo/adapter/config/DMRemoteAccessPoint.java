/*
 * Wraps a remote access point bean as a session link, turning each configured network address into
 * its own end point group and answering host lookups against those groups. The constructor copies
 * the name and id, with the id falling back to the name, and builds the groups. Later accessors
 * read through to the bean until shutdown, which clears the link's sessions under the inherited
 * write lock, drops the bean and deactivates the object. getInternalName and getInternalId return
 * null until setFactoryName has been called.
 */
package com.oracle.tuxedo.adapter.config;

import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.adapter.ConfigurationManager;
import com.oracle.tuxedo.utils.TuxedoLogger;

import weblogic.wtc.jatmi.TPException;

/**
 * A JavaBean that maps to the Remote Access Point configuration element of 
 * a domain configuration with XML format.
 */

public class DMRemoteAccessPoint extends SessionLink {

	private DMRemoteAccessPointBean _bean 	= null;	
	/**
	 * One slot per address entry; a slot stays null when its entry was null or empty, and the
	 * whole array is null when the bean had no addresses.
	 */
	private EndPointGroup	_epgs[]			= null;		
	private EndPointGroup	_active_epg		= null;
	private String	_name = null;
	private String	_id = null;
	
	/**
	 * Volatile, so a value written by shutdown is visible to accessor threads that read it without
	 * taking the lock.
	 */
	private volatile boolean _shutdown = false;

	private String					_i_name	= null;
	private String					_i_id	= null;

	/**
	 * Constructs a DMRemoteAccessPoint using the 
	 * Remote Access Point configuration object. 
	 */
	public DMRemoteAccessPoint(DMRemoteAccessPointBean bean) throws TPException {
		super(bean.getAccessPointName(), OBJ_TY_RAP);
		String[] nwa = bean.getNetworkAddress();
		// With no addresses, _epgs stays null, and isHostConfigured then finds no match.
		if (nwa == null || nwa.length == 0 )
			;	//allow null RAP address.
		else {
			_epgs = createEndPointGroups(nwa);
		}
		_bean = bean;
		_name = bean.getAccessPointName();
		_id = bean.getAccessPointId();
		// Example: a bean with name "A" and no id gives both _name and _id the value "A", which
		// lets setFactoryName reuse one internal name for both.
		if (_id == null)
			_id = _name;
	}

	public void shutdown() {
		if (_shutdown || isObjectDeactivated()) 
			return;

		// Sessions are removed and the bean is cleared while the write lock is held; deactivation
		// runs after the lock is released.
		w.lock();
		removeAllSessionsFromLink();
		_shutdown = true;
		_bean = null;
		w.unlock();

		deactivateObject();
	}

	public void setActiveEndPointGroup(EndPointGroup epg) {
		_active_epg = epg;
	}

	public String getAccessPointName() {
		return _name;
	}
	
	public String getAccessPointId() {
		return _id;
	}

	public String[] getNetworkAddress() {
		// After shutdown _bean is null, so each accessor reads it once and tests it with the flags,
		// returning null, false or -1 instead.
		DMRemoteAccessPointBean b = _bean;
		return (_shutdown || isObjectDeactivated() || b == null? null : b.getNetworkAddress());
	}
	
	public String getTpusrFile() {
		DMRemoteAccessPointBean b = _bean;
		return (_shutdown || isObjectDeactivated() || b == null? null : b.getTpusrFile());
	}

	public boolean getAllowAnonymous() {
		DMRemoteAccessPointBean b = _bean;
		return (_shutdown || isObjectDeactivated() || b == null? false : b.getAllowAnonymous());
	}


	public int getDefaultApplicationKey() {
		DMRemoteAccessPointBean b = _bean;
		return (_shutdown || isObjectDeactivated() || b == null? -1 : b.getDefaultAppKey());
	}
	
	public boolean isCustomApplicationKey() {
		DMRemoteAccessPointBean b = _bean;
		return (_shutdown || isObjectDeactivated() || b == null? false : (b.getAppKeyClass() == null? false : true));
	}
	
	public String getApplicationKeyClass() {
		DMRemoteAccessPointBean b = _bean;
		return (_shutdown || isObjectDeactivated() || b == null? null : b.getAppKeyClass());
	}
	
	public String getApplicationKeyClassParam() {
		DMRemoteAccessPointBean b = _bean;
		return (_shutdown || isObjectDeactivated() || b == null? null : b.getAppKeyClassParam());
	}

	private EndPointGroup[] createEndPointGroups(String[] eps) throws TPException {
		EndPointGroup[] epg = null;

		if (eps == null || eps.length == 0)
			throw new TPException(TPException.TPEINVAL, "Bad RemoteAccessPoint("+_name+") network address entry.");

		// The result keeps the input's length and order, so index i of the groups matches index i
		// of the address list; for {"a", "", "b"}, slot 1 stays null.
		epg = new EndPointGroup[eps.length];

		for (int i = 0; i < eps.length; i++) {
			if (eps[i] == null || eps[i].length() == 0)
				continue;
			String epgs[] = new String[1];
			epgs[0] = eps[i];
			epg[i] = new EndPointGroup(epgs);
		}
		return epg;
	}

	public boolean isHostConfigured(String host, String addr) {
		boolean traceEnabled = ntrace.isTraceEnabled(2);
		if (traceEnabled) TuxedoLogger.logTrace("DMRemoteAccessPoint","isHostConfigured","> RAP = "+_name+"(host = "+host+", addr = "+addr+")");
		// After shutdown, no address is treated as configured.
		if (_shutdown) {
			if (traceEnabled) TuxedoLogger.logTrace("DMRemoteAccessPoint","isHostConfigured","< return(10) false");
			return false;
		}
		
		EndPoint ep = null;
		boolean rc = false;
		// a RAP may have no address, and empty address entries leave null groups
		for (int i = 0; _epgs != null && i < _epgs.length; i++) {
			if (_epgs[i] != null && (ep = _epgs[i].getEndPointByHostName(host, addr)) != null) {
				if (traceEnabled) TuxedoLogger.logDebug("DMRemoteAccessPoint","isHostConfigured","found the end point");
				rc = true;
				break;
			}
		}
		if (traceEnabled) TuxedoLogger.logTrace("DMRemoteAccessPoint","isHostConfigured","< return(20) rc = "+rc);
		return rc;
	}

	public EndPointGroup[] getEndPointGroupsConfigured() {
		return _epgs;
	}
	
	@Override
	public void setFactoryName(String name) {
			_factory_name = name;
			if (name != null) {
				_i_name = ConfigurationManager.getInternalName(_name, _factory_name);
				// When the id equals the name, the id reuses the computed internal name instead of
				// asking ConfigurationManager again.
				if (_name.equals(_id))
					_i_id = _i_name;
				else
					_i_id = ConfigurationManager.getInternalName(_id, _factory_name);
			}
			else {
				// With no factory name, the internal name and id are the plain ones.
				_i_id = _id;
				_i_name = _name;
			}
	}
	
	public String getInternalName() {
		return _i_name;
	}

	public String getInternalId() {
		return _i_id;
	}
}
