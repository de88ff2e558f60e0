/*
 * Holds the parameters a caller passes to TuxedoConnectionFactory.getConnection(ConnectionSpec);
 * the factory reads only the connection type and user name from it.
 */
package com.oracle.tuxedo.adapter.cci;

import javax.resource.cci.ConnectionSpec;

public class TuxedoConnectionSpec implements ConnectionSpec {

    public static final int CONNECTION_TYPE_TDOMAIN = 0;
    /**
     * No setter stores this value, because setConnectionType ignores its argument.
     */
    public static final int CONNECTION_TYPE_WS = 1;

    private int _networkType = CONNECTION_TYPE_TDOMAIN;

    /**
     * A null user name is copied to the request info as null.
     */
    private String _username = null;
    private String _cltname = null;
    private String _grpname = null;

    private byte[] _data = null;

    public TuxedoConnectionSpec() {};

    /*
     * Do nothing. The connection type always stays
     * CONNECTION_TYPE_TDOMAIN, which is the default value.
     */
    public void setConnectionType(int type)
    {
    }
    
    public int getConnectionType() {
        return _networkType;
    }

    public void setUserName(String name) {
        _username = name;
    }

    public String getUserName(){
        return _username;
    }

    public void setClientName(String name) {
        _cltname = name;
    }

    public String getClientName(){
        return _cltname;
    }

    public void setGroupName(String name) {
        _grpname = name;
    }

    public String getGroupName(){
        return _grpname;
    }

    /**
     * The array is stored as given, without a copy, so later changes by the caller show up here.
     */
    public void setData(byte[] data) {
        _data = data;
    }

    public byte[] getData() {
        return _data;
    }
    
}
