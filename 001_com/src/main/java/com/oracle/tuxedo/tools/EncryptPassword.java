package com.oracle.tuxedo.tools;

import com.oracle.tuxedo.common.EncryptionService;
import com.oracle.tuxedo.common.TuxedoEncryptionServiceException;
import com.oracle.tuxedo.common.impl.TuxedoEncryptionServiceImpl;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Command-line tool that prints the encrypted form of the password given as the first argument.
 * The optional second argument is the key file, which defaults to ".msainternal.dat" in the
 * current directory.
 */
public class EncryptPassword {
	private final String keyName;
	private EncryptionService encryptionService;
	private File configXML;
	private boolean parseFailure = false;
	// When set, the exception chain is not logged again in doIt.
	private static boolean already_logged = false;

	private String obPhrase = null;

	private String passwd = null;

	// Private const.. won't change.
	private static final int MAX_TUX_PWD_LENGTH = 30;

	public EncryptPassword(String pwd, String keyName, String obPhrase) {
		this.keyName = keyName;
		this.obPhrase = obPhrase;
		passwd = pwd;
	}

	private void doEncrypt() throws TuxedoEncryptionServiceException, ParserConfigurationException, IOException, SAXException {
		encryptionService = new TuxedoEncryptionServiceImpl("default", keyName, obPhrase);
		encryptPassword();
	}

	private void encryptPassword() throws TuxedoEncryptionServiceException, ParserConfigurationException, IOException,
			SAXException {
		String output;
		boolean already_encrypted = false;

		// Check the password for the prefix which indicates it's already been
		// encrypted
		if (!passwd.isEmpty() && passwd.charAt(0) == '{') {
			int closeIndex = passwd.indexOf('}');
			if (closeIndex != -1) {
				String alg = passwd.substring(1, closeIndex);
				if ("Salted-AES".equalsIgnoreCase(alg))
					already_encrypted = true;
			}
		}

		// Only encrypt the string if it's not already encrypted
		if (already_encrypted) {
			output = passwd;
		} else {
			output = encrypt(passwd);
		}
		System.out.println("Encrypted Password: " + output);
	}

	private String encrypt(String str) throws TuxedoEncryptionServiceException {
		return encryptionService.encryptString(str);
	}

	/*
	 * Print out the usage
	 */

	private static void usage() {
		Object[] objs = new Object[1];
		objs[0] = EncryptPassword.class.getName();
		TuxedoLogger.logInfo("", "", "TJA_0295", objs);
	}

	/*
	 * Check if a pathname points to an existing file or directory with the
	 * requested access; returns 0 if so, otherwise a status code
	 */
	private static int getFileStatus(String pathname, boolean dir, boolean read, boolean write) {
		// Status codes: 1 for a null or empty path, 2 if the file is missing, 5 if it is not a
		// directory, 6 if it is not a regular file, 3 if it is unreadable, 4 if it is unwritable.
		if ((pathname == null) || pathname.length() == 0) {
			return 1;
		}

		File f = new File(pathname);
		if (!f.exists()) {
			return 2;
		}
		// Watch clause ordering... we check dir first to promote failure of
		// things wanting a dir, but giving us a file (which isn't a
		// directory)...
		if (dir) {
			if (!f.isDirectory())
				return 5;
		} else {
			if (!f.isFile())
				return 6;
		}
		if (read && !f.canRead()) {
			return 3;
		}
		if (write && !f.canWrite()) {
			return 4;
		}
		return 0;
	}

	/*
	 * Command interpreter
	 */
	public static int doIt(String[] args) {
		try {
			String password = null;
			String localDecryptionKey = ".msainternal.dat";
			String localPhrase = " ";
			Object[] objs = new Object[1];

			// log to the console in plain format
			System.setProperty("com.oracle.tuxedo.LogDestination", "console");
			// Both properties must be set before the first TuxedoLogger call, because the logger
			// reads them only once, when it creates its singleton.
			System.setProperty("com.oracle.tuxedo.LogFileFormat", "plain");

			// Either 1 or 2 args are required; the optional second arg is the
			// location of the key file
			if (args.length < 1 || args.length > 2) {
				usage();
				return 1;
			}
			password = args[0];
			if (args.length == 2)
				localDecryptionKey = args[1];
			objs[0] = localDecryptionKey;
			int file_st = getFileStatus(localDecryptionKey, false, true, false);
			// A missing key file is only reported, and encryption still goes ahead. Every other
			// nonzero status stops with exit code 2 or 3.
			if (file_st == 2) {
				TuxedoLogger.logInfo("", "", "TJA_0296", objs);
			} else if (file_st != 0) {
				switch (file_st) {
				case 1: {
					TuxedoLogger.logFatal("", "", "TJA_0297", null);
					return 2;
				}
				case 3: {
					TuxedoLogger.logFatal("", "", "TJA_0298", objs);
					return 2;
				}
				case 6: {
					TuxedoLogger.logFatal("", "", "TJA_0299", objs);
					return 3;
				}
				default: {
					return 3;
				}
				}
			}

			// Pull the phrase from the system properties or the environment
			String obPhrase;
			// A system property takes precedence over an environment variable of the same name. If
			// neither is set, localPhrase is used.
			if ((obPhrase = System.getProperty("com.oracle.tuxedo.ObPhrase")) == null
					&& (obPhrase = System.getenv("com.oracle.tuxedo.ObPhrase")) == null) {
				obPhrase = localPhrase;
			}

			EncryptPassword encrypt = new EncryptPassword(password, localDecryptionKey, obPhrase);
			encrypt.doEncrypt();
			return (0);
		} catch (Throwable th) {
			// Each exception in the cause chain is logged with its depth, where 0 is the exception
			// that was caught.
			if (already_logged == false) {
				Throwable cause = th;
				int depth = 0;
				Object[] objs = new Object[1];
				while (cause != null) {
					objs[0] = new Integer(depth);
					TuxedoLogger.logFatal(EncryptPassword.class.getSimpleName(), "doIt", "TJA_0300", objs);
					TuxedoLogger.logException(EncryptPassword.class.getSimpleName(), "doIt", "TJA_0301", cause);
					cause = cause.getCause();
					++depth;
				}
			}
			// Exit codes from doIt: 0 on success, 1 for a bad argument count, 2 or 3 for key file
			// problems, and -1 for any exception.
			return -1;
		}
	}

	public static void main(String[] args) {
		System.exit(doIt(args));
	}
}
