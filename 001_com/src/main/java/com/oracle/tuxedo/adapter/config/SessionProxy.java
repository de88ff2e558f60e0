package com.oracle.tuxedo.adapter.config;

import com.bea.core.jatmi.config.TuxedoConnectorRAP;

/**
 * Presents one DMSession as a TuxedoConnectorRAP under an access point name. Only that name can be
 * set. Every other setter discards its value, and its getter returns null, false or 0.
 */
public class SessionProxy implements TuxedoConnectorRAP
{
	private String _name;
	private DMSession _session;

	/**
	 * public constructor
	 * 
	 * @param session
	 *            - input, the session proxied
	 * @param name
	 *            - input, the access point name
	 */
	public SessionProxy(DMSession session, String name)
	{
		// The session is not checked for null here, so getSessionName throws a
		// NullPointerException later if none was given.
		_name = name;
		_session = session;
	}

	// ///////////////////////
	// implementing TuxedoConnectorRAP

	/*
	 * public sets the access point name
	 * 
	 * @param name - input, the access point name
	 * 
	 * @see
	 * com.bea.core.jatmi.config.TuxedoConnectorRAP#setAccessPoint(java.lang.
	 * String)
	 */
	@Override
	public void setAccessPoint(String name)
	{
		_name = name;
	}

	/*
	 * public get the access point name
	 * 
	 * @return the access point name
	 * 
	 * @see com.bea.core.jatmi.config.TuxedoConnectorRAP#getAccessPoint()
	 */
	@Override
	public String getAccessPoint()
	{
		return _name;
	}

	/*
	 * not supported by the proxy, ignored
	 * 
	 * @see
	 * com.bea.core.jatmi.config.TuxedoConnectorRAP#setAccessPointId(java.lang
	 * .String)
	 */
	@Override
	public void setAccessPointId(String id)
	{
		// The value is discarded, so getAccessPointId still returns null afterwards.
		return;
	}

	/*
	 * not supported by the proxy
	 * 
	 * @return null
	 * 
	 * @see com.bea.core.jatmi.config.TuxedoConnectorRAP#getAccessPointId()
	 */
	@Override
	public String getAccessPointId()
	{
		return null;
	}

	/*
	 * not supported by the proxy, ignored
	 * 
	 * @see
	 * com.bea.core.jatmi.config.TuxedoConnectorRAP#setNetworkAddr(java.lang
	 * .String[])
	 */
	@Override
	public void setNetworkAddr(String[] addr)
	{
		return;
	}

	/*
	 * not supported by the proxy
	 * 
	 * @return null
	 * 
	 * @see com.bea.core.jatmi.config.TuxedoConnectorRAP#getNetworkAddr()
	 */
	@Override
	public String[] getNetworkAddr()
	{
		return null;
	}

	/*
	 * not supported by the proxy, ignored
	 * 
	 * @see
	 * com.bea.core.jatmi.config.TuxedoConnectorRAP#setTpUsrFile(java.lang.
	 * String)
	 */
	@Override
	public void setTpUsrFile(String tpUsrFile)
	{
		return;
	}

	/*
	 * not supported by the proxy
	 * 
	 * @return null
	 * 
	 * @see com.bea.core.jatmi.config.TuxedoConnectorRAP#getTpUsrFile()
	 */
	@Override
	public String getTpUsrFile()
	{
		return null;
	}

	/*
	 * not supported by the proxy, ignored
	 * 
	 * @see
	 * com.bea.core.jatmi.config.TuxedoConnectorRAP#setAppKey(java.lang.String)
	 */
	@Override
	public void setAppKey(String appKey)
	{
		return;
	}

	/*
	 * not supported by the proxy
	 * 
	 * @return null
	 * 
	 * @see com.bea.core.jatmi.config.TuxedoConnectorRAP#getAppKey()
	 */
	@Override
	public String getAppKey()
	{
		return null;
	}

	/*
	 * not supported by the proxy, ignored
	 * 
	 * @see
	 * com.bea.core.jatmi.config.TuxedoConnectorRAP#setAllowAnonymous(boolean)
	 */
	@Override
	public void setAllowAnonymous(boolean perm)
	{
		return;
	}

	/*
	 * not supported by the proxy
	 * 
	 * @return false
	 * 
	 * @see com.bea.core.jatmi.config.TuxedoConnectorRAP#isAllowAnonymous()
	 */
	@Override
	public boolean isAllowAnonymous()
	{
		return false;
	}

	/*
	 * not supported by the proxy, ignored
	 * 
	 * @see
	 * com.bea.core.jatmi.config.TuxedoConnectorRAP#setDefaultAppKey(int)
	 */
	@Override
	public void setDefaultAppKey(int value)
	{
		return;
	}

	/*
	 * not supported by the proxy
	 * 
	 * @return 0
	 * 
	 * @see com.bea.core.jatmi.config.TuxedoConnectorRAP#getDefaultAppKey()
	 */
	@Override
	public int getDefaultAppKey()
	{
		return 0;
	}

	/*
	 * not supported by the proxy, ignored
	 * 
	 * @see
	 * com.bea.core.jatmi.config.TuxedoConnectorRAP#setCustomAppKeyClass(java
	 * .lang.String)
	 */
	@Override
	public void setCustomAppKeyClass(String className)
	{
		return;
	}

	/*
	 * not supported by the proxy
	 * 
	 * @return null
	 * 
	 * @see com.bea.core.jatmi.config.TuxedoConnectorRAP#getCustomAppKeyClass()
	 */
	@Override
	public String getCustomAppKeyClass()
	{
		return null;
	}

	/*
	 * not supported by the proxy, ignored
	 * 
	 * @see
	 * com.bea.core.jatmi.config.TuxedoConnectorRAP#setCustomAppKeyClassParam
	 * (java.lang.String)
	 */
	public void setCustomAppKeyClassParam(String param)
	{
		return;
	}

	/*
	 * not supported by the proxy
	 * 
	 * @return null
	 * 
	 * @see
	 * com.bea.core.jatmi.config.TuxedoConnectorRAP#getCustomAppKeyClassParam()
	 */
	public String getCustomAppKeyClassParam()
	{
		return null;
	}

	/**
	 * get the proxied access point name
	 * 
	 * @return the proxied access point name
	 */
	public String getAccessPointName()
	{
		// Returns the same field as getAccessPoint, so setAccessPoint also changes this value.
		return _name;
	}

	/**
	 * get the session name
	 * 
	 * @return the session name
	 */
	public String getSessionName()
	{
		// Throws NullPointerException if the proxy was built with a null session.
		return _session.getSessionName();
	}

	/**
	 * get the session
	 * 
	 * @return the session
	 */
	public DMSession getSession()
	{
		return _session;
	}

}
