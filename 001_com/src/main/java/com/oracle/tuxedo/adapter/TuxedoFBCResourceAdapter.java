package com.oracle.tuxedo.adapter;

import java.io.Serializable;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.transaction.xa.XAResource;

/**
 * Resource adapter registered with the supervisor as the FBC resource adapter.
 * Besides the common adapter settings it carries the FBC specific properties
 * (field table and view classes, tpusr file, MBuffer encoding).
 */


public class TuxedoFBCResourceAdapter implements TuxedoResourceAdapterIntf, ResourceAdapter, Serializable {

	/**
	 * Fixed serial version for this Serializable adapter. Changing it stops instances serialized
	 * under the old value from deserializing.
	 */
	private static final long serialVersionUID = -1234567890123456789L;
	private String traceLevel = null;
	private String xaAffinity = null;
	private String keyFileName = null;  //Name of the security key file
	/**
	 * Debug flags start as false, but each setter stores whatever it is given. Passing null
	 * therefore makes the matching getter return null rather than false, because no default is
	 * applied to these flags.
	 */
	private Boolean debugAdapter = new Boolean(false);
    private Boolean debugJatmi  = new Boolean(false); 
    private Boolean debugConfig = new Boolean(false);   
    private Boolean debugPdu = new Boolean(false);           
    private Boolean dumpData = new Boolean(false);
    private Boolean debugNet = new Boolean(false);       
    private Boolean debugBuffer = new Boolean(false); 
    private Boolean debugSec = new Boolean(false);   
    private Boolean debugXa = new Boolean(false);   
    private Boolean debugSession = new Boolean(false); 
    private Boolean debugRouting = new Boolean(false); 
    private Boolean debugPerf = new Boolean(false); 

	/**
	 * These three start as null so their getters can tell "never set" from a set value and
	 * substitute a default. Passing null to one of their setters brings that default back.
	 */
	private Boolean autoTran = null;
	private Boolean throwFailureReplyException = null;  //to enable(true)/disable(false) the thrown of TuxedoReplyException
	private Integer appManagedLocalTxTimeout = null;    //application managed local tx timeout

	/**
	 * The FBC-specific paths and names have no default. Their getters return null until the
	 * matching setter is called, and each value is stored independently of the others.
	 */
	private String fieldTable16Classes = null;		//Directory path of the FieldTable classes
	private String fieldTable32Classes = null;		//Directory path of the extended FieldTable classes
	private String viewFile16Classes = null;		//Directory path of the ViewRecord classes
	private String viewFile32Classes = null;		//Directory path of the extended ViewRecord classes
	
	private String tpusrFile = null;				//Tuxedo site-specific tpusrFile

	private String remoteMBEncoding = null;         //String encoding scheme for remote mb type
	private String mBEncodingMapFile = null;        //The name of a MB encoding map file
	
	public void start(BootstrapContext ctx) throws ResourceAdapterInternalException
	{
		System.out.println("Tuxedo JCA Adapter is being started...");

		// If no supervisor instance can be obtained, start fails with
		// ResourceAdapterInternalException before anything is registered. The container then sees
		// a failed start.
		TuxedoAdapterSupervisor supervisor = TuxedoAdapterSupervisor.getInstance();
		if (supervisor == null) {
			throw new ResourceAdapterInternalException("Tuxedo JCA Adapter " 
                        + "Unable to instantiate supervisor.");
		}

		// The bootstrap context goes to the supervisor before registration, so it is already
		// present when the supervisor first sees this adapter.
		supervisor.processBootstrapContext(ctx);

		// Registers through the FBC-specific supervisor call, not the one TuxedoResourceAdapter
		// uses. stop must use the matching unregister call.
		supervisor.registerFBCResourceAdapter(this);
		
		System.out.println("Tuxedo JCA Adapter is started");
	}

	public void stop()
	{
		System.out.println("Tuxedo JCA Adapter is being stopped...");
		// Stop never throws. Without a supervisor there is nothing to unregister, and only the
		// progress messages are printed.
		TuxedoAdapterSupervisor supervisor = TuxedoAdapterSupervisor.getInstance();
		if (supervisor != null) {
			System.out.println("Tuxedo JCA Adapter is being unregistered..");
            supervisor.unregisterFBCResourceAdapter(this);
		}

        System.out.println("Tuxedo JCA Adapter stop completed");
	}

	/**
	 * Inbound endpoints are not handled here. Activation returns without throwing or recording the
	 * factory, and deactivation likewise does nothing.
	 */
	public void endpointActivation(MessageEndpointFactory epFactory, ActivationSpec spec) 
	        throws ResourceException
	{
	}

	public void endpointDeactivation(MessageEndpointFactory epFactory, ActivationSpec spec)
	{
	}

	/**
	 * Returns null, not an empty array, so a caller asking for XA resources has to handle null.
	 */
	public XAResource[] getXAResources(ActivationSpec[] specs) throws ResourceException 
	{
		return null;
	}

