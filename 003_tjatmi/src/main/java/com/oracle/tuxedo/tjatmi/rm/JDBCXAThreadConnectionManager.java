/*
 * Caches one raw XAConnection per thread for each manager instance, opening it from the
 * XADataSource on first use with the credentials in JDBCConnectionParm. getConnection does no
 * liveness check. Once opened, the same XAConnection is handed out on that thread until
 * closeConnection closes it and empties the slot. SQL failures are rethrown as TuxATMIRMException
 * with the driver message appended.
 */
package com.oracle.tuxedo.tjatmi.rm;

import com.oracle.tuxedo.tjatmi.TuxJDebug;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * To save a XAConnection to thread local pool, and get XAConnection from thread pool.
 * 
 */

public class JDBCXAThreadConnectionManager implements  
   ConnectionManager<XAConnection> {
    /**
     * Instance field, so each manager keeps its own per-thread slot, separate from other managers
     * on the same thread.
     */
    private final ThreadLocal<XAConnection> connectionHolder = new ThreadLocal<XAConnection>();
    private final XADataSource dataSource;
    private final JDBCConnectionParm jdbcParm;

    public JDBCXAThreadConnectionManager(XADataSource dataSource, JDBCConnectionParm jdbcParm) {
        this.dataSource = dataSource;
        this.jdbcParm = jdbcParm;
    }

    /**
     * Get a XAConnection from a thread pool. If the connection does not exist,
     * create a new connection and save it into the thread pool.
     * 
     * @throws TuxATMIRMException
     */
    public XAConnection getConnection() throws TuxATMIRMException {
    	XAConnection connection = null;
        TuxJDebug.debug(32, "> JDBCXAThreadConnectionManager.getConnection()...");
        
        connection = this.connectionHolder.get();
        // Only an empty slot leads to a new open; a held connection is returned without checking
        // whether it still works.
        if (null == connection) {
            try {
                switch (jdbcParm.getDataSourceType()) {
                case DERBY :
                case DERBYXA :
                    // A null user name, as Derby parsing leaves when openInfo has no user entry,
                    // or an empty one selects the call without credentials.
                    if ( null == jdbcParm.getUserName() || 0 >= jdbcParm.getUserName().length())
                    { //if the user name is blank,use the no user/pass to get connection
                        TuxJDebug.debug(32, "  JDBCXAThreadConnectionManager.getConnection(): on Derby database without user/password");
                        connection = this.dataSource.getXAConnection();
                    }
                    else {
                        TuxJDebug.debug(32, "  JDBCXAThreadConnectionManager.getConnection(): on Derby database with user/password");
                        connection = this.dataSource.getXAConnection(jdbcParm.getUserName(), jdbcParm.getPassword());
                    }
                    break;   
                default :
                    TuxJDebug.debug(32, "  JDBCXAThreadConnectionManager.getConnection(): on database with user/password");
                    // Non-Derby types always pass user and password, possibly empty strings when
                    // openInfo gave nothing usable.
                    connection = this.dataSource.getXAConnection(jdbcParm.getUserName(), jdbcParm.getPassword());
                }    
                // Set only when the open succeeded; a failed open leaves the slot empty, so the
                // next call retries.
                this.connectionHolder.set(connection);
            } catch (SQLException sqle) {
            	sqle.printStackTrace();
                // The message is the EGETCONNECTION prefix, a colon and the driver's message.
                String errStr = Messages.EGETCONNECTION + ':' + sqle.getMessage();
                TuxJDebug.debug(32, "< " + "JDBCXAThreadConnectionManager.getConnection(): {" + errStr + "}. throw TuxATMIRMException");
                throw new TuxATMIRMException(errStr);
            }
        }
        
        TuxJDebug.debug(32, "< " + "JDBCXAThreadConnectionManager.getConnection(): return {" + connection + "}.");
        return connection;
    }
    
    /**
     * Close connection from thread pool
     */
    public void closeConnection() throws TuxATMIRMException {
    	TuxJDebug.debug(32, "> JDBCXAThreadConnectionManager.closeConnection()...");
    	
    	XAConnection connection =
            this.connectionHolder.get();
        if (null != connection) {
            try {
                connection.close();
                TuxJDebug.debug(32, "  JDBCXAThreadConnectionManager.closeConnection(): JDBC DataSource Close Connection Succeed");
            } catch (SQLException sqle) {
            	sqle.printStackTrace();
                String errStr = Messages.ECLOSECONNECTION + ':' + sqle.getMessage();
                TuxJDebug.debug(32, "< " + "JDBCXAThreadConnectionManager.closeConnection(): {" + errStr + "}. throw TuxATMIRMException");
                throw new TuxATMIRMException(errStr);
            } finally {
                // Removed in finally, so a failed close still leaves the slot empty and the next
                // getConnection opens a fresh connection.
                this.connectionHolder.remove();
                TuxJDebug.debug(32, "  JDBCXAThreadConnectionManager.closeConnection(): removed the connection from current thread");
            }
        }
        
        TuxJDebug.debug(32, "< " + "JDBCXAThreadConnectionManager.closeConnection(): return");
    }
}
