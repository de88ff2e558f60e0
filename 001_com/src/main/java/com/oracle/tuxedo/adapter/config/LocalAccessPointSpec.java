/*
 * Checks and splits one local access point specification string, of the form
 * //host:port/domainId=D or //(host:port,host:port)/domainId=D. The constructor removes the
 * leading "//", rejects input holding a second ",//"-separated entry, and passes the rest to the
 * inner LapInfoRec. LapInfoRec splits addresses from attributes at the first "/", splits each part
 * on commas, then splits each piece at its first ':' or '='. Each syntax error logs a coded entry
 * and throws an Exception whose message names the factory only when one was supplied. The public
 * getters read from the parsed record, so they work only after a non-empty spec was parsed.
 */
package com.oracle.tuxedo.adapter.config;

import com.oracle.tuxedo.utils.TuxedoLogger;

/**
 *
 * <p>Tuxedo Network Link Adapter Local Access Point specification.
 *
 * Validate a given local localAccessPointSpec configuration 
 * entry. A sample syntax for the localAccessPointSpec:
 *  //(natm1.example.com:123,natm1-a.example.com:123)/domainId=D

 *
 */

public final class LocalAccessPointSpec
{
    /**
     * Separator tokens shared by the constructor and LapInfoRec; nextInfo is the text that would
     * start a second access point in the same spec.
     */
    public static String start = "//";
    
    public static String nextInfo = ",//";
    
    public static String nextAttr = "/";
    
    public static String leftP = "(";

    public static String rightP = ")";
    
    public static String comma = ",";
    
    public static String column = ":";
    
    /**
     * A char rather than a String, so parseAttribute finds it with indexOf(char).
     */
    public static char equal = '=';
    
	private boolean hasError = false;
    private boolean _isEmpty = false;
    private String _factory = null;
    /**
     * False when the factory is null or empty; every error branch uses it to choose between the
     * message and log code that name the factory and those that do not.
     */
    private boolean byFactory = true;
    
    /**
     * Stays null when the spec is empty, because the constructor returns before parsing.
     */
    private LapInfoRec record = null;

    private static final String _module =  "LocalAccessPointSpec";

    // The constructer
    public LocalAccessPointSpec(String spec, String factory)
    	throws Exception
    {
    	String _method = "LocalAccessPointSpec";
    	Object[] objs = null;
        _factory = factory;
        // For example, a factory of "" gives the same messages as a null factory.
        if ((factory==null)||(factory.length()==0)) {
            byFactory = false;
        }

        if ((spec == null) || (spec.length() == 0))
        {
		    // An empty spec is accepted and only logged.
        	this._isEmpty = true;
        	if (byFactory) {
        		objs = new Object[1];
                objs[0] = factory;
        		TuxedoLogger.logInfo(_module, _method, "TJA_0273", objs);
        	} else {
        		TuxedoLogger.logInfo(_module, _method, "TJA_0274", null);
        	}
        	return;
        }

        // First check if the spec begins with "//"
        if(!spec.startsWith(start))
        {
    		this.hasError = true;
    		if (byFactory) {
        		objs = new Object[1];
        		objs[0] = factory;
        		TuxedoLogger.logInfo(_module, _method, "TJA_0275", objs); 
        		String msg = "ERROR: Syntax error, localAccessPointSpec for factory "+factory+" must start with \"//\".";
	            throw new Exception(msg);
    		} else {
        		TuxedoLogger.logInfo(_module, _method, "TJA_0276", null); 
        		String msg = "ERROR: Syntax error, localAccessPointSpec must start with \"//\".";
        		throw new Exception(msg);
    		}
        }

        // If there is not only one LAP in the eq/localAccessPointSpec
        // exception will be thrown.

        // Let's first cut the headstring "//"
        String body = spec.substring(start.length());
        
        // Then break into sub-tokens, according to the nextInfo ",//" string.
        // More than one token means more than one LAP was supplied.
        String[] lapInfos = body.split(nextInfo);
        
        // Example: "//a:1/domainId=X,//b:2/domainId=Y" gives body
        // "a:1/domainId=X,//b:2/domainId=Y", which splits into two entries and is rejected here. A
        // bare "//" gives body "", which splits into one empty entry and then fails in LapInfoRec
        // for lack of a "/".
        if (lapInfos.length>1) {
    		if (byFactory) {
        		objs = new Object[2];
        		objs[0] = factory;
        		objs[1] = spec;
        		TuxedoLogger.logInfo(_module, _method, "TJA_0293", objs);
            	String msg = "ERROR: Multiple LocalAccessPoint per specification is not supported, error found in factory "
            		+factory+".("+spec+")";
            	throw new Exception(msg);
    		} else {
    			objs = new Object[2];
        		objs[0] = spec;
        		TuxedoLogger.logInfo(_module, _method, "TJA_0294", objs);
            	String msg = "ERROR: Multiple LocalAccessPoint per specification is not supported."+"("+spec+")";
            	throw new Exception(msg);
    		}
        }
        
        try {
        	// LapInfoRec does all remaining validation; any exception it throws leaves this
        	// constructor.
        	record = new LapInfoRec(lapInfos[0]);
        } catch (Exception e) {
        	this.hasError = true;
        	throw e;
        }
    }

