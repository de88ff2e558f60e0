package com.oracle.tuxedo.common.impl;

import com.oracle.tuxedo.common.EncryptionService;
import com.oracle.tuxedo.common.TuxedoEncryptionServiceException;

import java.io.File;
import java.net.URL;

public class TuxedoEncryptionServiceImpl implements EncryptionService {

	private EncryptionService delegate;
	private String name;
	private URL url = null;
	private String filename = null;
	private String local;
	
	/**
	 * 
	 * @param name debugging id
	 * @param filename the keyfile in the local file system
	 * @param local passphrase for the key file
	 * @throws TuxedoEncryptionServiceException
	 */
	public TuxedoEncryptionServiceImpl(String name, String filename, String local) throws TuxedoEncryptionServiceException {
		this.name = name;
		this.filename = filename;
		this.local = local;
		init();
	}
	
	/**
	 * 
	 * @param name debugging id
	 * @param url from which to read keyfile
	 * @param local passphrase for the key file
	 * @throws TuxedoEncryptionServiceException
	 */
	public TuxedoEncryptionServiceImpl(String name, URL url, String local) throws TuxedoEncryptionServiceException {
		this.name = name;
		this.url = url;
		this.local = local;
		init();
	}
	
	/**
	 * 
	 * @throws TuxedoEncryptionServiceException
	 */
	private void init() throws TuxedoEncryptionServiceException {
		File file = null;
		FileBasedKeyProvider provider;

		if (url!=null) {
			provider = new FileBasedKeyProvider(url, local);
		} else {
			file = new File(filename);
			
			provider = new FileBasedKeyProvider(file, local);
		}
		this.delegate = new JCEEncryptionServiceImpl(provider);
	}
	
	public byte[] decryptBytes(byte[] encryptedBytes)
			throws TuxedoEncryptionServiceException {
		return delegate.decryptBytes(encryptedBytes);
	}

	public String decryptString(String encryptedString)
			throws TuxedoEncryptionServiceException {
		return delegate.decryptString(encryptedString);
	}

	public byte[] encryptBytes(byte[] clearBytes)
			throws TuxedoEncryptionServiceException {
		return delegate.encryptBytes(clearBytes);
	}

	public String encryptString(String clearString)
			throws TuxedoEncryptionServiceException {
		return delegate.encryptString(clearString);
	}

	public String getAlgorithm() {
		return delegate.getAlgorithm();
	}


	@Override
	public String toString() { 
		return "TuxedoEncryptionServiceImpl(" + name + "," + System.identityHashCode(this) + ")";
	}
}
