/*
 * Builds connection managers and Xid objects for one JDBC resource described by the
 * JDBCConnectionParm passed to the constructor. Each public GetJDBC... method checks that the
 * connection type is JDBC, and the two XA variants also check XA support, before delegating to an
 * _internal method. That method accepts only the THREADLOCAL policy and calls a builder that
 * creates a data source through DataSourceFactory and wraps it in a thread-local manager.
 * createXid picks a vendor Xid class by data source type and constructs it reflectively through
 * RMClassUtils. Failures detected here are reported as TuxATMIRMException.
 */
package com.oracle.tuxedo.tjatmi.rm;

import com.oracle.tuxedo.tjatmi.TuxJDebug;

import java.sql.Connection;

import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.Xid;

public class TuxConnectionManager {

	/**
	 * All settings come from this object; it is assigned only in the constructor and read again on
	 * every call.
	 */
	private JDBCConnectionParm jdbcParm;
	
	public TuxConnectionManager(JDBCConnectionParm jdbcParm) {
		TuxJDebug.debug(32,"TuxConnectionManager.ctor("+jdbcParm+")." );
		this.jdbcParm = jdbcParm;
	}
	
	/**
	 * The connection type is checked before XA support, so a source that is neither JDBC nor XA
	 * reports the connection-type error. On success the result is never null, because the internal
	 * call either returns a manager or throws.
	 */
	public ConnectionManager<TuxXAConnection> GetJDBCTuxXAConnectionManager() throws TuxATMIRMException  {

        ConnectionManager<TuxXAConnection> connmgr;
        String errStr;

	    TuxJDebug.debug(32, "> TuxConnectionManager.GetJDBCTuxXAConnectionManager()...");
	    
	    connmgr = null;
        if(jdbcParm.GetConnectionType() != TuxConstants.ConnectionType.JDBC) {
            errStr = "The DataSource does not support JDBC connection :" + jdbcParm.getDataSourceClass();
            TuxJDebug.debug(32, "< TuxConnectionManager.GetJDBCTuxXAConnectionManager(): {"+errStr+"}. throw TuxATMIRMException");
            throw new TuxATMIRMException(errStr);
        }
        
        if(!jdbcParm.supportXA()) {
            errStr = "The DataSource does not support XA :" + jdbcParm.getDataSourceClass();
            TuxJDebug.debug(32, "< TuxConnectionManager.GetJDBCTuxXAConnectionManager(): {"+errStr+"}. throw TuxATMIRMException");
            throw new TuxATMIRMException(errStr);
        }

	    try {
	    	// The catch only prints and logs before rethrowing the same exception; other exception
	    	// types pass through unlogged.
	    	connmgr = GetJDBCTuxXAConnectionManager_internal(jdbcParm);
	    } catch (TuxATMIRMException e) {
	    	e.printStackTrace();
	    	TuxJDebug.debug(32, "< TuxConnectionManager.GetJDBCTuxXAConnectionManager(): throw TuxATMIRMException");
	    	throw e;
	    }
	    
	    TuxJDebug.debug(32, "< TuxConnectionManager.GetJDBCTuxXAConnectionManager(): return {"+connmgr+"}.");

	    return connmgr;
    }
	
    /**
     * Same checks and flow as the TuxXAConnection variant, but the manager hands out standard
     * XAConnection objects.
     */
    public ConnectionManager<XAConnection> GetJDBCXAConnectionManager() throws TuxATMIRMException {

        ConnectionManager<XAConnection> connmgr;
        String errStr;

        TuxJDebug.debug(32, "> TuxConnectionManager.GetJDBCXAConnectionManager()...");
        
        connmgr = null;
        if(jdbcParm.GetConnectionType() != TuxConstants.ConnectionType.JDBC) {
            errStr = "The DataSource does not support JDBC connection :" + jdbcParm.getDataSourceClass();
            TuxJDebug.debug(32, "< TuxConnectionManager.GetJDBCTuxXAConnectionManager(): {"+errStr+"}. throw TuxATMIRMException");
            throw new TuxATMIRMException(errStr);
        }
        
        if(!jdbcParm.supportXA()) {
            errStr = "The DataSource does not support XA :" + jdbcParm.getDataSourceClass();
            TuxJDebug.debug(32, "< TuxConnectionManager.GetJDBCTuxXAConnectionManager(): {"+errStr+"}. throw TuxATMIRMException");
            throw new TuxATMIRMException(errStr);
        }

        try {
            connmgr = GetJDBCXAConnectionManager_internal(jdbcParm);
        } catch (TuxATMIRMException e) {
            e.printStackTrace();
            TuxJDebug.debug(32, "< TuxConnectionManager.GetJDBCTuxXAConnectionManager(): throw TuxATMIRMException");
            throw e;
        }
        
        TuxJDebug.debug(32, "< TuxConnectionManager.GetJDBCTuxXAConnectionManager(): return {"+connmgr+"}.");

        return connmgr;
    }
	