    public boolean isEmpty()
    {
    	return this._isEmpty;
    }

    public boolean encounteredError()
    {
    	return this.hasError;
    }

    /**
     * Valid only when isEmpty() is false; for an empty spec record is null, so this and the other
     * getters throw NullPointerException.
     */
    public String[] getHostNames()
    {
        return record.getHostNames();
    }

    public String[] getPortNumbers()
    {
        return record.getPortNumbers();
    }

    public String[] getAttributes()
    {
        return record.getAttributes();
    }

    public String[] getAttributeValues()
    {
        return record.getAttributeValues();
    }

 
    /**
     * Inner, non-static class, so its error branches read the outer instance's _factory and
     * byFactory.
     */
    class LapInfoRec
    {
        /**
         * hostName[i] and portNumber[i] form a pair for the i-th address, and attrName[i] and
         * value[i] form a pair for the i-th attribute.
         */
        private String[] hostName = null;
        private String[] portNumber = null;
        private String[] attrName = null;
        private String[] value = null;
        /**
         * Next free slot in attrName and value; parseAttribute advances it only after accepting an
         * attribute.
         */
        private int curIdx = 0;
        
        public LapInfoRec(String lapInfo)
            throws Exception
        {
        	String _method = "LapInfoRec";
            String[] infos = null;
        	Object[] objs = null;
        	
            // Step 1: split into network address and attribute info
            
            int sepIdx = lapInfo.indexOf(LocalAccessPointSpec.nextAttr);

            // With no "/" there is no attribute part at all, so input such as "natm1:123" is
            // rejected here.
            if (sepIdx == -1)
            {
            	if (byFactory) {
            		objs = new Object[2];
            		objs[0] = LocalAccessPointSpec.this._factory;
            		objs[1] = lapInfo;
            		TuxedoLogger.logFatal(_module, _method, "TJA_0277", objs);
                	String msg = "ERROR: Missing required attribute \"domainId\" for LAP of factory "
            			+LocalAccessPointSpec.this._factory+".("+lapInfo+")";

            		throw new Exception(msg);
            	} else {
            		objs = new Object[1];
            		objs[0] = lapInfo;
            		TuxedoLogger.logFatal(_module, _method, "TJA_0278", objs);
                	String msg = "ERROR: Missing required attribute \"domainId\" for LAP.("+lapInfo+")";
                	throw new Exception(msg);
            	}
            }
            
            // Splits at the first "/" only: "(a:1,b:2)/domainId=D" gives "(a:1,b:2)" and
            // "domainId=D", and any later "/" stays inside the attribute part.
            infos = new String[2];
            infos[0] = lapInfo.substring(0,sepIdx);
            infos[1] = lapInfo.substring(sepIdx+1);

            // Step 2: split network address, to see if any left parenthesis is received.
            
        	parseNetworkAddresses(infos[0]);
        	
            // Step 3: split the comma-separated attributes.
        	String[] attributes = infos[1].split(LocalAccessPointSpec.comma);
        	// Sized from the split, which drops trailing empty strings: "domainId=D," gives one
        	// slot. An empty attribute part, as in "a:1/", still gives one empty entry, which
        	// parseAttribute rejects as too short.
        	this.attrName = new String[attributes.length];
        	this.value = new String[attributes.length];
            
        	for (int j=0; j<attributes.length; j++) {
            	parseAttribute(attributes[j]);
            }
        }

        public String[] getHostNames()
        {
            return hostName;
        }

