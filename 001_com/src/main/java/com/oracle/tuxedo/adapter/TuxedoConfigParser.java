/*
 * Reads an XML domain configuration, checks it against the tja.xsd schema where the XML parser
 * allows it, and hands each configured item to the ConfigurationManager singleton as a filled-in
 * bean. processConfig chooses the input: a name with no directory part is first looked up as a
 * class-loader resource, and any other name is parsed as given. The chosen input is parsed into
 * dom by parseXmlResource or parseXmlFile. parseDocument then walks dom one section at a time, and
 * each section has its own parse method that builds and activates beans. The instance is also the
 * SAX ErrorHandler for its own builders. Parser errors, parser warnings and failed activations
 * therefore all end up in the shared parseFailure flag, which processConfig checks to decide
 * whether to throw. Set the file names and call runInAdapter before processConfig, because trace
 * and message routing are read during parsing.
 */
package com.oracle.tuxedo.adapter;

import com.oracle.tuxedo.adapter.config.DMExportBean;
import com.oracle.tuxedo.adapter.config.DMImportBean;
import com.oracle.tuxedo.adapter.config.DMLocalAccessPointBean;
import com.oracle.tuxedo.adapter.config.DMRemoteAccessPointBean;
import com.oracle.tuxedo.adapter.config.DMResourcesBean;
import com.oracle.tuxedo.adapter.config.DMSessionBean;
import com.oracle.tuxedo.adapter.config.DMSessionProfileBean;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

import javax.resource.ResourceException;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * One instance holds the state of a parse run. It registers itself as the builder's error handler,
 * so problems reported during parsing are recorded in parseFailure rather than being thrown
 * straight back to the caller.
 */
public class TuxedoConfigParser implements ErrorHandler
{
    /**
     * Input name. It is null until setConfigFileName is called, and processConfig substitutes
     * dmconfig.xml if it is still null.
     */
    String                configFileName;
    /**
     * Schema file, used only when no class loader supplies tja.xsd. In that case it must be
     * non-null, because getSchema builds a File from it and File rejects a null path with a
     * NullPointerException.
     */
    String                schemaFileName;
    /**
     * Shared failure flag. It is written by the three ErrorHandler callbacks and by each section
     * parser when activation throws. It is only ever set to true, so once a run on this instance
     * has failed, every later check on the same instance also sees failure.
     */
    boolean               parseFailure = false; 
    /**
     * When true, messages go through the logger with message keys; when false, they are printed to
     * standard output. Only runInAdapter sets it.
     */
    boolean               inAdapter    = false;
    /**
     * Parsed document. It stays null if building the schema or parsing throws, and processConfig
     * treats a null dom as a parse failure.
     */
    Document              dom;               
    /**
     * Receives every bean built from the document. It is fetched once here and shared by all the
     * section parsers.
     */
    private ConfigurationManager configMgr = null;
    private static final String  _module_name = "TuxedoConfigParser";
    /**
     * Trace switch, false until runInAdapter is called. The trace line in setConfigFileName
     * therefore appears only if runInAdapter ran first.
     */
    private boolean isTraceEnabled = false;              

    public TuxedoConfigParser() 
    {
        // Only the manager reference is set up here. File names, trace and message routing stay at
        // their defaults until their setters are called.
        configMgr = ConfigurationManager.getInstance();
    }

    // error
    public void error (SAXParseException ex) 
    {
        // Any recoverable error marks the run failed, including schema validation errors once a
        // schema is attached, so processConfig throws instead of using the document.
        if (inAdapter) {
            Object[] objs = new Object[1];
            objs[0] = (java.lang.Object)ex.getMessage();
            TuxedoLogger.logWarning(_module_name, "error", "TJA_0117", objs);
        } else {
            System.out.println("ERROR: " + ex.getMessage());
        }
        parseFailure = true;
    }
 
    // fatal error
    public void fatalError (SAXParseException ex) 
    {
        // The flag is set here as well, although the builder normally also ends the parse after a
        // fatal error. processConfig reports the failure whether or not dom was produced.
        if (inAdapter) {
            Object[] objs = new Object[1];
            objs[0] = (java.lang.Object)ex.getMessage();
            TuxedoLogger.logFatal(_module_name, "fatalError", "TJA_0118", objs);
        } else {
            System.out.println("FatalError: " + ex.getMessage());
        }
        parseFailure = true;
    }
 
    // warning
    public void warning (SAXParseException ex) 
    {
        // Warnings mark the run failed too, so even a warning from the parser makes processConfig
        // throw.
        if (inAdapter) {
            Object[] objs = new Object[1];
            objs[0] = (java.lang.Object)ex.getMessage();
            TuxedoLogger.logWarning(_module_name, "warning", "TJA_0119", objs);
        } else {
            System.out.println("WARN: " + ex.getMessage());
        }
        parseFailure = true;
    }

    public void runInAdapter (boolean enabled) 
    {
        // inAdapter becomes true whatever the argument is. The argument only controls trace
        // output, which gates the logTrace and logDebug calls throughout the class.
        inAdapter = true;
        isTraceEnabled = enabled;
    }

    /**
     * Runs the whole pipeline: choose the input, parse it into dom, then activate each section
     * through parseDocument. A parse failure throws ResourceAdapterInternalException after logging
     * TJA_0120. An activation or validation failure found after parsing throws after logging
     * TJA_0147. Runtime exceptions from number parsing in the section parsers are not caught here.
     */
    public void processConfig () throws ResourceAdapterInternalException
    {
        String _method_name = "processConfig";
        if (inAdapter && isTraceEnabled) TuxedoLogger.logTrace(_module_name, _method_name, "> ()");
        // default configuration file name
        if (configFileName == null) configFileName = "dmconfig.xml";
        // File.getName drops any directory part. For example, "dmconfig.xml" is unchanged and so
        // is first looked up as a resource, while "conf/dmconfig.xml" yields "dmconfig.xml",
        // differs from the full name, and goes straight to parseXmlFile.
        File config = new File(configFileName);
        String fname = config.getName();

        // a plain file name may be found as a class loader resource
        if (configFileName.equals(fname)) {
            // getResource tries three class loaders in turn. If none of them finds the name, the
            // name itself is parsed by parseXmlFile.
            String uri = getResource(configFileName);
            if (uri != null) {
                    parseXmlResource(uri);
            } else {
                    parseXmlFile();
            }
            
        } else {
            parseXmlFile();
        }
        
        // dom can be null while parseFailure is still false, when the builder or getSchema threw a
        // caught exception. Both cases end in the else branch below.
        if(!parseFailure && dom != null){
            //process dom
            parseDocument();
            // Activation failures inside parseDocument are reported only through parseFailure, so
            // the flag is checked a second time here.
            if (parseFailure) {
                TuxedoLogger.logFatal(_module_name, _method_name, "TJA_0147", null);
                if (inAdapter && isTraceEnabled) TuxedoLogger.logTrace(_module_name, _method_name, "<* return(20) ResourceAdapterInternalException");
                throw new ResourceAdapterInternalException("Error encountered while processing cofiguration information, stop processing!");
            }
            
            if (inAdapter && isTraceEnabled) {
                // Only reached when both inAdapter and trace are on.
                this.printData();
                TuxedoLogger.logTrace(_module_name, _method_name, "<* return(30)");
            }
        } else {
            // Reached when an error callback fired during parsing, or when the parse threw and
            // left dom null.
            TuxedoLogger.logFatal(_module_name, _method_name, "TJA_0120", null);
            if (inAdapter && isTraceEnabled) TuxedoLogger.logTrace(_module_name, _method_name, "<* return(10) ResourceAdapterInternalException");
            throw new ResourceAdapterInternalException("Error encountered while parsing configuration file, stop processing!");
        }
    }

