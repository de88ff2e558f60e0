package com.oracle.tuxedo.adapter;

import javax.resource.spi.ConnectionRequestInfo;

/**
* This class implements javax.resource.spi.ConnectionRequestInfo interface.
*
*/
public class TuxedoConnectionRequestInfo implements ConnectionRequestInfo 
{

    /*
    * Creates ConnectionRequestInfo instance
    */
    public TuxedoConnectionRequestInfo() {
    }

    /**
     * Indicates whether some other object is "equal to" this ConnectionRequestInfo.
     *
     * @param other ConnectionRequestInfo to be compared with
     * @return true  -- Equal.
     *         false -- Not equal.
     */
    public boolean equals(final Object other) {
        // Every request info matches any object, including null, so connections are never told
        // apart by request info.
        return true;
    }

    /**
     * Return hashcode of this ConnectionRequestInfo.
     *
     * @return hashcode of this ConnectionRequestInfo
     */
    public int hashCode() {
        // Constant, which agrees with the equals above that matches everything.
        return 1;
    }
}