        public String[] getPortNumbers()
        {
            return portNumber;
        }

        public String[] getAttributes()
        {
            return attrName;
        }

        public String[] getAttributeValues()
        {
            return value;
        }
        
        /**
         * Parentheses are optional. Without a leading "(" the token is split as it is. With one,
         * the closing ")" is required and the text inside must have at least 3 characters.
         */
        private void parseNetworkAddresses(String tok) 
        	throws Exception 
        {
        	String _method = "parseNetworkAddresses";
        	String nwaddrs = tok;
            if (tok.startsWith(LocalAccessPointSpec.leftP)) {
           		if (!tok.endsWith(LocalAccessPointSpec.rightP)) {
                	if (byFactory) {
                		Object[] objs = new Object[2];
                		objs[0] = LocalAccessPointSpec.this._factory;
                		objs[1] = tok;
                		TuxedoLogger.logFatal(_module, _method, "TJA_0279", objs);
                    	String msg = "ERROR: Syntax error, missing corresponding ')' for network address for factory "
                			+LocalAccessPointSpec.this._factory+".("+tok+")";

                		throw new Exception(msg);
                	} else {
                		Object[] objs = new Object[1];
                		objs[0] = tok;
                		TuxedoLogger.logFatal(_module, _method, "TJA_0280", objs);
                    	String msg = "ERROR: Syntax error, missing corresponding ')' for network address.("+tok+")";
                    	throw new Exception(msg);
            		}
           		}
           		// Example: "(a:1)" becomes "a:1", which has length 3 and passes the next check;
           		// "()" becomes "" and is rejected.
           		nwaddrs = tok.substring(1, tok.length()-1);
           		if (nwaddrs.length()<3) {
                	if (byFactory) {
                		Object[] objs = new Object[2];
                		objs[0] = LocalAccessPointSpec.this._factory;
                		objs[1] = tok;
                		TuxedoLogger.logFatal(_module, _method, "TJA_0281", objs);
                    	String msg = "ERROR: Syntax error, invalid network address format for factory "
                			+LocalAccessPointSpec.this._factory+".("+tok+")";

                		throw new Exception(msg);
                	} else {
                		Object[] objs = new Object[1];
                		objs[0] = tok;
                		TuxedoLogger.logFatal(_module, _method, "TJA_0282", objs);
                    	String msg = "ERROR: Syntax error, invalid network address format."
                			+"("+tok+")";
                    	throw new Exception(msg);
            		}           			
           		}
            }
            
            // "a:1,b:2" gives two entries. The host and port arrays are sized to match, and each
            // entry is written at its own index.
            String[] nwaddr_a = nwaddrs.split(LocalAccessPointSpec.comma);
            this.hostName = new String[nwaddr_a.length];
            this.portNumber = new String[nwaddr_a.length];
            
            for (int k=0; k<nwaddr_a.length; k++) {
            	parseNetworkAddress(nwaddr_a[k], k);
            }
        }
        
        /**
         * Needs at least 3 characters, the shortest form being "h:p". Splits at the first ':', so
         * "host:12:3" yields host "host" and port "12:3". The port is kept as a string and is not
         * checked to be numeric. ":12" passes the checks and gives an empty host.
         */
        private void parseNetworkAddress(String nwaddr, int index)
        	throws Exception
        {
        	String _method =  "parseNetworkAddress";
        	Object[] objs = null;
        	if (nwaddr.length()<3) {
            	if (byFactory) {
            		objs = new Object[2];
            		objs[0] = LocalAccessPointSpec.this._factory;
            		objs[1] = nwaddr;
            		TuxedoLogger.logFatal(_module, _method, "TJA_0283", objs);
                	String msg = "ERROR: Syntax error, invalid network address format for factory "
            			+LocalAccessPointSpec.this._factory+".("+nwaddr+")";
            		throw new Exception(msg);
            	} else {
            		objs = new Object[1];
            		objs[0] = nwaddr;
            		TuxedoLogger.logFatal(_module, _method, "TJA_0284", objs);
                	String msg = "ERROR: Syntax error, invalid network address format."
            			+"("+nwaddr+")";
                	throw new Exception(msg);
        		}			
       		}
        	
        	// split host name and port number at the first ':'
            int colIdx = nwaddr.indexOf(LocalAccessPointSpec.column);
            if (colIdx == -1) {
            	if (byFactory) {
            		objs = new Object[2];
            		objs[0] = LocalAccessPointSpec.this._factory;
            		objs[1] = nwaddr;
            		TuxedoLogger.logFatal(_module, _method, "TJA_0285", objs);
                	String msg = "ERROR: Syntax error, missing ':' for network address for factory "
            			+LocalAccessPointSpec.this._factory+".("+nwaddr+")";
            		throw new Exception(msg);
            	} else {
            		objs = new Object[1];
            		objs[0] = nwaddr;
            		TuxedoLogger.logFatal(_module, _method, "TJA_0286", objs);
                	String msg = "ERROR: Syntax error, missing ':' for network address."
            			+"("+nwaddr+")";
                	throw new Exception(msg);
            	}
            	
            }
            hostName[index] = nwaddr.substring(0,colIdx);
            portNumber[index] = nwaddr.substring(colIdx+1);
        	
        }
        
