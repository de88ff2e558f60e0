package com.oracle.tuxedo.adapter.config;

/**
* The Import type
*/
public class DMImportBean
{

	private String resourceName = null;
	private String remoteName = null;
	private String[] sessionName = null;
	private String loadBalancing = null;
	/**
	 * -1 marks autotran and trantime as not set; DMImport replaces an unset trantime with the
	 * supervisor timeout.
	 */
	private int autotran = -1;
	private int trantime = -1;

	/**
	* Resource adapter Import service configuration descriptor
	*/
	public DMImportBean()
	{
		super();
	}

	/**
	* To set Import Resource name
	*/
	public void setResourceName(String name)
	{
		this.resourceName = name;
	}

	/**
	* To return Import Resource name
	*/
	public String getResourceName()
	{
		return this.resourceName;
	}

	/**
	* To set Session List, a list of session names that the Imported
	* service will flow through.
	*/
	public void setSessionName(String[] nameList)
	{
		this.sessionName = nameList;
	}


	/**
	* To return Session List, a list of session names that the Imported
	* service will flow through.
	*/
	public String[] getSessionName()
	{
		return this.sessionName;
	}

	/**
	* To set the name of the remote service requested.
	*/
	public void setRemoteName(String rname)
	{
		this.remoteName = rname;
	}

	/**
	* To return the name of the remote service requested.
	*/
	public String getRemoteName()
	{
		return this.remoteName;
	}

	/**
	* To set the mechanism by which the local system is to decide which
	* route to use if there is more than one connection to the system.
	*/
	public void setLoadBalancing(String lb)
	{
		// Stored as given; DMImport names RANDOM and RoundRobin, but nothing here checks the
		// value.
		this.loadBalancing = lb;
	}

	/**
	* To return the mechanism by which the local system is to decide which
	* route to use if there is more than one connection to the system.
	*/
	public String getLoadBalancing()
	{
		return this.loadBalancing;
	}

	/**
	* To set flag indicating what to do if there is no
	* transaction (no XID) passed with the service messages.
	* 
	* Valid value: -1 (undefined), 0 (no), 1 (yes)
	*/
	public void setAutotran(int v)
	{
		// Any other value is stored as -1 (undefined); for example 2 becomes -1, so getAutotran
		// returns only -1, 0 or 1.
		if (v != 1 && v != 0 && v != -1)
			v = -1;
		this.autotran = v;
	}

	/**
	* To return flag indicating what to do if there is no
	* transaction (no XID) passed with the service messages.
	*/
	public int getAutotran()
	{
		return this.autotran;
	}

	/**
	* To set transaction timeout.
	*/
	public void setTrantime(int v)
	{
		// No range check: only -1 is treated as unset, so 0 or other negatives are kept as given.
		this.trantime = v;
	}

	/**
	* To return transaction timeout.
	*/
	public int getTrantime()
	{
		return this.trantime;
	}
}
