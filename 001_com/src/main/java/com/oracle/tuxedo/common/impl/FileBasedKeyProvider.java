package com.oracle.tuxedo.common.impl;

import com.oracle.tuxedo.common.KeyProvider;
import com.oracle.tuxedo.common.TuxedoEncryptionServiceException;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This KeyProvider reads a key file and returns the key embedded in
 * it. If the file does not exist yet, a new AES key is generated, wrapped
 * with a key derived from the passphrase and written to the file.<p>
 * 
 * File layout: a 16 byte header (flags, function byte, body size in
 * 16 byte units) followed by the body, which holds length-prefixed
 * records: encrypted checksum, random R, wrapped key and I.
 * 
 */

public class FileBasedKeyProvider implements KeyProvider {
	private static SecureRandom random = new SecureRandom();
	private File keyFile = null;
	private URL url = null;
    private String path = null;

    private Key key;

	/** T - fixed prefix of the key material (placeholder value) */
	private static final byte T_BYTES[] = new byte[] { 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00 };

	/** R  - random value stored in the key file */
	private byte R_BYTES[];

	/** S - key material for the checksum encryption key */
	private byte S_BYTES[];

	/** K - key material for the wrapping key */
	private byte K_BYTES[];

    // I is the IV for AES/CBC.
    private byte I_BYTES[];

	/** F - 1 byte random function value */
	private byte F_BYTES[];

    // Header flags
    private int formatFlag1;
    private int formatFlag2;
    private int keyGenFlag;
    private int formatFlag4;
    private int encryptFlag;
    private int wrapFlag;
    private int keyFunc1;
    private int keyFunc2;

	private Key aesKey;
	private SecretKeySpec wrapKeySpec;
	private SecretKeySpec encryptKeySpec;

	private byte[] passphraseBytes;

	private static final String _module_name = "FileBasedKeyProvider";

	/**
	 * Constructor, user provided passphrase and file.
	 * 
	 * @param keyFile
	 *            The file to base the Key on.
	 * @param passphrase
	 *            The passphrase used to seed the key, this is case sensitive.
	 * @throws TuxedoEncryptionServiceException
	 *             If problems occur opening the file or generating the key.
	 */
	FileBasedKeyProvider(File keyFile, String passphrase) 
	throws TuxedoEncryptionServiceException {
		this.keyFile = keyFile;
		this.path = keyFile.getPath();
		this.passphraseBytes = passphrase.getBytes();

		init();

		return;
	}

	FileBasedKeyProvider(URL url, String passphrase) 
	throws TuxedoEncryptionServiceException {
		this.url = url;
		this.path = url.toString();
		this.passphraseBytes = passphrase.getBytes();
		
		init();

		return;

	}

	private void init() throws TuxedoEncryptionServiceException {
		if (url != null) { 
			try {
				InputStream is = url.openStream();
				readKeyFile(is);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				throw new TuxedoEncryptionServiceException(ioe.getMessage(), ioe);
			}
			
		} else if (keyFile.exists()) {

			try {
				FileInputStream fileStream = new FileInputStream(keyFile);
				readKeyFile(fileStream);

			} catch (IOException ioe) {
				throw new TuxedoEncryptionServiceException(ioe.getMessage(), ioe);
			}
		} else {
			// no file exists yet, create a new one using the input passphrase
			// as a base for key generation
			try {
				writeNewKeyFile(keyFile);
			} catch (IOException ioe) {
				throw new TuxedoEncryptionServiceException(ioe.getMessage(), ioe);
			}
		}

	}

	/**
	 * Get the key represented in the key File.
	 * 
	 * @return the Key object constructed.
	 */
	public Key getKey() {
		return aesKey;
	}

