/*
 * Holds one session's configuration as plain string properties: the session name, the names of its
 * local and remote access points and session profile, and two sets of encrypted local and remote
 * passwords with activation and deactivation times. Setters store values as given; nothing here
 * resolves the names, decrypts the passwords or parses the times.
 */
package com.oracle.tuxedo.adapter.config;

/**
 * A JavaBean that maps to the Session configuration element of 
 * a domain configuration with XML format.
 */

public class DMSessionBean {

	private String sessionName				= null;
	/**
	 * These refer to other elements by name only; the access point beans and the profile carry the
	 * matching name fields.
	 */
	private String localAccessPointName 	= null;
	private String remoteAccessPointName    = null;
	private String profileName				= null;
	/**
	 * Set 1 and set 2 each pair a local and a remote password with their own activation and
	 * deactivation times; the two sets are independent fields, with no ordering or overlap checks
	 * here.
	 */
	private String localPasswordEncrypted_1	= null;
	private String remotePasswordEncrypted_1= null;
	/**
	 * Times stay as unparsed strings; null means the value was not set.
	 */
	private String activationTime_1			= null;
	private String deactivationTime_1		= null;
	private String localPasswordEncrypted_2	= null;
	private String remotePasswordEncrypted_2= null;
	private String activationTime_2			= null;
	private String deactivationTime_2		= null;
	
	public DMSessionBean() { }

	public void setSessionName(String name) {
		this.sessionName = name;
	}
	
	public String getSessionName() {
		return this.sessionName;
	}
	
	public void setLocalAccessPointName(String name) {
		this.localAccessPointName = name;
	}
	
	public String getLocalAccessPointName() {
		return this.localAccessPointName;
	}
	
	public void setRemoteAccessPointName(String name) {
		this.remoteAccessPointName = name;
	}
	
	public String getRemoteAccessPointName() {
		return this.remoteAccessPointName;
	}
	
	public void setProfileName(String name) {
		this.profileName = name;
	}
	
	public String getProfileName() {
		return this.profileName;
	}
		
	public void setLocalPasswordEncrypted_1(String pwd) {
		this.localPasswordEncrypted_1 = pwd;
	}
	
	public String getLocalPasswordEncrypted_1() {
		return this.localPasswordEncrypted_1;
	}
	
	
	public void setRemotePasswordEncrypted_1(String pwd) {
		this.remotePasswordEncrypted_1 = pwd;
	}

	public String getRemotePasswordEncrypted_1() {
		return this.remotePasswordEncrypted_1;
	}
	
	public void setActivationTime_1(String t) {
		this.activationTime_1 = t;
	}
	
	public String getActivationTime_1() {
		return this.activationTime_1;
	}
	
	public void setDeactivationTime_1(String t) {
		this.deactivationTime_1 = t;
	}
	
	public String getDeactivationTime_1() {
		return this.deactivationTime_1;
	}
		
	public void setLocalPasswordEncrypted_2(String pwd) {
		this.localPasswordEncrypted_2 = pwd;
	}
	
	public String getLocalPasswordEncrypted_2() {
		return this.localPasswordEncrypted_2;
	}
	
	
	public void setRemotePasswordEncrypted_2(String pwd) {
		this.remotePasswordEncrypted_2 = pwd;
	}

	public String getRemotePasswordEncrypted_2() {
		return this.remotePasswordEncrypted_2;
	}
	
	public void setActivationTime_2(String t) {
		this.activationTime_2 = t;
	}
	
	public String getActivationTime_2() {
		return this.activationTime_2;
	}
	
	public void setDeactivationTime_2(String t) {
		this.deactivationTime_2 = t;
	}
	
	public String getDeactivationTime_2() {
		return this.deactivationTime_2;
	}
}
