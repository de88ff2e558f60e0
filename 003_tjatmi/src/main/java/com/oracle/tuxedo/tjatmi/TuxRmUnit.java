package com.oracle.tuxedo.tjatmi;

import com.oracle.tuxedo.tjatmi.rm.TuxATMIRMException;

import java.sql.Connection;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Abstract class inherited by all sub-classes in terms of implementing
 * various RMs
 * 
 */
public abstract class TuxRmUnit {

	// For extension
	protected String rmType;

	///////////////////////////////////////////////////////////
	// Abstract methods to be overrided by extended subclass //
	///////////////////////////////////////////////////////////

	/**
	 * Get instance of XAResource object associated with TuxRmXX unit
	 * 
	 * @return XAResource object associated with current RM unit
	 */
	abstract XAResource getXAResource() throws TuxATMIRMException;

	/**
	 * Retreive XAResouce implementation class name
	 * 
	 * @return Fully-qualified XAResource class name
	 */
	abstract String getXAResClsName() throws TuxATMIRMException;

	/**
	 * Get instance of JDBC connection object associated with TuxRmXX unit
	 * 
	 * @return Instance of JDBC connection object
	 */
	abstract Connection getConnection() throws TuxATMIRMException;

	/**
	 * Wrapper method to create instance of javax.transaction.xa.Xid object
	 * 
	 * @param formatID
	 * @param gtrid
	 * @param bqual
	 * 
	 * @return Return Xid object created successfully
	 */
	abstract Xid createXid(int formatID, byte[] gtrid, byte[] bqual)
			throws TuxATMIRMException;

	/**
	 * Open this RM unit
	 */
	abstract void open() throws TuxATMIRMException;

	/**
	 * Close RM unit
	 */
	abstract void close() throws TuxATMIRMException;

	/**
	 * Override the method {@code Object::toString()}
	 */
	public abstract String toString();

	///////////////////////////////////
	// Common methods for all sub RM //
	///////////////////////////////////

	/**
	 * Constructor with parameters
	 * 
	 * @param type
	 *            Indicate the type of sub class object
	 */
	TuxRmUnit(String type) {
		// The constructor and the abstract methods are package-private, so only classes in this
		// package can be RM units. The type string is fixed by the subclass constructor, such as
		// "JDBC".
		rmType = type;
	}

	/**
	 * Retrieve the type of sub RM object
	 * 
	 * @return The type of sub RM object implemented
	 */
	final String getType() {
		// Final, so every subclass reports its type the same way. Subclasses can still reassign
		// the protected rmType.
		return rmType;
	}

}	// End of class TuxRmUnit
