/*
 * Builds TLS socket factories from the identity and trust key stores named by a local access
 * point. It then opens server or client sockets limited to TLSv1.2 and to a cipher list chosen by
 * a strength range. setSSLDebug fills the shared static state first: the trace flag and the
 * key/trust manager algorithm, which is picked from the VM vendor; factories built before it runs
 * use the defaults. Both factory methods load their stores through getKeyStore, and both socket
 * methods replace the socket's enabled suites with the result of getCipherSuites. Failures are
 * logged as warnings and reported by returning null, except in getKeyStore, which throws
 * IOException.
 */
package com.oracle.tuxedo.adapter.net;

import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.adapter.TuxedoAdapterSupervisor;
import com.oracle.tuxedo.adapter.config.DMLocalAccessPoint;
import com.oracle.tuxedo.common.TuxedoEncryptionServiceException;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL socket related utilities.
 *
 */
public final class SSLSocketUtils {

	/**
	 * 0, NULL, No encryption
	 */
	final static String[] supportedCipher_0 = {
		"SSL_RSA_WITH_NULL_MD5",
		"SSL_RSA_WITH_NULL_SHA",
	};

	/**
	 * 56, 56 bit DES
	 */
	final static String[] supportedCipher_56 = {
		"SSL_RSA_WITH_DES_CBC_SHA",
	};

	/**
	 * 112, 3DES
	 */
	final static String[] supportedCipher_112 = {
		"SSL_RSA_WITH_3DES_EDE_CBC_SHA",
	};

	/**
	 * 128, 128 bit RC4
	 */
	final static String[] supportedCipher_128 = {
		"SSL_RSA_WITH_RC4_128_SHA", "SSL_RSA_WITH_RC4_128_MD5",
	};

	/**
	 * 256, 256 bit AES
	 */
	final static String[] supportedCipher_256 = {
		"TLS_RSA_WITH_AES_256_CBC_SHA",
	};

	/**
	 * TLS
	 */
	final static String[] supportedProtocols = {
		"TLSv1.2",
	};

	/**
	 * Set only by setSSLDebug; until that call the static methods write no trace output.
	 */
	private static boolean traceEnabled = false;

	/** Module name */
	private static final String _module = "SSLSocketUtils";

	/**
	 * Read from java.vm.vendor by setSSLDebug and returned by getVMVendor; it is null before
	 * setSSLDebug runs.
	 */
	private static String vendor;

	/**
	 * Algorithm name passed to both KeyManagerFactory and TrustManagerFactory; setSSLDebug
	 * switches it to IbmX509 when the vendor string contains IBM.
	 */
	private static String provider = "SunX509";
	private static boolean is_sun_provider = true;
	/**
	 * Cached result of the 256-bit probe in getCipherSuites: -1 means not yet probed, then 128 or
	 * 256 for the rest of the process, so the first capable list seen decides it for every later
	 * caller.
	 */
	private static int max_cipher_strength = -1;

	/**
	 * @param enable Enables SSL debugging.
	 */
	public static void
	setSSLDebug(boolean enable) {
		// The debug property is only ever set here, never cleared, so a later call with false does
		// not turn JSSE debugging back off.
		if (enable)
			System.setProperty("javax.net.debug",
				"ssl:handshake:record:verbose");

		traceEnabled = ntrace.isTraceEnabled(128);

		vendor = System.getProperty("java.vm.vendor");
		// Must run before the factory methods are called so that their key and trust manager
		// factories use this vendor's algorithm.
		if (vendor.indexOf("IBM") != -1) { // vendor contains "IBM"
			provider = "IbmX509";
			is_sun_provider = false;
		}

		if (traceEnabled || enable) {
			TuxedoLogger.logDebug(_module, "setSSLDebug",
				"VM vendor: " + vendor);
			TuxedoLogger.logDebug(_module, "setSSLDebug",
				"TraceEnabled: " + traceEnabled);
			TuxedoLogger.logDebug(_module, "setSSLDebug",
				"Vendor: " + vendor);
		}

	}

