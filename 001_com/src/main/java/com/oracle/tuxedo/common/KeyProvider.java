package com.oracle.tuxedo.common;

import java.security.Key;

/**
 * A KeyProvider provides javax.crypto Keys according to some policy to
 * Encryption Implementations. The KeyProvider will provide the correct
 * Key for the appropriate Cipher or other cryptographic primitive.
 * 
 */
public interface KeyProvider {
	/**
	 * Get the appropriate key according to a KeyProvider specific policy.
	 * 
	 * @return the appropriate Key according to the KeyProvider implementation
	 */
	public Key getKey() throws TuxedoEncryptionServiceException;

}
