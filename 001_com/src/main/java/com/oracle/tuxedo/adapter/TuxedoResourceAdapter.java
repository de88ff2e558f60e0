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
 * The resource adapter that starts and stops the Tuxedo JCA Adapter module.
 */
public class TuxedoResourceAdapter implements TuxedoResourceAdapterIntf, ResourceAdapter, Serializable {

	/**
	 * Fixed serial version. Changing it breaks deserialization of previously serialized instances.
	 */
	private static final long serialVersionUID = -6427570805762043258L;
	private String traceLevel = null;
	private String xaAffinity = null;
	private String keyFileName = null;  //Name of the security key file
	/**
	 * dmconfig belongs only to this class. It is not part of TuxedoResourceAdapterIntf and has no
	 * counterpart in the FBC adapter.
	 */
	private String dmconfig = null;  //Name of the local or Domain config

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
	 * Unlike the FBC adapter, defaults live in the fields themselves. The getters return exactly
	 * what was last stored, including null if a setter was given null.
	 */
	private Boolean autoTran = new Boolean(false);
	private Boolean throwFailureReplyException = new Boolean(true);  
	private Integer appManagedLocalTxTimeout = new Integer(-1);    //application managed local tx timeout

	public void start(BootstrapContext ctx) throws ResourceAdapterInternalException
	{
		// If no supervisor instance can be obtained, start fails with
		// ResourceAdapterInternalException and nothing is registered.
		TuxedoAdapterSupervisor supervisor = TuxedoAdapterSupervisor.getInstance();
		if (supervisor == null) {
			throw new ResourceAdapterInternalException("Tuxedo JCA Adapter " 
                        + "Unable to instantiate supervisor.");
		}

		// The bootstrap context reaches the supervisor before registration, so it is present when
		// the supervisor first sees this adapter.
		supervisor.processBootstrapContext(ctx);

		// Registers through the non-FBC supervisor call. stop uses the matching unregister call.
		supervisor.registerResourceAdapter(this);
	}

	public void stop()
	{
		// Stop never throws. Without a supervisor nothing is unregistered, and unlike the FBC
		// adapter nothing is printed.
		TuxedoAdapterSupervisor supervisor = TuxedoAdapterSupervisor.getInstance();
		if (supervisor != null) {
			supervisor.unregisterResourceAdapter(this);
		}
	}

	public void endpointActivation(MessageEndpointFactory epFactory, ActivationSpec spec) 
	        throws ResourceException
	{
	}

	public void endpointDeactivation(MessageEndpointFactory epFactory, ActivationSpec spec)
	{
	}

	/**
	 * Returns null, not an empty array, so callers must handle null.
	 */
	public XAResource[] getXAResources(ActivationSpec[] specs) throws ResourceException 
	{
		return null;
	}

	/**
	 * Override Object.equals method to return true for any object of the same class.
	 *  
	 * @param obj Any object
	 * @return True if obj is of the same class, false otherwise
	 */
	public boolean equals(Object obj) {
		// Not equal to null or to an object of any other class, such as a TuxedoFBCResourceAdapter.
		return obj != null && obj.getClass() == getClass();
	}

	/**
	 * Override Object.hashCode method to stay consistent with equals.
	 *
	 * @return the hash code of this object's class
	 */
	public int hashCode() {
		return getClass().hashCode();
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

	public void setKeyFileName(String kfname) {
		keyFileName = kfname;
	}
	
	public String getKeyFileName() {
		return keyFileName;
	}

	/**
	 * Stored as given, with no check for null or an empty name.
	 */
	public void setDmconfig(String config) {
		dmconfig = config;
	}

	public String getDmconfig() {
		return dmconfig;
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
		// No default is substituted here. A null passed to the setter comes back as null, unlike
		// in the FBC adapter.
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
		// Returns -1 until set, and returns null if the setter was given null.
		return appManagedLocalTxTimeout;
    }
    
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
		// Returns false until set, and returns null if the setter was given null.
		return autoTran;
    }
    
}