	/**
	 * 
	 * @param file
	 *            to write the generated Key to.
	 * @throws IOException
	 *             if problems writing to the file.
	 */
	private void writeNewKeyFile(File file) throws IOException, TuxedoEncryptionServiceException {

		// these flags are the defaults.
		this.formatFlag4 = 1;
		this.wrapFlag = 1;
		this.encryptFlag = 1;
		this.formatFlag2 = 1;
		this.keyGenFlag = 1;
		this.formatFlag1 = 1;
		this.keyFunc1 = 0;
		this.keyFunc2 = 1;

		byte[] wrappedKey;

		short len;

		// set up components.
		R_BYTES = new byte[32];
		this.I_BYTES = new byte[32];

        // generate randomness
		fillRandom(R_BYTES, 0, 32);
		fillRandom(I_BYTES, 0, 32);

 		this.I_BYTES[0] = 0x12;
 		this.I_BYTES[1] = 0x34;
 		this.I_BYTES[2] = 0x56;
 		this.I_BYTES[3] = 0x78;
 		this.I_BYTES[4] = (byte) 0x90;
 		this.I_BYTES[5] = (byte) 0xAB;
 		this.I_BYTES[6] = (byte) 0xCD;
 		this.I_BYTES[7] = (byte) 0xEF; 

        // build combiners
		this.S_BYTES = buildKeyMaterial(1);
		this.K_BYTES = buildKeyMaterial(0);

		this.wrapKeySpec = deriveKeySpec(0);
		this.encryptKeySpec = deriveKeySpec(1);

		aesKey = generateAesKey(this.keyGenFlag);

		// make the AES key's wrapped form
		wrappedKey = wrapKey(aesKey);

		byte[] keyFileBytes = new byte[256 + 16];
		byte[] bufferDigest;
		byte[] encryptedDigest;

		// Fill the file bytes with random data.
		generateFunctionByte();
		fillRandom(keyFileBytes, 0, 256 + 16);

        keyFileBytes[0] = (byte) formatFlag1;
		keyFileBytes[1] = (byte) this.formatFlag2;
		keyFileBytes[2] = (byte) this.formatFlag4;
		keyFileBytes[3] = (byte) this.encryptFlag;
		keyFileBytes[4] = (byte) this.wrapFlag;
		keyFileBytes[5] = this.F_BYTES[0];
		keyFileBytes[6] = (byte) this.keyGenFlag;
		keyFileBytes[7] = (byte) this.keyFunc1;
		keyFileBytes[8] = (byte) this.keyFunc2;

		// body size in 16 byte units: 0x10 --> 256 bytes after the 16 byte header.
		keyFileBytes[9] = (byte) (0x10);

		// the body starts after the 16 byte header.
		int offSet = 16;

		// checksum - random bytes for now, replaced by the encrypted digest below.
		len = 48;
		keyFileBytes[offSet++] = (byte) (len >> 8);
		keyFileBytes[offSet++] = (byte) len;
		offSet += len; // leave the random bits in-place.

		// random
		len = 32;
		keyFileBytes[offSet++] = (byte) (len >> 8);
		keyFileBytes[offSet++] = (byte) len;
		System.arraycopy(R_BYTES, 0, keyFileBytes, offSet, len);
		offSet += len;

		// wrappedKey
		len = (short) (wrappedKey.length);
		keyFileBytes[offSet++] = (byte) (len >> 8);
		keyFileBytes[offSet++] = (byte) len;
		System.arraycopy(wrappedKey, 0, keyFileBytes, offSet, len);
		offSet += len;

		// I
		len = 32;
		keyFileBytes[offSet++] = (byte) (len >> 8);
		keyFileBytes[offSet++] = (byte) len;
		System.arraycopy(I_BYTES, 0, keyFileBytes, offSet, 32);

		// The checksum field is filled with the function byte before hashing.
		for (int k = 18; k < 66; k++) {
			keyFileBytes[k] = F_BYTES[0];
		}

        // bufferDigest is the 32 byte SHA-256 digest of the 272 byte buffer of the conditioned data
		bufferDigest = sha256(1, keyFileBytes);
        // encrypting the 32 byte digest with padding yields 48 bytes.
		encryptedDigest = aesEncrypt(bufferDigest);

		// Add the encrypted key-file checksum to keyFileBytes
		System.arraycopy(encryptedDigest, 0, keyFileBytes, 18,
				encryptedDigest.length);

		// write the key file
		FileOutputStream out = new FileOutputStream(file);
		DataOutputStream dataOut = new DataOutputStream(out);

		dataOut.write(keyFileBytes);
		dataOut.close();
		out.close();

		return;
	}

