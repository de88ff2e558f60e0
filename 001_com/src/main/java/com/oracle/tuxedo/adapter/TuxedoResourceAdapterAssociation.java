package com.oracle.tuxedo.adapter;

import javax.resource.ResourceException;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterAssociation;

/**
* Holds the association with a ResourceAdapter instance.
*/

public class TuxedoResourceAdapterAssociation implements ResourceAdapterAssociation
{
    /**
     * Null until setResourceAdapter is called. No other code in this class changes it.
     */
    ResourceAdapter res = null;

    /**
     * Returns the currently associated resource adapter instance. The returned
     * reference may be null if no resource adapter instance is currently associated.
     * 
     * @return The associated ResourceAdapter instance, if any
     */
    public ResourceAdapter getResourceAdapter() {
		return res;
	}

	/**
	 * Set the particular ResourceAdapter instance that this object should associate itself with.
     *  
     * @param adapter a ResourceAdapter instance. This parameter may be null, to reset a previous 
     * association.
     */
    public void setResourceAdapter(ResourceAdapter adapter) throws ResourceException {
		// Stored without any check. The declared ResourceException is never thrown here.
		res = adapter;

	}
}
