package com.oracle.tuxedo.tjatmi;

import com.oracle.tuxedo.tjatmi.rm.ConnectionManager;
import com.oracle.tuxedo.tjatmi.rm.JDBCConnectionParm;
import com.oracle.tuxedo.tjatmi.rm.TuxATMIRMException;
import com.oracle.tuxedo.tjatmi.rm.TuxConnectionManager;
import com.oracle.tuxedo.tjatmi.rm.TuxXAConnection;

import java.sql.Connection;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Child class of class {@code TuxRmUnit}. Provides the mechanism
 * manipulating XA enabled DataSource under Tuxedo XATMI domain.
 * 
 */
public class TuxRmJDBC extends TuxRmUnit {
	
	///////////////////////////////////////////////////////////
	// Instance variables
	///////////////////////////////////////////////////////////
	
	/** Connection parameters */
	private JDBCConnectionParm connParm;
	
	/** Instance of {@code TuxConnectionManager} object */
	private TuxConnectionManager tuxConnMgr;
	
	/** Instance of {@code ConnectionManager} object */
	private ConnectionManager<TuxXAConnection> connMgr;
	
	/** Instance of {@code TuxXAConnection} object */
	private TuxXAConnection xaConn;

	///////////////////////////////////////////////////////////
	// Constructor
	///////////////////////////////////////////////////////////

	/**
	 * Constructor with non-parameter
	 */
	TuxRmJDBC() {
		// This constructor leaves connParm null. open() throws until setConnParm supplies the
		// parameters.
		super("JDBC");
		
		// Default connection parameter is null
		return;
	}
	
	/**
	 * Constructor with parameter
	 * 
	 * @param parm Connection parameter
	 */
	TuxRmJDBC(JDBCConnectionParm parm) {
		super("JDBC");
		
		// Store connection parameters
		connParm = parm;
		
		return;
	}
	
	///////////////////////////////////////////////////////////
	// Accessors and overridden methods of TuxRmUnit
	///////////////////////////////////////////////////////////	
	
	/**
	 * Getter to return connection parameters
	 * @return connection parameter
	 */
	JDBCConnectionParm getConnParm() {
		return connParm;
	}
	
	/**
	 * Getter to return connection manager object in Tuxedo XATMI
	 * domain
	 * 
	 * @return Instance of connection manager object
	 */
	TuxConnectionManager getTuxConnMgr() {
		return tuxConnMgr;
	}
	
	/**
	 * Getter to return opened connection object for database
	 * 
	 * @return Instance of TuxXAConnection
	 */
	TuxXAConnection getTuxXAConn() {
		return xaConn;
	}
	
	/**
	 * Setter to store connection parameter into the object
	 * 
	 * @param connPar Connection parameter
	 */
	void setConnParm(JDBCConnectionParm connPar) {
		// Only the parameters are replaced. Managers and connections already built by open() are
		// kept until open() runs again.
		connParm = connPar;
		return;
	}
	
	/**
	 * Get instance of XAResource object associated with TuxRmJDBC unit
	 * 
	 * @return XAResource object associated with current RM unit
	 */
	XAResource getXAResource() throws TuxATMIRMException {
		// xaConn is set only by a successful open(). Before that this method always throws.
		TuxJDebug.debug(32, "> JDBC.getXAResource()");
		
		// Whether XA connection object is created..
		if (null == xaConn) {
			String errMsg = 
					"ERROR: XA Connection is still not created.";
			TuxJDebug.debug( 
					32, 
					"< JDBC.getXAResource(70) throw TuxATMIRMException. {" + 
					errMsg + "}." );
			throw new TuxATMIRMException(errMsg);
		}
		
		// Retrieve the XAResource object
		try {
			XAResource xaRes = xaConn.getResource();
			TuxJDebug.debug( 32, 
					"< JDBC.getXAResource(20) retrun {" + 
					xaRes.toString() + "}." );
			
			return xaRes;
		} //End of try {} block
		catch (Throwable e) {
			e.printStackTrace();
			String errMsg = "ERROR: Retrieve XA resource object failure." + 
					" (" + e.getMessage() + ").";
			TuxJDebug.debug(
					32, 
					"< JDBC.getXAResource(50) throw TuxATMIRMException. {" + 
					errMsg + "}.");
			throw new TuxATMIRMException(errMsg);
		} //End of catch {} block
	}
	