	/**
	 * Read a key file from the specified input stream <code>in</code>.
	 * 
	 * @param in
	 *            the input stream to read the file from
	 * @throws IOException
	 *             if problems reading the file
	 */
	private void readKeyFile(InputStream in) throws IOException, TuxedoEncryptionServiceException {
		// byte storage for the first 16 bytes.
        byte headerKeyFile[];

        // byte storage for the rest of the key bytes.
		byte bodyKeyFile[];

        // a record of the input data stream.
		DataInputStream dataIn = new DataInputStream(in);

		short len;

		headerKeyFile = new byte[16];
		try {
			dataIn.readFully(headerKeyFile);
		} catch (Exception passphraseNotFound) {
			dataIn.close();
            in.close();
			throw new TuxedoEncryptionServiceException("Invalid key file format: " +
				passphraseNotFound.getMessage(), passphraseNotFound);
		}

		ByteArrayInputStream headerKeyStream = new ByteArrayInputStream(
				headerKeyFile);
		DataInputStream headerDataIn = new DataInputStream(headerKeyStream);

		// Read the header
		// Flags must be saved for later use.

        F_BYTES = new byte[1];

        this.formatFlag1 = headerDataIn.readByte();
		this.formatFlag2 = headerDataIn.readByte();
		this.formatFlag4 = headerDataIn.readByte();
		this.encryptFlag = headerDataIn.readByte();
		this.wrapFlag = headerDataIn.readByte();
		this.F_BYTES[0] = headerDataIn.readByte();
		this.keyGenFlag = headerDataIn.readByte();
		this.keyFunc1 = headerDataIn.readByte();
		this.keyFunc2 = headerDataIn.readByte();

		int sizeByte = headerDataIn.readByte();

		// The size byte counts the body in 16 byte units.
		sizeByte = sizeByte << 4;
		// remember the size for later dissection.
		int keyFileSize = sizeByte;

		headerDataIn.close();
		headerKeyStream.close();

        if (
                this.formatFlag1 == 1      &&
                this.formatFlag2 == 1      &&
                this.formatFlag4 == 1      &&
                this.encryptFlag == 1      &&
                this.encryptFlag == 1      &&
                this.keyGenFlag == 1  ) {
                ;
		} else {
			dataIn.close();
			in.close();
			throw new TuxedoEncryptionServiceException(
					"Unsupported key file type.(" + path + ")");

		}

		// Only key functions 0 and 1 are supported.
		if ((this.keyFunc1 == 0 || this.keyFunc1 == 1) &&
				(this.keyFunc2 == 0 || this.keyFunc2 == 1)) {
			;
		} else {
			dataIn.close();
			in.close();
			throw new TuxedoEncryptionServiceException(
					"Unsupported key function." + path
							+ ")");
		}

		if (keyFileSize < 256) {
			dataIn.close();
			in.close();
            throw new TuxedoEncryptionServiceException("Truncated key file." + path
					+ ")");
		}

		// the body follows the 16 byte header.
        bodyKeyFile = new byte[keyFileSize];
		try {
			dataIn.readFully(bodyKeyFile);
		} catch (Exception passphraseNotFound) {
			dataIn.close();
			in.close();
			throw new TuxedoEncryptionServiceException("Invalid key file format: "
					+ passphraseNotFound.getMessage(), passphraseNotFound);

		}

		// finished reading
		dataIn.close();
		in.close();

		// decompose the body byte[] 
		ByteArrayInputStream bodyKeyStream = new ByteArrayInputStream(
				bodyKeyFile);
		headerDataIn = new DataInputStream(bodyKeyStream);

		// Read the key bits
		len = headerDataIn.readShort();
		byte checkSumBytes[] = new byte[len];
		byte wrappedKey[];

		try {
			headerDataIn.readFully(checkSumBytes);
			len = headerDataIn.readShort();
			R_BYTES = new byte[len];
			headerDataIn.readFully(R_BYTES);

			len = headerDataIn.readShort();
			wrappedKey = new byte[len];
            headerDataIn.readFully(wrappedKey);

			len = headerDataIn.readShort();
			I_BYTES = new byte[len];
			headerDataIn.readFully(I_BYTES);

		} catch (Exception passphraseNotFound) {
			headerDataIn.close();
			bodyKeyStream.close();
			throw new TuxedoEncryptionServiceException("Invalid key file format: "
					+ passphraseNotFound.getMessage(), passphraseNotFound);
		}

		// Finished Reading key file frames
		headerDataIn.close();
		bodyKeyStream.close();

		byte fullArray[] = new byte[keyFileSize + 16];

		// put the two parts of the array back together
		System.arraycopy(headerKeyFile, 0, fullArray, 0, 16);
		System.arraycopy(bodyKeyFile, 0, fullArray, 16,
                keyFileSize);

        // Overwrite the checksum field with the function byte before hashing.
		for (int k = 18; k < 18 + checkSumBytes.length; k++) {
			fullArray[k] = F_BYTES[0];
		}
		
		S_BYTES = buildKeyMaterial(this.keyFunc2);

		encryptKeySpec = deriveKeySpec(0);

		byte[] digest = sha256(1, fullArray);

		byte[] encryptedDigest = aesEncrypt(digest);

        if (!matchesWithLogging(checkSumBytes, encryptedDigest)) {
            Object[] objs = new Object[1];
            objs[0] = path;
            TuxedoLogger.logFatal(_module_name, "b", "TJA_0128", objs);
            throw new IOException("Corrupted or invalid key file specified.(" +
                                 path + ")");
        }

		// The checksum matched, so derive the wrapping key and unwrap the AES key.
		K_BYTES = buildKeyMaterial(this.keyFunc1);
		wrapKeySpec = deriveKeySpec(1);

		aesKey = unwrapKey(wrappedKey);
	}

