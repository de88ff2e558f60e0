package com.oracle.tuxedo.common;

/**
 * Simple service that can encrypt and decrypt a specific Algorithm formatted String or byte[]
 */
public interface EncryptionService {

	/**
	 * encrypts input clearBytes with algorithm.
	 * 
	 * @param clearBytes to encrypt
	 * @throws TuxedoEncryptionServiceException on any error
	 * @return byte[] of encrypted text
	 */
	public byte[] encryptBytes(byte[] clearBytes) throws TuxedoEncryptionServiceException;

	/**
	 * decrypts input encryptedBytes with algorithm.
	 * 
	 * @param encryptedBytes to decrypt
	 * @throws TuxedoEncryptionServiceException on any error
	 * @return byte[] of decrypted bytes
	 */
	public byte[] decryptBytes(byte[] encryptedBytes) throws TuxedoEncryptionServiceException;

	/**
	 * encrypts input clearString into String with algorithm
	 * 
	 * @param clearString to encrypt
	 * @return String
	 * @throws TuxedoEncryptionServiceException on any error
	 */
	public String encryptString(String clearString) throws TuxedoEncryptionServiceException;

	/**
	 * decrypts input encryptedString into String with algorithm
	 * 
	 * @param encryptedString to decrypt
	 * @return String
	 * @throws TuxedoEncryptionServiceException on any error
	 */
	public String decryptString(String encryptedString) throws TuxedoEncryptionServiceException;

	
	/**
	 * Get the algorithm for this service
	 * @return the algorithm name
	 */
	public String getAlgorithm();
}