	/**
	 * Get instance of JDBC connection object associated with TuxRmJDBC unit
	 * 
	 * @return Instance of JDBC connection object
	 */
	Connection getConnection() throws TuxATMIRMException {
		TuxJDebug.debug(32, "> JDBC.getConnection()");
		
		// Whether connection was created..
		if (null == xaConn) {
			String errMsg =
					"ERROR: Resource manager is still not opened.";
			TuxJDebug.debug(
					32, 
					"< JDBC.getConnection(70) throw TuxATMIRMException. " +
					"{" + errMsg + "}.");
			throw new TuxATMIRMException( errMsg );
		}
		
		//Get database connection object
		try {
			Connection conn = xaConn.getConnection();
			TuxJDebug.debug(
					32, 
					"< JDBC.getConnection(20) return Connection {" + 
					conn.toString() + 
					"}.");
			
			return conn;
		} //End of try {} block
		catch (TuxATMIRMException e) {
			e.printStackTrace();
			String errMsg = "ERROR: Get connection failure." +
					" (" + e.getMessage() + ").";
			TuxJDebug.debug(
					32, 
					"< JDBC.getConnection(50) throw TuxATMIRMException. {" + 
					errMsg + "}.");
			throw new TuxATMIRMException(errMsg);
		} //End of catch {} block
	}
	
	/**
	 * Get the class name of XAResource object in JDBC RM unit
	 * 
	 * @return The class name that implemented XAResource 
	 */
	String getXAResClsName() throws TuxATMIRMException {
		
		// This has the same precondition as getXAResource: open() must have stored xaConn.
		if ( null == xaConn ) {
			String errMsg = 
					"ERROR: Current XA connection is still not created.";
			throw new TuxATMIRMException(errMsg);
		}
		
		try {
			// Get the class name of XAResource object
			return xaConn.getResource().getClass().getName();
		} //End try {} block 
		catch (Throwable e) {
			e.printStackTrace();
			String errMsg = 
				"ERROR: Retreieve XA resource class name failure." + 
				" (" + e.getMessage() + ")";
			throw new TuxATMIRMException(errMsg);
		} //End of catch {} block
	}
	
	/**
	 * Wrapper method to create instance of javax.transaction.xa.Xid object
	 * 
	 * @param formatID
	 * @param gtrid
	 * @param bqual
	 * 
	 * @return Return Xid object created successfully
	 */
	Xid createXid( 
				int formatID,
				byte[] gtrid, 
				byte[] bqual) throws TuxATMIRMException {
		// gtrid.toString() and bqual.toString() run before any check, so null arrays throw
		// NullPointerException here. For arrays, toString prints the array's identity, not its
		// bytes.
		TuxJDebug.debug(
				32, 
				"> JDBC.createXid( formatID " +
				formatID +
				", gtrid \"" + 
				gtrid.toString() + 
				"\"" +
				", bqual \"" + 
				bqual.toString() + 
				"\" )...");
		
		// Create instance of Xid object
		if ( null != tuxConnMgr ) {
			// tuxConnMgr is created only in open(). Without it, control drops to the exception at
			// the end.
			try {
				Xid xid = tuxConnMgr.createXid(formatID, gtrid, bqual);
				TuxJDebug.debug(
						32, 
						"< JDBC.createXid(20) return {" + 
						xid.toString() + "}.");
				return xid;
			} //End of try {} block
			catch (TuxATMIRMException e) {
				e.printStackTrace();
				TuxJDebug.debug(
						32, 
						"< JDBC.createXid(50) throw TuxATMIRMException. {" +
						e.getMessage() + "}.");
				throw e; 
			} //End of catch {} block
			catch ( Throwable e ) {
				e.printStackTrace();
				String errMsg = "ERROR: Create Xid object failure." + 
						" (" + e.getMessage() + ").";
				TuxJDebug.debug(
						32, 
						"< JDBC.createXid(70) throw TuxATMIRMException. {" +
						e.getMessage() + "}.");
				throw new TuxATMIRMException(errMsg);
			} //End of catch {} block
		} //End of if {} block
		// Reached only when open() has never run far enough to create the connection manager.
		String errMsg = 
				"ERROR: Conection manager is still not created.";
		TuxJDebug.debug(
				32,
				"< JDBC.createXid(90) throw TuxATMIRMException. {" +
				errMsg + "}.");
		throw new TuxATMIRMException(errMsg);
	}
	
