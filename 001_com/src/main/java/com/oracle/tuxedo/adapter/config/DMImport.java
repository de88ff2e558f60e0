/*
 * Builds an imported-service object from its bean. init copies the name, session list, autotran
 * flag and transaction timeout, then derives the internal name. It registers with the service
 * manager to get a route group and moves the object from NEW through PREPARED to ACTIVATED.
 * shutdown clears the session list, bean and route group under the write lock and then
 * deactivates. After that, getResourceName returns null.
 */
package com.oracle.tuxedo.adapter.config;

import com.oracle.tuxedo.adapter.ConfigurationManager;
import com.oracle.tuxedo.adapter.ServiceManager;
import com.oracle.tuxedo.adapter.TuxedoAdapterSupervisor;

import weblogic.wtc.jatmi.TPException;

public class DMImport extends SessionLink
{
	// Load Balancing Algorithms
	public static final String LBA_RANDOM = "RANDOM";
	public static final String LBA_RR = "RoundRobin";
	/**
	 * getLoadFactor returns this value of 1 for every import.
	 */
	private static final long DFLT_LOAD_FACTOR = 1;
	
	private String _name;
	private DMImportBean _bean;

	// a list of session names that the Imported service will
	// flow through ...
	private String[] _sessions;

	private RouteGroup _rtg;
	
	private boolean _shutdown = false;
	private int _autotran = -1;
	private int _trantime;
	private String _i_name;

	
	public DMImport(DMImportBean bean, String factory) throws TPException
	{
		super(bean.getResourceName(), OBJ_TY_IMPORT);

		init(bean, factory);

		return;
	}
	
	public DMImport(DMImportBean bean) throws TPException
	{
		super(bean.getResourceName(), OBJ_TY_IMPORT);

		init(bean, null);

		return;
	}
	
	public void init(DMImportBean bean, String factory) throws TPException
	{
		_name = bean.getResourceName();

		// Get session name list
		_sessions = bean.getSessionName();

		_bean = bean;

		_trantime = bean.getTrantime();
		// A timeout of -1, which a bean holds when it was never set, is replaced by the
		// supervisor's transaction timeout; any other value, including 0, is kept.
		if (_trantime == -1)
			_trantime = TuxedoAdapterSupervisor.getTransactionTimeout();
		
		_autotran = bean.getAutotran();

		// A null or empty factory makes the internal name the resource name; otherwise
		// setFactoryName derives it and also records the factory.
		if ( factory == null || factory.length() == 0)
			_i_name = _name;
		else
			setFactoryName(factory);

		// Registration runs while the object is still NEW, before prepareObject and
		// activateObject; the returned route group is kept for getRouteGroup until shutdown clears
		// it.
		_rtg = ServiceManager.registerImportedService(this);

		prepareObject();
		activateObject();		
	}


	public void shutdown()
	{
		// A repeated call returns early, so the fields are cleared and the object deactivated only
		// once.
		if (_shutdown || isObjectDeactivated())
			return;

		w.lock();

		_shutdown = true;

		_sessions = null;

		_bean = null;

		_rtg = null;

		w.unlock();

		// Reclaim resources
		deactivateObject();	

		return;
	}

	public String getResourceName()
	{
		if (_shutdown || isObjectDeactivated())
			return null;

		return _name;
	}

	public String getRemoteName()
	{
		if (_shutdown || ( isObjectDeactivated() && _bean != null ))
			return null;

		String s = _bean.getRemoteName();
		// A null or empty remote name falls back to the resource name.
		return (s == null || s.length() == 0) ? _name : s;
	}

	public String getLoadBalancing()
	{
		if (_shutdown || ( isObjectDeactivated() && _bean != null ))
			return null;

		return _bean.getLoadBalancing();
	}

	public String[] getSessionName()
	{
		return _sessions;
	}

	public RouteGroup getRouteGroup()
	{
		return _rtg;
	}

	public long getLoadFactor()
	{
		
		return DFLT_LOAD_FACTOR;
	}
	
	public int getAutotran()
	{
		return _autotran;
	}
	
	public int getTrantime()
	{
		return _trantime;
	}

	public void setFactoryName(String name)
	{
		_factory_name = name;
	
		if ( name != null )
			_i_name = ConfigurationManager.getInternalName(_name, _factory_name);
		else
			_i_name = _name;
	}

	public String getInternalName()
	{
		return _i_name;
	}
}
