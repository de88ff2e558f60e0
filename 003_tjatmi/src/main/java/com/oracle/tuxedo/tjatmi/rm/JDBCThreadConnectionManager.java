package com.oracle.tuxedo.tjatmi.rm;

import com.oracle.tuxedo.tjatmi.TuxJDebug;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * The connection manager is for each thread has a connection in thread local pool.
 * 
 */
public class JDBCThreadConnectionManager implements  
   ConnectionManager<Connection> {
    /**
     * Not static, so each manager instance keeps its own per-thread connection, separate from
     * other instances.
     */
    private final ThreadLocal<Connection> connectionHolder = new ThreadLocal<Connection>();
    private final DataSource dataSource;
    private final JDBCConnectionParm jdbcParm;

    public JDBCThreadConnectionManager(DataSource dataSource, JDBCConnectionParm jdbcParm) {
        this.dataSource = dataSource;
        this.jdbcParm = jdbcParm;
    }

    @Override
    /**
     * Get a connection from a thread pool. If the connection does not exist,
     * create a new connection and save it into the thread pool.
     * 
     * @throws TuxATMIRMException
     */
    public Connection getConnection() throws TuxATMIRMException {
        Connection connection = null;
        TuxJDebug.debug(32, "> JDBCThreadConnectionManager.getConnection().");

        // A cached connection is reused unless isDead reports it unusable.
        connection = this.connectionHolder.get();
        
        if ( null == connection || TuxConnectionManagerUtil.isDead(connection))
        {
            try {
                // If the connection exists but is dead, close it and remove it from the
                // thread local pool, then a new connection will be created and added.
                if (null != connection) {
                    TuxJDebug.debug(32, "  JDBCThreadConnectionManager.getConnection(): JDBC Connection Dead, get a new connection");
                    
                    // A close failure is swallowed and the slot is cleared in finally, so a dead
                    // connection is always replaced rather than causing an exception.
                    try {
                        connection.close();
                    } catch (Exception e2) {
                        //Catch error here, so that we can always create a new connection
                        e2.printStackTrace();
                        TuxJDebug.debug(32, "  JDBCThreadConnectionManager.getConnection(): connection.close fail:" + e2.getMessage());
                    }
                    finally {
                        TuxJDebug.debug(32, "  JDBCThreadConnectionManager.getConnection(): remove the connection from current thread");
                        connectionHolder.remove();
                    }
                    
                }
               switch (jdbcParm.getDataSourceType()) {
                case DERBY :
                case DERBYXA :
                    // The Derby parser can leave the user null, so a null or empty user selects
                    // the no-argument getConnection.
                    if ( null == jdbcParm.getUserName() || 0 >= jdbcParm.getUserName().length())
                    { //if the user name is blank,use the no user/pass to get connection
                        TuxJDebug.debug(32, "  JDBCThreadConnectionManager.getConnection(): on Derby database without user/password");
                        connection = this.dataSource.getConnection();
                    }
                    else {
                        TuxJDebug.debug(32, "  JDBCThreadConnectionManager.getConnection(): on Derby database with user/password");
                        connection = 
                            this.dataSource.getConnection(jdbcParm.getUserName(), jdbcParm.getPassword());
                    }    
                    break;
                // All other types always pass user and password, which are blank when openInfo
                // gave none.
                default :
                    TuxJDebug.debug(32, "  JDBCThreadConnectionManager.getConnection(): on database with user/password");
                    connection = 
                        this.dataSource.getConnection(jdbcParm.getUserName(), jdbcParm.getPassword());
                }
                // Stored only after a successful open. On SQLException the slot stays empty, so
                // the next call retries.
                connectionHolder.set(connection);
            } catch (SQLException sqle) {
                sqle.printStackTrace();
                String errStr = Messages.EGETCONNECTION + ':' + sqle.getMessage();
                TuxJDebug.debug(32, "< " + "JDBCThreadConnectionManager.getConnection(): {" + errStr + "}. throw TuxATMIRMException");
                throw new TuxATMIRMException(errStr);
            }
        }
        TuxJDebug.debug(32, "< " + "JDBCThreadConnectionManager.getConnection(). return {" + connection + "}.");
        return connection;
    }

    /**
     * Close the connection from thread pool.
     * */
    public void closeConnection() throws TuxATMIRMException {
        TuxJDebug.debug(32, "> JDBCThreadConnectionManager.closeConnection().");
        Connection connection =
            this.connectionHolder.get();
        // With no connection on this thread this is a no-op.
        if (null != connection) {
            try {
                connection.close();
                TuxJDebug.debug(32, "  JDBCThreadConnectionManager.closeConnection(): JDBC DataSource Close Connection Succeed");
            } catch (SQLException sqle) {
                sqle.printStackTrace();
                String errStr = Messages.ECLOSECONNECTION + ':' +sqle.getMessage();
                TuxJDebug.debug(32, "< " + "JDBCThreadConnectionManager.closeConnection(): {" + errStr + "}. throw TuxATMIRMException");
                throw new TuxATMIRMException(errStr);
            } finally {
                TuxJDebug.debug(32, "  JDBCThreadConnectionManager.closeConnection(): remove the connection from current thread");
                // Removed even when close throws, so the next getConnection opens a fresh
                // connection instead of returning the failed one.
                this.connectionHolder.remove();
            }
        }
        TuxJDebug.debug(32, "< " + "JDBCThreadConnectionManager.closeConnection(). return.");
    }
}