    /**
     * No XA check here: any JDBC source with the THREADLOCAL policy that passes the data source
     * checks gets a plain Connection manager, XA-capable sources included.
     */
    public ConnectionManager<Connection> GetJDBCConnectionManager() throws TuxATMIRMException {

        ConnectionManager<Connection> connmgr;
        String errStr;

        TuxJDebug.debug(32,"> TuxConnectionManager.GetJDBCConnectionManager()..." );

        connmgr = null;
        if(jdbcParm.GetConnectionType() != TuxConstants.ConnectionType.JDBC) {
            errStr = "The DataSource does not support JDBC connection :" + jdbcParm.getDataSourceClass();
            TuxJDebug.debug(32, "< TuxConnectionManager.GetJDBCConnectionManager(): {"+errStr+"}. throw TuxATMIRMException");
            throw new TuxATMIRMException(errStr);
        }

        try {
            connmgr = GetJDBCConnectionManager_internal(jdbcParm);
        } catch (TuxATMIRMException e) {
            e.printStackTrace();
            TuxJDebug.debug(32, "< TuxConnectionManager.GetJDBCConnectionManager(): throw TuxATMIRMException");
            throw e;
        }

        TuxJDebug.debug(32, "< TuxConnectionManager.GetJDBCConnectionManager(): return {"+connmgr+"}.");

        return connmgr;
	}
    
	/**
	 * formatID is boxed into objectParm while classParm declares int, so getConstructor looks for
	 * (int, byte[], byte[]) and reflection unboxes the value for the call. gtrid and bqual are
	 * passed on as given.
	 */
	public Xid createXid(int formatID, byte[] gtrid, byte[] bqual) throws TuxATMIRMException
	{  
        TuxJDebug.debug(32, "> TuxConnectionManager.createXid( formatID "+formatID+", gtrid \""+gtrid+"\"" +", bqual \""+bqual+"\" )..." );

	    Class []classParm = { Integer.TYPE, byte[].class, byte[].class};
	    Object []objectParm = { formatID, gtrid, bqual};
        String className;
        Xid xid;
        String errStr;

        // Only ORACLEXA, DERBYXA and DB2XA have an Xid class; any other type, non-XA DERBY
        // included, throws before any class is loaded.
        switch(jdbcParm.getDataSourceType()) {
        case ORACLEXA:
            // The vendor class must be visible to the thread's context class loader; otherwise the
            // ClassNotFoundException is turned into TuxATMIRMException below.
            className = "oracle.jdbc.xa.OracleXid";
            TuxJDebug.debug(32, "  TuxConnectionManager.createXid(): the Xid className="+className);
            break;
        case DERBYXA:
            className = "org.apache.derby.client.ClientXid";
            TuxJDebug.debug(32, "  TuxConnectionManager.createXid(): the Xid className="+className);
            break;
        case DB2XA:
            className = "com.ibm.db2.jcc.DB2Xid";
            TuxJDebug.debug(32, "  TuxConnectionManager.createXid(): the Xid className="+className);
            break;
        default:
        {
            errStr = "Not support the Datasource:" + jdbcParm.getDataSourceType();
            TuxJDebug.debug(32, "< TuxConnectionManager.createXid(): {"+errStr+"}. throw TuxATMIRMException");
            throw new TuxATMIRMException(errStr);
        }
        }

        try {
            xid = (Xid)RMClassUtils.createObject(className, objectParm, classParm);
        } catch (Exception e) {
            e.printStackTrace();
            errStr = "Create Xid fail:" + className + ":" + e;
            TuxJDebug.debug(32, "< TuxConnectionManager.createXid(): {"+errStr+"}. throw TuxATMIRMException");
            throw new TuxATMIRMException(errStr);
        }
  
        TuxJDebug.debug(32, "< TuxConnectionManager.createXid() return {"+xid+"}.");
 
        return xid;
	}
	
