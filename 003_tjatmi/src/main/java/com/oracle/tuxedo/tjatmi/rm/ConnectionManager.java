/*
 * Contract for getting and closing a connection of type T, where failures surface as
 * TuxATMIRMException.
 */
package com.oracle.tuxedo.tjatmi.rm;

public interface ConnectionManager<T> {
	public T getConnection() throws TuxATMIRMException;
	
	public void closeConnection() throws TuxATMIRMException;
}
