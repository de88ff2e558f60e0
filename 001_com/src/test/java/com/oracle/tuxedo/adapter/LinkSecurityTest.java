package com.oracle.tuxedo.adapter;

import static com.oracle.tuxedo.adapter.AdapterTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.tuxedo.jcahost.JcaHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

/**
 * Link security at session setup between this host (the accepting side, INCOMING_ONLY) and a
 * peer adapter that connects (ON_STARTUP).
 */
class LinkSecurityTest
{
	private static String sec(String s)
	{
		return el("Security", s);
	}

	private static String bits(int min, int max)
	{
		return el("MinEncryptBits", min) + el("MaxEncryptBits", max);
	}

	/**
	 * Server adapters from XML, one session per case, each from its own peer access point whose
	 * domain id names the case: NONE, APP_PW and DM_PW (a pair in its activation window) come up,
	 * a wrong domain password is refused, an expired pair or one with an over-long remote password
	 * is not offered; link-level encryption settles on 128 bits within both ranges and is refused without a level in common. Passwords
	 * are encrypted with a key file both adapters are given.
	 */
	@Test
	void passwordsAndEncryptionLevels() throws Exception
	{
		File dir = tempDir("linksec");
		File key = new File(dir, "key.dat");
		String hpw = encrypt(key, "hostpw1"), ppw = encrypt(key, "peerpw1"), wrong = encrypt(key, "other12");
		int h = freePort();
		// case, host profile settings, host password pair, peer profile settings, peer password pair
		String[][] cases = {
			{ "NONE", sec("NONE"), "", sec("NONE"), "" },
			{ "APPPW", sec("APP_PW"), "", sec("APP_PW"), "" },
			{ "DMPW", sec("DM_PW"), passwordPair(hpw, ppw, null, null),
				sec("DM_PW"), passwordPair(ppw, hpw, inDays(-1), inDays(1)) },
			{ "DMBAD", sec("DM_PW"), passwordPair(hpw, wrong, null, null), sec("DM_PW"), passwordPair(ppw, hpw, null, null) },
			{ "DMOLD", sec("DM_PW"), passwordPair(hpw, ppw, null, null),
				sec("DM_PW"), passwordPair(ppw, hpw, inDays(-2), inDays(-1)) },
			{ "DMLONG", sec("DM_PW"), passwordPair(hpw, ppw, null, null),
				sec("DM_PW"), passwordPair(ppw, encrypt(key, "a-remote-password-over-thirty-chars"), null, null) },
			{ "LLE", bits(40, 128), "", bits(128, 256), "" },
			{ "NOLLE", bits(128, 128), "", bits(0, 56), "" },
		};
		String res = "<Resources>" + el("ApplicationPasswordEncrypted", encrypt(key, "apppw1")) + "</Resources>";
		List<String> a = new ArrayList<String>(List.of(res, lap("LH", "DOMH", h)));
		List<String> b = new ArrayList<String>(List.of(res, rap("RH", "DOMH", h)));
		for (String[] c : cases) {
			int p = freePort();
			a.add(rap("R" + c[0], c[0], p));
			a.add(profile("p" + c[0], "INCOMING_ONLY", c[1]));
			a.add(session(c[0], "LH", "R" + c[0], "p" + c[0], c[2]));
			b.add(lap("L" + c[0], c[0], p));
			b.add(profile("p" + c[0], "ON_STARTUP", el("RetryInterval", 1), c[3]));
			b.add(session(c[0], "L" + c[0], "RH", "p" + c[0], c[4]));
		}
		File ac = config(dir, "a.xml", a.toArray(new String[0]));
		File bc = config(dir, "b.xml", b.toArray(new String[0]));
		try (LogCapture log = new LogCapture();
		     JcaHost host = startHost(SERVER, dir, props("Dmconfig", ac.getPath(), "KeyFileName", key.getPath()));
		     JcaHost.Peer peer = startPeer(SERVER, dir, "b", props("Dmconfig", bc.getPath(), "KeyFileName", key.getPath()))) {
			assertTrue(await(() -> sessionActive("NONE") && sessionActive("APPPW") && sessionActive("DMPW")
				&& sessionActive("LLE"), 10000), log.toString());
			assertTrue(log.await("refused: Security violation", 5000), log.toString());
			assertTrue(log.await("refused: Link level encryption negotiation failure", 5000), log.toString());
			assertTrue(await(() -> peerLogHas(dir, "No valid domain password pair for session LDMOLD -> RH"), 5000));
			assertFalse(sessionActive("DMBAD"), "wrong domain password");
			assertFalse(sessionActive("DMOLD"), "expired password pair");
			assertTrue(await(() -> peerLogHas(dir, "Remote password length is not valid in the password pair for session LDMLONG -> RH"), 5000));
			assertFalse(sessionActive("DMLONG"), "remote password over 30 characters");
			assertFalse(sessionActive("NOLLE"), "no encryption level in common");
			assertEquals(4, session("LLE", null).getDomainSession().getELevel(), "128-bit link encryption");
		}
	}

