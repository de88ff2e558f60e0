package com.oracle.tuxedo.adapter.spi;

import javax.resource.spi.ConnectionRequestInfo;

public class TuxedoConnectionRequestInfo implements ConnectionRequestInfo {

    /**
     * This counter is shared by all instances and goes up once per construction.
     */
    private static long serial_gen = 0;

    /**
     * serial number for this connection request info, used for debugging
     * allows RequestInfo instances to be distinguished
     */
    private long serial;

    // -----------------------------------------------------------------------
    // TYPE VALUES
    // -----------------------------------------------------------------------

    private int type = 0;

    /**
     * returns true if other is of type TuxedoConnectionRequestInfo
     */
    public boolean equals(Object other) {
        // Every instance equals every other, whatever its user name, security flag or serial, so
        // matching by request info never tells them apart.
        if (other instanceof TuxedoConnectionRequestInfo) {
            return true;
        }
        return false;
    }

    /**
     * All TuxedoConnectionRequestInfo instances are equal
     */
    public int hashCode() {
        // A constant hash stays consistent with equals(), which treats all instances as equal.
        return 1;
    }

    /**
     * for debugging
     */
    public TuxedoConnectionRequestInfo() {
        // Post-increment means the first instance gets serial 0 and the next gets 1.
        serial = serial_gen++;
    }

    /**
     * for debugging (snapshot of a serial generator)
     */
    public long getSerialNumber() {
        return serial;
    }

    public void setConnectionType(int type) {
    }

    public int getConnectionType() {
        return type;
    }

    /**
     * returns the class name followed by the serial number
     */
    public String toString() {
        return "TuxedoConnectionRequestInfo:" + serial;
    }

    private String userName      = null;

    public void setUserName(String name) { this.userName = name; }
    public String getUserName() { return userName; }

    private        boolean        container_managed    = false;

    public void    setContainerManagedSecurity(boolean b) {
        container_managed = b;
    }

    public boolean getContainerManagedSecurity() {
        return container_managed;
    }

}
