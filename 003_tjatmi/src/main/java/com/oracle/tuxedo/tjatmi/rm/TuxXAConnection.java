/*
 * Holds one XAConnection together with the logical Connection and XAResource taken from it when
 * built. The constructor gets the Connection before the XAResource, and if the second step fails
 * it closes that Connection before throwing TuxATMIRMException, so a failed build leaves no open
 * connection behind. getConnection runs TuxConnectionManagerUtil.isDead on each call and throws
 * instead of handing out a dead connection. close releases the logical connection first, then the
 * XAConnection.
 */
package com.oracle.tuxedo.tjatmi.rm;

import com.oracle.tuxedo.tjatmi.TuxJDebug;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

public class TuxXAConnection {
	
	private XAConnection xaconnection;
	private Connection connection;
	private XAResource xaresource;
	
	/**
	 * Package-private, so only classes in this package create it; each failure becomes a
	 * TuxATMIRMException whose text ends with the SQLException message.
	 */
	TuxXAConnection( XAConnection xaconnection ) throws TuxATMIRMException {
		
    	String errStr = null;
    	
        TuxJDebug.debug(32, "> TuxXAConnection.ctor(" + xaconnection + ")...");
    	
    	this.xaconnection = xaconnection;
       	
        try {
        	
    		connection = xaconnection.getConnection();
    		
        } catch ( SQLException exception ) {
            	
    		errStr = "Can not get the database connection " + exception.getMessage();
    		
    		TuxJDebug.debug(32, "< TuxXAConnection.ctor(): {" + errStr + "}. throw TuxATMIRMException.");

    		throw new TuxATMIRMException(errStr);
        }
        
        try {
        	
    		xaresource = xaconnection.getXAResource();
    		
        } catch ( SQLException exception ) {
        	
            try {
                
            	// If this close fails too, its error is the one thrown and the XAResource error is
            	// not reported.
            	connection.close();
           
            } catch(SQLException exception2) {
            	
            	errStr = "Can not close the database connection " + exception2.getMessage();
            	
        		TuxJDebug.debug(32, "< TuxXAConnection.ctor(): { " + errStr + " }. throw TuxATMIRMException.");
        		
        		throw new TuxATMIRMException(errStr);
            }

    		errStr = "Can not the get XAResource " + exception.getMessage();
    		
    		TuxJDebug.debug(32, "< TuxXAConnection.ctor(): { " + errStr + " }. throw TuxATMIRMException.");
    			
    		throw new TuxATMIRMException(errStr);
        }
        
   		TuxJDebug.debug(32, "< TuxXAConnection.ctor(): return { " + xaresource + " }.");
   		
	}
	
	public XAConnection getXAConnection() {
		
		return xaconnection;
	}
	
	public XAResource getResource() {
		
		return xaresource;
	}
	
	// Returns the connection, failing if it is dead.
	public Connection getConnection() throws TuxATMIRMException {
	
		String errStr = null;
		
		TuxJDebug.debug(32, "> TuxXAConnection.getConnection()...");
		
		// The check runs on every call, so a connection that died after construction is caught
		// here rather than at the caller's first statement.
		if ( true == TuxConnectionManagerUtil.isDead(connection) ) {
			
			errStr = "database connection dead";
			
    		TuxJDebug.debug(32, "< TuxXAConnection.getConnection(): { " + errStr + " }. throw TuxATMIRMException");
    		
    		throw new TuxATMIRMException(errStr);
		}
		
		TuxJDebug.debug(32, "< TuxXAConnection.getConnection(): return { " + connection + " }.");
		
		return connection;
	}
	
	public void close() throws SQLException {
		
		// The logical connection closes before its XAConnection. The XAConnection is closed even if
		// the first close throws.
		try {
			connection.close();
		} finally {
			xaconnection.close();
		}
		
	}

}
