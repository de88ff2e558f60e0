/*
 * Checked exception that carries an XA code and a Tuxedo error number along with its message.
 * TuxTransactionHelper always passes 0 as the XA code.
 */
package com.oracle.tuxedo.tjatmi;

public class TuxTransactionException extends Exception {
	
	int xacode;
	int tperrcode;
		
	public TuxTransactionException(int xacode, int tperr ) {
		this.xacode = xacode;
		this.tperrcode = tperr;  		
	}
	
	public TuxTransactionException(int xacode, int tperr, String msg) {
		super(msg);
		this.xacode = xacode;
		this.tperrcode = tperr;
	}
	
	public int getErrCode() {
		return tperrcode;
	}
		
	public int getXaCode() {
		return xacode;
	}
}