    /**
     * Parses configFileName directly with a DOM builder. It validates against the schema only when
     * the chosen factory supports setSchema, and it turns off external entity resolution where the
     * parser allows it. Every checked exception is printed and swallowed, so the caller sees
     * failure only as a null dom or a set parseFailure.
     */
    private void parseXmlFile () 
    {
        String _method = "parseXmlFile";
        // get a factory
        boolean schema_support = true;
        if (isTraceEnabled) TuxedoLogger.logTrace(_module_name, _method , "> ()");
        // The class name of the default factory decides the path. A specific non-JDK factory is
        // swapped for the JDK's internal Xerces factory if that class can be loaded. The JDK
        // factory keeps schema support. Any other factory runs without a schema.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // According to setSchema usage, we can set Schema only if we use the XML parser API
        // that is built into the JAXP implementation in use. If other XML parsers are used,
        // UnsupportedOperationException will be thrown.
        if("class oracle.xml.jaxp.JXDocumentBuilderFactory".equals(dbf.getClass().toString()))
        {
        	DocumentBuilderFactory apache_dbf = null;
        	try{
        		// The factory is loaded by reflection from its class name. If loading fails for
        		// any reason, the null result switches schema support off instead of aborting the
        		// parse.
        		Class c = Class.forName("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
        		apache_dbf = (DocumentBuilderFactory) c.newInstance();
        	}catch (Exception e) {
        		apache_dbf = null;
        	}
        
        	if(apache_dbf != null)
        		dbf = apache_dbf;
        	else
        		schema_support = false;
        }
        else if(!"class com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl".equals(dbf.getClass().toString())){
        	schema_support = false;
        }

        if (isTraceEnabled) {
            // String concatenation logs the factory through its toString, which lets the trace
            // show which factory was finally chosen.
            TuxedoLogger.logDebug(this._module_name, _method, "DocumentBuilderFactory class:" + dbf);
        }
            
        try {
            // first, create a new SchemaFactory
            SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

            // then, get a Schema object representing the schema
            Schema xsd = getSchema(sf);
            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, _method, "after getSchema(), xsd = " + xsd);


            // set the schema
            if (schema_support){
            	// With a schema attached, validation errors reach error() and set parseFailure.
            	dbf.setSchema(xsd);
            }
            if (isTraceEnabled) TuxedoLogger.logInformation(_module_name, _method, "after dbf.setSchema()");

            // do not resolve external entities, if the parser supports it
            try {
                // A builder that does not support a feature throws ParserConfigurationException.
                // The empty catch lets parsing continue with that parser's default entity
                // handling.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException fe) {
            }

            DocumentBuilder db = dbf.newDocumentBuilder();
            // Registering this instance sends parser warnings and errors into the callbacks above.
            db.setErrorHandler(this);
            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "parseXmlFile", "before parse");
            // The file name is passed as a URI string. Any exception thrown from here leaves dom
            // as it was, which is null on a first run.
            dom = db.parse(configFileName);
            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "parseXmlFile", "after parse");
        } catch (ParserConfigurationException pce) {
            // Each catch prints the exception and returns normally. The failure is seen only
            // through a null dom in processConfig.
            System.out.println("10 Excepton: " + pce.getMessage());
            pce.printStackTrace();
            if (isTraceEnabled) TuxedoLogger.logTrace(_module_name, _method, "ParserConfigurationException: " + pce);
        } catch (SAXException se) {
            System.out.println("11 Excepton: " + se.getMessage());
            se.printStackTrace();
            if (isTraceEnabled) TuxedoLogger.logTrace(_module_name, _method, "SAXException: " + se);
        } catch (IOException ioe) {
            System.out.println("12 Excepton: " + ioe.getMessage());
            ioe.printStackTrace();
            if (isTraceEnabled) TuxedoLogger.logTrace(_module_name, _method, "IOException: " + ioe);
        } catch (UnsupportedOperationException uoe) {
            // This exception is thrown by setSchema on builders that do not support it, which is
            // why such factories have schema support switched off above.
            System.out.println("13 Excepton: " + uoe.getMessage());
            uoe.printStackTrace();
            if (isTraceEnabled) TuxedoLogger.logTrace(_module_name, _method, "UnsupportedOperationException: " + uoe);
        }
        if (isTraceEnabled) TuxedoLogger.logTrace(_module_name, _method, "< return(10)");
    }

    /**
     * Same factory choice, schema handling and entity settings as parseXmlFile. The only
     * difference is that it parses the URI string returned by getResource instead of
     * configFileName.
     */
    private void parseXmlResource (String uri) 
    {
        boolean schema_support = true;
        String _method = "parseXmlResource";
        if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "parseXmlResource", "> (uri " + uri + ")");
        // get a factory
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, _method, "DocumentBuilderFactory class:" + dbf.getClass().toString());
        // Factory selection follows the same rules as in parseXmlFile. Keep the two copies in step
        // when changing either one.
        if("class oracle.xml.jaxp.JXDocumentBuilderFactory".equals(dbf.getClass().toString()))
        {
        	DocumentBuilderFactory apache_dbf = null;
        	try{
        		Class c = Class.forName("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
        		apache_dbf = (DocumentBuilderFactory) c.newInstance();
        	}catch (Exception e) {
        		apache_dbf = null;
        	}
        
        	if(apache_dbf != null)
        		dbf = apache_dbf;
        	else
        		schema_support = false;
        }
        else if(!"class com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl".equals(dbf.getClass().toString())){
        	schema_support = false;
        }

        if (isTraceEnabled) {
            TuxedoLogger.logDebug(this._module_name, _method, "DocumentBuilderFactory class:" + dbf);
            // Shows whether validation will happen for this run.
            TuxedoLogger.logDebug(this._module_name, _method, "schema support :" + schema_support);
        }
        try {
            // first, create a new SchemaFactory
            SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

            // then, get a Schema object representing the schema
            Schema xsd = getSchema(sf);

            // set the schema
            if(schema_support)
            	dbf.setSchema(xsd);

            // do not resolve external entities, if the parser supports it
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException fe) {
            }

            DocumentBuilder db = dbf.newDocumentBuilder();
            db.setErrorHandler(this);
            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "parseXmlResource", "before parse");
            // The URI comes from URL.toURI, so it is absolute and can point inside a jar.
            dom = db.parse(uri);
            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "parseXmlResource", "after parse");
        } catch (ParserConfigurationException pce) {
            // As in parseXmlFile, each catch only prints and traces, and dom stays null.
            System.out.println("10 Excepton: " + pce.getMessage());
            pce.printStackTrace();
            if (isTraceEnabled) TuxedoLogger.logTrace(_module_name, _method, "ParserConfigurationException: " + pce);
        } catch (SAXException se) {
            System.out.println("11 Excepton: " + se.getMessage());
            se.printStackTrace();
            if (isTraceEnabled) TuxedoLogger.logTrace(_module_name, _method, "SAXException: " + se);
        } catch (IOException ioe) {
            System.out.println("12 Excepton: " + ioe.getMessage());
            ioe.printStackTrace();
            if (isTraceEnabled) TuxedoLogger.logTrace(_module_name, _method, "IOException: " + ioe);
        } catch (UnsupportedOperationException uoe) {
            System.out.println("13 Excepton: " + uoe.getMessage());
            uoe.printStackTrace();
            if (isTraceEnabled) TuxedoLogger.logTrace(_module_name, _method, "UnsupportedOperationException: " + uoe);
        }
        if (isTraceEnabled) TuxedoLogger.logTrace(_module_name, _method, "< return(10)");
    }

    /**
     * Activates sections in a fixed order: Resources, local access points, remote access points,
     * session profiles, sessions, imports, exports. Sessions refer to access points and profiles
     * by name, and imports and exports refer to sessions by name, so referenced items are
     * activated before the entries that name them. The method returns as soon as a section sets
     * parseFailure, so later sections are skipped.
     */
    private void parseDocument () 
    {
        // All lookups start from the root element.
        Element rootEl = dom.getDocumentElement();

        // getElementsByTagName searches the whole subtree rather than only direct children, so a
        // Resources element at any depth is counted.
        NodeList res_nl = rootEl.getElementsByTagName("Resources");
        if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "parseDocument", "# of Resources = " + res_nl.getLength());
        if (res_nl != null && res_nl.getLength() > 0) {
            // No failure check follows because parseResources never sets parseFailure.
            parseResources (res_nl);
        }
        
        NodeList lap_nl = rootEl.getElementsByTagName("LocalAccessPoint");
        if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "parseXmlFile", "# of LocalAccessPoint = " + lap_nl.getLength());
        if (lap_nl != null && lap_nl.getLength() > 0) {
            parseLocalAccessPoint(lap_nl);
            // After a failed activation, stop here so no later section is activated on top of a
            // partial configuration.
            if (parseFailure) return;
        }
        
        NodeList rap_nl = rootEl.getElementsByTagName("RemoteAccessPoint");
        if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "parseXmlFile", "# of RemoteAccessPoint = " + rap_nl.getLength());
        if (rap_nl != null && rap_nl.getLength() > 0) {
            parseRemoteAccessPoint(rap_nl);
            if (parseFailure) return;
        }
        
        NodeList sp_nl = rootEl.getElementsByTagName("SessionProfile");
        if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "parseXmlFile", "# of SessionProfile = " +     sp_nl.getLength());
        if (sp_nl != null && sp_nl.getLength() > 0) {
            parseSessionProfile(sp_nl);
            if (parseFailure) return;
        }
        
        // This matches the exact tag Session only, so the SessionProfile elements gathered above
        // are not picked up again.
        NodeList s_nl = rootEl.getElementsByTagName("Session");
        if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "parseXmlFile", "# of Session = " + s_nl.getLength());
        if (s_nl != null && s_nl.getLength() > 0) {
            parseSession(s_nl);
            if (parseFailure) return;
        }
        
        NodeList imp_nl = rootEl.getElementsByTagName("Import");
        if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "parseXmlFile", "# of Import = " + imp_nl.getLength());
        if (imp_nl != null && imp_nl.getLength() > 0) {
            parseImport(imp_nl);
            if (parseFailure) return;
        }
        
        NodeList exp_nl = rootEl.getElementsByTagName("Export");
        if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "parseXmlFile", "# of Export = " + exp_nl.getLength());
        if (exp_nl != null && exp_nl.getLength() > 0) {
            parseExport(exp_nl);
            if (parseFailure) return;
        }
    }

    /**
     * Builds the schema from tja.xsd, trying the thread context class loader, then the system
     * class loader, then this class's loader. The first loader that finds the file and compiles it
     * supplies the result. If none succeeds, the schema is built from schemaFileName on disk. A
     * SAXException from an earlier loader is printed and the next loader is tried.
     */
    private Schema getSchema (SchemaFactory sf) throws SAXException 
    {
        if (isTraceEnabled) TuxedoLogger.logTrace(_module_name, "getSchema", "> (sf " + sf + ")");
        File file            = null;
        // The context loader comes first so that a schema packaged with the deployed application
        // is preferred over one on the system class path.
        ClassLoader cl       = Thread.currentThread().getContextClassLoader();
        Schema xsd           = null;
        SAXException se      = null;

            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "getSchema", "Context class loader = " + cl);
            if (cl != null) {
                URL url = cl.getResource("tja.xsd");
                if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "getSchema", "context url = " + url);
                if (url != null) {
                    if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "getSchema", "got URL from context class loader: " + url);
                    try {
                        // newSchema compiles the whole XSD. A SAXException here means the file was
                        // found but is not a valid schema.
                        xsd = sf.newSchema (url);
                        if (xsd != null) {
                            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "getSchema", "got XSD using context class loader");
                            return xsd;
                        }
                    } catch (SAXException saxe) {
                        // The exception is kept and the search continues with the next loader.
                        se = saxe;
                        saxe.printStackTrace();
                        if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "getSchema", "SAXException for context classloader");
                    }
                }
            }

            // Second source: the system class path.
            cl   = ClassLoader.getSystemClassLoader();
            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "getSchema", "System class loader = " + cl);
            if (cl != null) {
                URL url = cl.getResource("tja.xsd");
                if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "getSchema", "System url = " + url);
                if (url != null) {
                    if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "getSchema", "got URL from system class loader: " + url);
                    try {
                        xsd = sf.newSchema (url);
                        if (xsd != null) {
                            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "getSchema", "got XSD using system class loader");
                            return xsd;
                        }
                    } catch (SAXException saxe) {
                        se = saxe;
                        saxe.printStackTrace();
                        if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "getSchema", "SAXException for context classloader");
                    }
                }
            } 

            // Last loader: the one that loaded this class.
            cl   = this.getClass().getClassLoader();
            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "getSchema", "Object class loader = " + cl);
            if (cl != null) {
                URL url = cl.getResource("tja.xsd");
                if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "getSchema", "Object url = " + url);
                if (url != null) {
                    if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "getSchema", "got URL from Object class loader: " + url);
                    try {
                        xsd = sf.newSchema (url);
                        if (xsd != null) {
                            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "getSchema", "got XSD using Object class loader");
                            return xsd;
                        }
                    } catch (SAXException saxe) {
                        se = saxe;
                        saxe.printStackTrace();
                        if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "getSchema", "SAXException for Object classloader");
                    }
                }
            }
        
        // if all resource loading failed, use file
        file = new File(schemaFileName);
        // Fallback when every loader misses or fails. schemaFileName must be non-null here,
        // because a null path makes the File constructor throw NullPointerException, and nothing
        // in the parse methods catches it.
        if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "getSchema", "filename + " + schemaFileName + ", file = " + file);
        if (file != null) {
            // newSchema(File) throws SAXException straight to the caller for a missing or invalid
            // file. The caller's catch then leaves dom null.
            xsd = sf.newSchema (file);
            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "getSchema", "file XSD = " + xsd);
        } else {
            if (se != null) {
                throw se;
            }
            parseFailure = true;
        }
        if (isTraceEnabled) TuxedoLogger.logTrace(_module_name, "getSchema", "< () xsd " + xsd);
        return xsd;
    }
    
    /**
     * Looks up a resource name in the same three class loaders, in the same order as getSchema. It
     * returns the first hit as a URI string, or null when no loader has the name.
     */
    String getResource (String fname) 
    {
        if (isTraceEnabled) TuxedoLogger.logTrace(_module_name, "getResource", "> (fname " + fname + ")");
        ClassLoader     cl   = null;
        cl = Thread.currentThread().getContextClassLoader();
        SAXException se = null;
        String  uri = null;

        if (isTraceEnabled) {
            TuxedoLogger.logDebug(_module_name, "getResource", "Context class loader = " + cl);
            if (cl != null) {
                Class c = cl.getClass(); 
                TuxedoLogger.logDebug(_module_name, "getResource", "Context class loader class = "+ c.toString());
            }
        }
        if (cl != null) {
            URL url = cl.getResource(fname);
            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "getResource", "context url = " + url);
            if (url != null) {
                try{
                    // toURI throws URISyntaxException for a URL that is not a valid URI, for
                    // example one with unescaped spaces. uri then stays null and the next loader
                    // is tried.
                    uri = url.toURI().toString(); 
                } catch (URISyntaxException urise) {
                }
                if (uri != null) {
                    if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "getResource", "< (10) got URI from context class loader: " + uri);
                    // An early return means later loaders are not consulted once one loader has
                    // the resource.
                    return uri;
                }
            }
        }

        cl   = ClassLoader.getSystemClassLoader();
        if (isTraceEnabled) {
            TuxedoLogger.logDebug(_module_name, "getResource", "System class loader = " + cl);
            if (cl != null) {
                Class c = cl.getClass(); 
                TuxedoLogger.logDebug(_module_name, "getResource", "System class loader class = "+ c.toString());
            }
        }
        if (cl != null) {
            URL url = cl.getResource(fname);
            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "getResource", "System url = " + url);
            if (url != null) {
                try{
                    uri = url.toURI().toString(); 
                } catch (URISyntaxException urise) {
                }
                if (uri != null) {
                    if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "getResource", "< (20) got URI from system class loader: " + uri);
                    return uri;
                }
            }
        } 

        cl   = this.getClass().getClassLoader();
        if (isTraceEnabled) {
            TuxedoLogger.logDebug(_module_name, "getResource", "Object class loader = " + cl);
            if (cl != null) {
                Class c = cl.getClass(); 
                TuxedoLogger.logDebug(_module_name, "getResource", "Object class loader class = "+ c.toString());
            }
        }
        if (cl != null) {
            URL url = cl.getResource(fname);
            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "getResource", "Object url = " + url);
            if (url != null) {
                try{
                    uri = url.toURI().toString(); 
                } catch (URISyntaxException urise) {
                }
                if (uri != null) {
                    if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "getResource", "< (30) got URI from Object class loader: " + uri);
                    return uri;
                }
            }
        }
        // Null tells processConfig to parse the name as a plain file instead.
        if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "getResource", "< (40) return null");
        return null;
    }
    
    /**
     * Same three-loader search as getResource, but it returns the URL itself without URI
     * conversion. A URL that cannot be turned into a URI is therefore still returned here.
     */
    URL getURL (String fname) 
    {
        String method = "getURL";
        if (isTraceEnabled) TuxedoLogger.logTrace(_module_name, method, "> (fname " + fname + ")");
        ClassLoader     cl   = null;
        cl = Thread.currentThread().getContextClassLoader();
        SAXException se = null;
        InputStream is = null; 

        if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, method, "Context class loader = " + cl);
        if (cl != null) {
            URL url = cl.getResource(fname);
            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, method, "context url = " + url);
            if (url != null) {
                if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, method, "< (10) got URL from context class loader: " + url);
                return url;
            }
        }

        cl   = ClassLoader.getSystemClassLoader();
        if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, method, "System class loader = " + cl);
        if (cl != null) {
            URL url = cl.getResource(fname);
            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, method, "System url = " + url);
            if (url != null) {
                if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, method, "< (20) got URL from system class loader: " + url);
                return url;
            }
        } 

        cl   = this.getClass().getClassLoader();
        if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, method, "Object class loader = " + cl);
        if (cl != null) {
            URL url = cl.getResource(fname);
            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, method, "Object url = " + url);
            if (url != null) {
                if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, method, "< (30) got URL from Object class loader: " + url);
                return url;
            }
        }
        if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, method, "< (40) return null");
        return null;
    }
    
    /**
     * Reads the single global Resources element into a DMResourcesBean and activates it. Absent
     * children become null fields, and list children become arrays or null.
     */
    private void parseResources (NodeList nl) 
    {
        int n = 0;
        if (nl == null) {
            System.out.println("Resources is null");
            return;
        }

        n = nl.getLength();
        if (n == 0) {
            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "parseResources", "No Resources");
            return;
        } else if (n > 1) {
            System.out.println("Error: There can only be one global resources configured!");
            return;
        }

        Element res = (Element)nl.item(0);
        String remEnc = null;
        String mapFile = null;
        
        // Each list getter returns null when the tag is absent, not an empty array.
        String[] f16 = this.getTextValues (res, "FieldTable16Classes");
        String[] f32 = this.getTextValues (res, "FieldTable32Classes");
        String[] v16 = this.getTextValues (res, "ViewFile16Classes");
        String[] v32 = this.getTextValues (res, "ViewFile32Classes");
        String tpusr = this.getTextValue (res, "TpusrFile");
        String appPwd = this.getTextValue (res, "ApplicationPasswordEncrypted");
        remEnc = this.getTextValue (res, "RemoteMBEncoding");
        mapFile = this.getTextValue (res, "MBEncodingMapFile");
        
        if (isTraceEnabled) {
            TuxedoLogger.logDebug(_module_name, "parseResources", "Resouces f16 = " + f16 + ", f32 = " + f32);
            TuxedoLogger.logDebug(_module_name, "parseResources", "         v16 = " + v16 + ", v32 = " + v32);
            // Password values appear in the trace only as asterisks, or as null when absent.
            TuxedoLogger.logDebug(_module_name, "parseResources", "         appPwd = " + (appPwd != null ? "******" : null) + ", remote MB Encoding = " + remEnc + ", MBEncodingMapFile = " + mapFile);
        }

        DMResourcesBean resBean = new DMResourcesBean();
        resBean.setFieldTable16Classes (f16);
        resBean.setFieldTable32Classes (f32);
        resBean.setViewFile16Classes (v16);
        resBean.setViewFile32Classes (v32);
        resBean.setTpusrFile (tpusr);
        resBean.setApplicationPasswordEncrypted (appPwd);
        resBean.setRemoteMBEncoding(remEnc);
        resBean.setMbEncodingMapFile(mapFile);
        // activateResources declares no checked ResourceException here, so nothing on this path
        // can set parseFailure.
        configMgr.activateResources(resBean);
    }

    /**
     * Builds and activates one DMLocalAccessPointBean per LocalAccessPoint element. SSL settings
     * are added only when an SSLInfo child exists. The first rejected activation sets parseFailure
     * and stops the loop.
     */
    private void parseLocalAccessPoint (NodeList nl) 
    {
        String _method = "parseLocalAccessPoint";
        int n = 0;
        if (nl == null) {
            System.out.println("Local Access Point is null");
            return;
        }

        n = nl.getLength();
        String name = null;
        String id = null;
        String[] nwaddr = null;
        // The SSL variables are declared outside the loop, but they are applied to a bean only
        // inside the SSLInfo branch. An entry without SSLInfo therefore never receives another
        // entry's values.
        boolean mutual = false;
        String idKS = null;
        String idKSPass = null;
        String pvkAlias = null;
        String pvkPass = null;
        String trustKS = null;
        String trustKSPass = null;

        if (n == 0) {
            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, _method, "No Local Access Point configured");
        }

        for(int i = 0; i < n; i++) {
            Element lap = (Element)nl.item(i);
            // getAttribute returns an empty string, not null, when the name attribute is missing.
            name = lap.getAttribute("name");
            id = this.getTextValue (lap, "AccessPointId");
            nwaddr = this.getTextValues (lap, "NetworkAddress");
            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, _method, "LAP name = " + name + ", id = " + id + ", nwaddr = " + nwaddr);

            DMLocalAccessPointBean lapBean = new DMLocalAccessPointBean();
            lapBean.setAccessPointName(name);
            lapBean.setAccessPointId(id);
            lapBean.setNetworkAddress(nwaddr);

            // Only the first SSLInfo element is read. A missing or empty
            // MutualAuthenticationRequired means false.
            NodeList c_nl = lap.getElementsByTagName("SSLInfo");
            boolean useSSL = false;
            if (c_nl != null && c_nl.getLength() > 0) {
                useSSL = true;
                Element ssl = (Element)c_nl.item(0);
                mutual = this.getBooleanValue (ssl, "MutualAuthenticationRequired", false);
                idKS = this.getTextValue (ssl, "IdentityKeyStoreFileName");
                idKSPass = this.getTextValue (ssl, "IdentityKeyStorePassPhraseEncrypted");
                pvkAlias = this.getTextValue (ssl, "PrivateKeyAlias");
                pvkPass = this.getTextValue (ssl, "PrivateKeyPassPhraseEncrypted");
                trustKS = this.getTextValue (ssl, "TrustKeyStoreFileName");
                trustKSPass = this.getTextValue (ssl, "TrustKeyStorePassPhraseEncrypted");
                if (isTraceEnabled) {
                    TuxedoLogger.logDebug(_module_name, _method, "    mutual = " + mutual);
                    TuxedoLogger.logDebug(_module_name, _method, "    IdentityKS = " + idKS + ", IdentityKS Pass = " + (idKSPass != null ? "******" : null));
                    TuxedoLogger.logDebug(_module_name, _method, "    Private Key = " + pvkAlias + ", Private Key Pass = " + (pvkPass != null ? "******" : null));
                    TuxedoLogger.logDebug(_module_name, _method, "    TrustKS = " + trustKS + ", Trust KS Pass = " + (trustKSPass != null ? "******" : null));
                }
                lapBean.setMutualAuthenticationRequired(mutual);
                lapBean.setIdentityKeyStore(idKS);
                lapBean.setIdentityKeyStorePassphraseEncrypted(idKSPass);
                lapBean.setPrivateKeyAlias(pvkAlias);
                lapBean.setPrivateKeyPassphraseEncrypted(pvkPass);
                lapBean.setTrustKeyStore(trustKS);
                lapBean.setTrustKeyStorePassphraseEncrypted(trustKSPass);
            }

            if (isTraceEnabled) {
                TuxedoLogger.logDebug(_module_name, _method, "    useSSL = " + useSSL);
            }

            try {
                // When activation throws, the remaining access points in this section are not
                // activated. parseDocument then stops before the remote access points.
                configMgr.activateLocalAccessPoint(lapBean, null);
            } catch (ResourceException re) {
                parseFailure = true;
                return;
            }
        } 
    }
        
    /**
     * Builds and activates one DMRemoteAccessPointBean per RemoteAccessPoint element. It adds a
     * custom application key class and parameter when a CustomApplicationKey child is present, and
     * stops at the first failed activation.
     */
    private void parseRemoteAccessPoint (NodeList nl) 
    {
        int n = 0;
        if (nl == null) {
            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "parseRemoteAccessPoint", "Remote Access Point is null");
            return;
        }

        n = nl.getLength();
        String name = null;
        String id = null;
        String[] nwaddr = null;
        String tpusr = null;
        boolean allow = false;

        if (n == 0) {
            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "parseRemoteAccessPoint", "No Remote Access Point");
            return;
        }
        
        for (int i = 0; i < n; i++) {
            Element rap = (Element)nl.item(i);
            name = rap.getAttribute("name");
            id = this.getTextValue (rap, "AccessPointId");
            nwaddr = this.getTextValues (rap, "NetworkAddress");
            // This TpusrFile is looked up inside this access point, separately from the global one
            // in Resources.
            tpusr = this.getTextValue(rap, "TpusrFile");
            allow = this.getBooleanValue(rap, "AllowAnonymous", false);
            // A missing or empty DefaultApplicationKey gives -1. Text that is not a number makes
            // parseInt throw NumberFormatException, which is not caught anywhere in this class and
            // so escapes processConfig.
            int dfltAK = this.getIntValue(rap, "DefaultApplicationKey", -1);
            if (isTraceEnabled) {
                TuxedoLogger.logDebug(_module_name, "parseRemoteAccessPoint", "RAP name = " + name + ", id = " + id + ", nwaddr = " + nwaddr);
                TuxedoLogger.logDebug(_module_name, "parseRemoteAccessPoint", "    tpusr = " + tpusr + ", allow = " + allow + ", dfltAppKey = " + dfltAK);
            }

            DMRemoteAccessPointBean rapBean = new DMRemoteAccessPointBean();
            rapBean.setAccessPointName (name);
            rapBean.setAccessPointId (id);
            rapBean.setNetworkAddress (nwaddr);
            rapBean.setTpusrFile(tpusr);
            rapBean.setAllowAnonymous(allow);
            rapBean.setDefaultAppKey(dfltAK);
        
            // Only the first CustomApplicationKey is used. Without one, the bean's key class and
            // parameter setters are never called.
            NodeList c_nl = rap.getElementsByTagName("CustomApplicationKey");
            if (c_nl != null && c_nl.getLength() > 0) {
                Element appKey  = (Element)c_nl.item(0);
                String clsName  = getTextValue(appKey, "ApplicationKeyClass");
                String param    = getTextValue(appKey, "ApplicationKeyClassParam");
                if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "parseRemoteAccessPoint", "    ApplicationKeyClass = " + clsName + ", ApplicationKeyClassParam = " + param);
                rapBean.setAppKeyClass(clsName);
                rapBean.setAppKeyClassParam(param);
            }
            try {
                configMgr.activateRemoteAccessPoint (rapBean, null);
            } catch (ResourceException re) {
                parseFailure = true;
                return;
            }
        }
    }
        
    /**
     * Builds and activates one DMSessionProfileBean per SessionProfile element. Security, policy
     * and encryption settings are passed through as text, and timing and limit values are
     * converted with defaults. The first rejected activation sets parseFailure and stops.
     */
    private void parseSessionProfile (NodeList nl) 
    {
        int n = 0;
        if (nl == null) {
            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "parseSessionProfile", "SessionProfile is null");
            return;
        }

        n = nl.getLength();
        String name = null;
        String sec = null;
        String cp = null;
        String acl = null;
        String cred = null;
        boolean interop = false;
        String minEnc = null;
        String maxEnc = null;

        if (n == 0) {
            System.out.println("Empty SessionProfile");
            return;
        }

        for (int i = 0; i < n; i++) {
            Element sp  = (Element)nl.item(i);
            name = sp.getAttribute("name");
        
            sec = this.getTextValue (sp, "Security");
            // Missing or empty numeric fields are passed to the bean as -1, and a missing
            // Interoperate as false. For example, a profile with no BlockTime child gets
            // setBlockTime(-1).
            long blkTime = this.getLongValue(sp, "BlockTime", -1);
            interop = this.getBooleanValue (sp, "Interoperate", false);
            cp = this.getTextValue(sp, "ConnectionPolicy");
            acl = this.getTextValue (sp, "ACLPolicy");
            cred = this.getTextValue (sp, "CredentialPolicy");
            long ri = this.getLongValue(sp, "RetryInterval", -1);
            long mr = this.getLongValue(sp, "MaxRetries", -1);
            int cl = this.getIntValue (sp, "CompressionLimit", -1);
            // Encryption bit sizes are kept as text and are not converted to numbers here.
            minEnc = this.getTextValue(sp, "MinEncryptBits");
            maxEnc = this.getTextValue(sp, "MaxEncryptBits");
            long ka = this.getLongValue (sp, "KeepAlive", -1);
            long kaw = this.getLongValue (sp, "KeepAliveWait", -1);

            if (isTraceEnabled) {
                TuxedoLogger.logDebug(_module_name, "parseSessionProfile", "SessionProfile name = " + name + ", sec = " + sec + ", blkTime = " + blkTime);
                TuxedoLogger.logDebug(_module_name, "parseSessionProfile", "               interop = " + interop + ", cp = " + cp + ", acl = " + acl);
                TuxedoLogger.logDebug(_module_name, "parseSessionProfile", "               cred = " + cred + ", ri = " + ri + ", mr = " + mr);
                TuxedoLogger.logDebug(_module_name, "parseSessionProfile", "               cl = " + cl + ", minEnc = " + minEnc + ", maxEnc = " + maxEnc);
                TuxedoLogger.logDebug(_module_name, "parseSessionProfile", "               ka = " + ka + ", kaw = " + kaw);
            }

            DMSessionProfileBean spBean = new DMSessionProfileBean();
            spBean.setProfileName (name);
            spBean.setSecurity (sec);
            spBean.setConnectionPolicy (cp);
            spBean.setAclPolicy (acl);
            spBean.setCredentialPolicy(cred);
            spBean.setBlockTime (blkTime);
            spBean.setInteroperate (interop);
            spBean.setRetryInterval (ri);
            spBean.setMaxRetries (mr);
            // CompressionLimit is read as an int, whereas the timing fields are read as long.
            // Non-numeric text in any of them throws NumberFormatException out of processConfig.
            spBean.setCmpLimit (cl);
            spBean.setMinEncryptBits (minEnc);
            spBean.setMaxEncryptBits (maxEnc);
            spBean.setKeepAlive (ka);
            spBean.setKeepAliveWait (kaw);
            try {
                configMgr.activateSessionProfile (spBean, null);
            } catch (ResourceException re) {
                parseFailure = true;
                return;
            }
        }
    }

    /**
     * Builds and activates one DMSessionBean per Session element. It links local and remote access
     * points and a profile by name, and adds up to two password pairs. The first rejected
     * activation sets parseFailure and stops.
     */
    private void parseSession (NodeList nl) 
    {
        int n = 0;
        if (nl == null) {
            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "parseSession", "Session is null");
            return;
        }

        n = nl.getLength();
        String name;
        String lap;
        String rap;
        String prof;
        String l_pwd_1 = null;
        String r_pwd_1 = null;
        String act_1   = null;
        String deact_1 = null; 
        String l_pwd_2 = null;
        String r_pwd_2 = null;
        String act_2   = null;
        String deact_2 = null;

        if (n == 0) {
            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "parseSession", "Empty Session");
            return;
        }

        for (int i = 0; i < n; i++) {
            Element sess = (Element)nl.item(i);
            name = sess .getAttribute("name");
            lap = this.getTextValue (sess, "LocalAccessPointName");
            rap = this.getTextValue (sess, "RemoteAccessPointName");
            prof = this.getTextValue (sess, "ProfileName");
            if (isTraceEnabled) {
                TuxedoLogger.logDebug(_module_name, "parseSession", "Session name = " + name + ", lap = " + lap + ", rap = " + rap);
                TuxedoLogger.logDebug(_module_name, "parseSession", "    Profile = " + prof);
            }

            DMSessionBean sBean = new DMSessionBean();
            sBean.setSessionName(name);
            sBean.setLocalAccessPointName(lap);
            sBean.setRemoteAccessPointName(rap);
            sBean.setProfileName(prof);

            // Only the first two PasswordPair elements are read. With three pairs, the third is
            // ignored.
            NodeList pwd_list = sess.getElementsByTagName("PasswordPair");
            if (pwd_list != null && pwd_list.getLength() > 0) {
                Element pwd = (Element)pwd_list.item(0);
                if (pwd != null) {
                    l_pwd_1 = this.getTextValue (pwd, "LocalPasswordEncrypted");
                    r_pwd_1 = this.getTextValue (pwd, "RemotePasswordEncrypted");
                    act_1 = this.getTextValue(pwd, "ActivationTime");
                    deact_1 = this.getTextValue (pwd, "DeactivationTime");
                    if (isTraceEnabled) {
                        TuxedoLogger.logDebug(_module_name, "parseSession", "    pair 1, Local Pwd = " + (l_pwd_1 != null ? "******" : null) + ", Remote Pwd = " + (r_pwd_1 != null ? "******" : null));
                        TuxedoLogger.logDebug(_module_name, "parseSession", "            activation = " + act_1 + ", deactivation = " + deact_1);
                    }
                    sBean.setLocalPasswordEncrypted_1(l_pwd_1);
                    sBean.setRemotePasswordEncrypted_1(r_pwd_1);
                    sBean.setActivationTime_1(act_1);
                    sBean.setDeactivationTime_1(deact_1);
                    // NodeList.item returns null for an index past the end. With a single pair,
                    // pwd is null here and the _2 setters are never called.
                    pwd = (Element)pwd_list.item(1);
                    if (pwd != null) {
                        l_pwd_2 = this.getTextValue (pwd, "LocalPasswordEncrypted");
                        r_pwd_2 = this.getTextValue (pwd, "RemotePasswordEncrypted");
                        act_2 = this.getTextValue(pwd, "ActivationTime");
                        deact_2 = this.getTextValue (pwd, "DeactivationTime");
                        if (isTraceEnabled) {
                            TuxedoLogger.logDebug(_module_name, "parseSession", "    pair 2, Local Pwd = " + (l_pwd_2 != null ? "******" : null) + ", Remote Pwd = " + (r_pwd_2 != null ? "******" : null));
                            TuxedoLogger.logDebug(_module_name, "parseSession", "            activation = " + act_2 + ", deactivation = " + deact_2);
                        }
                        sBean.setLocalPasswordEncrypted_2(l_pwd_2);
                        sBean.setRemotePasswordEncrypted_2(r_pwd_2);
                        sBean.setActivationTime_2(act_2);
                        sBean.setDeactivationTime_2(deact_2);
                    }
                }
            }
            try {
                configMgr.activateSession (sBean, null);
            } catch (ResourceException re) {
                parseFailure = true;
                return;
            }
        }
    }

    /**
     * Builds and activates one DMImportBean per Import element. It derives trantime and autotran
     * from attributes, fills in the adapter-wide transaction timeout when autotran is set without
     * a trantime, and uses RoundRobin when LoadBalancing is absent.
     */
    private void parseImport(NodeList nl) 
    {
        int n = 0;
        if (nl == null) {
            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "parseImport", "Import is null");
            return;
        }

        n = nl.getLength();
        String name = null;
        String[] snl = null;
        String lb = null;
        String remote = null;
        int trantime;
        int autotran;
        String s;

        if (n == 0) {
            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "parseImport", "Empty Import");
            return;
        }

        for (int i = 0; i < n; i++) {
            Element imp = (Element)nl.item(i);
            name = imp.getAttribute("name");
            // A missing or non-numeric trantime fails the Integer conversion and becomes -1. For
            // example, trantime="30" gives 30, while trantime="abc" gives -1.
            s = imp.getAttribute("trantime");
            if (s != null) {
                try {
                    Integer int_obj = new Integer(s);
                    trantime = int_obj.intValue();
                } catch (NumberFormatException nfe) {
                    trantime = -1;
                }
            } else {
                trantime = -1;
            }

            s = imp.getAttribute("autotran");
            // The match is exact and case-sensitive: "true" gives 1, "false" gives 0, and anything
            // else, including "TRUE" or a missing attribute, gives -1.
            if (s != null && s.length() == 4 && s.equals("true")) {
                autotran = 1;
                if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "parseImport", "autotran = 1");
            } else if (s != null && s.length() == 5 && s.equals("false")) {
                autotran = 0;
                if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "parseImport", "autotran = 0");
            } else {
                autotran = -1;
                if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "parseImport", "autotran = -1");
            }

            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "parseImport", "trantime = " + trantime);
            // Example: autotran="true" with no trantime gives autotran 1 and -1 for trantime, so
            // trantime is replaced by getTransactionTimeout(). An explicit trantime="30" is kept
            // as it is.
            if ((autotran != -1) && (trantime == -1)) {
                trantime = TuxedoAdapterSupervisor.getTransactionTimeout();
                if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "parseImport", "get trantime = " + trantime);
            } 

            snl = this.getTextValues(imp, "SessionName");
            remote = this.getTextValue(imp, "RemoteName");
            lb = this.getTextValue(imp, "LoadBalancing");
            if (isTraceEnabled) {
                TuxedoLogger.logDebug(_module_name, "parseImport", "IMPORT name = " + name + ", remote name = " + remote + ", Session Name List = " + snl);
                TuxedoLogger.logDebug(_module_name, "parseImport", "    Load Balance = " + lb);
            }

            DMImportBean impBean = new DMImportBean();
            impBean.setResourceName (name);
            impBean.setSessionName (snl);
            impBean.setRemoteName (remote);
            // When LoadBalancing is absent, RoundRobin is used.
            if (lb == null) {
                impBean.setLoadBalancing("RoundRobin");
            } else {
                impBean.setLoadBalancing(lb);
            } 
            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "parseImport", "call setAutotran = " + trantime);
            impBean.setAutotran(autotran);
            impBean.setTrantime(trantime);
            try {
                // As in the other sections, a rejected import ends the loop and, through
                // parseDocument, also prevents the exports from being activated.
                configMgr.activateImport (impBean, null);
            } catch (ResourceException re) {
                parseFailure = true;
                return;
            }
        }
    }

    /**
     * Builds and activates one DMExportBean per Export element, copying the name, remote name,
     * session list, type, source and source location without conversion. The first rejected
     * activation sets parseFailure and stops.
     */
    private void parseExport(NodeList nl) 
    {
        int n = 0;
        if (nl == null) {
            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "parseExport", "Export is null");
            return;
        }

        n = nl.getLength();
        String name = null;
        String remote = null;
        String[] snl = null;
        String type = null;
        String source = null;
        String srcLoc = null;

        if (n == 0) {
            if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "parseExport", "Empty Export");
            return;
        }

        for (int i = 0; i < n; i++) {
            Element exp = (Element)nl.item(i);
            name = exp.getAttribute("name");
            remote = this.getTextValue(exp, "RemoteName");
            // A null session list means no SessionName child was present.
            snl = this.getTextValues(exp, "SessionName");
            type = this.getTextValue(exp, "Type");
            source = this.getTextValue(exp, "Source");
            srcLoc = this.getTextValue(exp, "SourceLocation");
            if (isTraceEnabled) {
                TuxedoLogger.logDebug(_module_name, "parseExport", "EXPORT name = " + name + ", remote = " + remote + ", session list = " + snl);
                TuxedoLogger.logDebug(_module_name, "parseExport", "    type = " + type + ", source = " + source + ", srcLoc = " + srcLoc);
            }

            DMExportBean expBean = new DMExportBean();
            expBean.setResourceName (name);
            expBean.setRemoteName (remote);
            expBean.setSessionName (snl);
            expBean.setType (type);
            expBean.setSource (source);
            expBean.setSourceLocation (srcLoc);
            try {
                configMgr.activateExport (expBean, null);
            } catch (ResourceException re) {
                parseFailure = true;
                return;
            }
        }
    }

    /**
     * Returns the value of the first child node of the first descendant with the given tag, or
     * null when the tag is absent or has no children. For <Tag>abc</Tag> it returns "abc". The
     * text is not trimmed, so <Tag> 5 </Tag> gives " 5 ", which the number getters then reject.
     */
    private String getTextValue (Element el, String tagName) 
    {
        if (el == null) return null;

        String textVal = null;
        NodeList nl = el.getElementsByTagName(tagName);
        if (nl != null && nl.getLength() > 0) {
            Element ele = (Element)nl.item(0);
            Node node;
            if ((node = ele.getFirstChild()) != null) {
                // For a text child, getNodeValue is its text. For an element child it is null, and
                // for a comment child it is the comment's text.
                textVal = node.getNodeValue();
            }
        }
        return textVal;    
    }

    /**
     * Collects the first-child value of every descendant with the given tag into an array sized to
     * the match count, or returns null when there are none. It stops at the first match with no
     * child. For example, for three NetworkAddress elements whose second is empty, it returns
     * ["a", null, null].
     */
    private String[] getTextValues (Element el, String tagName) 
    {
        if (el == null) return null;
        int l = 0;
        String[] vals = null;
        NodeList nl = el.getElementsByTagName(tagName);
        if (nl != null && (l = nl.getLength()) > 0) {
            vals = new String[l];
            for (int i=0; i<l; i++) {
                Element e = (Element)nl.item(i); 
                Node node;
                if (e == null || (node = e.getFirstChild()) == null) {
                    // The early return leaves this slot and all later slots null, even when later
                    // elements have text.
                    return vals;
                }
                vals[i] = node.getNodeValue();
            }
        }
        return vals;
    }

    /**
     * Returns the parsed int, or the supplied default when the tag is missing or its first child
     * is empty. For <CompressionLimit>1024</CompressionLimit> it returns 1024. Non-numeric or
     * padded text throws NumberFormatException to the caller.
     */
    private int getIntValue (Element el, String tagName, int value) 
    {
        String vs = this.getTextValue (el, tagName);
        if (vs != null && vs.length() != 0) {
        	value = Integer.parseInt(vs);
        }
        return value;
    }
    /**
     * Boolean.parseBoolean accepts "true" in any letter case. Any other non-empty text, such as
     * "yes", gives false, not the default. The default applies only when the value is missing or
     * empty.
     */
    private boolean getBooleanValue (Element el, String tagName, boolean bool) 
    {
        String vs = this.getTextValue (el, tagName);
        if (vs != null && vs.length() != 0) return Boolean.parseBoolean(vs);
        return bool;
    }

    /**
     * Same rules as getIntValue but with a long range. Parse errors propagate unchanged.
     */
    private long getLongValue (Element el, String tagName, long value) 
    {
        String vs = this.getTextValue (el, tagName);
        if (vs != null && vs.length() != 0) {
        	value = Long.parseLong(vs);
        } 
        return value;
    }

    /**
     * Has no body, so the trace-time call after a successful parse prints nothing.
     */
    private void printData ()
    {
    }

    public void setConfigFileName (String fn)
    {
        // Takes effect only if called before processConfig, which reads the name once to choose
        // between resource and file parsing.
        configFileName = fn;
        if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "setConfigurationFileName", "use " + configFileName + " as input file");
    }

    public void setSchemaFileName (String fn)
    {
        // Consulted only when no class loader can supply tja.xsd.
        schemaFileName = fn;
        if (isTraceEnabled) TuxedoLogger.logDebug(_module_name, "setSchemaFileName", "use " + schemaFileName + " as schema file");
    }

    public String getConfigFileName ()
    {
        // Returns null before any setter call, and the default name once processConfig has run
        // without a name being set.
        return configFileName;
    }

    /**
     * Command-line entry point. runInAdapter is never called, so all messages go to standard
     * output and trace stays off. Two arguments give the configuration and schema names; with
     * fewer than two, built-in names are used.
     */
    public static void main (String[] args)
    {
        TuxedoConfigParser tcp = new TuxedoConfigParser();
        if (args.length < 2) {
            // A single argument is ignored as well, because both names are needed together.
            tcp.setConfigFileName("bdmconfig.xml");
            tcp.setSchemaFileName("tja.xsd");
        } else {
            tcp.setConfigFileName(args[0]);
            tcp.setSchemaFileName(args[1]);
        }
        // The service manager instance is obtained before parsing starts, ahead of any bean
        // activation.
        ServiceManager.getInstance(true);
        try {
            // Any exception, including the ResourceAdapterInternalException thrown on parse
            // failure, is swallowed, so problems show only in the printed messages.
            tcp.processConfig();
        } catch (Exception e) {
        }
    }

}
