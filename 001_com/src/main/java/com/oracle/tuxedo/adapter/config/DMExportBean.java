/*
 * Holds one exported service's settings: resource name, optional remote name, session names, type,
 * source and source location. Setters store values as passed with no checks, and every field stays
 * null until it is set.
 */
package com.oracle.tuxedo.adapter.config;

public class DMExportBean
{
	private String resourceName = null;
	private String remoteName = null;
	private String[] sessionName = null;
	private String type = null;
	private String source = null;
	private String sourceLocation = null;

	public DMExportBean()
	{
		super();
	}

	public void setResourceName(String name)
	{
		this.resourceName = name;
	}

	public String getResourceName()
	{
		return this.resourceName;
	}

	public void setSessionName(String[] nameList)
	{
		// The array is kept by reference, so later changes the caller makes to it show through
		// getSessionName.
		this.sessionName = nameList;
	}

	public String[] getSessionName()
	{
		return this.sessionName;
	}

	public void setRemoteName(String rname)
	{
		this.remoteName = rname;
	}

	public String getRemoteName()
	{
		return this.remoteName;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getType()
	{
		return this.type;
	}

	public void setSource(String src)
	{
		this.source = src;
	}

	public String getSource()
	{
		return this.source;
	}

	public void setSourceLocation(String loc)
	{
		this.sourceLocation = loc;
	}

	public String getSourceLocation()
	{
		return this.sourceLocation;
	}
}