    /**
     * Only THREADLOCAL is accepted; any other value, null included, falls through to the error.
     * For example, a policy other than THREADLOCAL yields "unsupport policy:" followed by that
     * policy.
     */
    private ConnectionManager<TuxXAConnection> GetJDBCTuxXAConnectionManager_internal(JDBCConnectionParm jdbcParm) throws TuxATMIRMException  {

        ConnectionManager<TuxXAConnection> connmgr;

        TuxJDebug.debug(32, "> TuxConnectionManager.GetJDBCTuxXAConnectionManager_internal(" + jdbcParm + ")...");

        connmgr = null;

        if( jdbcParm.GetConnectionPolicy() == TuxConstants.ConnectionPolicy.THREADLOCAL ) {

            try {
            	connmgr = GetJDBCTuxXAThreadConnectionManager(jdbcParm);
            } catch (TuxATMIRMException e) {
            	TuxJDebug.debug(32, "< TuxConnectionManager.GetJDBCTuxXAConnectionManager_internal(): throw TuxATMIRMException.");
            	throw e;
            }

            TuxJDebug.debug(32, "< TuxConnectionManager.GetJDBCTuxXAConnectionManager_internal(): return {"+connmgr+"}.");
            return connmgr;
        }
        String errStr = "unsupport policy:" + jdbcParm.GetConnectionPolicy(); 
        // The throw follows the debug call on the same line; it is the method's only exit besides
        // the THREADLOCAL return.
        TuxJDebug.debug(32, "< TuxConnectionManager.GetJDBCTuxXAConnectionManager_internal(): {"+errStr+"}. throw TuxATMIRMException");        throw new TuxATMIRMException(errStr);
    }
    
    /**
     * A new XADataSource is created on each call, so each returned manager has its own data
     * source; calling the public getter twice yields two independent managers.
     */
    private ConnectionManager<TuxXAConnection> GetJDBCTuxXAThreadConnectionManager(JDBCConnectionParm jdbcParm) 
    		throws TuxATMIRMException {

    	TuxJDebug.debug(32, "> TuxConnectionManager.GetJDBCTuxXAThreadConnectionManager(" + jdbcParm + ")...");

	    XADataSource ds; 
	    try {
	        ds = createJdbcXADataSource(jdbcParm);
	    } catch (TuxATMIRMException e) {
            TuxJDebug.debug(32, "< TuxConnectionManager.GetJDBCTuxXAThreadConnectionManager(): throw TuxATMIRMException.");
            throw e;
	    }

        // The manager receives both the data source and the parameters, so it can use settings
        // beyond the data source itself.
        ConnectionManager<TuxXAConnection> connectionManager = new JDBCTuxXAThreadConnectionManager(ds, jdbcParm);
        TuxJDebug.debug(32, "< TuxConnectionManager.GetJDBCTuxXAThreadConnectionManager(): return {"+connectionManager+"}.");
        return connectionManager;
    }
    
    /**
     * Same policy rule as the TuxXA path, but it builds a JDBCXAThreadConnectionManager.
     */
    private ConnectionManager<XAConnection> GetJDBCXAConnectionManager_internal(JDBCConnectionParm jdbcParm) throws TuxATMIRMException {

        ConnectionManager<XAConnection> connmgr;

        TuxJDebug.debug(32, "> TuxConnectionManager.GetJDBCXAConnectionManager_internal(" + jdbcParm + ")...");

        connmgr = null;

        if(jdbcParm.GetConnectionPolicy() == TuxConstants.ConnectionPolicy.THREADLOCAL) {

            try {
                connmgr = GetJDBCXAThreadConnectionManager(jdbcParm);
            } catch (TuxATMIRMException e) {
                TuxJDebug.debug(32, "< TuxConnectionManager.GetJDBCXAConnectionManager_internal(): throw TuxATMIRMException.");
                throw e;
            }

            TuxJDebug.debug(32, "< TuxConnectionManager.GetJDBCXAConnectionManager_internal(): return {"+connmgr+"}.");
            return connmgr;
        }
        String errStr = "unsupport policy:" + jdbcParm.GetConnectionPolicy(); 
        // The throw follows the debug call on the same line and runs for every policy other than
        // THREADLOCAL.
        TuxJDebug.debug(32, "< TuxConnectionManager.GetJDBCTuxXAThreadConnectionManager(): {"+errStr+"}. throw TuxATMIRMException.");        throw new TuxATMIRMException(errStr);
    }
    
