/*
 * Holds a domain id together with its network addresses; the constructor stores both as passed and
 * the getters return those same references.
 */
package com.oracle.tuxedo.adapter.config;

public final class AccessPointSpec
{
	private String _id = null;
	private String[] _addr = null;
	private static final String _moduleName = "AccessPointSpec";

	public AccessPointSpec(String id, String[] addr)
	{
		_id = id;
		_addr = addr;
	}

	public String getDomainId()
	{
		return _id;
	}

	public String[] getNetworkAddresses()
	{
		return _addr;
	}
}
