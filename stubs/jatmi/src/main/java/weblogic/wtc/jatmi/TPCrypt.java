/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: key helpers of the authentication mechanisms: a key from a
 * password and a random session key.
 */
package weblogic.wtc.jatmi;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class TPCrypt
{
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final int ROUNDS = 1000;

	public TPCrypt()
	{
	}

	/**
	 * Fills key with bytes derived from the password: SHA-256 iterated over a block counter, a
	 * label and the password's UTF-8 bytes, as many blocks as key needs. The same password always
	 * gives the same key.
	 */
	public void pwToKey(String password, byte[] key)
	{
		byte[] pw = (password == null ? "" : password).getBytes(StandardCharsets.UTF_8);
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			for (int block = 0, off = 0; off < key.length; block++) {
				md.update((byte) block);
				md.update("TPCrypt.pwToKey".getBytes(StandardCharsets.US_ASCII));
				byte[] h = md.digest(pw);
				for (int i = 1; i < ROUNDS; i++) {
					md.update(h);
					h = md.digest(pw);
				}
				int n = Math.min(h.length, key.length - off);
				System.arraycopy(h, 0, key, off, n);
				off += n;
			}
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 missing", e);
		}
	}

	/** A random 8-byte session key. */
	public byte[] randKey()
	{
		byte[] k = new byte[8];
		RANDOM.nextBytes(k);
		return k;
	}
}