	public static SSLServerSocketFactory
	getServerSocketFactory(DMLocalAccessPoint lap) {
		String _method = "getServerSocketFactory";
		// Decides whether trust managers are installed; without mutual authentication tm stays
		// null and SSLContext.init falls back to the provider's default trust managers.
		boolean mutual = lap.getMutualAuthenticationRequired();
		if (traceEnabled)
			TuxedoLogger.logTrace(_module, _method,
				"> (lap " + lap + ")");
		SSLServerSocketFactory ssf = null;
		try {
			String idKeyStore = lap.getIdentityKeyStore();
			char[] ksPassphrase = null;
			String idKeyStorePass = lap.getIdentityKeyStorePassphrase();
			if (idKeyStorePass != null)
				ksPassphrase = idKeyStorePass.toCharArray();

			String aliasPassStr = lap.getPrivateKeyPassphrase();
			char[] aliasPass = null;
			if (aliasPassStr != null)
				aliasPass = aliasPassStr.toCharArray();

			String trustKeyStore = lap.getTrustKeyStore();
			String trustKeyStorePass
				= lap.getTrustKeyStorePassphrase();
			char[] tsPassphrase = trustKeyStorePass == null ? null : trustKeyStorePass.toCharArray();

			SSLContext ctx = SSLContext.getInstance("TLS");
			TrustManager[] tm = null;
			TrustManagerFactory tmf = null;
			KeyStore ks = null;
			KeyStore ts = null;

			// The trust store is only needed to verify client certificates, so it is loaded only
			// in mutual mode.
			if (mutual) {
				ts = getKeyStore(trustKeyStore, tsPassphrase);
				tmf = TrustManagerFactory.getInstance(provider);
				tmf.init(ts);
				tm = tmf.getTrustManagers();
			}

			// The identity store is loaded in both modes because the server side always presents
			// its own certificate.
			ks = getKeyStore(idKeyStore, ksPassphrase);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(
				provider);

			// aliasPass is the private key passphrase, which the key manager factory uses to
			// recover the keys held in ks.
			kmf.init(ks, aliasPass);

			// A null SecureRandom lets the provider choose its default source of randomness.
			ctx.init(kmf.getKeyManagers(), tm, null);
			ssf = ctx.getServerSocketFactory();
		} catch (Exception e) {
			// Catching Exception covers missing stores, unknown algorithm names and wrong
			// passphrases alike; the caller sees only null plus the TJA_0139 warning.
			Object[] objs = new Object[1];
			objs[0] = e.getMessage();
			TuxedoLogger.logWarning(_module, _method,
				"TJA_0139", objs);
		}
		if (traceEnabled)
			TuxedoLogger.logTrace(_module, _method,
				"< return(10) " + ssf);
		return ssf;
	}

