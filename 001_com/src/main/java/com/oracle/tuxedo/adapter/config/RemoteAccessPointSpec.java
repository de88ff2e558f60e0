/*
 * Parses a remote access point specification string into records, each holding parallel host and
 * port arrays plus parallel attribute name and value arrays. The constructor strips the leading
 * "//", splits the rest on ",//", and builds one inner RapInfoRec per piece. Each record splits at
 * its first "/" into an address part and an attribute part. The inner parser sets the outer hasId
 * flag when it meets domainId, and the outer loop resets and checks that flag for each record, so
 * a record without domainId fails. Every syntax error is logged through TuxedoLogger and then
 * thrown as an Exception, worded with or without the factory name.
 */
package com.oracle.tuxedo.adapter.config;

import com.oracle.tuxedo.utils.TuxedoLogger;

/**
 * Sticking to the following rules, when parsing remoteAccessPointSpec:
   1. Each RAP record is separated by ",//"
   2. Each network address is separated by ","
*/
public final class RemoteAccessPointSpec {
    /**
     * Separator constants used by the parser; nextInfo and comma are passed to String.split as
     * regular expressions, which works because none of their characters has a special meaning in
     * regex syntax.
     */
    public static String start = "//";
    public static String nextInfo = ",//";
    public static String nextAttr = "/";
    /**
     * Parentheses may wrap the whole address list of one record, e.g. "(h1:1,h2:2)", and are
     * stripped before that list is split on commas.
     */
    public static String leftP = "(";
    public static String rightP = ")";
    public static String comma = ",";
    public static String column = ":";
    /**
     * A char rather than a String because parseAttribute passes it to indexOf to find only the
     * first '=', so a value may itself contain '='.
     */
    public static char equal = '=';

    // Members
    private boolean hasError = false;
    /**
     * Set when the spec is null or empty; records then stays null and size() reports 0.
     */
    private boolean _isEmpty = false;
    /**
     * Written by RapInfoRec.parseAttribute when it sees domainId and reset before each record, so
     * it reflects only the record currently being parsed.
     */
    private boolean hasId = false;
    private String _factory = null;
    /**
     * False when no factory name was given; every error path uses it to choose between the message
     * with the factory name and the one without.
     */
    private boolean byFactory = true;
    /**
     * One entry per ",//"-separated piece of the spec, in input order; the index into this array
     * is what the get* accessors take.
     */
    private RapInfoRec records[] = null;

    // Tracing
    private static final String _module = "RemoteAccessPointSpec";

    /**
     * Leaves the object empty for a null or empty spec, rejects a spec that does not begin with
     * "//", and otherwise parses each record in turn, letting the first failing record's exception
     * escape.
     */
    public RemoteAccessPointSpec (String spec, String factory)
    throws Exception {

        String _method = "RemoteAccessPointSpec";
        Object objs[] = null;

        _factory = factory;
        if (factory == null || factory.length() == 0) {
            byFactory = false;
        }

        // An empty spec is not an error: only an informational message is logged, and the
        // constructor returns before records is built.
        if (spec == null || spec.length() == 0) {
            _isEmpty = true;
            if (byFactory) {
                objs  = new Object[1];
                objs[0] = factory;
                TuxedoLogger.logInfo(_module, _method, "TJA_0253", objs);
            }
            else {
                TuxedoLogger.logInfo(_module, _method, "TJA_0254", null);
            }
            return;
        }
        else if (!spec.startsWith(start)) {
            hasError = true;
            if (byFactory) {
                objs  = new Object[1];
                objs[0] = factory;
                TuxedoLogger.logInfo(_module, _method, "TJA_0255", objs);
                throw new Exception("ERROR: Syntax error, remoteAccessPointSpec for factory " + factory +
                                    " must start with \"//\"."); 
            } 
            else {
                TuxedoLogger.logInfo(_module, _method, "TJA_0256", null);
                throw new Exception("ERROR: Syntax error, remoteAccessPointSpec must start with \"//\".");
            }
        }

        // Worked example: "//h1:7001,h2:7002/domainId=D1,//h3:7003/domainId=D2" leaves
        // "h1:7001,h2:7002/domainId=D1,//h3:7003/domainId=D2", which splits into two records; "//"
        // alone leaves "", giving one empty record that RapInfoRec rejects for lacking "/".
        String remainder = spec.substring(start.length());
        // String.split drops trailing empty strings, so a spec that ends in ",//" yields no extra
        // empty record.
        String rapInfos[] = remainder.split(nextInfo);
        records = new RapInfoRec [rapInfos.length];
        
        for (int i=0; i<rapInfos.length; i++) {
            try {
                // Must be reset before each record because the inner parser only ever sets it to
                // true.
                hasId = false;
                records[i] = new RapInfoRec(rapInfos[i], i);
                // The record parsed without error but had no domainId attribute, so it is rejected
                // after construction; i is the zero-based record index used in the message.
                if (!hasId) {
                    if (byFactory) {
                        objs  = new Object[3];
                        objs[0] = new Integer(i);
                        objs[1] = _factory;
                        objs[2] = rapInfos[i];
                        TuxedoLogger.logFatal(_module, _method, "TJA_0302", objs);
                        throw new Exception(
                            "ERROR: Missing required attribute \"domainId\" for " + i + "th RAP of factory " + 
                            _factory + ".(" + rapInfos[i] + ")");
                    }
                    else {
                        objs  = new Object[2];
                        objs[0] = new Integer(i);
                        objs[1] = rapInfos[i];
                        TuxedoLogger.logFatal(_module, _method, "TJA_0303", objs);
                        throw new Exception(
                            "ERROR: Missing required attribute \"domainId\" for " + i + "th RAP." + 
                            "(" + rapInfos[i] + ")");
                    }
                }
            }
            catch (Exception e) {
                // Any failure, whether from the inner parser or from the domainId check, marks the
                // spec as erroneous and is rethrown unchanged, so parsing stops at the first bad
                // record.
                hasError = true;
                throw e;
            }
        }
    }