	/**
	 * Override the method {@code TuxRmUnit::open()} to open this RM unit
	 */
	void open() throws TuxATMIRMException {
		// The steps run in order: check parameters, build tuxConnMgr, get connMgr, then get
		// xaConn. If a later step fails, the fields set earlier keep their new values, and xaConn
		// keeps its previous value.
		TuxJDebug.debug(32, "> JDBC.open()");
		
		// Check the connection parameter first
		if ( null == connParm ) {
			String errMsg = 
					"ERROR: Connection parameter is still not set.";
			TuxJDebug.debug(
					32, 
					"< JDBC.open(10) throw TuxATMIRMException. {" + 
					errMsg + "}.");
			throw new TuxATMIRMException(errMsg);
		}
		
		// Create TuxConnectionManager
		tuxConnMgr = new TuxConnectionManager(connParm);
		
		//Retrieve ConnectionManager object
		try {
			connMgr = tuxConnMgr.GetJDBCTuxXAConnectionManager();
		} //End of try {} block
		catch ( TuxATMIRMException e) {
			e.printStackTrace();
			// The message includes driver class, open info and URL so the failing data source can
			// be identified.
			String errMsg = "ERROR: Create XA connection with <" + 
					connParm.getClassName() + ":" + 
					connParm.getOpenInfo() + ":" +
					connParm.getConnectionUrl() + ":" +
					">" + " failure. (" + 
					e.getMessage() + ")";
			TuxJDebug.debug(
					32,
					"< JDBC.open(50) throw TuxATMIRMException. {" +
					errMsg + "}.");
			throw new TuxATMIRMException(errMsg);
		} //End of catch {} block
		
		//Retrive opened connection
		try {
			// A failure here leaves connMgr assigned. close() will then act on it even though
			// open() threw.
			xaConn = connMgr.getConnection();
		} //End of try {} block
		catch ( Exception e) {
			e.printStackTrace();
			String errMsg = "ERROR: Get connection failure." + 
					" (" + e.getMessage() + ").";
			TuxJDebug.debug(
					32, 
					"< JDBC.open(70) throw TuxATMIRMException. {" + 
					errMsg + "}.");
			throw new TuxATMIRMException(errMsg);
		} //End of catch {} block
		
		// Connection is opened successfully
		TuxJDebug.debug(32, "< JDBC.open(100)");
		return;
	}
	
	/**
	 * Override the method {@code TuxRmUnit::close()} to close RM unit
	 */
	void close() throws TuxATMIRMException {
		// Requires that open() got at least as far as creating connMgr.
		TuxJDebug.debug(32, "> JDBC.close()");
		
		// Whether connection manager is exist
		if ( null == connMgr ) {
			String errMsg = 
					"ERROR: Connection manager is not initialized.";
			TuxJDebug.debug(
					32, 
					"< JDBC.close(10) throw TuxATMIRMException. {" + 
					errMsg + "}.");
			throw new TuxATMIRMException(errMsg);
		}
			
		// Close connection manager
		try {
			//Close connection manager
			connMgr.closeConnection();
			// The fields are not cleared after closing, so getConnection() and getXAResource()
			// still find xaConn non-null.
			return;
		} //End of try {} block
		catch ( TuxATMIRMException e ) {
			e.printStackTrace();
			TuxJDebug.debug(
					32, 
					"< JDBC.close(30) throw TuxATMIRMException. {" +
					e.getMessage() + "}.");
			throw e;
		} //End of catch {} block
	}
	
	/**
	 * Override the method {@code TuxRmUnit::toString()}
	 */
	public String toString() {
		// Check whether connection parm is initialized
		if ( null == connParm ) {
			// Without parameters this gives only the type, for example "JDBC()".
			return new String( rmType + "(" + ")" );
		}
		
		String clsName = connParm.getClassName();
		String connUrl = connParm.getConnectionUrl();
		String opnInfo = connParm.getOpenInfo();
		return new String( "Type(" + rmType + ")" + 
				"Driver(" + clsName + ")" + 
				"Url(" + connUrl + ")" + 
				"OpenInfo(" + opnInfo + ")");
	}
}