	/**
	 * DM_PW of a factory-based adapter: its access point announces the adapter's features, so
	 * both sides authenticate with atntdom101; the password pair and its activation time come from
	 * the RemoteAccessPointSpec.
	 */
	@Test
	void domainPasswordsOfFactoryBasedAdapter() throws Exception
	{
		File dir = tempDir("fbcsec");
		int pa = freePort(), pb = freePort();
		File b = config(dir, "b.xml", lap("LB", "DOMB", pb), rap("RA", "DOMA", pa),
			profile("p", "INCOMING_ONLY", sec("DM_PW")), session("s", "LB", "RA", "p", passwordPair("srvpw1", "fbcpw1", null, null)));
		try (JcaHost.Peer peer = startPeer(SERVER, dir, "b", props("Dmconfig", b.getPath()));
		     JcaHost host = startHost(FBC, dir, props(
				"cf.LocalAccessPointSpec", "//localhost:" + pa + "/domainId=DOMA",
				"cf.RemoteAccessPointSpec", "//localhost:" + pb + "/domainId=DOMB,lPasswd1=fbcpw1,rPasswd1=srvpw1,activation1=" + inDays(-1),
				"cf.SpSecurity", "DM_PW", "cf.SpRetryInterval", "1"))) {
			host.connectionFactory();
			assertTrue(await(() -> allSessionsActive(), 10000));
		}
	}

	/**
	 * SSL between the two access points, with mutual authentication, from key stores the test
	 * makes with keytool (one key pair both sides use as identity and trust; the identity store,
	 * its key and the trust store each have their own pass phrase).
	 */
	@Test
	void ssl() throws Exception
	{
		File dir = tempDir("ssl");
		File ks = new File(dir, "tja.jks"), ts = new File(dir, "trust.jks");
		keytool("-genkeypair", "-alias", "tja", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
			"-validity", "2", "-storetype", "JKS", "-keystore", ks.getPath(), "-storepass", "storepw1",
			"-keypass", "keypw1");
		Files.copy(ks.toPath(), ts.toPath());
		keytool("-storepasswd", "-new", "trustpw1", "-keystore", ts.getPath(), "-storepass", "storepw1");
		File key = new File(dir, "key.dat");
		String sslInfo = "<SSLInfo>" + el("MutualAuthenticationRequired", true) + el("IdentityKeyStoreFileName", ks.getPath())
			+ el("IdentityKeyStorePassPhraseEncrypted", encrypt(key, "storepw1")) + el("PrivateKeyAlias", "tja")
			+ el("PrivateKeyPassPhraseEncrypted", encrypt(key, "keypw1")) + el("TrustKeyStoreFileName", ts.getPath())
			+ el("TrustKeyStorePassPhraseEncrypted", encrypt(key, "trustpw1")) + "</SSLInfo>";
		int pa = freePort(), pb = freePort();
		// the encryption range picks the cipher suites; of the adapter's, Java 17 has the 256-bit one only
		File a = config(dir, "a.xml", lap("LA", "DOMA", pa, sslInfo), rap("RB", "DOMB", pb),
			profile("p", "INCOMING_ONLY", bits(256, 256)), session("s", "LA", "RB", "p"));
		File b = config(dir, "b.xml", lap("LB", "DOMB", pb, sslInfo), rap("RA", "DOMA", pa),
			profile("p", "ON_STARTUP", el("RetryInterval", 1), bits(256, 256)), session("s", "LB", "RA", "p"));
		try (JcaHost host = startHost(SERVER, dir, props("Dmconfig", a.getPath(), "KeyFileName", key.getPath()));
		     JcaHost.Peer peer = startPeer(SERVER, dir, "b", props("Dmconfig", b.getPath(), "KeyFileName", key.getPath()))) {
			assertTrue(await(() -> sessionActive("s"), 10000));
			assertTrue(session("s", null).getConnectionContext().getSocket() instanceof SSLSocket, "the link runs over SSL");
		}
	}

	private static void keytool(String... args) throws Exception
	{
		List<String> cmd = new ArrayList<String>(List.of(new File(System.getProperty("java.home"), "bin/keytool").getPath()));
		cmd.addAll(List.of(args));
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor(), "keytool");
	}

	private static boolean peerLogHas(File dir, String text)
	{
		try {
			return peerLog(dir, "b").contains(text);
		} catch (Exception e) {
			return false;
		}
	}
}