	/**
	 * Override Object.equals method to return true for all TuxedoFBCResourceAdapter
	 * objects.
	 *  
	 * @param obj Any object
	 * @return true if obj is a TuxedoFBCResourceAdapter, false otherwise
	 */
	public boolean equals(Object obj) {
		// Any two instances compare equal whatever their property values. Only null and objects of
		// other classes give false, including a TuxedoResourceAdapter.
		if ((obj != null) && (obj instanceof TuxedoFBCResourceAdapter))
		{
		    return true;
		}
		else
		{
		    return false;
		}
	}
	
	/**
	 * Returns the same hash code for all TuxedoFBCResourceAdapter objects, consistent with equals.
	 *
	 * @return the hash code shared by all TuxedoFBCResourceAdapter objects
	 */
	public int hashCode() {
		return TuxedoFBCResourceAdapter.class.getName().hashCode();
	}

	// -- Start of ResourceAdapter Implementation --
	
	/**
	 * Sets the trace level of the Tuxedo resource adapter.
	 * 
	 * @param level String representing the trace level.
	 */
	 public void setTraceLevel(String level) {
	 	traceLevel = level;
	 }

	/**
	 * Gets the tuxedo adapter trace level.
	 * 
	 * @return a string representing the trace level of the resource adapter
	 */
	 public String getTraceLevel() {
	 	return traceLevel;
	 }

    /**
     * Sets the cross transactional affinity used by the Tuxedo JCA Adapter.
     *
     * @param xa String representing the cross transactional affinity.
     */
	 public void setXaAffinity(String xa) {
		xaAffinity = xa;
	 }

    /**
     * Gets the tuxedo adapter cross transaction affinity.
     *
     * @return a string describing the resource adapters current state of
     *		   cross transactional affinity.
     */
	 public String getXaAffinity() {
        return xaAffinity;
	 }

	public void setKeyFileName(String fname) {
		keyFileName = fname;
	}
	
	public String getKeyFileName() {
		return keyFileName;
	}

    /**
     * Turns the JATMI ADAPTER debugging on or off.
	 * 
	 * @param dbg true to turn on the JATMI ADAPTER debugging, false to turn off. 
	 *          (Default is false).
	 * 
	 */
	public void setDebugAdapter(Boolean dbg) { debugAdapter = dbg; }
	public Boolean getDebugAdapter() { return debugAdapter; }
    
	/**
	 * Turns the JATMI debugging on or off.
	 * 
	 * @param dbg true to turn on the JATMI debugging, false to turn off. (Default is false).
	 * 
	 */
	public void setDebugJatmi(Boolean dbg) { debugJatmi = dbg; }
	public Boolean getDebugJatmi() { return debugJatmi; }

	/**
	 * Turns the Configuration related JATMI debugging on or off.
	 * 
	 * @param dbg true to turn on the Configuration related JATMI debugging, false to turn off. 
	 *          (Default is false).
	 * 
	 */
	public void setDebugConfig(Boolean dbg) { debugConfig = dbg; }
	public Boolean getDebugConfig() { return debugConfig; }
	
	/**
	 * Turns the PDU processing JATMI debugging on or off.
	 * 
	 * @param dbg true to turn on PDU processing JATMI debugging, false to turn off. 
	 *          (Default is false).
	 * 
	 */
	public void setDebugPdu(Boolean dbg) { debugPdu = dbg; }
	public Boolean getDebugPdu() { return debugPdu; }
	
	/**
	 * Turns the dumping of data on or off.
	 * 
	 * @param dbg true to turn on data dumping, false to turn off. 
	 *          (Default is false).
	 * 
	 */
	public void setDumpData(Boolean dbg) { dumpData = dbg; }
	public Boolean getDumpData() { return dumpData; }
	
    /**
     * Turns the network related JATMI debugging on or off.
	 * 
	 * @param dbg true to turn on network debugging, false to turn off. 
	 *          (Default is false).
	 * 
	 */
	public void setDebugNet(Boolean dbg) { debugNet = dbg; }
	public Boolean getDebugNet() { return debugNet; }

	/**
	 * Turns the Security related JATMI debugging on or off.
	 * 
	 * @param dbg true to turn on the Security related JATMI debugging, false to turn off. 
	 *          (Default is false).
	 * 
	 */
	public void setDebugSec(Boolean dbg) { debugSec = dbg; }
	public Boolean getDebugSec() { return debugSec; }

    /**
     * Turns the XA related JATMI debugging on or off.
	 * 
	 * @param dbg true to turn on the XA related JATMI debugging, false to turn off. 
	 *          (Default is false).
	 * 
	 */
	public void setDebugXa(Boolean dbg) { debugXa = dbg; }
	public Boolean getDebugXa() { return debugXa; }

    /**
     * Turns the Buffer related JATMI debugging on or off.
	 * 
	 * @param dbg true to turn on the Buffer related JATMI debugging, false to turn off. 
	 *          (Default is false).
	 * 
	 */
	public void setDebugBuffer(Boolean dbg) { debugBuffer = dbg; }
	public Boolean getDebugBuffer() { return debugBuffer; }

    /**
     * Turns the Session related JATMI debugging on or off.
	 * 
	 * @param dbg true to turn on the Session related JATMI debugging, false to turn off. 
	 *          (Default is false).
	 * 
	 */
	public void setDebugSession(Boolean dbg) { debugSession = dbg; }
	public Boolean getDebugSession() { return debugSession; }