    public boolean isEmpty() {
        return _isEmpty;
    }

    /**
     * Reports the flag set on the constructor's error paths.
     */
    public boolean encounteredError() {
        return hasError;
    }

    /**
     * Returns 0 for an empty spec, since records is never allocated in that case.
     */
    public int size() {
        if (records == null) {
            return 0;
        }
        return records.length;
    }

    /**
     * Indexes follow size(); an index at or beyond the record count yields null instead of
     * throwing. The returned array is the record's own array, not a copy.
     */
    public String[] getHostNames(int idx) {
        if (idx >= records.length)
            return null;

        return records[idx].getHostNames();
    }

    /**
     * Port strings are returned exactly as written, with no numeric check, and are parallel to
     * getHostNames for the same index.
     */
    public String[] getPortNumbers(int idx) {
        if (idx >= records.length)
            return null;

        return records[idx].getPortNumbers();
    }

    /**
     * Attribute names keep their input case; parseAttribute matches them case-insensitively.
     */
    public String[] getAttributes(int idx) {
        if (idx >= records.length)
            return null;

        return records[idx].getAttributes();
    }

    /**
     * Values are parallel to getAttributes: element j is the value of attribute j.
     */
    public String[] getAttributeValues(int idx) {
        if (idx >= records.length)
            return null;

        return records[idx].getAttributeValues();
    }

    /**
     * Parses one record of the form addresses/attributes; as an inner class it reads byFactory and
     * _factory and sets the outer hasId.
     */
    class RapInfoRec {
        private String hostName[] = null;
        private String portNumber[] = null;
        private String attrName[] = null;
        private String value[] = null;
        /**
         * Next free slot in attrName and value; it advances only when an attribute is accepted,
         * and because any other attribute throws, it ends equal to the attribute count.
         */
        private int curIdx = 0;

        public RapInfoRec (String rapInfo, int i)
        throws Exception {

            String _method = "RapInfoRec";
            Object objs[] = null;
            String infos[] = null;
 
            // Only the first "/" splits the record, so the attribute part may contain further
            // slashes; a record with no "/" has no attribute part and is reported as missing
            // domainId.
            int r = rapInfo.indexOf(nextAttr);
            if (r == -1) {
                if (byFactory) {
                    objs  = new Object[3];
                    objs[0] = new Integer(i);
                    objs[1] = _factory;
                    objs[2] = rapInfo;
                    TuxedoLogger.logFatal(_module, _method, "TJA_0257", objs);
                    throw new Exception("ERROR: Missing required attribute \"domainId\" for " + i + "th RAP of factory " + 
                                        _factory + ".(" + rapInfo + ")");
                }
                else {
                    objs  = new Object[2];
                    objs[0] = new Integer(i);
                    objs[1] = rapInfo;
                    TuxedoLogger.logFatal(_module, _method, "TJA_0258", objs);
                    throw new Exception("ERROR: Missing required attribute \"domainId\" for " + i + "th RAP." + 
                                        "(" + rapInfo + ")");
                }
            }
            infos = new String [2];
            infos[0] = rapInfo.substring(0, r);
            infos[1] = rapInfo.substring(r+1);

            // Addresses are parsed before attributes, so an address error is reported even when
            // domainId is also missing.
            parseNetworkAddresses(infos[0]);

            // Example: "domainId=D1,appPasswd=x" splits into two attributes, and both name and
            // value arrays are sized to that count up front.
            String attributes[] = infos[1].split(comma);
            attrName = new String [attributes.length];
            value = new String [attributes.length];

            for (int j=0; j<attributes.length; j++) {
                parseAttribute(attributes[j]);
            }
        }

