package com.oracle.tuxedo.adapter;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;

/**
 * Metadata carries no EIS information; every getter returns null, and callers must handle that.
 */
public class TuxedoConnectionMetaData implements ConnectionMetaData
{

	/** Returns Product name of the underlying EIS instance connected through
	* the Connection that this ConnectionMetaData instance represents.
	*
	* @return Product name of the EIS instance
	*
	* @exception ResourceException Failed to get the EIS product name or an error occurred
	*/

	public String getEISProductName() throws ResourceException {
		// Always null; no product name is reported.
		return null;
	}

	/** Returns Product version of the underlying EIS instance connected through
	* the Connection that this ConnectionMetaData instance represents.
	*
	* @return Product version of the EIS instance
	*
	* @exception ResourceException Failed to get the EIS product version or an error occurred
	*/

	public String getEISProductVersion() throws ResourceException {
		// Always null; no product version is reported.
		return null;
	}

	/** Returns name of the user associated with the ManagedConnection instance.
	* The name corresponds to the resource principal under whose
	* context a connection to the EIS instance has been created.
	*
	* @return name of the user
	*
	* @exception ResourceException Failed to get the user name or an error occurred
	*/

	public String getUserName() throws ResourceException {
		// Always null, even when the connection has a resource principal.
		return null;
	}

}