    private ConnectionManager<XAConnection> GetJDBCXAThreadConnectionManager(JDBCConnectionParm jdbcParm) 
            throws TuxATMIRMException {

        TuxJDebug.debug(32, "> TuxConnectionManager.GetJDBCXAThreadConnectionManager(" + jdbcParm + ")...");

        XADataSource ds; 
        try {
            ds = createJdbcXADataSource(jdbcParm);
        } catch (TuxATMIRMException e) {
            TuxJDebug.debug(32, "< TuxConnectionManager.GetJDBCXAThreadConnectionManager(): throw TuxATMIRMException.");
            throw e;
        }

        ConnectionManager<XAConnection> connectionManager = new JDBCXAThreadConnectionManager(ds, jdbcParm);
        TuxJDebug.debug(32, "< TuxConnectionManager.GetJDBCXAThreadConnectionManager(): return {"+connectionManager+"}.");
        return connectionManager;
    }
    
    /**
     * Same policy rule, but it builds a manager of plain JDBC connections.
     */
    private ConnectionManager<Connection> GetJDBCConnectionManager_internal(JDBCConnectionParm jdbcParm) throws TuxATMIRMException {

        ConnectionManager<Connection> connmgr;

        TuxJDebug.debug(32, "> TuxConnectionManager.GetJDBCConnectionManager_internal(" + jdbcParm + ")...");

        connmgr = null;
        if(jdbcParm.GetConnectionPolicy() == TuxConstants.ConnectionPolicy.THREADLOCAL) {
        
            // thread-local connection manager
            try {
                connmgr = GetJDBCThreadConnectionManager(jdbcParm);
            } catch (TuxATMIRMException e) {
                TuxJDebug.debug(32, "< TuxConnectionManager.GetJDBCConnectionManager_internal(): throw TuxATMIRMException.");
                throw e;
            }
    
            TuxJDebug.debug(32, "< TuxConnectionManager.GetJDBCConnectionManager_internal(): return {"+connmgr+"}.");
            return connmgr;
        }
        String errStr = "unsupport policy:" + jdbcParm.GetConnectionPolicy(); 
        // The throw follows the debug call on the same line and runs for every policy other than
        // THREADLOCAL.
        TuxJDebug.debug(32, "< TuxConnectionManager.GetJDBCConnectionManager_internal(): {"+errStr+"}. throw TuxATMIRMException.");        throw new TuxATMIRMException(errStr);
    }
    
    /**
     * Uses the non-XA createJdbcDataSource, so the factory's object must implement DataSource.
     */
    private ConnectionManager<Connection> GetJDBCThreadConnectionManager(JDBCConnectionParm jdbcParm) 
    		throws TuxATMIRMException {

    	TuxJDebug.debug(32, "> TuxConnectionManager.GetJDBCThreadConnectionManager(" + jdbcParm + ")...");

	    DataSource ds; 
	    try {
	        ds = createJdbcDataSource(jdbcParm);
	    } catch (TuxATMIRMException e) {
            TuxJDebug.debug(32, "< TuxConnectionManager.GetJDBCThreadConnectionManager(): throw TuxATMIRMException.");
            throw e;
	    }

        ConnectionManager<Connection> connectionManager = new JDBCThreadConnectionManager(ds, jdbcParm);
        TuxJDebug.debug(32, "< TuxConnectionManager.GetJDBCThreadConnectionManager(): return {"+connectionManager+"}.");
        return connectionManager;
    }
	   
