/*
 * Holds the settings of one local access point as plain properties: a name and id, a list of
 * network addresses, identity and trust key store locations with their passphrases kept in
 * encrypted form, a private key alias, and a flag for mutual authentication. Setters store their
 * arguments as given and getters return them unchanged, with no validation and no defaults beyond
 * the field initializers.
 */
package com.oracle.tuxedo.adapter.config;

/**
 * A JavaBean that maps to the Local Access Point configuration element of 
 * a domain configuration with XML format.
 */

public class DMLocalAccessPointBean {

	private String accessPointName 	= null;
	private String accessPointId 	= null;
	/**
	 * The address array is stored and returned by reference, so a caller that changes the array
	 * after setting it changes what later getters see.
	 */
	private String[] networkAddress = null;
	private String identityKeyStore = null;
	/**
	 * Passphrase fields hold the encrypted text only; nothing in this class decrypts them.
	 */
	private String identityKeyStorePassphraseEncrypted = null;
	private String privateKeyAlias = null;
	private String privateKeyPassphraseEncrypted = null;
	private String trustKeyStore = null;
	private String trustKeyStorePassphraseEncrypted = null;
	/**
	 * Defaults to false, so mutual authentication is off until the configuration sets it.
	 */
	private boolean mutualAuthenticationRequired = false;
	
	public DMLocalAccessPointBean() { }
	
	public void setAccessPointName(String name) {
		this.accessPointName = name;
	}
	
	public String getAccessPointName() {
		return this.accessPointName;
	}
	
	public void setAccessPointId(String id) {
		this.accessPointId = id;
	}
	
	public String getAccessPointId() {
		return this.accessPointId;
	}
	
	public void setNetworkAddress(String[] addr) {
		this.networkAddress = addr;
	}
	
	public String[] getNetworkAddress() {
		return this.networkAddress;
	}
	
	public void setIdentityKeyStore(String idks){
		this.identityKeyStore = idks;
	}
	
	public String getIdentityKeyStore(){
		return this.identityKeyStore;
	}
	
	public void setIdentityKeyStorePassphraseEncrypted(String idkspe) {
		this.identityKeyStorePassphraseEncrypted = idkspe;
	}
	
	public String getIdentityKeyStorePassphraseEncrypted() {
		return this.identityKeyStorePassphraseEncrypted;
	}

	
	public void setPrivateKeyAlias(String alias) {
		this.privateKeyAlias = alias;
	}

	public String getPrivateKeyAlias() {
		return this.privateKeyAlias;
	}
	
	public void setPrivateKeyPassphraseEncrypted(String pwd) {
		this.privateKeyPassphraseEncrypted = pwd;
	}
	
	public String getPrivateKeyPassphraseEncrypted() {
		return this.privateKeyPassphraseEncrypted;
	}

	public void setTrustKeyStore(String ks) {
		this.trustKeyStore = ks;
	}
	
	public String getTrustKeyStore() {
		return this.trustKeyStore;
	}
	
	public void setTrustKeyStorePassphraseEncrypted(String pwd) {
		this.trustKeyStorePassphraseEncrypted = pwd;
	}
	
	public String getTrustKeyStorePassphraseEncrypted() {
		return this.trustKeyStorePassphraseEncrypted;
	}
	
	public void setMutualAuthenticationRequired(boolean b) {
		this.mutualAuthenticationRequired = b;
	}
	
	public boolean getMutualAuthenticationRequired() {
		return this.mutualAuthenticationRequired;
	}
}
