package com.oracle.tuxedo.tjatmi.rm;

import com.oracle.tuxedo.tjatmi.TuxATMITrace;

/**
 * This class provides following methods:
 * 1. Constructor: parse the parameters, and adjust the connection URL
 * 2. adjustConnectionUrl: adjust the connection URL based on the user and password
 * 3. get user name and password
 */
public class JDBCConnectionParm {
    private String className;
    private String connectionUrl;
    private String openInfo;
    private String typeStr;
    private String connectionpolicyStr;
    private TuxConstants.DataSourceType datasourceType;
    private String userName;
    private String password;


    /**
     * Order matters: the data source type selects the openInfo syntax, and adjustConnectionUrl
     * reads userName and password, so both must be set before it runs. A null openInfo or an
     * unrecognised type leaves both blank.
     */
    public JDBCConnectionParm(String className, String connectionUrl, String openInfo)
    {
        String[] userpass = null;
        this.className = className;
        this.connectionUrl = connectionUrl;
        this.openInfo = openInfo;

        this.typeStr = "jdbc";
        this.connectionpolicyStr = "threadlocal";

        // Throws NullPointerException if className is null, because the lookup calls indexOf on
        // it.
        this.datasourceType = getDataSourceType_internal(className);

        userpass = getUserNamePassword_internal(datasourceType, openInfo);
        if (userpass != null) {
            // For Derby and DB2 a key missing from openInfo leaves its entry null here, not blank.
            this.userName = userpass[0];
            this.password = userpass[1];
        } else {
            this.userName = "";
            this.password = "";
        }

        adjustConnectionUrl(); //adjust the connection url based on the url, user and password
    }

    public String getClassName() {
        return className;
    }

    public String getConnectionUrl() {
        return connectionUrl;
    }

