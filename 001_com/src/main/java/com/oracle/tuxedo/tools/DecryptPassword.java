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
 * Command-line tool that prints a password. It decrypts the password first when it starts with
 * {Salted-AES}, and prints any other input unchanged.
 */
public class DecryptPassword{

    private final String              keyName;

    private EncryptionService         es;
    private File                      configXML;
    private boolean                   parseFailure = false;
    private static boolean            already_logged = false;

    //If there is no phrase obtained, use a string (" ") as default
    private String phrase = null;
    private String passwd = null;
    //Password for Tuxedo can be up to 30 characters long.
    private static final int MAX_TUX_PWD_LENGTH = 30;

    public DecryptPassword(String pwd, String keyName, String phrase){
	this.keyName = keyName;
	this.phrase = phrase;
	this.passwd = pwd;
    }

    // Main processing
    private void doDecrypt() throws TuxedoEncryptionServiceException,
	ParserConfigurationException,
	IOException, SAXException {
	    // The service is built before the prefix check, so a bad key or phrase fails even for
	    // unencrypted input.
	    es = new TuxedoEncryptionServiceImpl("default", keyName, phrase);
	    decryptPassword();
	}

    private void decryptPassword()
	throws TuxedoEncryptionServiceException,
	ParserConfigurationException, IOException, SAXException {
	    boolean already_encrypted = false;
    		//Check whether it is EncryptedPassword?
		if (passwd.charAt(0) == '{') {
    			int i = passwd.indexOf('}');
    			if (i != -1) {
    				// The tag is compared case-insensitively, and the whole string, prefix
    				// included, is passed to decrypt.
    				String alg = passwd.substring(1, i);
    				if ("Salted-AES".equalsIgnoreCase(alg)) {
    					already_encrypted = true;
    				}
    			}
		}    		
		String output = passwd;
		if(already_encrypted) {
			output = decrypt(passwd);
		}
		// The result goes to standard output, not to the logger.
		System.out.println("Decrypted Password: "+ output);
    }
	    
    private String decrypt(String text)
    		throws TuxedoEncryptionServiceException {
	return es.decryptString(text);
    }

    // Prompt usage of the application
    private static void usage() {
		Object[] objs = new Object[1];
		objs[0] = DecryptPassword.class.getName();
		TuxedoLogger.logInfo("", "",
		    "TJA_0295", objs);
    }

    //Return code definations:
    //0:	It is OK.
    //1:	Null or empty path name.
    //2:	File or directory is not exists.
    //3:	No read permission for the file or directory.
    //4:	No write permission for the file or directory.
    //5:	It is not directory.
    //6:	It is not file.
    private static int getFileStatus(String pathname,
				     boolean dir,
				     boolean read,
				     boolean write) {

	    if (pathname == null || pathname.length() == 0) {
		return(1);
	    }

	    File f = new File(pathname);
	    if (!f.exists()) {
	    	    return(2);
	    }
	    if (dir) {
	    		if (!f.isDirectory()) {
	    			return(5);
	    		}
	    } else {
	    		if (!f.isFile()) {
	    			return(6);
	    		}
	    }
	    if (read && !f.canRead()) {
		return(3);
	    }
	    if (write && !f.canWrite()) {
		return(4);
	    }
	
	    return(0);
    }
    

    public static int doIt(String[] args) {

      try {

	String password = null;
	String localDecryptionKey = ".msainternal.dat";
	String localPhrase = " ";
	Object[] objs = new Object[1];

	// Log to the console in plain format.
	System.setProperty("com.oracle.tuxedo.LogDestination", "console");
	System.setProperty("com.oracle.tuxedo.LogFileFormat", "plain");

	// Expects the password and, optionally, a key file. The key file defaults to
	// ".msainternal.dat".
	if (args.length < 1 || args.length > 2) {
	    usage();
	    return(1);
	}

	password = args[0];
	if (args.length == 2) {
		localDecryptionKey = args[1];
	}

	objs[0] = localDecryptionKey;
	int file_st = getFileStatus(localDecryptionKey, false, true, false);
	// A missing key file is logged only as info, and decryption is still attempted.
	if (file_st == 2) {
		TuxedoLogger.logInfo("", "",
		    	    "TJA_0296", objs);
	} else if (file_st != 0) {
		switch (file_st) {
			case 1:
		    		TuxedoLogger.logFatal("", "",
					    "TJA_0297", null);
		    		return(2);
			case 3:
		    		TuxedoLogger.logFatal("", "",
					    "TJA_0298", objs);
		    		return(2);
			case 6:
		    		TuxedoLogger.logFatal("", "",
					    "TJA_0299", objs);
		    		return(3);
		    	default:
		    		return(3);
		}
	}
	
	String obPhrase;
	// The phrase is taken from the system property first, then an environment variable of the same
	// name, then a single space.
	if((obPhrase=System.getProperty("com.oracle.tuxedo.ObPhrase"))==null) {
		if((obPhrase=System.getenv("com.oracle.tuxedo.ObPhrase"))==null){
			obPhrase = localPhrase;
		}
	} 

	DecryptPassword decrypt = new DecryptPassword(password, localDecryptionKey, obPhrase);
	decrypt.doDecrypt();

	return(0);

      } catch (Throwable th) {
	// This class never sets already_logged, so every exception logs its full cause chain here.
	if (!already_logged) {
	    Throwable cause = th;
	    int depth = 0;
	    Object[] objs = new Object[1];
	    while (null != cause) {
		objs[0] = new Integer(depth);
		TuxedoLogger.logFatal("EncryptPassword", "doIt",
				"TJA_0300", objs);
		TuxedoLogger.logException("EncryptPassword", "doIt",
				"TJA_0301", cause);
		cause = cause.getCause();
		depth++;
	    }
	}
	return -1;
      }
    }

    public static void main(String[] args) {
	System.exit(doIt(args));
    }
}