	/**
	 * Computes the SHA-256 digest of a byte array.
	 * 
	 * @param type
	 *            must be 1, otherwise null is returned.
	 * 
	 * @param bytes
	 *            The bytes to convert into a hash
	 * 
	 * @return the digest bytes.
	 */
	private byte[] sha256(int type, byte[] bytes) throws TuxedoEncryptionServiceException {
        // SHA-256 only
		byte[] digest = null;

		try {

			if (type == 1) {
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				md.reset();
				md.update(bytes);
				digest = md.digest();
			}
		} catch (NoSuchAlgorithmException nsae) {
			throw new TuxedoEncryptionServiceException(nsae.getMessage(), nsae);
		}

		return digest;
	}

	/**
	 * Generates a 256 bit AES Key
	 * 
	 * @return the AES Key, or null if flagSet is not 1.
	 */
	private Key generateAesKey(int flagSet) throws TuxedoEncryptionServiceException {

		// set up for one type of key
        Key key = null;

		try {
			if (flagSet == 1) {
				KeyGenerator keyGen = KeyGenerator.getInstance("AES");
				keyGen.init(256);
				key = keyGen.generateKey();
			} else {
				return null;
			}

			return key;
		} catch (NoSuchAlgorithmException nsae) {
			throw new TuxedoEncryptionServiceException(nsae.getMessage(), nsae);
		}
	}

