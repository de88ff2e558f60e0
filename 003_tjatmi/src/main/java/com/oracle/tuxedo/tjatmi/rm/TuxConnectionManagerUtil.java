/*
 * Liveness probes for three connection kinds: a Connection counts as dead when fetching its
 * metadata throws SQLException, and a TuxXAConnection when getConnection throws
 * TuxATMIRMException. Other exceptions propagate.
 */
package com.oracle.tuxedo.tjatmi.rm;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.sql.XAConnection;

public class TuxConnectionManagerUtil {
    public static boolean isDead(Connection conn) {
        try {
            @SuppressWarnings("unused")
            DatabaseMetaData md = conn.getMetaData();
            return false;
        } catch(SQLException e) {
            return true;
        }
    }
    public static boolean isDead(TuxXAConnection conn) {
        try {
            @SuppressWarnings("unused")
            Connection tmpConn = conn.getConnection();
            return false;
        } catch (TuxATMIRMException e) {
            return true;
        }
    }
    public static boolean isDead(XAConnection conn) {
        // no liveness check; always reported as alive
        return false;
    }
}
