/*
 * Holds the configuration of a client-side connector as bean properties, each with a default value
 * that its setter replaces unchanged. Starting the adapter hands the container's bootstrap context
 * to a singleton supervisor and then registers this object with it; stopping unregisters it.
 * Message inflow is not supported: both endpoint methods return at once and getXAResources returns
 * null. Because equals treats every instance of the class as equal, two adapter objects cannot be
 * told apart by equality.
 */
package com.oracle.tuxedo.adapter;

import com.oracle.tuxedo.utils.TuxedoLogger;

import java.io.Serializable;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.transaction.xa.XAResource;

/**
 * Implements TuxedoResourceAdapterIntf as well as the standard ResourceAdapter, so this object is
 * what the supervisor receives at registration.
 */
public class TuxedoClientSideResourceAdapter implements TuxedoResourceAdapterIntf, ResourceAdapter, Serializable
{
	/**
	 * A fixed serialVersionUID keeps serialized instances readable while the class shape stays
	 * compatible; changing it makes earlier serialized forms fail to load.
	 */
	private static final long serialVersionUID = -1234567890123456789L;

	/**
	 * String properties start as null, and their getters return null until a setter runs.
	 */
	private String traceLevel = null;
	private String xaAffinity = null;

	/**
	 * Every Boolean flag here defaults to false and is returned exactly as stored; a setter given
	 * null stores null, and a caller that unboxes that getter result gets a NullPointerException.
	 */
	private Boolean debugAdapter = new Boolean(false);
	private Boolean debugJatmi = new Boolean(false);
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
	private Boolean autoTran = new Boolean(false);

	/**
	 * This is the only flag whose default is true.
	 */
	private Boolean throwFailureReplyException = new Boolean(true);	//default to true.
	/**
	 * The default is -1; this class does no range check, so any Integer the setter receives,
	 * including a negative value or null, is kept as is.
	 */
	private Integer appManagedLocalTxTimeout = new Integer(-1);

	private String fieldTable16Classes = null;
	private String fieldTable32Classes = null;
	private String viewFile16Classes = null;
	private String viewFile32Classes = null;

	private String tpusrFile = null;
	private String remoteMBEncoding = null;
	private String mBEncodingMapFile = null;

	private String localAccessPointSpec = null;
	private String identityKeyStoreFileName = null;
	private String privateKeyAlias = null;
	private String trustedKeyStoreFileName = null;

	private String remoteAccessPointSpec = null;
	private Boolean rapAllowAnonymous = new Boolean(false);
	/**
	 * Defaults to -1 and, like the other numeric properties, is stored without validation.
	 */
	private Integer rapDefaultApplicationKey = new Integer(-1);
	private String rapApplicationKeyClass = null;
	private String rapApplicationKeyClassParam = null;

	/**
	 * Default numeric values for the sp properties; spMaxRetries and spCompressionLimit start at
	 * the largest value of their types.
	 */
	private Integer spBlockTime = new Integer(60000);
	private Boolean spInteroperate = new Boolean(false);
	private String spCredentialPolicy = null;
	private Long spRetryInterval = new Long(60);
	private Long spMaxRetries = new Long(Long.MAX_VALUE);
	private Integer spCompressionLimit = new Integer(Integer.MAX_VALUE);
	private String spMinEncryptBits = null;
	private String spMaxEncryptBits = null;
	/**
	 * Defaults to 0, and spKeepAliveWait below defaults to 10000; both are passed through
	 * unchanged.
	 */
	private Long spKeepAlive= new Long(0);
	private Long spKeepAliveWait= new Long(10000);

	//import section.
	private String impResourceName = null;


	/**
	 * The supervisor is fetched first, so a null instance ends start with an exception before
	 * anything is registered.
	 */
	public void start(BootstrapContext ctx) throws javax.resource.spi.ResourceAdapterInternalException {

		System.out.println("Tuxedo JCA Adapter is being started...");
		
		TuxedoAdapterSupervisor supervisor = TuxedoAdapterSupervisor.getInstance();
		if (supervisor == null) {
			throw new ResourceAdapterInternalException("Tuxedo JCA Adapter Unable to instantiate supervisor.");
		}

		// The bootstrap context is handed over before this adapter registers, so the supervisor
		// already holds it when registration runs.
		supervisor.processBootstrapContext(ctx);
		supervisor.registerClientSideResourceAdapter(this);
	
		System.out.println("Tuxedo JCA Adapter is started");
	}

	public void stop() {
		System.out.println("Tuxedo JCA Adapter is being stopped...");
		TuxedoAdapterSupervisor supervisor = TuxedoAdapterSupervisor.getInstance();
		// With no supervisor instance, stop only prints its messages and returns without an
		// exception.
		if (supervisor != null) {
			System.out.println("Tuxedo JCA Adapter is being unregistered..");
			supervisor.unregisterClientSideResourceAdapter(this);
		}
		System.out.println("Tuxedo JCA Adapter stop completed");
	}

