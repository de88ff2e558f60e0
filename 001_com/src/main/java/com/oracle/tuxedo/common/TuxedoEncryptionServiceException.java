package com.oracle.tuxedo.common;

/**
 * This exception is thrown by Encryption Services in the implementation
 * packages
 * 
 */
public class TuxedoEncryptionServiceException extends Exception {

	static final long serialVersionUID = -6438186987165490825L;

	public TuxedoEncryptionServiceException(String msg) {
		super(msg);
	}

	public TuxedoEncryptionServiceException(Throwable thr) {
		super(thr);
	}

	public TuxedoEncryptionServiceException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
