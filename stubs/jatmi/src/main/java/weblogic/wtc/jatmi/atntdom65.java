/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: the domain authentication mechanism for peers of protocol
 * 13 and below (gwt.atntdom80, for later peers, is the same exchange under its own mechanism
 * number). The exchange is this stand-in's own design; each side proves that it knows its
 * password without sending it.
 *
 * Passwords: with security type 1 both sides use the application password; with type 2 each side
 * proves itself with its local password and checks the peer with its remote password (so one
 * side's local password is the other's remote one). A key is TPCrypt.pwToKey of the password
 * (32 bytes), a proof HMAC-SHA256 under that key of the proof's label ("I" or "A"), the mechanism
 * number, both nonces, both domain names and the application data (the link-level encryption
 * fingerprint, when there is one).
 *
 * Tokens begin with four ints: token type, mechanism number (65 or 80), 0, 0. Names are XDR strings,
 * nonces (16 bytes) and proofs (32 bytes) an int length and XDR opaque data.
 *   1 initiator to acceptor: initiator's name, initiator's nonce.
 *   2 acceptor to initiator: acceptor's name, acceptor's nonce, acceptor's proof.
 *   3 initiator to acceptor: initiator's proof.
 *   4 acceptor to initiator: the XDR string "PASSED".
 * The acceptor checks the initiator's name against the source name (else the target name) and its
 * proof; the initiator checks the acceptor's name against the target name and its proof. A wrong
 * name, mechanism or proof ends the exchange with -1.
 * context_state: initiator -1/0 (token 1 to send), 2 (token 2 awaited), 4 (token 4 awaited);
 * acceptor -1/1 (token 1 awaited), 3 (token 3 awaited); 5 established.
 */
package weblogic.wtc.jatmi;