        public String[] getHostNames() {
            return this.hostName;
        }

        public String[] getPortNumbers() {
            return this.portNumber;
        }

        public String[] getAttributes() {
            return this.attrName;
        }

        public String[] getAttributeValues() {
            return this.value;
        }

        /**
         * Accepts either a bare comma-separated list or one wrapped in parentheses; a wrapped list
         * must close at the very end and must hold at least three characters inside, the length of
         * the shortest "h:p".
         */
        private void parseNetworkAddresses (String tok)
        throws Exception {

            String _method = "parseNetworkAddresses";
            String nwaddrs = tok;

            if (tok.startsWith(leftP)) {
                if (!tok.endsWith(rightP)) {
                    if (byFactory) {
                        Object objs[]  = new Object[2];
                        objs[0] = _factory;
                        objs[1] = tok;
                        TuxedoLogger.logFatal(_module, _method, "TJA_0259", objs);
                        throw new Exception("ERROR: Syntax error, missing corresponding ')' for network address for " +
                                    "factory " + _factory + ".(" + tok + ")");
                    }
                    else {
                        Object objs[]  = new Object[1];
                        objs[0] = tok;
                        TuxedoLogger.logFatal(_module, _method, "TJA_0260", objs);
                        throw new Exception("ERROR: Syntax error, missing corresponding ')' for network address.(" +
                                            tok + ")");
                    }
                }
                else {
                    // Strips exactly the outer pair, so "(h1:1,h2:2)" becomes "h1:1,h2:2".
                    nwaddrs = tok.substring(1,tok.length()-1);
                    if (nwaddrs.length() < 3) {
                        if (byFactory) {
                            Object objs[]  = new Object[2];
                            objs[0] = _factory;
                            objs[1] = tok;
                            TuxedoLogger.logFatal(_module, _method, "TJA_0261", objs);
                            throw new Exception("ERROR: Syntax error, invalid network address format for factory " +
                                        _factory + ".(" + tok + ")");
                        }
                        else {
                            Object objs[]  = new Object[1];
                            objs[0] = tok;
                            TuxedoLogger.logFatal(_module, _method, "TJA_0262", objs);
                            throw new Exception("ERROR: Syntax error, invalid network address format.(" +
                                                tok + ")");
                        }
                    }
                }
            }

            // The host and port arrays get one slot per comma piece and are filled in order by
            // parseNetworkAddress, so their indexes match.
            String nwaddr_a[] = nwaddrs.split(comma);
            hostName = new String [nwaddr_a.length];
            portNumber = new String [nwaddr_a.length];

            for (int k=0; k<nwaddr_a.length; k++) {
                parseNetworkAddress(nwaddr_a[k], k);
            }
        }
    
        // Parses a single "host:port" network address
        private void parseNetworkAddress (String nwaddr, int k)
        throws Exception {

            String _method = "parseNetworkAddress";
            Object objs[] = null;
            int l;

            // Three characters is the shortest form that has a host, a ':' and a port, such as
            // "a:1"; shorter pieces fail here, including the empty piece that adjacent commas
            // produce.
            if (nwaddr.length() < 3) {
                if (byFactory) {
                    objs  = new Object[2];
                    objs[0] = _factory;
                    objs[1] = nwaddr;
                    TuxedoLogger.logFatal(_module, _method, "TJA_0263", objs);
                    throw new Exception("ERROR: Syntax error, invalid network address format for factory " +
                                _factory + ".(" + nwaddr + ")");
                }
                else {
                    objs  = new Object[1];
                    objs[0] = nwaddr;
                    TuxedoLogger.logFatal(_module, _method, "TJA_0264", objs);
                    throw new Exception("ERROR: Syntax error, invalid network address format.(" +
                                nwaddr + ")");
                }
            }

            // indexOf finds the first ':', so for "host:7001:x" the host is "host" and the port is
            // "7001:x".
            l = nwaddr.indexOf(column);
            if (l == -1) {
                if (byFactory) {
                    objs  = new Object[2];
                    objs[0] = _factory;
                    objs[1] = nwaddr;
                    TuxedoLogger.logFatal(_module, _method, "TJA_0265", objs);
                    throw new Exception("ERROR: Syntax error, missing ':' for network address for " +
                                "factory " + _factory + ".(" + nwaddr + ")");
                }
                else {
                    objs  = new Object[1];
                    objs[0] = nwaddr;
                    TuxedoLogger.logFatal(_module, _method, "TJA_0266", objs);
                    throw new Exception("ERROR: Syntax error, missing ':' for network address.(" +
                        nwaddr + ")");
                }
            }
            // ... Split the nwaddrs at the column among well-formed
            // string: i.e., neither contains '(', ')' and ','
            hostName[k] = nwaddr.substring(0,l);
            portNumber[k] = nwaddr.substring(l+1);

        }
    
