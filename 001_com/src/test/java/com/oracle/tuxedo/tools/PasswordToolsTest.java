/*
 * Runs each command-line tool as a child JVM whose working directory is the per-test temporary
 * folder, then checks its exit code and its merged output. Every call goes through run, which
 * stores the exit code and output in fields that the next assertion reads. encrypt wraps run and
 * cuts the encrypted text out of the output. Within a test, later runs depend on files left in the
 * folder by earlier runs, such as the default key file, named key files and dmconfig.xml.
 */
package com.oracle.tuxedo.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the command-line tools through their own main, in a new JVM whose working directory is a
 * temporary folder, as a user runs them.
 */
class PasswordToolsTest {

	/**
	 * JUnit makes a new folder for each test method and deletes it afterwards, so key files and
	 * configs never carry over between tests.
	 */
	@TempDir
	Path dir;

	/**
	 * Exit code and merged stdout/stderr of the most recent run; each run overwrites both.
	 */
	private int rc;
	private String out;

	private void run(String mainClass, String... args) throws Exception {
		// Uses the java binary and class path of the running JVM, so the child loads the same
		// classes under test.
		List<String> cmd = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		// Merging stderr into stdout lets tests find exception names the tools print on stderr,
		// and the working directory makes relative names like "first.key" resolve inside dir.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		// The output is read to end of stream before waitFor, so the child cannot stall on a full
		// pipe.
		out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		rc = p.waitFor();
	}

	/**
	 * keyFile is zero or one name, passed after the password; with none the tool uses its default
	 * key file.
	 */
	private String encrypt(String password, String... keyFile) throws Exception {
		List<String> args = new ArrayList<>(List.of(password));
		args.addAll(Arrays.asList(keyFile));
		run("com.oracle.tuxedo.tools.EncryptPassword", args.toArray(new String[0]));
		assertEquals(0, rc, out);
		int i = out.indexOf("Encrypted Password: ");
		assertTrue(i >= 0, out);
		// 20 is the length of "Encrypted Password: "; only the rest of that line is kept, split on
		// any line break and trimmed.
		return out.substring(i + 20).split("\\R")[0].trim();
	}

	@Test
	void encryptCreatesKeyFileAndDecryptRoundTrips() throws Exception {
		String enc = encrypt("secret");
		assertTrue(enc.startsWith("{Salted-AES}"), enc);
		// With no key file argument, the tool creates .msainternal.dat in its working directory.
		assertTrue(Files.exists(dir.resolve(".msainternal.dat")));

		run("com.oracle.tuxedo.tools.DecryptPassword", enc);
		assertEquals(0, rc, out);
		assertTrue(out.contains("Decrypted Password: secret"), out);

		// already encrypted input passes through unchanged
		assertEquals(enc, encrypt(enc));
	}

	@Test
	void decryptWithAnotherKeyFileFails() throws Exception {
		// Two key files in one folder; decrypting with the wrong one must fail with a nonzero exit
		// and the exception name in the output.
		String enc = encrypt("secret", "first.key");
		encrypt("other", "second.key");
		run("com.oracle.tuxedo.tools.DecryptPassword", enc, "second.key");
		assertNotEquals(0, rc);
		assertFalse(out.contains("Decrypted Password"), out);
		assertTrue(out.contains("TuxedoEncryptionServiceException"), out);
	}

	@Test
	void toolsWithoutArgumentsPrintUsage() throws Exception {
		for (String tool : new String[] { "EncryptPassword", "DecryptPassword", "DMConfigChecker" }) {
			run("com.oracle.tuxedo.tools." + tool);
			// Each tool run without arguments is expected to exit with exactly 1.
			assertEquals(1, rc, out);
			assertTrue(out.contains("Usage"), tool + ": " + out);
		}
	}

	private Path config(String body) throws Exception {
		// Every call rewrites the same dmconfig.xml, and tests pass only the file name, resolved
		// against dir.
		Path cfg = dir.resolve("dmconfig.xml");
		Files.writeString(cfg, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TJAConfig>\n" + body + "</TJAConfig>\n");
		return cfg;
	}

	@Test
	void configCheckerEncryptsPasswordsInPlace() throws Exception {
		// Four values must be encrypted: the long SSL pass phrase, both session passwords and the
		// "password" property, while the "user" property stays plain.
		Path cfg = config("<LocalAccessPoint name=\"L\"><AccessPointId>L</AccessPointId>"
				+ "<SSLInfo><IdentityKeyStorePassPhraseEncrypted>a-pass-phrase-longer-than-thirty-characters"
				+ "</IdentityKeyStorePassPhraseEncrypted></SSLInfo></LocalAccessPoint>"
				+ "<Session name=\"S\"><PasswordPair><LocalPasswordEncrypted>lpw</LocalPasswordEncrypted>"
				+ "<RemotePasswordEncrypted>rpw</RemotePasswordEncrypted></PasswordPair></Session>"
				+ "<Properties><property><key>password</key><value>letmein</value></property>"
				+ "<property><key>user</key><value>fred</value></property></Properties>");
		run("com.oracle.tuxedo.tools.DMConfigChecker", cfg.getFileName().toString());
		assertEquals(0, rc, out);
		String text = Files.readString(cfg);
		assertFalse(text.contains("lpw") || text.contains("rpw") || text.contains("letmein")
				|| text.contains("a-pass-phrase"), text);
		// The limit -1 keeps trailing empty parts, so parts minus one counts the markers even when
		// one ends the text.
		assertEquals(4, text.split("\\{Salted-AES\\}", -1).length - 1, text);
		assertTrue(text.contains("<value>fred</value>"), text);

		// Captures the text of LocalPasswordEncrypted; decrypting it with the key file the checker
		// used must give back "lpw".
		String enc = text.replaceAll("(?s).*<LocalPasswordEncrypted>([^<]*)<.*", "$1");
		run("com.oracle.tuxedo.tools.DecryptPassword", enc);
		assertTrue(out.contains("Decrypted Password: lpw"), out);
	}

	@Test
	void configCheckerRefusesBadValues() throws Exception {
		String tooLong = "<Session name=\"S\"><PasswordPair><LocalPasswordEncrypted>"
				+ "a-password-that-is-longer-than-thirty</LocalPasswordEncrypted></PasswordPair></Session>";
		String empty = "<Session name=\"S\"><PasswordPair><LocalPasswordEncrypted></LocalPasswordEncrypted>"
				+ "</PasswordPair></Session>";
		String badSchema = "<SessionProfile name=\"P\"><Security>SOMETIMES</Security></SessionProfile>";
		for (String body : new String[] { tooLong, empty, badSchema }) {
			Path cfg = config(body);
			String before = Files.readString(cfg);
			run("com.oracle.tuxedo.tools.DMConfigChecker", cfg.getFileName().toString());
			assertNotEquals(0, rc, out);
			// A refused config must be left exactly as written, byte for byte.
			assertEquals(before, Files.readString(cfg));
		}
	}

	@Test
	void keyProviderSelfTest() throws Exception {
		run("com.oracle.tuxedo.common.impl.FileBasedKeyProvider");
		assertEquals(0, rc, out);
		assertTrue(out.contains("Key: javax.crypto.spec.SecretKeySpec"), out);
		assertTrue(Files.size(dir.resolve("foo.key")) > 0);
		String first = out;
		// The second run finds foo.key already present and must print exactly what the first run
		// printed.
		run("com.oracle.tuxedo.common.impl.FileBasedKeyProvider");
		assertEquals(first, out);
	}
}
