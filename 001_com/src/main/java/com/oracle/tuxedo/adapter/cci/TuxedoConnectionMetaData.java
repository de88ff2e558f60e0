/*
 * Reports a fixed EIS product name and version string, and the user name of the wrapped
 * connection.
 */
package com.oracle.tuxedo.adapter.cci;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;

public class TuxedoConnectionMetaData implements ConnectionMetaData {
    
    TuxedoJCAConnection con;
    
    public TuxedoConnectionMetaData(TuxedoJCAConnection conn) {
        con = conn;
    }
    public String getEISProductName() throws ResourceException
    {
        return "Tuxedo";
    }
    public String getEISProductVersion() throws ResourceException
    {
        return "Unknown Tuxedo version";
    }
    /**
     * Falls back to "Tuxedo" when there is no connection or the connection has no user name.
     */
    public String getUserName() {
        if (con != null) {
            String user = con.getUserName();
            if (user != null)
                return user;
        }    
        return "Tuxedo";
    }
}
