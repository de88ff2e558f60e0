package com.oracle.tuxedo.adapter.cci;

import javax.resource.cci.ResourceAdapterMetaData;

/** 	This class implements the CCI ResourceAdapterMetaData interface.
 *      Application programs can retrieve the metadata information
 *      for the underlying resource adapter instance, such as
 *      version and capabilities.
 */
public class TuxedoRAMetaDataImpl implements ResourceAdapterMetaData {

	/**
	 * Reported to callers as the CCI specification version this adapter conforms to.
	 */
	private static final String _spec_version = "1.5";
	private static final String _name = "Tuxedo JCA Adapter";
	private static final String _short_desc = "JCA Adapter for connecting to Tuxedo";
	private static final String _version = "1.0";
	private static final String _vendor = "Oracle";
	private static final String _module_name = "TuxedoRAMetaDataImpl";
	/**
	 * The only InteractionSpec class name reported as supported.
	 */
	private static final String _interaction[] = { "com.oracle.tuxedo.adapter.cci.TuxedoInteractionSpec" };

	/**     Returns the TuxedoJCA Resource Adapter's version.
	 *      @return String  this resource adapter's version.
	 */
	public String getAdapterVersion() { 
		return _version; 
	}

	/**     Returns the TuxedoJCA Resource Adapter's name.
	 *      @return String  this resource adapter's name.
	 */
	public String getAdapterName() { 
		return _name; 
	}

	/**     Returns the TuxedoJCA Resource Adapter's vendor name.
	 *      @return String  this resource adapter's vendor string.
	 */
	public String getAdapterVendorName() { 
		return _vendor; 
	}

	/**     Returns a short description of the TuxedoJCA Resource Adapter instance.
	 *      @return String  A short description of this resource adapter.
	 */
	public String getAdapterShortDescription() { 
		return _short_desc; 
	}

	/**     Returns the CCI specification version for the TuxedoJCA Resource Adapter.
	 *      @return String  this resource adapter's CCI compliant version.
	 */
	public String getSpecVersion() { 
		return _spec_version; 
	}

	public String[] getInteractionSpecsSupported() {
     		// The static array itself is returned, so every caller and every instance receives the
     		// same array object.
     		return _interaction;
	}

	/**
	 * Returns true if this TuxedoJCA Resource Adapter supports execute() with both input
	 * and output record
	 *
	 * @return Returns true
	 */
	public boolean supportsExecuteWithInputAndOutputRecord() { 
		// Both forms of execute(), with and without an output record, are reported as supported.
		return true; 
	}

	/**
	 * Returns true if this TuxedoJCA Resource Adapter supports execute() with input record
	 *
	 * @return Returns true
	 */
	public boolean supportsExecuteWithInputRecordOnly() { 
		return true; 
	}

	/**
	 * Returns true if this TuxedoJCA Resource Adapter supports local transaction demarcation
	 *
	 * @return Returns true
	 */
	public boolean supportsLocalTransactionDemarcation() { 
		// Matches TuxedoJCAConnection.getLocalTransaction(), which hands out CCI local
		// transactions.
		return true; 
	}
}