	/**
	 * Takes no action and throws nothing, so activation requests appear to succeed while receiving
	 * no messages.
	 */
	public void endpointActivation(	MessageEndpointFactory epFactory, 
					ActivationSpec spec ) throws ResourceException 
	{
		//not support, returns.
	}

	public void endpointDeactivation(	MessageEndpointFactory epFactory, 
						ActivationSpec spec) {
		//not support, returns.
	}

	/**
	 * Returns null rather than an empty array, so callers must check for null before indexing.
	 */
	public XAResource[] getXAResources( ActivationSpec[] specs ) throws ResourceException {
		//not support, returns.
		return null;
	}

	/**
	Indicates whether some other object is "equal to" this one.
	*/
	public boolean equals(final Object obj) {
		// Any instance of this class or a subclass compares equal, and null compares unequal
		// because instanceof is false for null.
		if (obj instanceof TuxedoClientSideResourceAdapter) {
			return true;
		}
		return false;
	}

	/**
	Returns the same hash code for every instance, consistent with equals.
	*/
	public int hashCode() {
		// The value is derived from the fully qualified class name, so it matches for every
		// instance, including those of subclasses.
		return TuxedoClientSideResourceAdapter.class.getName().hashCode();
	}

	/**
	 * Like every setter in this class, it assigns the reference directly, with no validation or
	 * copy.
	 */
	public void setTraceLevel(String s) {
		traceLevel = s;
	}

	public String getTraceLevel()
	{
		return traceLevel;
	}

	public void setXaAffinity(String s)
	{
		xaAffinity = s;
	}

	public String getXaAffinity()
	{
		return xaAffinity;
	}

	public void setDebugAdapter(Boolean t) {
		debugAdapter = t;
	}

	public Boolean getDebugAdapter() {
		return debugAdapter;
	}
	
	public void setDebugJatmi(Boolean t) {
		debugJatmi = t;
	}

	public Boolean getDebugJatmi() {
		return debugJatmi;
	}

	public void setDebugConfig(Boolean t) {
		debugConfig = t;
	}

	public Boolean getDebugConfig() {
		return debugConfig;
	}

	public void setDebugPdu(Boolean t) {
		debugPdu = t;
	}

	public Boolean getDebugPdu() {
		return debugPdu;
	}

	public void setDumpData(Boolean t) {
		dumpData = t;
	}

	public Boolean getDumpData() {
		return dumpData;
	}

	public void setDebugNet(Boolean t) {
		debugNet = t;
	}

	public Boolean getDebugNet() {
		return debugNet;
	}

	public void setDebugSec(Boolean t) {
		debugSec = t;
	}

	public Boolean getDebugSec() {
		return debugSec;
	}

	public void setDebugXa(Boolean t) {
		debugXa = t;
	}

	public Boolean getDebugXa() {
		return debugXa;
	}

	public void setDebugBuffer(Boolean t) {
		debugBuffer = t;
	}

	public Boolean getDebugBuffer() {
		return debugBuffer;
	}

	public void setDebugSession(Boolean t) {
		debugSession = t;
	}

	public Boolean getDebugSession() {
		return debugSession;
	}

	public void setDebugRouting(Boolean t) {
		debugRouting = t;
	}

	public Boolean getDebugRouting() {
		return debugRouting;
	}

	/**
	 * Overrides the true default; null is stored as given.
	 */
	public void setThrowFailureReplyException(Boolean t) {
		throwFailureReplyException = t;
	}
	public Boolean getThrowFailureReplyException() {
		return throwFailureReplyException;
	}

	/**
	 * Whatever Integer is passed, including null, replaces the -1 default.
	 */
	public void setAppManagedLocalTxTimeout(Integer t) {
		appManagedLocalTxTimeout = t;
	}
	public Integer getAppManagedLocalTxTimeout() {
		return appManagedLocalTxTimeout;
	}


	public void setFieldTable16Classes(String s)
	{
		fieldTable16Classes = s;
	}

	public String getFieldTable16Classes()
	{
		return fieldTable16Classes;
	}

	public void setFieldTable32Classes(String s)
	{
		fieldTable32Classes = s;
	}

	public String getFieldTable32Classes()
	{
		return fieldTable32Classes;
	}

	public void setViewFile16Classes(String s)
	{
		viewFile16Classes = s;
	}

	public String getViewFile16Classes()
	{
		return viewFile16Classes;
	}

	public void setViewFile32Classes(String s)
	{
		viewFile32Classes = s;
	}

	public String getViewFile32Classes()
	{
		return viewFile32Classes;
	}

	public void setTpusrFile(String s)
	{
		tpusrFile = s;
	}
	public String getTpusrFile()
	{
		return tpusrFile;
	}
	
	public void setRemoteMBEncoding(String s) {
		 remoteMBEncoding = s;
	}
	public String getRemoteMBEncoding() {
		 return remoteMBEncoding;
	}
	public void setMBEncodingMapFile(String s) {
		 mBEncodingMapFile = s;
	}
	public String getMBEncodingMapFile() {
		 return mBEncodingMapFile;
	}