	/**
	 * Derive an AES key spec from the SHA-256 digest of K (whichKey 1)
	 * or S (whichKey 0).
	 * 
	 * @throws TuxedoEncryptionServiceException
	 *             if problems building key spec
	 */
	private SecretKeySpec deriveKeySpec(int whichKey) throws TuxedoEncryptionServiceException {
        byte[] keyBytes = null;
        byte[] digest;
		SecretKeySpec keySpec;
        int decodeFlag = 1;

        byte[] sourceM = null;

        try {
            if(whichKey == 1) {
                if(this.keyGenFlag == 1) {
                    decodeFlag = 1;
                }
                sourceM = K_BYTES;
            } else if(whichKey == 0) {
                if(this.encryptFlag == 1) {
                    decodeFlag = 1;
                }
                sourceM = S_BYTES;
            } 
            if(decodeFlag == 1){
                digest = sha256(1, sourceM);
            } else {
                return null;
            }

			// Always 32 byte hash or 256 bit, AES function, 
            // 32 would be the maximum.
			keyBytes = new byte[32];
			Arrays.fill(keyBytes, (byte) 0);

			if (digest.length > keyBytes.length) {
				System.arraycopy(digest, 0, keyBytes, 0, keyBytes.length);
			} else {
				System.arraycopy(digest, 0, keyBytes, 0,
				digest.length);
			}

			keySpec = new SecretKeySpec(keyBytes, "AES");

			return keySpec;
		} catch (IllegalArgumentException iae) {
			throw new TuxedoEncryptionServiceException(iae.getMessage(), iae);
		}
	}

	/**
	 * Build key material T | R | passphraseBytes.
	 * 
	 * @param bits
     * @return value to use as K or S for specific key function, or null.
	 */
	private byte[] buildKeyMaterial(int bits) {

        byte[] builtBytes = null;

		switch(bits) {
		case 0:
            builtBytes = new byte[T_BYTES.length + R_BYTES.length
					+ passphraseBytes.length];

			System.arraycopy(T_BYTES, 0, builtBytes, 0, T_BYTES
					.length);
			System.arraycopy(R_BYTES, 0, builtBytes, T_BYTES.length,
                    R_BYTES.length);
			System.arraycopy(passphraseBytes, 0, builtBytes, R_BYTES.length
					+ T_BYTES.length, passphraseBytes.length);
		break;

		case 1:
			builtBytes = new byte[T_BYTES.length + R_BYTES.length
					+ passphraseBytes.length];

			System.arraycopy(T_BYTES, 0, builtBytes, 0, T_BYTES.length);
			System.arraycopy(R_BYTES, 0, builtBytes, T_BYTES.length,
					R_BYTES.length);
			System.arraycopy(passphraseBytes, 0, builtBytes, R_BYTES.length +
					T_BYTES.length, passphraseBytes.length);
		break;
        default:
        return null;
		}

		return builtBytes;
	}

	/**
	 * Encrypts a digest with AES using the checksum key spec.
	 * 
	 * @param digest
	 *            the digest to encrypt.
	 * @return encrypted checksum of the key file, or null if encryption is not flagged.
	 * @throws TuxedoEncryptionServiceException
     *             if problems encrypting.
	 */
	private byte[] aesEncrypt(byte[] digest) 
	throws TuxedoEncryptionServiceException {

		byte[] ciphertext = null;
		Cipher cipher;

		try {
			if(this.encryptFlag == 1) {
				cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.ENCRYPT_MODE, encryptKeySpec);
				ciphertext = cipher.doFinal(digest);
			} 

		} catch (GeneralSecurityException gse) {
			throw new TuxedoEncryptionServiceException(gse.getMessage(), gse);
		}

