/*
 * Holds the settings of one remote access point as plain properties, read by DMRemoteAccessPoint,
 * which returns its own defaults once it has shut down. Setters store their arguments as given,
 * with no checks.
 */
package com.oracle.tuxedo.adapter.config;

/**
 * A JavaBean that maps to the Remote Access Point configuration element of 
 * a domain configuration with XML format.
 */

public class DMRemoteAccessPointBean {

	private String accessPointName 	= null;
	private String accessPointId 	= null;
	private String[] networkAddress = null;
	private String tpusrFile = null;
	private boolean allowAnonymous = false;
	/**
	 * -1 marks that no default application key is set; DMRemoteAccessPoint returns the same value
	 * after shutdown.
	 */
	private int defaultAppKey = -1;
	/**
	 * A non-null class name is what makes DMRemoteAccessPoint.isCustomApplicationKey return true;
	 * the parameter string is only stored and returned here.
	 */
	private String appKeyClass = null;
	private String appKeyClassParam = null;
	
	public DMRemoteAccessPointBean() { }

	public void setAccessPointName(String name) {
		this.accessPointName = name;
	}

	public String getAccessPointName() {
		return this.accessPointName;
	}

	public void setAccessPointId(String id) {
		this.accessPointId = id;
	}

	public String getAccessPointId() {
		return this.accessPointId;
	}

	public void setNetworkAddress(String[] addr) {
		this.networkAddress = addr;
	}

	public String[] getNetworkAddress() {
		return this.networkAddress;
	}
	
	public void setTpusrFile(String addr) {
		this.tpusrFile = addr;
	}

	public String getTpusrFile() {
		return this.tpusrFile;
	}

	public void setAllowAnonymous(boolean allow) {
		this.allowAnonymous = allow;
	}

	public boolean getAllowAnonymous() {
		return this.allowAnonymous;
	}


	public void setDefaultAppKey(int dak) {
		this.defaultAppKey = dak;
	}

	public int getDefaultAppKey() {
		return this.defaultAppKey;
	}
	
	public void setAppKeyClass(String clsname) {
		this.appKeyClass = clsname;
	}
	
	public String getAppKeyClass() {
		return this.appKeyClass;
	}
	
	public void setAppKeyClassParam(String param) {
		this.appKeyClassParam = param;
	}
	
	public String getAppKeyClassParam() {
		return this.appKeyClassParam;
	}
}