    /**
     * Turns the Routing related JATMI debugging on or off.
	 * 
	 * @param dbg true to turn on the Routing related JATMI debugging, false to turn off. 
	 *          (Default is false).
	 * 
	 */
	public void setDebugRouting(Boolean dbg) { debugRouting = dbg; }
	public Boolean getDebugRouting() { return debugRouting; }

    /**
     * Turns the performance related debugging on or off.
	 * 
	 * @param dbg true to turn on performance debugging, false to turn off. 
	 *          (Default is false).
	 * 
	 */
	public void setDebugPerf(Boolean dbg) { debugPerf = dbg; }
	public Boolean getDebugPerf() { return debugPerf; }

	/**
	 * Sets the conditional thrown of TuxedoReplyException by the Tuxedo Resource Adapter
	 * 
	 * @param type this boolean indicates the conditional thrown
	 *        of TuxedoReplyException when a FAIL flag is returned from the tuxedo server.
	 *        Set this flag to True to enable thrown of TuxedoReplyException
	 *                False to disable thrown of TuxedoReplyException
	 */
    public void setThrowFailureReplyException(Boolean type)
    {
        throwFailureReplyException = type;
    }
    
	/**
	 * Gets the conditional thrown of TuxedoReplyException by the Tuxedo Resource Adapter
	 * 
	 * @return a boolean indicates the conditional thrown of TuxedoReplyException when 
	 *         a FAIL flag is returned from the tuxedo server.
	 *         True to denote the thrown of TuxedoReplyException when FAIL flag is returned
	 *         False to disable the thrown of TuxedoReplyException
	 */
    public Boolean getThrowFailureReplyException()
    {
        // Null here means never set, or reset by passing null. With the default substituted,
        // callers always get a non-null value.
        if (throwFailureReplyException == null)
        {
            return new Boolean(true); //default is True
        }
		return throwFailureReplyException;
    }

	/**
	 * Sets the Application managed local transaction timeout by the Tuxedo Resource Adapter
	 * 
	 * @param val this integer value indicates the application managed local transaction timeout
	 */
    public void setAppManagedLocalTxTimeout(Integer val)
    {
        appManagedLocalTxTimeout = val;
    }
    
	/**
	 * Gets the application managed local transaction timeout by the Tuxedo Resource Adapter
	 * 
	 * @return int application managed local transaction timeout (negative indicates not set).
	 */
    public Integer getAppManagedLocalTxTimeout()
    {
        // Same null handling as above. A negative value that was set explicitly is returned as is,
        // and by the contract above it also reads as not set.
        if (appManagedLocalTxTimeout == null)
        {
            return new Integer(-1); //default is negative
        }
		return appManagedLocalTxTimeout;
    }
    
    /**
     * The 16 and 32 field table and view class paths are separate properties. Setting one never
     * fills in or overrides another.
     */
    public void setFieldTable16Classes(String path) { fieldTable16Classes = path; }
    public String getFieldTable16Classes() { return fieldTable16Classes; }
    
    public void setFieldTable32Classes(String path) { fieldTable32Classes = path; }
    public String getFieldTable32Classes() { return fieldTable32Classes; }
    
    public void setViewFile16Classes(String path) { viewFile16Classes = path; }
    public String getViewFile16Classes() { return viewFile16Classes; }
    
    public void setViewFile32Classes(String path) { viewFile32Classes = path; }
    public String getViewFile32Classes() { return viewFile32Classes; }
    
	/**
	 * Sets the name of a Tuxedo site-specific tpusrFile.
	 * 
	 * @param path String representing the Tuxedo site-specific tpusrfile.
	 */
	public void setTpusrFile(String path) { tpusrFile = path; }
	/**
	 * Stored as given, with no check for null or an empty name.
	 */
	public String getTpusrFile() { return tpusrFile; }

	/**
	 * Sets the name of a string encoding scheme used to encode remote mb (MBuffer encoding).
	 * 
	 * @param name String representing the remote mb encoding name.
	 */
	public void setRemoteMBEncoding(String name) { remoteMBEncoding = name; }
	public String getRemoteMBEncoding() { return remoteMBEncoding; }

	/**
	 * Sets the name of MBuffer encoding map file.
	 * 
	 * @param fname String representing the MBuffer encoding map file name.
	 */
	public void setMBEncodingMapFile(String fname) { mBEncodingMapFile = fname; }
	public String getMBEncodingMapFile() { return mBEncodingMapFile; }

	//autoTran Flag indicates if application managed auto local transaction is enabled or not
    public void setAutoTran(Boolean val)
    {
        autoTran = val;
    }
    
	/**
	 * Gets the autoTran
	 * 
	 * @return autoTran flag value
	 */
    public Boolean getAutoTran()
    {
        // Null, whether never set or reset by passing null, reads as disabled, so callers never
        // receive null from this getter.
        if (autoTran == null)
        {
            return new Boolean(false); //default is false
        }
		return autoTran;
    }
    
}