import com.bea.core.jatmi.common.Utilities;
import com.bea.core.jatmi.common.ntrace;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class atntdom65 implements atn
{
	private static final int HEADER = 16;
	private static final int NONCE = 16;
	private static final int PROOF = 32;
	private static final int MAXNAME = 512;
	private static final String PASSED = "PASSED";
	private static final SecureRandom RANDOM = new SecureRandom();

	private final int mechanism;
	private final String module;
	private final atncredtdom cred;
	private String desiredName;
	private String srcName;
	private String targetName;
	private String appPasswd;
	private String localPasswd;
	private String remotePasswd;
	private String machineType;
	private int securityType;
	private byte[] appData = new byte[0];
	private byte[] initiatorAddr;
	private byte[] acceptorAddr;
	private String initiatorName;
	private String acceptorName;
	private byte[] nonceI;
	private byte[] nonceA;
	private int actualSendSize;

	public atntdom65(String desiredName)
	{
		this(desiredName, 65, "atntdom65");
	}

	protected atntdom65(String desiredName, int mechanism, String module)
	{
		this.mechanism = mechanism;
		this.module = module;
		this.desiredName = desiredName;
		cred = new atncredtdom(desiredName, desiredName,
			desiredName == null ? null : desiredName.getBytes(StandardCharsets.UTF_8));
	}

	public atncred gssAcquireCred(String name)
	{
		return cred;
	}

	public atncred gssAcquireCred(String name, String identityProof) throws EngineSecError
	{
		return checkedCred(name);
	}

	public atncred gssAcquireCred(String name, byte[] identityProof) throws EngineSecError
	{
		return checkedCred(name);
	}

	private atncred checkedCred(String name) throws EngineSecError
	{
		if (name == null || !name.equals(cred.getDesiredName()))
			throw new EngineSecError(-3003, "desired name <" + name + "> does not match cred <"
				+ cred.getDesiredName() + ">");
		return cred;
	}

	public atncontext gssGetContext(atncred c, String target) throws EngineSecError
	{
		if (!(c instanceof atncredtdom))
			throw new EngineSecError(-3003, "no credential of this mechanism");
		if (targetName == null)
			targetName = target;
		return new atnctxtdom(c);
	}

	public int gssInitSecContext(atncontext context, byte[] in, int inSize, byte[] out)
		throws EngineSecError
	{
		atnctxtdom ctx = (atnctxtdom) context;
		trace("gssInitSecContext/state " + ctx.context_state);
		try {
			switch (ctx.context_state) {
			case -1:
				ctx.context_state = 0;
				// fall through
			case 0: {
				int need = token1Size();
				checkSpace(out, need);
				initiatorName = desiredName;
				nonceI = nonce();
				int o = header(out, 1);
				o += Utilities.baWriteXdrString(out, o, initiatorName);
				o += writeOpaque(out, o, nonceI);
				actualSendSize = o;
				ctx.context_state = 2;
				return need;
			}
			case 2: {
				int o = expect(in, inSize, 2);
				if (o < 0)
					return -1;
				acceptorName = Utilities.baReadXdrString(in, o);
				o += Utilities.xdr_length_string(acceptorName);
				nonceA = readOpaque(in, o, NONCE);
				o += 4 + NONCE;
				byte[] proofA = readOpaque(in, o, PROOF);
				if (targetName != null && !targetName.equals(acceptorName))
					return fail("acceptor " + acceptorName + " is not " + targetName);
				byte[] key = peerKey();
				if (key == null || !MessageDigest.isEqual(proofA, proof(key, "A")))
					return fail("acceptor's proof does not match the password");
				byte[] own = ownKey();
				if (own == null)
					return fail("no password");
				int need = token3Size();
				checkSpace(out, need);
				o = header(out, 3);
				o += writeOpaque(out, o, proof(own, "I"));
				actualSendSize = o;
				ctx.context_state = 4;
				return need;
			}
			case 4: {
				int o = expect(in, inSize, 4);
				if (o < 0 || !PASSED.equals(Utilities.baReadXdrString(in, o)))
					return fail("acceptor did not pass the exchange");
				actualSendSize = 0;
				ctx.context_state = 5;
				return 0;
			}
			default:
				return -1;
			}
		} catch (RuntimeException e) {
			throw new EngineSecError(-3002, "Bad input token for init_sec_context: " + e);
		}
	}

	public int gssAcceptSecContext(atncontext context, byte[] in, int inSize, byte[] out)
		throws EngineSecError
	{
		atnctxtdom ctx = (atnctxtdom) context;
		trace("gssAcceptSecContext/state " + ctx.context_state);
		if (in == null || inSize < 0)
			throw new EngineSecError(-3002, "Bad input token for accept_sec_context");
		try {
			switch (ctx.context_state) {
			case -1:
				ctx.context_state = 1;
				// fall through
			case 1: {
				int o = expect(in, inSize, 1);
				if (o < 0)
					return -1;
				initiatorName = Utilities.baReadXdrString(in, o);
				o += Utilities.xdr_length_string(initiatorName);
				nonceI = readOpaque(in, o, NONCE);
				String expected = srcName != null ? srcName : targetName;
				if (expected != null && !expected.equals(initiatorName))
					return fail("initiator " + initiatorName + " is not " + expected);
				acceptorName = desiredName;
				int need = token2Size();
				checkSpace(out, need);
				byte[] key = ownKey();
				if (key == null)
					return fail("no password");
				nonceA = nonce();
				o = header(out, 2);
				o += Utilities.baWriteXdrString(out, o, acceptorName);
				o += writeOpaque(out, o, nonceA);
				o += writeOpaque(out, o, proof(key, "A"));
				actualSendSize = o;
				ctx.context_state = 3;
				return need;
			}
			case 3: {
				int o = expect(in, inSize, 3);
				if (o < 0)
					return -1;
				byte[] proofI = readOpaque(in, o, PROOF);
				byte[] key = peerKey();
				if (key == null || !MessageDigest.isEqual(proofI, proof(key, "I")))
					return fail("initiator's proof does not match the password");
				int need = token4Size();
				checkSpace(out, need);
				o = header(out, 4);
				o += Utilities.baWriteXdrString(out, o, PASSED);
				actualSendSize = o;
				ctx.context_state = 5;
				return 0;
			}
			default:
				return -1;
			}
		} catch (RuntimeException e) {
			throw new EngineSecError(-3002, "Bad input token for accept_sec_context: " + e);
		}
	}

	public int getActualPDUSendSize()
	{
		return actualSendSize;
	}

	public int getEstimatedPDUSendSize(atncontext context)
	{
		atnctxtdom ctx = (atnctxtdom) context;
		switch (ctx.context_state) {
		case -1:
			ctx.context_state = 0;
			// fall through
		case 0: return token1Size();
		case 1: return token2Size();
		case 2: return token3Size();
		case 3: return token4Size();
		default: return 0;
		}
	}

	public int getEstimatedPDURecvSize(atncontext context)
	{
		atnctxtdom ctx = (atnctxtdom) context;
		switch (ctx.context_state) {
		case -1:
			ctx.context_state = 1;
			// fall through
		case 1: return HEADER + 4 + MAXNAME + 4 + NONCE;
		case 2: return HEADER + 4 + MAXNAME + 4 + NONCE + 4 + PROOF;
		case 3: return token3Size();
		case 4: return token4Size();
		default: return 0;
		}
	}

	public int setSecurityType(int type)
	{
		if (type != 1 && type != 2)
			return -1;
		securityType = type;
		return 0;
	}

	public void setSrcName(String name)
	{
		srcName = name;
	}

	public void setDesiredName(String name)
	{
		desiredName = name;
	}

	public void setTargetName(String name)
	{
		targetName = name;
	}

	public void setApplicationPasswd(String password)
	{
		appPasswd = password;
	}

	public void setLocalPasswd(String password)
	{
		localPasswd = password;
	}

	public void setRemotePasswd(String password)
	{
		remotePasswd = password;
	}

	public int setInitiatorAddr(byte[] addr)
	{
		if (addr == null)
			return -1;
		initiatorAddr = addr.clone();
		return 0;
	}

	public int setAcceptorAddr(byte[] addr)
	{
		if (addr == null)
			return -1;
		acceptorAddr = addr.clone();
		return 0;
	}

	public int setApplicationData(byte[] data)
	{
		if (data == null)
			return -1;
		appData = data.clone();
		return 0;
	}

	public void setMachineType(String type)
	{
		machineType = type;
	}

	private int token1Size()
	{
		return HEADER + Utilities.xdr_length_string(desiredName) + 4 + NONCE;
	}

	private int token2Size()
	{
		return HEADER + Utilities.xdr_length_string(desiredName) + 4 + NONCE + 4 + PROOF;
	}

	private static int token3Size()
	{
		return HEADER + 4 + PROOF;
	}

	private static int token4Size()
	{
		return HEADER + Utilities.xdr_length_string(PASSED);
	}

	private static void checkSpace(byte[] out, int need) throws EngineSecError
	{
		if (out == null || out.length < need)
			throw new EngineSecError(-3005, need);
	}

	private int header(byte[] out, int type)
	{
		int o = Utilities.baWriteInt(type, out, 0);
		o += Utilities.baWriteInt(mechanism, out, o);
		o += Utilities.baWriteInt(0, out, o);
		o += Utilities.baWriteInt(0, out, o);
		return o;
	}

	/** Offset of the token's body, or -1 when it is not a token of this type and mechanism. */
	private int expect(byte[] in, int inSize, int type) throws EngineSecError
	{
		if (in == null || inSize < 0 || in.length < HEADER)
			throw new EngineSecError(-3002, "Bad input token");
		int t = Utilities.baReadInt(in, 0);
		int m = Utilities.baReadInt(in, 4);
		if (t != type || m != mechanism) {
			fail("token type " + t + " of mechanism " + m + " where " + type + " of " + mechanism
				+ " was expected");
			return -1;
		}
		return HEADER;
	}

	private static int writeOpaque(byte[] out, int o, byte[] b)
	{
		Utilities.baWriteInt(b.length, out, o);
		return 4 + Utilities.baWriteXdrBOpaque(out, o + 4, b, 0, b.length);
	}

	private static byte[] readOpaque(byte[] in, int o, int len)
	{
		if (Utilities.baReadInt(in, o) != len)
			throw new IllegalArgumentException("opaque data of " + Utilities.baReadInt(in, o)
				+ " bytes where " + len + " were expected");
		byte[] b = new byte[len];
		Utilities.baReadXdrBOpaque(b, 0, in, o + 4, len);
		return b;
	}

	private static byte[] nonce()
	{
		byte[] b = new byte[NONCE];
		RANDOM.nextBytes(b);
		return b;
	}

	private byte[] ownKey()
	{
		return key(securityType == 2 ? localPasswd : appPasswd);
	}

	private byte[] peerKey()
	{
		return key(securityType == 2 ? remotePasswd : appPasswd);
	}

	private static byte[] key(String password)
	{
		if (password == null)
			return null;
		byte[] k = new byte[32];
		new TPCrypt().pwToKey(password, k);
		return k;
	}

	private byte[] proof(byte[] key, String label)
	{
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			byte[] m = new byte[4];
			Utilities.baWriteInt(mechanism, m, 0);
			mac.update(label.getBytes(StandardCharsets.US_ASCII));
			mac.update(m);
			mac.update(nonceI);
			mac.update(nonceA);
			mac.update(bytes(initiatorName));
			mac.update(bytes(acceptorName));
			mac.update(appData);
			return mac.doFinal();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("HmacSHA256 missing", e);
		}
	}

	/** A name as its length and UTF-8 bytes, so that names cannot run into each other. */
	private static byte[] bytes(String s)
	{
		byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
		byte[] r = new byte[4 + b.length];
		Utilities.baWriteInt(b.length, r, 0);
		System.arraycopy(b, 0, r, 4, b.length);
		return r;
	}

	private int fail(String why)
	{
		trace("failed: " + why);
		return -1;
	}

	private void trace(String what)
	{
		if (ntrace.isTraceEnabled(1024))
			ntrace.doTrace("/" + module + "/" + what);
	}
}