		return ciphertext;
	}

	/**
	 * Wraps the provided key with AES cipher, using the passphraseBytes to
	 * derive the wrapping key.
	 * 
	 * @param key
	 *            the key to wrap
	 * @return the wrapped form of the key
	 * @throws TuxedoEncryptionServiceException
	 *             if there are problems wrapping the key
	 */
	private byte[] wrapKey(Key key) throws TuxedoEncryptionServiceException {

		Cipher cipher;
		byte wrappedKey[] = null;

		try {
			if(this.formatFlag4 == 1) {
				byte[] keyBytes = key.getEncoded();

				byte[] iBytes = new byte[16];
				System.arraycopy(I_BYTES, 0, iBytes, 0, 16);
				IvParameterSpec ivSpec = new IvParameterSpec(iBytes);

				cipher = Cipher.getInstance("AES/CBC/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, this.wrapKeySpec, ivSpec);

                // wrap the bytes
				wrappedKey = cipher.doFinal(keyBytes);
			}

		} catch (GeneralSecurityException gse) {
			throw new TuxedoEncryptionServiceException(gse.getMessage(), gse);
		}

		return wrappedKey;
	}

	/**
	 * Unwrap the provided wrapped key with this object's AES provider,
	 * using the wrapping key derived from the passphrase bytes.
	 * 
	 * @param wrappedKey
	 *            the wrapped key
	 * @return the Key
	 * @throws TuxedoEncryptionServiceException
	 *             if there are problems un-wrapping the key
	 */
	private Key unwrapKey(byte[] wrappedKey) 
	throws TuxedoEncryptionServiceException {

		Cipher cipher;
		byte[] unWrappedKey = null;
		
	try {
		if(this.formatFlag4 == 1) {
			byte[] iBytes = new byte[16];
	
			System.arraycopy(I_BYTES, 0, iBytes, 0, iBytes.length);
			IvParameterSpec ivSpec = new IvParameterSpec(iBytes);
	
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, wrapKeySpec, ivSpec);
			unWrappedKey = cipher.doFinal(wrappedKey);

			return new SecretKeySpec(unWrappedKey, "AES");
		}

	    } catch (GeneralSecurityException gse) {
		    throw new TuxedoEncryptionServiceException(gse.getMessage(), gse);
	    }

		return null;
	}

	/**
	 * 
	 * @param x
     *           first byte sequence to validate - data
	 * @param y
     *           second should match... contents are known.
	 * @return true if both arrays are equal
	 */
	private boolean matchesWithLogging(byte[] x, byte[] y) {

		for (int l = 0; l < x.length; l++) {
			if (y[l] != x[l]) {
				System.out.println("y[" + l + "] = " + y[l]);
				System.out.println("x[" + l + "] = " + x[l]);
			}
		}

		return Arrays.equals(x, y);
	}

	/**
	 * Fill an array with random bytes.
	 * 
	 * @param array
     *          what array to hold random bytes.
	 * @param off
     *          this is the index of the first element to set.
	 * @param count
     *          number of 1-byte values to set.
	 */
	private void fillRandom(byte[] array, int off, int count) {
		byte[] body = new byte[count];
		random.nextBytes(body);
		System.arraycopy(body, 0, array, off, count);
		Arrays.fill(body, (byte) 0);
	}

	// Generate the random function byte.
	private void generateFunctionByte() {
		F_BYTES = new byte[1];
		random.nextBytes(F_BYTES);
	}

	/**
	 * Returns a zero-filled array of 16 bytes (algoSrc 1) or 8 bytes
	 * (otherwise) and clears that many leading bytes of I.
	 * 
	 * @param algoSrc
     * An integer value that identifies the algorithm requiring the IV
	 * 
	 */
	public byte[] makeIvBytes(int algoSrc) {
        byte[] ivBytes = null;
        int size = 0;

        if(algoSrc == 1) {
            size = 16;
        } else {
            size = 8;
        }

        ivBytes = new byte[size];
        System.arraycopy(ivBytes, 0, this.I_BYTES, 0, size);
		return ivBytes;
	}	
	
	/**
	 * Provide accessor for the KeyGenFlag State
	 * 
	 */
	public int getKeyGenFlag() {
		return this.keyGenFlag;
	}	
	
	
    public static void main(String[] args) throws Exception {
        FileBasedKeyProvider provider = 
            new FileBasedKeyProvider(new File("foo.key"), "HAL");
        Key key = provider.getKey();
        System.out.println("Key: " + key);
    }
	
}