        /**
         * Needs at least 3 characters, the shortest form being "n=v". Splits at the first '=', so
         * "domainId=a=b" gives the value "a=b". Only the exact, case-sensitive name "domainId" is
         * accepted; a repeated domainId fills the next slot.
         */
        private void parseAttribute(String attribute)
        	throws Exception
        {
        	String _method =  "parseAttribute";
        	Object[] objs = null;
        	
        	if (attribute.length()<3) {
            	if (byFactory) {
            		objs = new Object[2];
            		objs[0] = LocalAccessPointSpec.this._factory;
            		objs[1] = attribute;
            		TuxedoLogger.logFatal(_module, _method, "TJA_0287", objs);
                	String msg = "ERROR: Syntax error, invalid attribute format for factory "
            			+LocalAccessPointSpec.this._factory+".("+attribute+")";
            		throw new Exception(msg);
            	} else {
            		objs = new Object[1];
            		objs[0] = attribute;
            		TuxedoLogger.logFatal(_module, _method, "TJA_0288", objs);
                	String msg = "ERROR: Syntax error, invalid network address format."
            			+"("+attribute+")";
                	throw new Exception(msg);
        		}			
       		}

        	// search for "=", the first one separates name and value
            int eqIdx = attribute.indexOf(LocalAccessPointSpec.equal);
            if (eqIdx == -1) {
               	if (byFactory) {
            		objs = new Object[2];
            		objs[0] = LocalAccessPointSpec.this._factory;
            		objs[1] = attribute;
            		TuxedoLogger.logFatal(_module, _method, "TJA_0289", objs);
                	String msg = "ERROR: Syntax error, missing '=' for attribute for factory "
            			+LocalAccessPointSpec.this._factory+".("+attribute+")";
            		throw new Exception(msg);
            	} else {
            		objs = new Object[1];
            		objs[0] = attribute;
            		TuxedoLogger.logFatal(_module, _method, "TJA_0290", objs);
                	String msg = "ERROR: Syntax error, missing '=' for network address."
            			+"("+attribute+")";
                	throw new Exception(msg);
            	}
            }
            
            // The name and value are stored before the name is checked, so the rejection message
            // below can quote the stored name; the exception thrown there ends parsing of the
            // whole record.
            this.attrName[curIdx] = attribute.substring(0, eqIdx);
            this.value[curIdx] = attribute.substring(eqIdx+1);
            
            // check the supported attribute
            if (this.attrName[curIdx].equals("domainId")) {
            	this.curIdx++;
            } else {
            	if (byFactory) {
            		objs = new Object[3];
            		objs[0] = this.attrName[curIdx];
            		objs[1] = LocalAccessPointSpec.this._factory;
            		objs[2] = attribute;
            		TuxedoLogger.logFatal(_module, _method, "TJA_0271", objs);
                	String msg = "ERROR: Unsupported attribute \""+this.attrName[curIdx]+"\" for factory "
            			+LocalAccessPointSpec.this._factory+".("+attribute+")";
            		throw new Exception(msg);
            	} else {
            		objs = new Object[2];
            		objs[0] = this.attrName[curIdx];
            		objs[1] = attribute;
            		TuxedoLogger.logFatal(_module, _method, "TJA_0272", objs);
                	String msg = "ERROR: Unsupported attribute \""+this.attrName[curIdx]+"\"."
            			+"("+attribute+")";
                	throw new Exception(msg);
            	}
            }
        }
    }
}
