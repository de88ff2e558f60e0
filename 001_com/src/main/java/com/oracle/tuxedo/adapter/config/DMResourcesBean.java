/*
 * Holds the adapter-wide resource settings as plain properties that DMResources reads: class name
 * lists for 16- and 32-bit field tables and views, an encrypted application password, a tpusr
 * file, and multibyte encoding settings. Setters store their arguments as given, and arrays are
 * kept by reference.
 */
package com.oracle.tuxedo.adapter.config;

/**
 * A JavaBean that has tuxedoadapterlib related configuration elements  
 * 
 */
public class DMResourcesBean {
	/**
	 * Class name lists; DMResources turns the field table lists into FldTbl arrays and hands the
	 * view lists to ConfigUtils.setViewTables.
	 */
	private String[] fieldTable16Classes 		= null;
	private String[] fieldTable32Classes 		= null;
	private String[] viewFile16Classes 			= null;
	private String[] viewFile32Classes 			= null;
	
	/**
	 * Ciphertext only; DMResources.getApplicationPassword decrypts it with the supervisor's
	 * encryption service and yields null if that fails.
	 */
	private String applicationPasswordEncrypted = null;
	
	private String tpusrFile					= null;

	private String remoteMBEncoding				= null;
	private String mbEncodingMapFile			= null;


	

	public DMResourcesBean() { }

	public void  setFieldTable16Classes(String[] f16c ) {
		this.fieldTable16Classes = f16c;
	}
	
	public String[] getFieldTable16Classes( ) {
		return this.fieldTable16Classes;
	}
	
	public void  setFieldTable32Classes(String[] f32c ) {
		this.fieldTable32Classes = f32c;
	}
	
	public String[] getFieldTable32Classes( ) {
		return this.fieldTable32Classes;
	}
	public void setViewFile16Classes(String[] v16c) {
		this.viewFile16Classes = v16c;
	}
	public String[] getViewFile16Classes( ) {
		return this.viewFile16Classes;
	}
	
	public void setViewFile32Classes(String[] v32c) {
		this.viewFile32Classes = v32c;
	}
	public String[] getViewFile32Classes( ) {
		return this.viewFile32Classes;
	}
	
	public void setApplicationPasswordEncrypted(String pwd) {
		this.applicationPasswordEncrypted = pwd;
	}
	
	public String getApplicationPasswordEncrypted() {
		return this.applicationPasswordEncrypted;
	}
	

	public void setTpusrFile(String mytpusr) {
		this.tpusrFile = mytpusr;
	}
	
	public String getTpusrFile() {
		return this.tpusrFile;
	}
	

	public void setRemoteMBEncoding(String enc) {
		this.remoteMBEncoding = enc;
	}
	
	public String getRemoteMBEncoding() {
		return this.remoteMBEncoding;
	}
	
	public void setMbEncodingMapFile(String file) {
		this.mbEncodingMapFile = file;
	}
	
	public String getMbEncodingMapFile() {
		return this.mbEncodingMapFile;
	}
}
