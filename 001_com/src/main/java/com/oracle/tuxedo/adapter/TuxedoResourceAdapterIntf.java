/*
 * Declares the getter and setter pairs for settings shared by both adapter classes, which each
 * implement it, so the shared settings can be read through either adapter; the key file name and
 * other class-specific settings stay outside it.
 */
package com.oracle.tuxedo.adapter;

/**
 * The configuration properties common to the Tuxedo resource adapter classes.
 */
public interface TuxedoResourceAdapterIntf 
{
	public void setTraceLevel(String level);
	public String getTraceLevel();
	public void setXaAffinity(String xa);
	public String getXaAffinity();
	
    /**
     * Both implementations start every debug flag at false and store whatever the setter is given,
     * null included.
     */
    public void setDebugAdapter(Boolean dbg);
	public Boolean getDebugAdapter();
	public void setDebugJatmi(Boolean dbg);
	public Boolean getDebugJatmi();
    public void setDebugConfig(Boolean dbg);   
	public Boolean getDebugConfig();
    public void setDebugPdu(Boolean dbg);       
	public Boolean getDebugPdu();
    public void setDumpData(Boolean dbg);  
	public Boolean getDumpData();
    public void setDebugNet(Boolean dbg);       
	public Boolean getDebugNet();
    public void setDebugBuffer(Boolean dbg); 
	public Boolean getDebugBuffer();
    public void setDebugSec(Boolean dbg);  
	public Boolean getDebugSec();
    public void setDebugXa(Boolean dbg);   
	public Boolean getDebugXa();
    public void setDebugSession(Boolean dbg); 
	public Boolean getDebugSession();
    public void setDebugRouting(Boolean dbg); 
	public Boolean getDebugRouting();
	public void setDebugPerf(Boolean dbg);
	public Boolean getDebugPerf();
	/**
	 * Both implementations default this to true, auto-transactions to false and the timeout to -1.
	 * One stores these defaults up front, so a null set is returned as null; the other substitutes
	 * them in its getters whenever the field is null.
	 */
	public void setThrowFailureReplyException(Boolean type);
	public Boolean getThrowFailureReplyException();
	public void setAppManagedLocalTxTimeout(Integer val);
	public Integer getAppManagedLocalTxTimeout();
	public void setAutoTran(Boolean val);
	public Boolean getAutoTran();

}
