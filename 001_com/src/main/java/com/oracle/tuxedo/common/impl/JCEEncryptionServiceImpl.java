package com.oracle.tuxedo.common.impl;

import com.oracle.tuxedo.common.EncryptionService;
import com.oracle.tuxedo.common.KeyProvider;
import com.oracle.tuxedo.common.TuxedoEncryptionServiceException;
import com.oracle.tuxedo.utils.encoders.BASE64Decoder;
import com.oracle.tuxedo.utils.encoders.BASE64Encoder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * This class uses the classes in the javax.crypto.* package to perform AES
 * based encryption and decryption operations. This class does not keep the
 * key that is used for decryption outside of a method invocation; it is
 * fetched from the KeyProvider on each call.
 *
 */
public class JCEEncryptionServiceImpl 
implements EncryptionService {

	private static final String ALGORITHM = "Salted-AES";
        private static final String JCE_ALGORITHM = "AES";

    private final KeyProvider privateKeyProvider;

    private static final int SALT_PER_BYTES = 16 ;

    private final SecureRandom random = new SecureRandom();
    
    /**
     * 
     * @param privateKeyProvider
     */
    JCEEncryptionServiceImpl(KeyProvider privateKeyProvider) {
        this.privateKeyProvider = privateKeyProvider;
    }

    /**
     * Inserts a random byte before every 15 bytes of clear text so that
     * there is no known plaintext.
     * @param clearBytes
     * @return
     */
    private final byte[] getBytesToEncrypt(byte[] clearBytes) {
    	if (clearBytes == null || clearBytes.length <= 0) return clearBytes;
    	
    	int numAddedBytes = (((clearBytes.length -1) / (SALT_PER_BYTES-1))+1);
    	byte[] randomByte = new byte[1];
    	byte[] retVal = new byte[clearBytes.length + numAddedBytes];
    	int dot=0, cDot=0;
    	int numLeft = clearBytes.length;
    	
    	for (int lcv=0;lcv<numAddedBytes;lcv++) {
    		random.nextBytes(randomByte);
    		retVal[dot++]=randomByte[0];
    		int numToCopy = numLeft>(SALT_PER_BYTES-1)?(SALT_PER_BYTES-1):numLeft;
	    	System.arraycopy(clearBytes, cDot, retVal, dot, numToCopy);
	    	cDot+=numToCopy;
	    	dot+=numToCopy;
	    	numLeft-=numToCopy;
    	}
    	return retVal;    	
    }
    

    /**
     * <code>EncryptionService.encrypt</code>, stored here to decouple against possible changing interface in the JDK.
     * @param clearBytes
     * @throws TuxedoEncryptionServiceException
     */
    public byte[] encryptBytes(byte[] clearBytes) 
    throws TuxedoEncryptionServiceException {
        Key key = this.privateKeyProvider.getKey();
        try {
            byte[] raw = key.getEncoded();
            SecretKeySpec keySpec = new SecretKeySpec(raw, JCE_ALGORITHM);
            Cipher cipher = Cipher.getInstance(JCE_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);       
            return cipher.doFinal(getBytesToEncrypt(clearBytes));
        } catch (GeneralSecurityException gse) {
            throw new TuxedoEncryptionServiceException(gse.getMessage(), gse);
        }
    }

    
    private final static byte[] getDecryptedBytes(byte[] saltyBytes) {
    	if (saltyBytes == null || saltyBytes.length <= 0) return new byte[0];
    	
    	int numBlocks = (((saltyBytes.length -1) / (SALT_PER_BYTES))+1);
    	byte[] retVal = new byte[saltyBytes.length - numBlocks];
    	int sDot=0, oDot=0;
    	int numLeft = retVal.length;
    	
    	for (int i=0;i<numBlocks;i++) {
    		sDot++;
    		int numToCopy = numLeft>(SALT_PER_BYTES-1)?(SALT_PER_BYTES-1):numLeft;
	    	System.arraycopy(saltyBytes, sDot, retVal, oDot, numToCopy);
	    	sDot+=numToCopy; 
	    	oDot+=numToCopy;
	    	numLeft-=numToCopy;
    	}
    	return retVal;
    }
    
    /**
     * <code>EncryptionService.decrypt</code> method, stored here
     * to decouple against possible changing interface in the JDK.
     * @param encryptedBytes
     * @throws TuxedoEncryptionServiceException
     */
    public byte[] decryptBytes(byte[] encryptedBytes) 
    throws TuxedoEncryptionServiceException {
        Key key = this.privateKeyProvider.getKey();
        try {
            byte[] raw = key.getEncoded();
            SecretKeySpec keySpec = new SecretKeySpec(raw, JCE_ALGORITHM);
            Cipher cipher = Cipher.getInstance(JCE_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            return getDecryptedBytes(cipher.doFinal(encryptedBytes));
        } catch (GeneralSecurityException gse) {
            throw new TuxedoEncryptionServiceException(gse.getMessage(), gse);
        }   
    }

    /**
     * Returns the input unchanged if it is null or already starts with
     * the algorithm prefix; otherwise returns it encrypted in the format:
     * 
     * {&lt;algorithm&gt;}&lt;base64 cipher text&gt;
     *
     */
    public String encryptString(String clearString) 
    throws TuxedoEncryptionServiceException {
        if (clearString == null) {return clearString;}
        if (clearString.length() > 0 && clearString.charAt(0) == '{') {
            int i = clearString.indexOf('}');
            if (i != -1) {
                String alg = clearString.substring(1,i);
                if (this.ALGORITHM.equalsIgnoreCase(alg)) {
                    return clearString;
                }
            }
        }
        byte[] cipherText;
        try {
            cipherText = encryptBytes(clearString.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException uee) {
                    throw new 
                    TuxedoEncryptionServiceException(
                            uee.getMessage(),uee);
        }
        BASE64Encoder encoder = new BASE64Encoder();
        String b64 = encoder.encodeBuffer(cipherText);
                
        return "{" + JCEEncryptionServiceImpl.ALGORITHM + "}" + b64;        
    }

    /**
     * This method must be in a format like:
     * 
     * {&lt;algorithm&gt;}&lt;encrypted text&gt;
     *
     */
    public String decryptString(String encryptedString) 
    throws TuxedoEncryptionServiceException {
        if (encryptedString != null && encryptedString.length() > 0 && encryptedString.charAt(0) == '{') {
        int i = encryptedString.indexOf('}');
        String alg = encryptedString.substring(1,i);
        if (!this.ALGORITHM.equalsIgnoreCase(alg)) {
            throw new 
                TuxedoEncryptionServiceException("Unknown algorithm '" +
                        alg + "'");                
        }        
        String b64 = encryptedString.substring(i+1,encryptedString.length());
        BASE64Decoder decoder = new BASE64Decoder();
        byte[] cipherText;
        try {
            cipherText = decoder.decodeBuffer(b64);
        } catch (IOException ioe) {
            throw new TuxedoEncryptionServiceException(ioe.getMessage(), ioe);            
        }
        try {
            return new String(decryptBytes(cipherText),"UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new
                TuxedoEncryptionServiceException(uee.getMessage(), uee);
        }            } 
    return encryptedString; // If it's null or not encrypted
    }

    public String getAlgorithm() {
        return ALGORITHM;
    }
    
}
