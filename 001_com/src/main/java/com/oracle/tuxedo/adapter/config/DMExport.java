/*
 * Wraps an exported-service configuration bean and registers itself with the service manager as
 * soon as it is built. Most getters read straight through to the bean. shutdown unregisters the
 * service, drops the session list and bean under the write lock, then marks the object
 * deactivated. The internal name is set only by setFactoryName.
 */
package com.oracle.tuxedo.adapter.config;

import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.adapter.ConfigurationManager;
import com.oracle.tuxedo.adapter.ServiceManager;

import weblogic.wtc.jatmi.TPException;

public class DMExport extends SessionLink
{
	private String _name;
	private DMExportBean _config;

	// a list of session names that the Exported service will
	// flow through ...
	private String[] _sessions;

	private boolean _shutdown = false;
	private String _i_name = null;
	
	
	public DMExport(DMExportBean config) throws TPException
	{
		super(config.getResourceName(), OBJ_TY_EXPORT);

		_name = config.getResourceName();

		_sessions = config.getSessionName();

		_config = config;

		// Registration happens in the constructor, before any factory name is set, so
		// getInternalName returns null until setFactoryName runs.
		ServiceManager.registerExportedService(this);
	}

	public void shutdown()
	{
		boolean traceEnabled = ntrace.isTraceEnabled(16);
	
		if (traceEnabled)
			ntrace.doTrace("[/Export/shutdown");

		// A repeated call, or a call on an object already deactivated, returns without
		// unregistering again.
		if (_shutdown || isObjectDeactivated())
		{
			if (traceEnabled)
				ntrace.doTrace("]/Import/shutdown/10/return");
			return;
		}


		// Unregister this Exported service from ServiceHandler
		// before starting resource reclaim
		ServiceManager.unregisterExportedService(this);

		// deactivateObject is called after the unlock and takes the write lock on its own.
		w.lock();

		_shutdown = true;

		_sessions = null;

		_config = null;

		w.unlock();

		// Reclaim resources
		deactivateObject();
		
		if (traceEnabled)
			ntrace.doTrace("]/Export/shutdown/20/return");

		return;
	}

	public String getResourceName()
	{
		return _name;
	}

	public String getRemoteName()
	{
		String s = _config.getRemoteName();
		// A null or empty remote name falls back to the resource name, e.g. remote "" with
		// resource "SVC" gives "SVC".
		if (s == null || s.length() == 0)
			return _config.getResourceName();
		return s;
	}

	public String[] getSessionName()
	{
		return _config.getSessionName();
	}

	public String getType()
	{
		return _config.getType();
	}

	public String getSource()
	{
		return _config.getSource();
	}
	
	public String getSourceLocation()
	{
		return _config.getSourceLocation();
	}

	public void setFactoryName(String f)
	{
		_factory_name = f;
		
		// With a factory, the internal name is derived from the resource and factory names; with a
		// null factory it is the plain resource name.
		if ( f != null )
			_i_name = ConfigurationManager.getInternalName(_name, _factory_name);
		else
			_i_name = _name;
	}

	public String getInternalName()
	{
		return _i_name;
	}
}
