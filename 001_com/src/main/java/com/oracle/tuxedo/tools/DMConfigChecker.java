/*
 * Encrypts the password values in an XML configuration file and writes the result back over the
 * same file. doIt checks the arguments and the config and key files, chooses the phrase, then
 * builds a checker whose doEncrypt creates the encryption service and calls encryptPasswords. That
 * method parses the file against the tja.xsd schema, walks the DOM in three recursive passes
 * replacing values with encrypted strings, and serialises the tree back to the file. The class is
 * its own SAX ErrorHandler: each callback sets parseFailure, which stops the run before the file
 * is rewritten. The static already_logged flag tells doIt's catch block that a failure has already
 * been logged.
 */
package com.oracle.tuxedo.tools;

import com.oracle.tuxedo.common.EncryptionService;
import com.oracle.tuxedo.common.TuxedoEncryptionServiceException;
import com.oracle.tuxedo.common.impl.TuxedoEncryptionServiceImpl;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DMConfigChecker implements ErrorHandler {
    private static final String CONFIG_XML = "bdmconfig.xml";

    private final String              path     = null;

    private final String              configName;
    private final String              keyName;
    /**
     * Looked up by getSchema as a class-loader resource first, then as a plain file path relative
     * to the working directory.
     */
    private final String              schemaName = "tja.xsd";	//XML Schema file for TJA.

    /**
     * Assigned only in doEncrypt; encrypt() dereferences it, so none of the encrypt passes may run
     * before doEncrypt.
     */
    private EncryptionService         es;
    private File                      configXML;
    /**
     * Written by the three ErrorHandler callbacks during parse and read right after parse returns.
     */
    private boolean                   parseFailure = false;
    /**
     * Static, so it is shared by every instance and never reset; it is set just before a failure
     * is logged and thrown so that doIt's catch block does not log the cause chain a second time.
     */
    private static boolean            already_logged = false;

    //If there is no phrase obtained, use a string (" ") as default
    private String phrase = null;
    //Password for Tuxedo can be up to 30 characters long.
    private static final int MAX_TUX_PWD_LENGTH = 30;

    /**
     * Only stores the arguments; no file is touched until doEncrypt.
     */
    public DMConfigChecker(String configName, String keyName, String phrase){
	this.configName = configName;
	this.keyName = keyName;
	this.phrase = phrase;
    }

    /**
     * ErrorHandler implementation, used for reporting of
     * configuration file parsing errors.
     */
    public void error(SAXParseException ex) {
	TuxedoLogger.logException("DMConfigChecker", "error",
			"TJA_0001", ex);
	parseFailure = true;
    }

    /**
     * ErrorHandler implementation, used for reporting of
     * configuration file parsing errors.
     */
    public void fatalError(SAXParseException ex) {
	TuxedoLogger.logException("DMConfigChecker", "fatalError",
			"TJA_0002", ex);
	parseFailure = true;
    }

    /**
     * ErrorHandler implementation, used for reporting of
     * configuration file parsing errors.
     */
    public void warning(SAXParseException ex) {
	TuxedoLogger.logException("DMConfigChecker", "warning",
			"TJA_0003", ex);
	// Even a warning counts as a failure, so any parser diagnostic stops the encryption.
	parseFailure = true;
    }

    // Main processing
    private void doEncrypt() throws TuxedoEncryptionServiceException,
	ParserConfigurationException,
	IOException, SAXException {
	    es = new TuxedoEncryptionServiceImpl("default", keyName, phrase);
	    configXML = new File(configName);
	    encryptPasswords();
	}

    private void encryptPasswords()
	throws TuxedoEncryptionServiceException,
	ParserConfigurationException, IOException, SAXException {

	    Document doc = parse(configXML);

	    // A non-fatal error lets parse return a Document, so the flag must be checked here;
	    // System.exit ends the JVM without returning to doIt.
	    if (true == parseFailure) {
		Object[] objs = new Object[1];
		objs[0] = configName;
		TuxedoLogger.logFatal("DMConfigChecker", "encryptPasswords",
			    "TJA_0004", objs);
		    System.exit(1);
	    }

	    // Each of the three passes below recurses from this root element, so together they cover
	    // the whole tree.
	    Element e = doc.getDocumentElement();

	    //Encrypt attributes
	    encryptAttributes(e);

	    //Encrypt configurations
	    encryptProperties(e, MAX_TUX_PWD_LENGTH);
	    // Runs on the tree already changed by the earlier passes; it looks only at value children
	    // of Properties entries.
	    encryptPropertiesNameValue(e);

	    try {
		TransformerFactory tFactory =
		    TransformerFactory.newInstance();

		Transformer transformer =
		    tFactory.newTransformer();

		// Opening the stream truncates configXML at once; the encrypted tree then becomes its
		// entire content.
		FileOutputStream out = new FileOutputStream(configXML);
		try {
		    transformer.transform(new DOMSource(e),
					  new StreamResult(out));
		} finally {
		    // Closing in finally releases the file handle whether or not transform throws.
		    out.close();
		}

	    } catch (TransformerException te) {
		// Marked before logging so doIt's catch block skips its own cause-chain logging.
		already_logged = true;
		TuxedoLogger.logException("DMConfigChecker", "encryptPasswords",
				"TJA_0005", te);
		throw new TuxedoEncryptionServiceException(te);
	    }
    }

    /*
     * If the provided config file contains an attribute that ends with 
     * "Encrypted", the value of the password is taken, encrypted
     * using the key and the result replaces the value in the document.<br>
     * Note, only "Element" nodes are examined
     */
    private void encryptAttributes(Element e)
    		throws TuxedoEncryptionServiceException {

	// For example, an attribute PasswordEncrypted="secret" on any element has its value replaced
	// with encrypt("secret"); attributes with other names are left as they are.
	NamedNodeMap attrs = e.getAttributes();
	for (int i = 0; i < attrs.getLength(); i++) {
	    Node n = attrs.item(i);
	    if ((n.getNodeType() == Node.ATTRIBUTE_NODE) &&
		(n.getNodeName().endsWith("Encrypted"))) {
		n.setNodeValue(encrypt(n.getNodeValue()));
	    }
	}

	// Only Element children are followed, so text and comment nodes are skipped and the walk is
	// depth-first over the whole subtree.
	NodeList children = e.getChildNodes();
	for (int i = 0; i < children.getLength(); i++) {
	    Node child = children.item(i);
	    if (child instanceof Element) {
		encryptAttributes((Element)child);
	    }
	}
    }

    /*
     * If the provided config file contains an Element whose 
     * tag name ends with "Encrypted", the value of that
     * element is taken, encrypted using the key and the result
     * replaces the value in the document.<br>
     * 
     * Note: the password length inside SSLInfo elements is not validated.
     */
    private void encryptProperties(Element e, int length)
    		throws TuxedoEncryptionServiceException {

	String name = e.getTagName();
	// maxLength is the limit applied here and passed to the children; once it is -1 the check at
	// 218 cannot restore it, so an SSLInfo element disables the length check for its entire
	// subtree.
	int maxLength = length;

	if (length > 0 && name.equals("SSLInfo")) {
		maxLength = -1;
	}
	if (name.endsWith("Encrypted")) {
	    // The text is the concatenation of the element's direct Text children only; with none, the
	    // result is the empty string and the check below throws.
	    String password = getTextContent(e);
	    if (null == password || 0 == password.length()) {
		Object[] objs = new Object[1];
		objs[0] = name;
		already_logged = true;
		TuxedoLogger.logFatal("",
			"",
			"TJA_0153",
			objs);
		throw(new TuxedoEncryptionServiceException(
			"There is no required password specified for element " +
			name +
			"."));
	    }
	    // Values longer than maxLength are rejected unless they start with "{Salted-AES}"
	    // (compared ignoring case). For example, with maxLength 30, a 31-character plain password
	    // throws, while a 40-character "{salted-aes}..." value passes.
	    if (maxLength > 0) {
		boolean already_encrypted = false;
		if(password != null && password.length() > maxLength){
			//Check whether it is EncryptedPassword?
			if (password.charAt(0) == '{') {
		    		// The algorithm name is the text between the leading '{' and the first '}';
		    		// for "{Salted-AES}abc" it is "Salted-AES".
		    		int i = password.indexOf('}');
		    		if (i != -1) {
		    			String alg = password.substring(1, i);
		    			if ("Salted-AES".equalsIgnoreCase(alg)) {
		    				already_encrypted = true;
		    			}
		    		}
			}
			if(!already_encrypted) {
				Object[] objs = new Object[2];
				objs[0] = new Integer(maxLength);
				objs[1] = name;
				already_logged = true;
				TuxedoLogger.logFatal("",
						"",
						"TJA_0152",
						objs);
				throw(new TuxedoEncryptionServiceException(
						"Specified password length longer than maximum allowed length " +
						maxLength + " for element " +
						name +
						"."));
			}
		}
	    }
	    // The encrypted string becomes a new text node; the recursion below still visits any
	    // element children of this element.
	    setTextContent(e, encrypt(password));
	}

	// Children receive maxLength rather than length, which is how an SSLInfo ancestor's -1 reaches
	// the elements nested inside it.
	NodeList children = e.getChildNodes();
	for (int i = 0; i < children.getLength(); i++) {
	    Node child = children.item(i);
	    if (child instanceof Element) {
		encryptProperties((Element)child, maxLength);
	    }
	}
    }

    /*
     * The following property node format is also supported,
     * property in, such that property with name "password"
     * gets the inner value encrypted
     *
  <Properties>
   <property>
     <key>username</key>
     <value>fred</value>
   </property>
   <property>
     <key>password</key>
     <value>letmein</value>
   </property>
  </Properties>
     *
     */
    private void encryptPropertiesNameValue(Element e)
    		throws TuxedoEncryptionServiceException {

      // The Properties tag is matched ignoring case, but getChildElement matches name, key and
      // value exactly. Each element child is an entry: its name comes from a "name" child, or else
      // from a "key" child, and entries with neither are skipped.
      if ("Properties".equalsIgnoreCase(e.getTagName())) {

	NodeList nl = e.getChildNodes();
	for (int i = 0; i < nl.getLength(); i++) {
	  Node n = nl.item(i);
	  if (Node.ELEMENT_NODE == n.getNodeType()) {
	    Element element = (Element)n;
	    Element nameElem = getChildElement(element, "name");
	    if (null == nameElem) {
	      nameElem = getChildElement(element, "key");
	      if (null == nameElem) {
		continue;
	      }
	    }
	    String name = getTextContent(nameElem);
	    // Unlike encryptProperties, this path has no empty-value or length check, so an empty
	    // value is passed to encrypt as "". Only the first "value" child is replaced.
	    if ("password".equalsIgnoreCase(name)) {

	      Element passwordElem = getChildElement(element, "value");
	      if (null != passwordElem) {
		setTextContent(passwordElem,
			encrypt(getTextContent(passwordElem)));
	      }
	    }
	  }
	}
      }

      // The recursion also runs below a Properties element that was just handled, so nested
      // Properties elements are processed as well.
      NodeList children = e.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
	Node child = children.item(i);
	if (child instanceof Element) {
	  encryptPropertiesNameValue((Element)child);
	}
      }
    }

    private String encrypt(String text)
    		throws TuxedoEncryptionServiceException {
	return es.encryptString(text);
    }

    /**
     * Searches one level only and returns the first direct child element whose tag matches
     * exactly, or null if there is none.
     */
    private static Element getChildElement(Element parent, String tagName) {

	NodeList nl = parent.getChildNodes();
	for (int i = 0; i < nl.getLength(); i++) {
	  Node n = nl.item(i);
	  if (Node.ELEMENT_NODE == n.getNodeType()) {
	    Element e = (Element)n;
	    if (e.getTagName().equals(tagName)) {
	      return e;
	    }
	  }
	}
	return null;
    }

    /**
     * Only direct TEXT_NODE children are joined, never null; for example,
     * <pwdEncrypted>ab<!--x-->cd</pwdEncrypted> gives "abcd", while CDATA sections and nested
     * elements contribute nothing.
     */
    private static String getTextContent(Element e) {
	StringBuffer ret = new StringBuffer();

	NodeList nl = e.getChildNodes();
	for (int i = 0; i < nl.getLength(); i++) {
	  Node n = nl.item(i);
	  if (Node.TEXT_NODE == n.getNodeType()) {
	    Text t = (Text)n;
	    ret.append(t.getData()); 
	  }
	}

	return ret.toString();
    }

    /**
     * The replacement text node is appended last, so it follows any child elements of e.
     */
    private static void setTextContent(Element e, String text) {
	NodeList nl = e.getChildNodes();
	for (int i = 0; i < nl.getLength(); i++) {
	  Node n = nl.item(i);
	  if (Node.TEXT_NODE == n.getNodeType()) {
	    e.removeChild(n);
	  }
	}

	e.appendChild(e.getOwnerDocument().createTextNode(text));
    }

    // Get a Document from the configuration file
    private Document parse(File configFile)
    throws ParserConfigurationException, IOException,
	SAXException {
	    DocumentBuilderFactory dbf =
		DocumentBuilderFactory.newInstance();

	    // Do not resolve external entities.
	    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

	    SchemaFactory sf =
	    	SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

	    // Attaching the schema makes the builder validate while parsing; validation problems
	    // arrive through the error callback and set parseFailure.
	    Schema xsd = getSchema(sf);
	    dbf.setSchema(xsd);

	    DocumentBuilder db = dbf.newDocumentBuilder();

	    // The handler must be set before parse, or the callbacks would never fire and parseFailure
	    // would stay false.
	    db.setErrorHandler(this);

	    return (db.parse(configFile));
    }

    /**
     * Looks for the schema through the context, system and class loaders, in that order, and the
     * first schema that loads wins. A SAXException from one loader is kept and the next loader is
     * tried.
     */
    private Schema getSchema(SchemaFactory sf) throws SAXException {
    		File file = null;
    		ClassLoader cl = Thread.currentThread().getContextClassLoader();
	    URL url = null;
	    Schema xsd = null;
	    SAXException se = null;
     
            // getContextClassLoader may return null, so each loader is checked before use.
            if (cl != null) {
		    url = cl.getResource(schemaName);
		    if (url != null) {
			try {
				xsd = sf.newSchema(url);
				if (xsd != null)
					return (xsd);
			} catch (SAXException saxe) {
				se = saxe;
			}
		    }
            }
     
	    cl = ClassLoader.getSystemClassLoader();
            if (cl != null) {
		    url = cl.getResource(schemaName);
		    if (url != null) {
			try {
				xsd = sf.newSchema(url);
				if (xsd != null)
					return (xsd);
			} catch (SAXException saxe) {
				se = saxe;
			}
		    }
            }
	    
	    cl = this.getClass().getClassLoader();
            if (cl != null) {
		    url = cl.getResource(schemaName);
		    if (url != null) {
			try {
				xsd = sf.newSchema(url);
				if (xsd != null)
					return (xsd);
			} catch (SAXException saxe) {
				se = saxe;
			}
		    }
            }
	    
	    // After the three loaders have failed, the schema is read from schemaName as a file
	    // relative to the working directory; a SAXException thrown here propagates out of parse.
	    file = new File(schemaName);
	    if (null != file) {
		    xsd = sf.newSchema(file);
	    } else {
	    	    if (null != se)
	    	    	    throw se;
		    else
			    parseFailure = true;
	    }
	    
	    return (xsd);
    }

    private void getFileStatus(String pathname, String method_name,
						boolean config) throws IOException{

	    // Checks a config or key path and throws an IOException after logging the matching
	    // message. A missing key file returns quietly, whereas a missing config file throws.
	    Object[] objs = new Object[1];
	    objs[0] = pathname;
	    already_logged = true;
	    if (pathname == null || pathname.length() == 0) {
		if (config) {
		    TuxedoLogger.logFatal("DMConfigChecker", method_name,
			    "TJA_0121", objs);
		    throw new IOException("Invalid Tuxedo JCA Adapter configuration file name.");
		} else {
		    TuxedoLogger.logFatal("DMConfigChecker", method_name,
			    "TJA_0125", objs);
		    throw new IOException("Invalid Tuxedo JCA Adapter key file name.");
		}
	    }

	    File f = new File(pathname);
	    if (!f.exists()) {
	    	    if (config) {
			    TuxedoLogger.logFatal("DMConfigChecker", method_name,
					    "TJA_0122", objs);
			    throw new IOException("Specified Tuxedo JCA Adapter configuration file does not exist.(" +
					    pathname + ")");
	    	    } else {
	    	    		return;
	    	    }
	    }
	    if (!f.canRead()) {
		if (config) {
		    TuxedoLogger.logFatal("DMConfigChecker", method_name,
			    "TJA_0123", objs);
		    throw new IOException("No read access to Tuxedo JCA Adapter configuration file.(" +
			    pathname + ")");
		} else {
		    TuxedoLogger.logFatal("DMConfigChecker", method_name,
			    "TJA_0126", objs);
		    throw new IOException("No read access to Tuxedo JCA Adapter key file.(" +
			    pathname + ")");
		}
	    }
	    if (!f.isFile()) {
		if (config) {
		    TuxedoLogger.logFatal("DMConfigChecker", method_name,
			    "TJA_0124", objs);
		    throw new IOException("Specified Tuxedo JCA Adapter configuration file is not a file.(" +
			    pathname + ")");
		} else {
		    TuxedoLogger.logFatal("DMConfigChecker", method_name,
			    "TJA_0127", objs);
		    throw new IOException("Specified Tuxedo JCA Adapter key file is not a file.(" +
			    pathname + ")");
		}
	    }
    }

    // Prompt usage of the application
    private static void usage() {
		// Logs the usage message, passing the fully qualified class name as its argument.
		Object[] objs = new Object[1];
		objs[0] = DMConfigChecker.class.getName();
		TuxedoLogger.logInfo("", "",
		    "TJA_0150", objs);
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

	    // The checks run in a fixed order (empty, exists, type, read, write) and the first failing
	    // one decides the result; for example, an unreadable directory checked with dir=false
	    // returns 6, not 3.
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
    

    /**
     * Returns the process exit code: 0 for success, 1 for a wrong argument count, 2 or 3 for a
     * config or key file problem, and -1 for any Throwable. A parse failure exits with 1 from
     * inside encryptPasswords instead.
     */
    public static int doIt(String[] args) {

      try {

	String localConfigFile = CONFIG_XML;
	String localDecryptionKey = ".msainternal.dat";
	String localPhrase = " ";
	Object[] objs = new Object[1];

	// Log to the console in plain format.
	System.setProperty("com.oracle.tuxedo.LogDestination", "console");
	System.setProperty("com.oracle.tuxedo.LogFileFormat", "plain");

	if (args.length < 1 || args.length > 2) {
	    usage();
	    return(1);
	}

	localConfigFile = args[0];
	if (args.length == 2) {
	    localDecryptionKey = args[1];
	}

	// The config file is overwritten in place, so it must be a readable and writable regular file.
	// Code 5 cannot occur with dir=false, and every other failure returns 2.
	int file_st = getFileStatus(localConfigFile, false, true, true);
	if (file_st != 0) {
	    objs[0] = localConfigFile;
	    switch (file_st) {
		case 1:
		    TuxedoLogger.logFatal("", "",
				    "TJA_0121", objs);
		    break;
		case 2:
	    	    	TuxedoLogger.logFatal("", "",
			    	    "TJA_0122", objs);
			break;
		case 3:
	    	    	TuxedoLogger.logFatal("", "",
			    	    "TJA_0123", objs);
			break;
		case 6:
	    	    	TuxedoLogger.logFatal("", "",
			    	    "TJA_0124", objs);
			break;
		// No write permission for the file
		case 4:
	    	    	TuxedoLogger.logFatal("", "",
			    	    "TJA_0149", objs);
			break;
	    }
	    return(2);
	}

	objs[0] = localDecryptionKey;
	// The key file is not required to be writable. A missing key file is only reported as info and
	// processing continues with that path; an empty name or an unreadable file returns 2, and a
	// non-file or any other code returns 3.
	file_st = getFileStatus(localDecryptionKey, false, true, false);
	if (file_st == 2) {
		TuxedoLogger.logInfo("", "",
		    	    "TJA_0151", objs);
	} else if (file_st != 0) {
		switch (file_st) {
			case 1:
		    		TuxedoLogger.logFatal("", "",
					    "TJA_0125", null);
		    		return(2);
			case 3:
		    		TuxedoLogger.logFatal("", "",
					    "TJA_0126", objs);
		    		return(2);
			case 6:
		    		TuxedoLogger.logFatal("", "",
					    "TJA_0127", objs);
		    		return(3);
		    	default:
		    		return(3);
		}
	}
	
	String obPhrase;
	// The phrase comes from the system property, then from an environment variable of the same
	// name, and otherwise defaults to a single space.
	if((obPhrase=System.getProperty("com.oracle.tuxedo.ObPhrase"))==null) {
		if((obPhrase=System.getenv("com.oracle.tuxedo.ObPhrase"))==null){
			obPhrase = localPhrase;
		}
	} 

	DMConfigChecker encrypt = new DMConfigChecker(localConfigFile, localDecryptionKey, obPhrase);
	encrypt.doEncrypt();

	return(0);

      } catch (Throwable th) {
	// Walks the cause chain and logs each link with its depth, so an exception wrapping one cause
	// is logged at depths 0 and 1.
	if (!already_logged) {
	    Throwable cause = th;
	    int depth = 0;
	    Object[] objs = new Object[1];
	    while (null != cause) {
		objs[0] = new Integer(depth);
		TuxedoLogger.logFatal("DMConfigChecker", "doIt",
				"TJA_0006", objs);
		TuxedoLogger.logException("DMConfigChecker", "doIt",
				"TJA_0007", cause);
		cause = cause.getCause();
		depth++;
	    }
	}
	return -1;
      }
    }

    public static void main(String[] args) {
	// On common operating systems, a return of -1 appears as exit status 255.
	System.exit(doIt(args));
    }
}
