/*
 * Fixed message texts for resource-manager errors; as interface fields they are implicitly public,
 * static and final.
 */
package com.oracle.tuxedo.tjatmi.rm;

/**
 * This interface defines the messages for resource manager.
 */

public interface Messages {
    
    static final String  EMISSINGCLASSLOADER = "Thread's Context ClassLoader is null";
    static final String  ELOADRESOURCE = "Failed to load resource";
    static final String  EMISSINGCLASS = "Can not find the class";
    static final String  ECREATEOBJECT = "Can not create the object";
    static final String  EDATASOURCECONN = "Can not connect to DataSource, call its method fail";
    /**
     * The connection managers append a colon and the driver's details to this text when opening
     * fails, so it serves as a prefix.
     */
    static final String  EGETCONNECTION = "Can not get the database connection";
    /**
     * Used the same way when closing a thread's connection fails.
     */
    static final String  ECLOSECONNECTION = "Can not close the database connection";
    static final String  EGETRESOURCE = "Can not the get XAResource";
    static final String  ENOJDBCSUPPORT = "The DataSource does not support JDBC connection";
    static final String  ENOXASUPPORT = "The DataSource does not support XA";
    static final String  EUNSUPPORTTYPE = "Not support the Datasource";
    static final String  EXIDFAILURE = "Create Xid fail";
    static final String  EUNSUPPORTPOLICY = "unsupport policy";
    static final String  ENULLURL = "JDBC DataSource Connection URL is null";
    static final String  ENULLOPENINFO = "DataSource Openinfo is null";
    static final String  EDEADCONNECTION = "database connection dead" ;
    
}