	/**
	 * Returns a socket factory trusting the trust key store; the
	 * identity key store is used for client authentication only
	 * when mutual is true.
	 */
	public static SSLSocketFactory
	getSocketFactory(DMLocalAccessPoint lap, boolean mutual) {
		String _method = "getSocketFactory";
		if (traceEnabled)
			TuxedoLogger.logTrace(_module, _method,
				"> (lap " + lap
				+ ", mutual " + mutual + ")");

		String idKeyStore = lap.getIdentityKeyStore();
		char[] idKeyStorePass = null;
		lap.getPrivateKeyAlias();
		char[] aliasPass = null;
		String trustKeyStore = lap.getTrustKeyStore();
		char[] trustKeyStorePass = null;

		try {
			String tmp;

			// The passphrase getters can throw TuxedoEncryptionServiceException, so they are read
			// in their own try block that returns null before any SSL object is built.
			if ((tmp = lap.getTrustKeyStorePassphrase()) != null)
				trustKeyStorePass = tmp.toCharArray();

			if ((tmp = lap.getPrivateKeyPassphrase()) != null)
				aliasPass = tmp.toCharArray();

			if ((tmp = lap.getIdentityKeyStorePassphrase()) != null)
				idKeyStorePass = tmp.toCharArray();

		} catch (TuxedoEncryptionServiceException tese) {

			Object[] objs = new Object[1];
			objs[0] = tese.getMessage();
			TuxedoLogger.logWarning(_module, _method,
				"TJA_0143", objs);
			return null;
		}

		SSLSocketFactory sf = null;

		try {
			SSLContext ctx = SSLContext.getInstance("TLS");

			TrustManager[] tm = null;
			KeyManager[] km = null;
			KeyStore ks = null;
			KeyStore ts = null;
			TrustManagerFactory tmf;
			KeyManagerFactory kmf = null;

			// The client always loads the trust store to verify the server certificate; the
			// identity store follows only in mutual mode, otherwise km stays null and
			// SSLContext.init uses the provider default key managers.
			ts = getKeyStore(trustKeyStore, trustKeyStorePass);
			tmf = TrustManagerFactory.getInstance(provider);

			tmf.init(ts);
			tm = tmf.getTrustManagers();

			if (mutual) {
				ks = getKeyStore(idKeyStore, idKeyStorePass);
				kmf = KeyManagerFactory.getInstance(provider);
				kmf.init(ks, aliasPass);
				km = kmf.getKeyManagers();
			}

			ctx.init(km, tm, null);
			sf = ctx.getSocketFactory();
		} catch (Exception e) {
			Object[] objs = new Object[1];
			objs[0] = e.getMessage();
			TuxedoLogger.logWarning(_module, _method,
				"TJA_0140", objs);
		}

		if (traceEnabled)
			TuxedoLogger.logTrace(_module, _method,
				"< return(10) " + sf);
		return sf;
	}


	public static SSLServerSocket
	createServerSocket(SSLServerSocketFactory ssf, int min, int max,
		InetAddress addr, int port, int backlog, boolean mutual) {

		String _method = "createServerSocket";
		SSLServerSocket sss = null;
		if (traceEnabled)
			TuxedoLogger.logTrace(_module, _method,
				"> (ssf " + ssf
				+ ", min " + min
				+ ", max " + max
				+ ", port " + port
				+ ", backlog " + backlog
				+ ", mutual " + mutual
				+ ")");
		try {
			// The socket is bound before the suites are narrowed; the capable list handed to
			// getCipherSuites is what the factory enables by default.
			sss = (SSLServerSocket) ssf.createServerSocket(
				port, backlog, addr);
			String[] ciphers = getCipherSuites(
				sss.getEnabledCipherSuites(), min, max);
			// setEnabledCipherSuites throws IllegalArgumentException for names the provider does
			// not support, which lands in the catch below and closes the socket.
			sss.setEnabledCipherSuites(ciphers);
			sss.setEnabledProtocols(supportedProtocols);
			// With true, the handshake fails unless the peer sends a certificate that the trust
			// managers installed by getServerSocketFactory accept.
			sss.setNeedClientAuth(mutual);
		} catch (Exception e) {
			Object[] objs = new Object[1];
			objs[0] = e.getMessage();
			TuxedoLogger.logWarning(_module, _method,
				"TJA_0141", objs);
			// A socket that was created but not fully configured is closed so a failed setup does
			// not keep the port bound; close errors are ignored and null is returned.
			if (sss != null) {
				try {
					sss.close();
				} catch (IOException ioe) {
				}
				sss = null;
			}
		}
		if (traceEnabled)
			TuxedoLogger.logTrace(_module, _method,
				"< return(10) " + sss);
		return sss;
	}


	public static SSLSocket
	createSocket(SSLSocketFactory sf, int min, int max,
		InetAddress host, int port) {
		String _method = "createSocket";
		SSLSocket sss = null;
		if (traceEnabled)
			TuxedoLogger.logTrace(_module, _method,
				"> (sf " + sf
				+ ", min " + min
				+ ", max " + max
				+ ", host " + host
				+ ", port " + port
				+ ")");
		try {
			// This call also connects, so a connection failure is caught below while sss is still
			// null.
			sss = (SSLSocket) sf.createSocket(host, port);
			String[] ciphers = getCipherSuites(
				sss.getEnabledCipherSuites(), min, max);
			sss.setEnabledCipherSuites(ciphers);
			sss.setEnabledProtocols(supportedProtocols);
		} catch (Exception e) {
			Object[] objs = new Object[1];
			objs[0] = e.getMessage();
			TuxedoLogger.logWarning(_module, _method,
				"TJA_0142", objs);
			if (sss != null) {
				try {
					sss.close();
				} catch (IOException ioe) {
				}
				sss = null;
			}
		}
		if (traceEnabled)
			TuxedoLogger.logTrace(_module, _method,
				"< return(10) " + sss);
		return sss;
	}