    public String getOpenInfo() {
        return openInfo;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getDataSourceClass()
    {
        return this.className;
    }
    /**
     * Rebuilds all connection parameters from the given values.
     * @param className - the DataSource class name
     * @param connectionUrl - the connection URL
     * @param openInfo - the open info holding user and password
     */
    public void buildConnectionParm(String className, String connectionUrl, String openInfo)
    {
        // Same steps as the constructor. The new URL is adjusted from scratch, so pass an
        // unadjusted one. An already adjusted Oracle URL would get the credentials inserted a
        // second time.
        String[] userpass = null;

        this.className = className;
        this.connectionUrl = connectionUrl;
        this.openInfo = openInfo;

        this.typeStr = "jdbc";
        this.connectionpolicyStr = "threadlocal";

        this.datasourceType = getDataSourceType_internal(className);

        userpass = getUserNamePassword_internal(datasourceType, openInfo);
        if (userpass != null) {
            this.userName = userpass[0];
            this.password = userpass[1];
        } else {
            this.userName = "";
            this.password = "";
        }

        adjustConnectionUrl(); //adjust the connection url based on the url, user and password
    }

    public TuxConstants.DataSourceType getDataSourceType()
    {
        return this.datasourceType;
    }

    /**
     * Only the XA variants report XA support; OTHER and the plain types give false.
     */
    public boolean supportXA()
    {
        switch (this.datasourceType) {
            case ORACLEXA :
            case DERBYXA : 
            case DB2XA :
            case SQLSERVERXA :
            case MYSQLXA :
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Both builders fix typeStr and connectionpolicyStr to "jdbc" and "threadlocal", so these
     * results never vary.
     */
    public TuxConstants.ConnectionType GetConnectionType() {
        return TuxConstants.ConnectionType.findConnectionType(this.typeStr);
    }

    public TuxConstants.ConnectionPolicy GetConnectionPolicy() {
        return TuxConstants.ConnectionPolicy.findConnectionPolicy(this.connectionpolicyStr);
    }

    private String[] getUserNamePassword_internal(TuxConstants.DataSourceType datasourceType, String openInfo)
    /**
     * Function parses the openInfo to obtain the user name and password. First it splits the string into
     * substring units. Then it searches of keyword according to I.E. "user" in the substring unit, and gets the value of
     * the user name. The same steps on password. It returns {user, password}, or null if nothing usable is found.
     */
    {
        if (null == openInfo)
            {
            return null;
        }

        // Every case returns, so the parsers never fall through into each other. toks is declared
        // in the Oracle case and stays in scope below, but each later case must assign it itself.
        switch (datasourceType) {
        case ORACLEXA:
        case ORACLE:
            String[] toks = openInfo.split("\\+");

        for (String tok : toks) {
                // Only the first token whose upper-cased text starts with "ACC" is used. Without
                // one, the result is null.
                if (tok.toUpperCase().startsWith("ACC")) {
                // Example: "ACC=P/u1/p1" splits into three parts, giving user "u1" and password
                // "p1". split drops trailing empty parts, so "ACC=P/u1/" has two parts and yields
                // a blank password.
                String[] userinfo = tok.split("/");
                String [] result = new String[2];
                    switch (userinfo.length) {
                    case 1:
                        result[1] = "";
                        result[0] = ""; /* change the user name as blank, because the oci does not allow user name to be NULL */
                        break;
                    case 2:
                        result[0] = userinfo[1];
                        result[1] = "";
                        break;
                    case 3:
                            result[0] = userinfo[1];
                            result[1] = userinfo[2];
                            break;
                    // Four or more parts fail the format check, for example a password containing
                    // '/'.
                    default:
                        return null; /* openinfo format check fail */
                    }                
                    return result;
                }
            }

        return null; /* openinfo format check fail */
        case DERBYXA:
        case DERBY:
            // Unlike the Oracle parser this never returns null. Keys not found stay null, and a
            // later duplicate key overrides an earlier one.
            String[] result = new String[2];
            toks = openInfo.split(";");

            for (String tok : toks) {
                // The prefix match is case-sensitive here. The value is the piece after the first
                // '=' up to any next '='.
                if (tok.startsWith("user")) {
                    String[] userinfo = tok.split("=", -1);
                result[0] = userinfo[1];
                } else if (tok.startsWith("password")) {
                    String[] userinfo = tok.split("=", -1);
                    result[1] = userinfo[1];
                }
            }
            return result;
        case DB2XA:
        case DB2:
            String[] result1 = new String[2];
            toks = openInfo.split(",");
            for (String tok : toks) {
                // UID and PWD match case-insensitively. Values are taken as in the Derby parser.
                if (tok.toUpperCase().startsWith("UID")) {
                    String[] userinfo = tok.split("=", -1);
                    result1[0]= userinfo[1];
                } else if (tok.toUpperCase().startsWith("PWD")) {
                    String[] userinfo = tok.split("=", -1);
                    result1[1] = userinfo[1];
                }
            }
            return result1;
        default:
            return null;
        }
    }


/**
 * Case-sensitive substring match anywhere in the class name. No XA name contains its plain name
 * ("OracleXADataSource" lacks "OracleDataSource"), so the order of the checks does not matter.
 * Unmatched names map to OTHER.
 */
private TuxConstants.DataSourceType getDataSourceType_internal(String datasourceTypeStr)
    {
        if (datasourceTypeStr.indexOf("OracleDataSource") >= 0) {
            return TuxConstants.DataSourceType.ORACLE;
        }
        if (datasourceTypeStr.indexOf("OracleXADataSource") >= 0) {
            return TuxConstants.DataSourceType.ORACLEXA;
        }

        if (datasourceTypeStr.indexOf("DB2DataSource") >= 0) {
            return TuxConstants.DataSourceType.DB2;
        }

        if (datasourceTypeStr.indexOf("DB2XADataSource") >= 0) {
            return TuxConstants.DataSourceType.DB2XA;
        }

        if (datasourceTypeStr.indexOf("EmbeddedDataSource") >= 0) {
            return TuxConstants.DataSourceType.DERBY;
        }

        if (datasourceTypeStr.indexOf("ClientDataSource") >= 0) {
            return TuxConstants.DataSourceType.DERBY;
        }

        if (datasourceTypeStr.indexOf("EmbeddedXADataSource") >= 0) {
            return TuxConstants.DataSourceType.DERBYXA;
        }

        if (datasourceTypeStr.indexOf("ClientXADataSource") >= 0) {
            return TuxConstants.DataSourceType.DERBYXA;
        }

        if (datasourceTypeStr.indexOf("SQLServerDataSource") >= 0) {
            return TuxConstants.DataSourceType.SQLSERVER;
        }

        if (datasourceTypeStr.indexOf("SQLServerXADataSource") >= 0) {
            return TuxConstants.DataSourceType.SQLSERVERXA;
        }
        
        if (datasourceTypeStr.indexOf("MysqlDataSource") >= 0) {
            return TuxConstants.DataSourceType.MYSQL;
        }
        
        if (datasourceTypeStr.indexOf("MysqlXADataSource") >= 0) {
            return TuxConstants.DataSourceType.MYSQLXA;
        }
        
        return TuxConstants.DataSourceType.OTHER;
    }

    private void adjustConnectionUrl()
    /**
     * In order to support the connection to the user, we have to add the user and password to the url tag. This function is to
     * adjust the URL based on the user and password.
     */
    {
        // Only Oracle URLs carry the credentials. For the other types the connection managers pass
        // them to the DataSource instead.
        switch (this.datasourceType) {
        case ORACLEXA:
        case ORACLE:
            TuxATMITrace.tmjdebug(20,"connectionUrl=" + this.connectionUrl);
            String usrpassStr = this.userName + "/" + this.password + "@";
            // the password is masked in trace output
            String maskedUsrpassStr = this.userName + "/******@";
            // The masked copy is built from the unadjusted URL, so the real password never reaches
            // the trace.
            String maskedUrl = this.connectionUrl.replace("@", maskedUsrpassStr);
            TuxATMITrace.tmjdebug(20,"usr_pass_str = \"" + maskedUsrpassStr + "\".");
            // Every '@' is replaced. Example: "jdbc:oracle:thin:@h:1521:db" with user u1 and
            // password p1 becomes "jdbc:oracle:thin:u1/p1@h:1521:db". A URL without '@' is
            // unchanged, blank credentials insert "/@", and a null URL throws here.
            String adjustStr = this.connectionUrl.replace("@", usrpassStr);
            this.connectionUrl = adjustStr;
            TuxATMITrace.tmjdebug(20,"The adjusted connection URL = \"" + maskedUrl + "\".");
            break;
        default:
            break;
        }
        return;
    }
}