	/**
	 * Checks the URL, then the open info, then asks the factory for the data source. A null or
	 * empty URL fails for every type. Open info is required for every type except DERBY and
	 * DERBYXA. For example, an Oracle source with a URL but empty open info throws "DataSource
	 * Openinfo is null", while a Derby source with the same settings continues to the factory.
	 */
	private DataSource createJdbcDataSource(JDBCConnectionParm jdbcParm) throws TuxATMIRMException
	{
	    DataSource ds;
        String Url = jdbcParm.getConnectionUrl();
        String openInfo = jdbcParm.getOpenInfo();
	    String errStr;
		
	    TuxJDebug.debug(32, "> TuxConnectionManager.createJdbcDataSource(" + jdbcParm + ")...");

	    if ( Url == null || Url.length() == 0 ) {
            errStr = "JDBC DataSource Connection URL is null:" + jdbcParm.getDataSourceClass();
            TuxJDebug.debug(32, "< TuxConnectionManager.createJdbcDataSource(): {"+errStr+"}. throw TuxATMIRMException.");
            throw new TuxATMIRMException(errStr);
        }

        switch(jdbcParm.getDataSourceType()) {
        case DERBYXA:
        case DERBY:
            TuxJDebug.debug(32, "  TuxConnectionManager.createJdbcDataSource(): no need for DataSource:" + jdbcParm.getDataSourceClass() );
            break;
        default:
            if (openInfo == null || openInfo.length() == 0) {
                errStr = "DataSource Openinfo is null:" + jdbcParm.getDataSourceClass();
                TuxJDebug.debug(32, "< TuxConnectionManager.createJdbcDataSource(): {"+errStr+"}. throw TuxATMIRMException.");
                throw new TuxATMIRMException(errStr);
            }
            break;
        }   
	    
	    try {
	        // The factory's result is cast to DataSource; an object of another type raises
	        // ClassCastException, which this catch does not handle.
	        ds = (DataSource) DataSourceFactory.createJdbcDataSource(jdbcParm);
	    } catch (TuxATMIRMException e) {
	        e.printStackTrace();
	        TuxJDebug.debug(32, "< TuxConnectionManager.createJdbcDataSource(): throw TuxATMIRMException.");
	        throw e;
	    }
	    TuxJDebug.debug(32, "< TuxConnectionManager.createJdbcDataSource(): return {"+ds+"}.");
	
	    return ds;
	}

    /**
     * Same URL and open-info checks as createJdbcDataSource and the same factory method. The
     * difference is the cast to XADataSource, so the factory must return an object implementing
     * that interface for XA sources.
     */
    private XADataSource createJdbcXADataSource(JDBCConnectionParm jdbcParm) throws TuxATMIRMException
    {
        XADataSource ds;
        String Url = jdbcParm.getConnectionUrl();
        String openInfo = jdbcParm.getOpenInfo();
        String errStr;
        
        TuxJDebug.debug(32, "> TuxConnectionManager.createJdbcXADataSource(" + jdbcParm + ")...");

        if ( Url == null || Url.length() == 0 ) {
            errStr = "JDBC DataSource Connection URL is null:" + jdbcParm.getDataSourceClass();
            TuxJDebug.debug(32, "< TuxConnectionManager.createJdbcXADataSource(): {"+errStr+"}. throw TuxATMIRMException.");
            throw new TuxATMIRMException(errStr);
        }

        switch(jdbcParm.getDataSourceType()) {
        case DERBYXA:
        case DERBY:
            TuxJDebug.debug(32, "  TuxConnectionManager.createJdbcXADataSource(): no need for DataSource:" + jdbcParm.getDataSourceClass() );
            break;
        default:
            if (openInfo == null || openInfo.length() == 0) {
                errStr = "DataSource Openinfo is null:" + jdbcParm.getDataSourceClass();
                TuxJDebug.debug(32, "< TuxConnectionManager.createJdbcXADataSource(): {"+errStr+"}. throw TuxATMIRMException.");
                throw new TuxATMIRMException(errStr);
            }
            break;
        }   

        try {
            ds = (XADataSource) DataSourceFactory.createJdbcDataSource(jdbcParm);
        } catch (TuxATMIRMException e) {
            e.printStackTrace();
            TuxJDebug.debug(32, "< TuxConnectionManager.createJdbcXADataSource(): {"+e.getMessage()+"}. throw TuxATMIRMException.");
            throw e;
        }
        TuxJDebug.debug(32, "< TuxConnectionManager.createJdbcXADataSource(): return {"+ds+"}.");
  
        return ds;
    }
}