	public static KeyStore
	getKeyStore(String fname, char[] passphrase)
		throws IOException {
		String _method = "getKeyStore";
		KeyStore ks = null;
		Object[] objs = new Object[1];
		if (traceEnabled)
			TuxedoLogger.logTrace(_module, _method,
				"> (fname " + fname + ")");
		objs[0] = fname;
		// Each of the four known non-zero statuses gets its own warning and IOException; any other
		// non-zero status falls to the default branch and loading is attempted anyway.
		int st = TuxedoAdapterSupervisor.getFileStatus(fname, false, true, false);
		if (st != 0) {
			switch (st) {
			case TuxedoAdapterSupervisor.FS_INVALID_NAME:
				TuxedoLogger.logWarning(_module, _method,
					"TJA_0131", objs);
				if (traceEnabled)
					TuxedoLogger.logTrace(_module, _method,
						"<* return(10) IOException");
				throw new IOException(
					"Invalid KeyStore file name.(" + fname + ")");
			case TuxedoAdapterSupervisor.FS_NOT_EXIST:
				TuxedoLogger.logWarning(_module, _method,
					"TJA_0132", objs);
				if (traceEnabled)
					TuxedoLogger.logTrace(_module, _method,
						"<* return(20) IOException");
				throw new IOException(
					"Specified KeyStore file does not exist.(" + fname + ")");
			case TuxedoAdapterSupervisor.FS_CANT_READ:
				TuxedoLogger.logWarning(_module, _method,
					"TJA_0133", objs);
				if (traceEnabled)
					TuxedoLogger.logTrace(_module, _method,
						"<* return(30) IOException");
				throw new IOException(
					"No read access to KeyStore file.(" + fname + ")");
			case TuxedoAdapterSupervisor.FS_NOT_FILE:
				TuxedoLogger.logWarning(_module, _method,
					"TJA_0134", objs);
				if (traceEnabled)
					TuxedoLogger.logTrace(_module, _method,
						"<* return(40) IOException");
				throw new IOException(
					"Specified KeyStore file is not a file.(" + fname + ")");
			default:
				break;
			}
		}
		try {
			// JKS is tried first; only if it is unavailable is the platform default type used, and
			// PKCS12 replaces that default when it is itself JKS.
			ks = KeyStore.getInstance("JKS");
		} catch (KeyStoreException e) {
			// Trying PKCS12
			String ks_type = KeyStore.getDefaultType();
			if (ks_type.equalsIgnoreCase("JKS"))
				ks_type = "PKCS12";
			try {
				ks = KeyStore.getInstance(ks_type);
			} catch (KeyStoreException kse) {
				TuxedoLogger.logWarning(_module, _method,
					"TJA_0135", objs);
				if (traceEnabled)
					TuxedoLogger.logTrace(_module, _method,
						"<* return(50) IOException");
				throw new IOException(
					"JKS or PKCS12 KeyStore types not availalbe.(" + fname + ")");
			}
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(fname);
			// A wrong passphrase makes KeyStore.load throw IOException, which the catch below
			// rethrows carrying only the file name; the original exception is logged only when
			// tracing.
			ks.load(fis, passphrase);
		} catch (NoSuchAlgorithmException e) {
			objs[0] = e.getMessage();
			TuxedoLogger.logWarning(_module, _method,
				"TJA_0136", objs);
			if (traceEnabled)
				TuxedoLogger.logTrace(_module, _method,
					"<* return(60) IOException");
			throw new IOException(
				"KeyStore does not support JKS.(" + e.getMessage() + ")");
		} catch (IOException e) {
			// Unlike the other catches, objs still holds the file name here rather than the
			// exception message.
			TuxedoLogger.logWarning(_module, _method,
				"TJA_0137", objs);
			if (traceEnabled) {
				TuxedoLogger.logDebug(_module, _method,
					"IOException: " + e);
				TuxedoLogger.logTrace(_module, _method,
					"<* return(70) IOException");
			}
			throw new IOException(
				"Failed to load KeyStore.(" + fname + ")");
		} catch (CertificateException e) {
			objs[0] = e.getMessage();
			TuxedoLogger.logWarning(_module, _method,
				"TJA_0137", objs);
			if (traceEnabled)
				TuxedoLogger.logTrace(_module, _method,
					"<* return(80) IOException");
			throw new IOException(
				"Certificate can not be loaded.(" + fname + ")");
		} finally {
			// Runs on success and on every rethrown exception, so the stream is always released;
			// close errors are ignored.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ioe) {
				}
			}
		}
		if (traceEnabled)
			TuxedoLogger.logTrace(_module, _method,
				"< return(80) " + ks);
		return ks;
	}

	/**
	 * Builds the list from this class's own tables, not from capable; capable is only scanned once
	 * to learn whether 256-bit AES is offered. A table is included when its strength lies in [min,
	 * max], strongest first. Example: min 56, max 256, AES found gives 1+2+1+1 = 5 suites:
	 * AES-256, two RC4, 3DES, DES; without AES max drops to 128 and 4 suites are returned.
	 */
	public static String[]
	getCipherSuites(String[] capable, int min, int max) {
		String[] suites = null;
		int i = 0, j = 0, length = 0;
		boolean can_do_256 = false;

		if (min <= 256 && max >= 256) {
			if (max_cipher_strength == -1) { // not initialized
				max_cipher_strength = 128;
				for (i=0;i<supportedCipher_256.length;i++) {
					for(j=0;j<capable.length;j++) {
						if (supportedCipher_256[i].
							equalsIgnoreCase(capable[j])) {
								// Names are compared case-insensitively, and the first match ends
								// both loops.
								max_cipher_strength = 256;
								break;
						}
					}
					if (max_cipher_strength == 256)
						break;
				}
			}
			if (max_cipher_strength == 256)
				length += supportedCipher_256.length;
			else // Upper bound down to 128
				max = max_cipher_strength;
		}
		if (min <= 128 && max >= 128)
			length += supportedCipher_128.length;
		if (min <= 112 && max >= 112)
			length += supportedCipher_112.length;
		if (min <= 56 && max >= 56)
			length += supportedCipher_56.length;
		// Tested as min == 0 rather than as a range, so the null-encryption suites are added
		// whenever min is 0, whatever max is.
		if (min == 0)
			length += supportedCipher_0.length;

		// The filling pass repeats the sizing tests in the same order, using the possibly lowered
		// max, so i ends exactly at length; changing one condition without the other would
		// overflow the array or leave null slots.
		suites = new String[length];
		i = 0;

		if (min <= 256 && max >= 256) {
			for (j=0; j<supportedCipher_256.length; j++) {
				suites[i] = supportedCipher_256[j];
				i++;
			}
		}
		if (min <= 128 && max >= 128) {
			for (j=0; j<supportedCipher_128.length; j++) {
				suites[i] = supportedCipher_128[j];
				i++;
			}
		}
		if (min <= 112 && max >= 112) {
			for (j=0; j<supportedCipher_112.length; j++) {
				suites[i] = supportedCipher_112[j];
				i++;
			}
		}
		if (min <= 56 && max >= 56) {
			for (j=0; j<supportedCipher_56.length; j++) {
				suites[i] = supportedCipher_56[j];
				i++;
			}
		}
		if (min == 0) {
			for (j=0; j<supportedCipher_0.length; j++) {
				suites[i] = supportedCipher_0[j];
				i++;
			}
		}
		return suites;
	}


	/**
	 * Returns null until setSSLDebug has run.
	 */
	public static String getVMVendor() {
		return vendor;
	}

}
