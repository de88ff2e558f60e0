/*
 * Keeps one TuxXAConnection per thread, built over an XAConnection from the XADataSource using the
 * user and password in the JDBCConnectionParm. The holder is static, so all instances share one
 * slot per thread. Constructing a manager closes and drops whatever that thread already held.
 * getConnection reuses the held connection until isDead reports it dead, then replaces it, and
 * closeConnection closes and empties the slot. Failures to open or close surface as
 * TuxATMIRMException carrying the SQL state, message and error code.
 */
package com.oracle.tuxedo.tjatmi.rm;

import com.oracle.tuxedo.tjatmi.TuxJDebug;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * Connection management for XA: keeps one TuxXAConnection, wrapping an XAConnection,
 * per thread in a thread local pool.
 * 
 */

public class JDBCTuxXAThreadConnectionManager implements  
   ConnectionManager<TuxXAConnection> {
	/**
	 * Static, so the slot belongs to the thread rather than to this instance; a connection stored
	 * through one manager is seen, reused or closed by any other manager of this class used on the
	 * same thread.
	 */
	private final static ThreadLocal<TuxXAConnection> connectionHolder = new ThreadLocal<TuxXAConnection>();
    private final XADataSource dataSource;
    private final JDBCConnectionParm jdbcParm;

    public JDBCTuxXAThreadConnectionManager(XADataSource dataSource, JDBCConnectionParm jdbcParm) {
    	TuxJDebug.debug(32, "> JDBCTuxXAThreadConnectionManager.ctor().");
        this.dataSource = dataSource;
        this.jdbcParm = jdbcParm;
        
        // Only the constructing thread's slot is touched here; connections held by other threads
        // stay in their own slots.
        TuxXAConnection connection = connectionHolder.get();
        if (null != connection) {
        	TuxJDebug.debug(32, "  JDBCTuxXAThreadConnectionManager.ctor(): remove the old connection...");

        	try {
        		// Any Exception from close is caught, so the removal below still runs and the
        		// thread starts with an empty slot.
        		connection.close();
        	} catch (Exception e2) {
        		//Catch error here, so that we can always create a new connection
        		e2.printStackTrace();
                TuxJDebug.debug(32, "  JDBCTuxXAThreadConnectionManager.ctor(): Caught Exception.");
        	}
        	
        	connectionHolder.remove();
        	TuxJDebug.debug(32, "  JDBCTuxXAThreadConnectionManager.ctor(): removed the old connection");
        }
        
        TuxJDebug.debug(32, "< JDBCTuxXAThreadConnectionManager.ctor(): return");
    }

    public TuxXAConnection getConnection() throws TuxATMIRMException {
    	TuxJDebug.debug(32, "> JDBCTuxXAThreadConnectionManager.getConnection()...");
    	TuxXAConnection tuxXAConnection = null;
        
        tuxXAConnection = connectionHolder.get();
        // A new connection is made when the slot is empty or the held one is reported dead;
        // otherwise the held connection is returned unchanged.
        if ( null == tuxXAConnection || TuxConnectionManagerUtil.isDead(tuxXAConnection))
        {
            try {
                // If the connection exists but is dead, close it and remove it from the
                // thread local pool, then a new connection will be created and added.
                if (null != tuxXAConnection)
                {
                    TuxJDebug.debug(32, "  JDBCTuxXAThreadConnectionManager.getConnection(): JDBC Connection Dead, get a new connection");
                    
                    try {
                        tuxXAConnection.close();
                    } catch (Exception e2) {
                        //Catch error here, so that we can always create a new connection
                        e2.printStackTrace();
                        TuxJDebug.debug(32, "  JDBCTuxXAThreadConnectionManager.getConnection(): connection.close fail:" + e2.getMessage());
                    }
                    finally {
                        TuxJDebug.debug(32, "  JDBCTuxXAThreadConnectionManager.getConnection(): remove the connection from current thread");
                        // Removal sits in finally so a dead connection never stays in the slot,
                        // even when closing it fails.
                        connectionHolder.remove();
                    }
                }
                XAConnection connection = null;
                switch (jdbcParm.getDataSourceType()) {
                case DERBY :
                case DERBYXA :
                    // For Derby the parsed user name can be null when openInfo has no user entry,
                    // for example "password=x" gives a null user; null and empty both take the
                    // no-argument call.
                    if ( null == jdbcParm.getUserName() || 0 >= jdbcParm.getUserName().length())
                    { //if the user name is blank,use the no user/pass to get XAConnection
                        TuxJDebug.debug(32, "  JDBCTuxXAThreadConnectionManager.getConnection(): on Derby database without user/password");
                        connection = this.dataSource.getXAConnection();
                    }
                    else {
                        TuxJDebug.debug(32, "  JDBCTuxXAThreadConnectionManager.getConnection(): on Derby database with user/password");
                        connection = this.dataSource.getXAConnection(jdbcParm.getUserName(), jdbcParm.getPassword());
                    }
                    break;   
                default :
                    TuxJDebug.debug(32, "  JDBCTuxXAThreadConnectionManager.getConnection(): on database with user/password");
                    // Other types always pass the stored user and password, which are empty
                    // strings when the openInfo parser returned nothing.
                    connection = this.dataSource.getXAConnection(jdbcParm.getUserName(), jdbcParm.getPassword());
                }
                tuxXAConnection = new TuxXAConnection(connection);
                // Stored only after a successful open; on SQLException the slot stays empty and
                // the next call tries again.
                connectionHolder.set(tuxXAConnection);
            } catch (SQLException sqle) {
                sqle.printStackTrace();
                // The text is the EGETCONNECTION prefix, a colon, then the SQL state, message and
                // error code of the driver exception.
                String errStr = Messages.EGETCONNECTION + ':' + "SQLException : SQLState - " + sqle.getSQLState() + ", Message - " + sqle.getMessage() + ", ErrorCode - " + sqle.getErrorCode();
                TuxJDebug.debug(32, "< " + "JDBCThreadConnectionManager.getConnection(): {" + errStr + "}. throw TuxATMIRMException");
                throw new TuxATMIRMException(errStr);
            }
        }
        
        TuxJDebug.debug(32, "< " + "JDBCThreadConnectionManager.getConnection(). return {" + tuxXAConnection + "}.");
        return tuxXAConnection;
    }

    public void closeConnection() throws TuxATMIRMException {
    	TuxJDebug.debug(32, "> JDBCTuxXAThreadConnectionManager.closeConnection()...");
    	
        TuxXAConnection tuxXAConnection =
            this.connectionHolder.get();
        // Does nothing when this thread holds no connection.
        if (null != tuxXAConnection) {
            try {
            	tuxXAConnection.close();
            	TuxJDebug.debug(32, "  JDBCTuxXAThreadConnectionManager.closeConnection(): JDBC DataSource Close Connection Succeed");
            } catch (SQLException sqle) {
                sqle.printStackTrace();
                String errStr = Messages.ECLOSECONNECTION + ':' + "SQLException : SQLState - " + sqle.getSQLState() + ", Message - " + sqle.getMessage() + ", ErrorCode - " + sqle.getErrorCode();
                TuxJDebug.debug(32, "< " + "JDBCThreadConnectionManager.closeConnection(): {" + errStr + "}. throw TuxATMIRMException");
                throw new TuxATMIRMException(errStr);
            } finally {
            	TuxJDebug.debug(32, "  JDBCTuxXAThreadConnectionManager.closeConnection(): remove the connection from current thread");
            	// Cleared in finally, so even when close throws, the slot is emptied before the
            	// TuxATMIRMException leaves the method.
            	this.connectionHolder.remove();
            }
        }
        
        TuxJDebug.debug(32, "< " + "JDBCThreadConnectionManager.getConnection(). return.");
    }
}
