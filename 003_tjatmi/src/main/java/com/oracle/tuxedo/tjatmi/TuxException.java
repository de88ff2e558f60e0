package com.oracle.tuxedo.tjatmi;

/**
 *<p>
 *TuxException is the exception base class.     
 * This class encapsulates all the tuxedo exceptions.
 *</p>        
 *
 */

public class TuxException extends Exception {
	
	String tuxErrStr = null;
	
	public TuxException() {
		tuxErrStr = null;
	}
	
	public TuxException(String exceptStr) {
		/* Construct the exception with the specified detail message */
		super (exceptStr);
		tuxErrStr = exceptStr;
	}
	
	/**  
	 *  
	 *<p>toString
	 *</p>        
	 *  
	 *@return   String - The exception message.
	 *
	 */   
	public String toString() {
		// Returns only the message, without the class name. It returns null for an exception built
		// with the no-argument constructor.
		return (tuxErrStr);
	}
	        
} // end of TuxException