        // Parses an attribute key-value pair
        private void parseAttribute (String attribute)
        throws Exception {

            String _method = "parseAttribute";
            Object objs[] = null;
            int m;

            // As with addresses, three characters is the shortest "n=v" form.
            if (attribute.length() < 3) {
                if (byFactory) {
                    objs  = new Object[2];
                    objs[0] = _factory;
                    objs[1] = attribute;
                    TuxedoLogger.logFatal(_module, _method, "TJA_0267", objs);
                    throw new Exception("ERROR: Syntax error, invalid attribute format for factory " +
                                _factory + ".(" + attribute + ")");
                }
                else {
                    objs  = new Object[1];
                    objs[0] = attribute;
                    TuxedoLogger.logFatal(_module, _method, "TJA_0268", objs);
                    throw new Exception("ERROR: Syntax error, invalid network address format.(" +
                                attribute + ")");
                }
            }

            // m is the position of the first '=' only; e.g. "appPasswd=a=b" gives the name
            // "appPasswd" and the value "a=b".
            m = attribute.indexOf(equal);
            if (m == -1) {
                if (byFactory) {
                    objs  = new Object[2];
                    objs[0] = _factory;
                    objs[1] = attribute;
                    TuxedoLogger.logFatal(_module, _method, "TJA_0269", objs);
                    throw new Exception("ERROR: Syntax error, missing '=' for attribute " +
                                "for factory " + _factory + ".(" + attribute + ")");
                }
                else {
                    objs  = new Object[1];
                    objs[0] = attribute;
                    TuxedoLogger.logFatal(_module, _method, "TJA_0270", objs);
                    throw new Exception("ERROR: Syntax error, missing '=' for network address.(" +
                        attribute + ")");
                }
            }
            // ... Split the attribute at the '=' among well-formed
            // string: i.e., neither contains '(', ')' and ','
            attrName[curIdx] = attribute.substring(0,m);
            value[curIdx] = attribute.substring(m+1);

            // Names are matched case-insensitively. domainId is the one required attribute and the
            // only one that sets hasId, and a repeated name is not rejected but simply takes
            // another slot.
            if (attrName[curIdx].equalsIgnoreCase("domainId")) {
                hasId = true;
                curIdx++;
            }
            else if (attrName[curIdx].equalsIgnoreCase("appPasswd") ||
                     attrName[curIdx].equalsIgnoreCase("lPassWd1")  ||
                     attrName[curIdx].equalsIgnoreCase("lPasswd2")  ||
                     attrName[curIdx].equalsIgnoreCase("rPasswd1")  || 
                     attrName[curIdx].equalsIgnoreCase("rpasswd2")  || 
                     attrName[curIdx].equalsIgnoreCase("activation1")   || 
                     attrName[curIdx].equalsIgnoreCase("activation2")   ||
                     attrName[curIdx].equalsIgnoreCase("deactivation1") ||
                     attrName[curIdx].equalsIgnoreCase("deactivation2")) {

                curIdx++;
            }
            else {
                // Any other name is fatal; the name has already been stored at curIdx, but curIdx
                // is not advanced before the throw.
                if (byFactory) {
                    objs  = new Object[3];
                    objs[0] = attrName[curIdx];
                    objs[1] = _factory;
                    objs[2] = attribute;
                    TuxedoLogger.logFatal(_module, _method, "TJA_0271", objs);
                    throw new Exception("ERROR: Unsupported attribute \"" + attrName[curIdx] +
                        "\" for factory " + _factory + ".(" + attribute + ")");
                }
                else {
                    objs  = new Object[2];
                    objs[0] = attrName[curIdx];
                    objs[1] = attribute;
                    TuxedoLogger.logFatal(_module, _method, "TJA_0272", objs);
                    throw new Exception("ERROR: Unsupported attribute \"" + attrName[curIdx] +
                        "\".(" + attribute + ")");
                } 
            }

        }
    }
}
