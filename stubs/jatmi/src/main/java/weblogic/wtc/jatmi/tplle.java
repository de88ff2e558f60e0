/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: link-level encryption of a domain connection, of this
 * stand-in's own design on the JDK's crypto.
 *
 * The two sides agree on a key with X25519 and then encrypt each direction of the connection as
 * one AES/CTR stream (in place, so the bytes keep their length). The level is the one the
 * accepting side chose (TCLicenseManager): 2 for 40 bits, 0x20 for 56 bits, 4 for 128 bits, 1 for
 * none; the stream key is made from that many bits of the agreed secret only.
 *
 * The connecting side calls crypKeyeOne (first packet), sends it, and calls crypFinishOne with the
 * answer; the accepting side calls crypKeyeTwo with the first packet (its answer goes back) and
 * crypFinishTwo. A packet is int 0x4C4C4531, int level, int n and n bytes of X.509-encoded X25519
 * public key. The finish steps give 3, 4, 5 or 6 for the levels 1, 2, 0x20 and 4; -1 on failure.
 */
package weblogic.wtc.jatmi;

import com.bea.core.jatmi.common.Utilities;
import com.bea.core.jatmi.common.ntrace;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class tplle
{
	private static final int MAGIC = 0x4C4C4531;
	private static final int PACKET_HEADER = 12;
	private static final String TO_ACCEPTOR = "I>A";
	private static final String TO_INITIATOR = "A>I";

	private KeyPair mine;
	private int level;
	private byte[] initiatorKey;
	private byte[] acceptorKey;
	private byte[] secret;
	private Cipher sendCipher;
	private Cipher recvCipher;

	public tplle()
	{
	}

	/**
	 * Connecting side: writes the first packet for level eflags into sendBuf. Returns its size,
	 * minus the size needed when sendBuf is too small, 0 on failure.
	 */
	public int crypKeyeOne(int eflags, byte[] sendBuf)
	{
		if (bits(eflags) < 0 || !makeKeys())
			return 0;
		level = eflags;
		initiatorKey = mine.getPublic().getEncoded();
		return writePacket(sendBuf, 0, initiatorKey, level);
	}

	/**
	 * Accepting side: takes the first packet peer (which must ask for level eflags) and writes the
	 * answer into sendBuf at off. Returns its size, minus the size needed (from the start of
	 * sendBuf) when sendBuf is too small, 0 on failure.
	 */
	public int crypKeyeTwo(int eflags, byte[] peer, byte[] sendBuf, int off)
	{
		if (bits(eflags) < 0 || !makeKeys())
			return 0;
		byte[] theirs = readPacket(peer, eflags);
		if (theirs == null)
			return 0;
		level = eflags;
		initiatorKey = theirs;
		acceptorKey = mine.getPublic().getEncoded();
		int n = writePacket(sendBuf, off, acceptorKey, level);
		if (n < 0)
			return n - off;
		return agree(theirs) ? n : 0;
	}

	/** Connecting side: takes the answer and starts the streams. */
	public int crypFinishOne(byte[] peer)
	{
		byte[] theirs = initiatorKey == null ? null : readPacket(peer, level);
		if (theirs == null)
			return -1;
		acceptorKey = theirs;
		if (!agree(theirs))
			return -1;
		return start(TO_ACCEPTOR, TO_INITIATOR);
	}

	/** Accepting side: starts the streams once crypKeyeTwo has agreed the key. */
	public int crypFinishTwo()
	{
		if (secret == null)
			return -1;
		return start(TO_INITIATOR, TO_ACCEPTOR);
	}

	/** Encrypts the first len bytes of buf in place, continuing the sending stream. */
	public void crypGetSBuf(byte[] buf, int len)
	{
		apply(sendCipher, buf, 0, len);
	}

	/** Decrypts len bytes of buf at off in place, continuing the receiving stream. */
	public void crypGetRBuf(byte[] buf, int off, int len)
	{
		apply(recvCipher, buf, off, len);
	}

	/** 16 bytes both sides derive from the agreed key (null before the agreement). */
	public byte[] getFingerprint()
	{
		return secret == null ? null : Arrays.copyOf(derive("fingerprint"), 16);
	}

	private static int bits(int lvl)
	{
		switch (lvl) {
		case 1: return 0;
		case 2: return 40;
		case 0x20: return 56;
		case 4: return 128;
		default: return -1;
		}
	}

	private boolean makeKeys()
	{
		if (mine != null)
			return true;
		try {
			mine = KeyPairGenerator.getInstance("X25519").generateKeyPair();
			return true;
		} catch (GeneralSecurityException e) {
			trace("no X25519: " + e);
			return false;
		}
	}

	private static int writePacket(byte[] buf, int off, byte[] key, int lvl)
	{
		int n = PACKET_HEADER + key.length;
		if (buf == null || buf.length - off < n)
			return -n;
		Utilities.baWriteInt(MAGIC, buf, off);
		Utilities.baWriteInt(lvl, buf, off + 4);
		Utilities.baWriteInt(key.length, buf, off + 8);
		System.arraycopy(key, 0, buf, off + PACKET_HEADER, key.length);
		return n;
	}

	/** The public key of a packet for level lvl, or null. */
	private static byte[] readPacket(byte[] p, int lvl)
	{
		if (p == null || p.length < PACKET_HEADER || Utilities.baReadInt(p, 0) != MAGIC)
			return null;
		int n = Utilities.baReadInt(p, 8);
		if (Utilities.baReadInt(p, 4) != lvl || n <= 0 || n > p.length - PACKET_HEADER) {
			trace("packet for another level or malformed");
			return null;
		}
		return Arrays.copyOfRange(p, PACKET_HEADER, PACKET_HEADER + n);
	}

	private boolean agree(byte[] theirs)
	{
		try {
			PublicKey pk = KeyFactory.getInstance("X25519")
				.generatePublic(new X509EncodedKeySpec(theirs));
			KeyAgreement ka = KeyAgreement.getInstance("X25519");
			ka.init(mine.getPrivate());
			ka.doPhase(pk, true);
			secret = ka.generateSecret();
			return true;
		} catch (GeneralSecurityException e) {
			trace("key agreement failed: " + e);
			return false;
		}
	}

	/** SHA-256 of the secret, both public keys and the label. */
	private byte[] derive(String label)
	{
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(secret);
			md.update(initiatorKey);
			md.update(acceptorKey);
			return md.digest(label.getBytes(StandardCharsets.US_ASCII));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("SHA-256 missing", e);
		}
	}

	private int start(String sendDir, String recvDir)
	{
		int b = bits(level);
		if (b == 0)
			return 3;
		try {
			sendCipher = stream(sendDir, b);
			recvCipher = stream(recvDir, b);
		} catch (GeneralSecurityException e) {
			trace("cannot start streams: " + e);
			return -1;
		}
		switch (level) {
		case 2: return 4;
		case 0x20: return 5;
		default: return 6;
		}
	}

	/** The AES/CTR stream of one direction, keyed by b bits of the agreed secret. */
	private Cipher stream(String dir, int b) throws GeneralSecurityException
	{
		byte[] part = Arrays.copyOf(derive("key " + dir), b / 8);
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(part), 16);
		byte[] iv = Arrays.copyOf(derive("iv " + dir), 16);
		Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return c;
	}

	private static void apply(Cipher c, byte[] buf, int off, int len)
	{
		if (c == null || len <= 0)
			return;
		synchronized (c) {
			try {
				c.update(buf, off, len, buf, off);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException("link-level encryption failed", e);
			}
		}
	}

	private static void trace(String what)
	{
		if (ntrace.isTraceEnabled(1024))
			ntrace.doTrace("/tplle/" + what);
	}
}
