/*
 * Plain holder for a launcher's name and its major and minor version strings, set through
 * constructors or package-private setters and rendered by toString as comma-separated name=value
 * pairs.
 */
package com.oracle.tuxedo.tjatmi;

public class TuxJLauncherInfo {
	private String name;
	private String majorVersion;
	private String minorVersion;
	
	public TuxJLauncherInfo() {
		;
	}
	
	public TuxJLauncherInfo(String name) {
		this.name = name;
	}
	
	public TuxJLauncherInfo(String name, String majorV, String minorV) {
		this.name         = name;
		this.majorVersion = majorV;
		this.minorVersion = minorV;
	}
	
	void setName(String name) {
		this.name = name;
	}
	void setMajorVersion(String ver) {
		this.majorVersion = ver;
	}
	void setMinorVersion(String ver) {
		this.minorVersion = ver;
	}
	
	String getName() {
		return this.name;
	}
	String getMajorVersion() {
		return this.majorVersion;
	}
	String getMinorVersion() {
		return this.minorVersion;
	}
	
	/**
	 * Unset fields print as the text null, for example "name=x, majorVersion=null,
	 * minorVersion=null".
	 */
	public String toString() {
		StringBuffer sb         = new StringBuffer();
		
		sb.append("name="            + this.name
		        + ", majorVersion="  + this.majorVersion
		        + ", minorVersion="  + this.minorVersion);
		
		return sb.toString();
	}
}