	public void setLocalAccessPointSpec(String s)
	{
		localAccessPointSpec = s;
	}
	public String getLocalAccessPointSpec()
	{
		return localAccessPointSpec;
	}

	public void setIdentityKeyStoreFileName(String s)
	{
		identityKeyStoreFileName = s;
	}
	public String getIdentityKeyStoreFileName()
	{
		return identityKeyStoreFileName;
	}
	public void setPrivateKeyAlias(String s)
	{
		privateKeyAlias = s;
	}
	public String getPrivateKeyAlias()
	{
		return privateKeyAlias;
	}

	public void setTrustedKeyStoreFileName(String s)
	{
		trustedKeyStoreFileName = s;
	}
	public String getTrustedKeyStoreFileName()
	{
		return trustedKeyStoreFileName;
	}

	public void setRemoteAccessPointSpec(String s)
	{
		remoteAccessPointSpec = s;
	}
	public String getRemoteAccessPointSpec()
	{
		return remoteAccessPointSpec;
	}

	/**
	 * Unlike the other setters, this one prints to standard output and writes a debug log entry on
	 * each call, with the value shown even when it is null.
	 */
	public void setRapAllowAnonymous(Boolean t) {
		System.out.println("TuxedoClientSideResourceAdapter.setRapAllowAnonymous() called:" + t);
		TuxedoLogger.logDebug( "TuxedoClientSideResourceAdapter", "setRapAllowAnonymous", "boolean value = " + t);
		rapAllowAnonymous = t;
	}
	public Boolean getRapAllowAnonymous() {
		return rapAllowAnonymous;
	}
	/**
	 * Replaces the -1 default with any Integer given, null included.
	 */
	public void setRapDefaultApplicationKey(Integer t) {
		rapDefaultApplicationKey = t;
	}
	public Integer getRapDefaultApplicationKey() {
		return rapDefaultApplicationKey;
	}

	public void setRapApplicationKeyClass(String s)
	{
		rapApplicationKeyClass = s;
	}
	public String getRapApplicationKeyClass()
	{
		return rapApplicationKeyClass;
	}

	public void setRapApplicationKeyClassParam(String s)
	{
		rapApplicationKeyClassParam = s;
	}
	public String getRapApplicationKeyClassParam()
	{
		return rapApplicationKeyClassParam;
	}

	/**
	 * Replaces the 60000 default unchanged; no bounds are applied.
	 */
	public void setSpBlockTime(Integer t) {
		spBlockTime = t;
	}
	public Integer getSpBlockTime() {
		return spBlockTime;
	}
	public void setSpInteroperate(Boolean t) {
		spInteroperate = t;
	}
	public Boolean getSpInteroperate() {
		return spInteroperate;
	}
	public void setSpCredentialPolicy(String s) {
		spCredentialPolicy = s;
	}
	public String getSpCredentialPolicy() {
		return spCredentialPolicy;
	}
	public void setSpRetryInterval(Long t) {
		spRetryInterval = t;
	}
	public Long getSpRetryInterval() {
		return spRetryInterval;
	}
	/**
	 * Replaces the Long.MAX_VALUE default with any Long, including zero, negative values or null.
	 */
	public void setSpMaxRetries(Long t) {
		spMaxRetries = t;
	}
	public Long getSpMaxRetries() {
		return spMaxRetries;
	}
	/**
	 * Replaces the Integer.MAX_VALUE default as given.
	 */
	public void setSpCompressionLimit(Integer t) {
		spCompressionLimit = t;
	}
	public Integer getSpCompressionLimit() {
		return spCompressionLimit;
	}
	public void setSpMinEncryptBits(String s)
	{
		spMinEncryptBits = s;
	}
	public String getSpMinEncryptBits()
	{
		return spMinEncryptBits;
	}
	public void setSpMaxEncryptBits(String s)
	{
		spMaxEncryptBits = s;
	}
	public String getSpMaxEncryptBits()
	{
		return spMaxEncryptBits;
	}
	/**
	 * Replaces the 0 default unchanged.
	 */
	public void setSpKeepAlive(Long t) {
		spKeepAlive = t;
	}
	public Long getSpKeepAlive() {
		return spKeepAlive;
	}
	/**
	 * Replaces the 10000 default unchanged.
	 */
	public void setSpKeepAliveWait(Long t) {
		spKeepAliveWait = t;
	}
	public Long getSpKeepAliveWait() {
		return spKeepAliveWait;
	}

	public void setImpResourceName(String res) {
		impResourceName = res;
	}
	public String getImpResourceName() {
		return impResourceName;
	}

	/**
	 * Replaces the false default; the stored value is returned as is by getAutoTran.
	 */
	public void setAutoTran(Boolean t) {
		autoTran = t;
	}
	public Boolean getAutoTran() {
		return autoTran;
	}

	public void setDebugPerf(Boolean t) {
		debugPerf = t;
	}

	public Boolean getDebugPerf() {
		return debugPerf;
	}

}
