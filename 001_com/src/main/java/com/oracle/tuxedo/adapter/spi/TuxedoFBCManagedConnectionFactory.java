/*
 * Builds a self-contained domain configuration for one connector factory from its bean properties,
 * and hands out connection factories and managed connections bound to that configuration. The
 * container sets the properties through the setters. A createConnectionFactory call then runs
 * createConfiguration once. That call activates, under this instance's generated name, a local
 * access point, remote access points, a default session profile, sessions and imports in
 * ConfigurationManager, and registers the name with TuxedoAdapterSupervisor. Managed connections
 * carry the same name, so matchManagedConnections reuses only connections this instance created.
 * The four connection-producing methods log and throw ResourceException when factory-based
 * configuration is not in effect.
 */
package com.oracle.tuxedo.adapter.spi;

import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.adapter.ConfigurationManager;
import com.oracle.tuxedo.adapter.TuxedoAdapterSupervisor;
import com.oracle.tuxedo.adapter.cci.TuxedoConnectionFactory;
import com.oracle.tuxedo.adapter.config.ConfigUtils;
import com.oracle.tuxedo.adapter.config.DMImportBean;
import com.oracle.tuxedo.adapter.config.DMLocalAccessPoint;
import com.oracle.tuxedo.adapter.config.DMLocalAccessPointBean;
import com.oracle.tuxedo.adapter.config.DMRemoteAccessPoint;
import com.oracle.tuxedo.adapter.config.DMRemoteAccessPointBean;
import com.oracle.tuxedo.adapter.config.DMSession;
import com.oracle.tuxedo.adapter.config.DMSessionBean;
import com.oracle.tuxedo.adapter.config.DMSessionProfile;
import com.oracle.tuxedo.adapter.config.DMSessionProfileBean;
import com.oracle.tuxedo.adapter.config.LocalAccessPointSpec;
import com.oracle.tuxedo.adapter.config.RemoteAccessPointSpec;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

import weblogic.wtc.jatmi.TPException;

/**
 * Instances are compared and hashed by their generated name and serial, not by property values, so
 * two factories with identical properties stay distinct.
 */
public class TuxedoFBCManagedConnectionFactory implements ManagedConnectionFactory
{
    /**
     * Stored by setLogWriter and returned by getLogWriter to meet the ManagedConnectionFactory
     * contract; no code here writes to it, since logging goes through TuxedoLogger.
     */
    private PrintWriter pw = null;
    /**
     * Taken from the static counter at construction; it forms part of myName, is returned as
     * hashCode and names the default session profile.
     */
    private int mySerial;
    /**
     * Fixed at 1 in the constructor and appended as the last part of myName.
     */
    private int myConstructor;
    /**
     * Identity string of the form Tuxedo_FBC_MCF#<serial>#1; it is the configuration key for every
     * ConfigurationManager call, the factory name stamped on created connections and the result of
     * toString.
     */
    private String myName = null;
    /**
     * True when this instance may build configuration and connections; the constructor forces it
     * true unless the adapter check rejects it, and it is refreshed from the supervisor when no
     * supervisor existed at construction.
     */
    private boolean useFactory = false;
    /**
     * Makes createConfiguration run at most once successfully; it is set only after that call
     * returns, so a failed attempt is repeated by the next createConnectionFactory call.
     */
    private boolean configCreated = false;
    /**
     * Name of this instance's default session profile, "_dflt_sp_" plus mySerial; it stays null
     * until createConfiguration assigns it.
     */
    private String dfltSPName = null;

    private TuxedoAdapterSupervisor sup = null;
    private ConfigurationManager myConfig = null;
 
    /**
     * Static, so all instances share it: the first non-null connection manager seen by
     * createConnectionFactory(ConnectionManager) is kept and passed to the supervisor, and later
     * managers are not.
     */
    private static ConnectionManager asConManager = null;
    /**
     * Counter behind mySerial; each construction increments it, so instances built one after
     * another get 0, 1, 2 and so on.
     */
    private static int serial = 0;
    private static String _module_name = "TuxedoFBCManagedConnectionFactory";

    /**
     * These three boxed values count only once their matching flag below is true; until then the
     * state methods fall back to adapter-wide settings or report -1.
     */
    private Boolean autoTran;
    private Boolean throwFailureReplyException;
    private Integer appManagedLocalTxTimeout;

    /**
     * Set by the matching setters, even when the value passed is null, to tell an explicit setting
     * apart from none.
     */
    private boolean autoTranSet = false;
    private boolean throwExceptionSet = false;
    private boolean txTimeoutSet = false;

    /**
     * Copied onto every session of this factory after the configuration is built, when non-null.
     */
    private String applicationPassword = null;

    /**
     * When non-empty, it names the persisted local access point id file in place of myName.
     */
    private String connectionFactoryName = null;

    /**
     * Host, port and attribute text parsed by LocalAccessPointSpec; when null, a persisted random
     * id identifies the local access point instead.
     */
    private String localAccessPointSpec = null;
    private Boolean mutualAuthenticationRequired = new Boolean(false);

    /**
     * The SSL settings reach the local access point bean only when the identity keystore, the
     * private key alias and the trusted keystore are all non-null.
     */
    private String identityKeyStoreFileName = null;
    private String privateKeyAlias = null;
    private String trustedKeyStoreFileName = null;

    /**
     * Plain passphrases; createConfiguration stores only their ConfigUtils.encryptString forms on
     * the access point bean.
     */
    private String identityKeyStorePassPhrase = null;
    private String privateKeyAliasPassPhrase = null;
    private String trustedKeyStorePassPhrase = null;

    /**
     * Required: createConfiguration throws when this is null, because no remote access point can
     * be defaulted.
     */
    private String remoteAccessPointSpec = null;
    /**
     * These four settings are copied unchanged onto every remote access point built from
     * remoteAccessPointSpec.
     */
    private Boolean rapAllowAnonymous = new Boolean(false);
    private Integer rapDefaultApplicationKey = new Integer(-1);
    private String rapApplicationKeyClass = null;
    private String rapApplicationKeyClassParam = null;

    /**
     * Session profile defaults; createDefaultSessionProfile validates each one and applies the
     * same defaults again when a setter has set one to null.
     */
    private Integer spBlockTime = new Integer(60000);
    private Boolean spInteroperate = new Boolean(false);
    private String spCredentialPolicy = "LOCAL";
    private Long spRetryInterval = new Long(60);
    private Long spMaxRetries = new Long(Long.MAX_VALUE);
    private Integer spCompressionLimit = new Integer(Integer.MAX_VALUE);
    private String spMinEncryptBits = "0";
    private String spMaxEncryptBits = "128";
    private Long spKeepAlive = new Long(0);
    private Long spKeepAliveWait = new Long(10000);
    private String spSecurity = "NONE";

    /**
     * Comma-separated resource names for explicit imports; when null, a single wildcard import is
     * created instead.
     */
    private String impResourceName = null;

    /**
     * Builds the instance name, then decides useFactory. With no supervisor, useFactory stays
     * false until a later createConnectionFactory asks again. With a supervisor that is not using
     * factory configuration, the two resource adapter class names checked below cause a fatal log
     * and an early return, leaving useFactory false and myConfig null, so later calls throw
     * ResourceException. Any other adapter name still enables factory use.
     */
    public TuxedoFBCManagedConnectionFactory()
    {
        boolean traceEnabled = ntrace.isTraceEnabled(2);
        String _method_name = "TuxedoFBCManagedConnectionFactory";
        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name, _method_name, 
                    "> () ");

        // Example: the third instance built gets mySerial 2 and myName "Tuxedo_FBC_MCF#2#1".
        mySerial = serial ++;
        myConstructor = 1;
        StringBuilder sb = new StringBuilder("Tuxedo_FBC_MCF#");
        sb.append(mySerial);
        sb.append("#");
        sb.append(myConstructor);
        myName = sb.toString();

        sup = TuxedoAdapterSupervisor.getInstance();
        if (sup != null)
        {
            useFactory = sup.isFactoryConfigurationUsed();
            if (useFactory == false)
            {
                // the supervisor is not initilized using factory
                 String class_name = null;
                 String ra = sup.getResourceAdapterClassName();
                 if (ra != null && (ra.equals("TuxedoResourceAdapter")
                         || ra.equals("TuxedoClientSideResourceAdapter")))
                 {
                     Object objs[] = new Object[1];
                     objs[0] = ra;
                     TuxedoLogger.logFatal(_module_name, _method_name, "TJA_0249", objs);
                     if (traceEnabled)
                         TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) ERROR");
                     return;
                 }
                 // Any other adapter class name, or a null one, lets this factory work even though
                 // the supervisor is not set up for factory configuration.
                 useFactory = true;
            }
        }
            
        // Reached both when no supervisor exists yet and when factory use is enabled, but not
        // after the early return above.
        myConfig = ConfigurationManager.getInstance();

        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name, _method_name, "< return(20) "+myName);
    }

    /**
     * Creates a client connection factory backed by the shared TuxedoConnectionManager instance
     * rather than a container manager; otherwise it follows the same checks and one-time
     * configuration as the overload below.
     */
    public Object createConnectionFactory() throws ResourceException
    {
        boolean traceEnabled = ntrace.isTraceEnabled(2);
        String _method_name = "createConnectionFactory#1";
        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name, _method_name, "> () #1 "+myName);
        // Looks the supervisor up again for an instance built before the supervisor existed; here
        // useFactory comes straight from the supervisor, without the constructor's override to
        // true.
        if (sup == null)
        {
            sup = TuxedoAdapterSupervisor.getInstance();
            if (sup != null)
                useFactory = sup.isFactoryConfigurationUsed();
        }

        if (sup != null && useFactory == true)
        {
            // The configuration must exist before any factory is handed out, because connections
            // use the sessions and imports registered under myName.
            if (!configCreated)
            {
                createConfiguration();
                configCreated = true;
            }

            // The returned factory holds this instance and its name, which ties the connections it
            // produces back to this configuration.
            TuxedoConnectionFactory f = new TuxedoConnectionFactory(this, TuxedoConnectionManager.getInstance());
            f.setFactoryName(myName);

            if (traceEnabled)
                TuxedoLogger.logTrace(_module_name, _method_name, "< return(20) #1");
            return f;
        } 
        // not use Factory extension
        logImproperUseOfClass(_method_name);
 
        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name, _method_name, "<* return(10) ResourceException ");
        throw new ResourceException("Improper use of TuxedoFBCManagedConnectionFactory class.");
    }

    /**
     * Container-managed variant: besides building the configuration once, it reports the first
     * connection manager it sees to the supervisor, together with this factory.
     */
    public Object createConnectionFactory(ConnectionManager conManager) throws ResourceException
    {
        boolean traceEnabled = ntrace.isTraceEnabled(2);
        String _method_name = "createConnectionFactory#2";
        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name, _method_name, "> ()#2 "+myName);
        // Only the first non-null manager across all instances is registered; if no supervisor
        // exists yet, the static field is reset to null so that a later call can try again.
        if (conManager != null && asConManager == null)
        {
            asConManager = conManager;
            if (traceEnabled)
                TuxedoLogger.logDebug(_module_name, _method_name, 
                        "fixup connection manager with supervisor: " + conManager);
            TuxedoAdapterSupervisor supervisor = TuxedoAdapterSupervisor.getInstance();
            if (supervisor != null)
            {
                sup = supervisor;
                sup.setASConnectionManager(conManager);
                sup.setManagedConnectionFactory(this);
            }
            else
                asConManager = null;
        }

        if (sup == null)
        {
            sup = TuxedoAdapterSupervisor.getInstance();
            if (sup != null)
                useFactory = sup.isFactoryConfigurationUsed();
        }

        if (sup != null && useFactory == true)
        {
            if (!configCreated)
            {
                createConfiguration();
                configCreated = true;
            }

            // The manager passed in is used as given, even when it differs from the one registered
            // with the supervisor.
            TuxedoConnectionFactory f = new TuxedoConnectionFactory(this, conManager);
            f.setFactoryName(myName);

            if (traceEnabled)
                TuxedoLogger.logTrace(_module_name, _method_name, "< return(20) ");
            return f;
        }
        // not use Factory extension
        logImproperUseOfClass(_method_name);

        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name, _method_name, "<* return(10) ResourceException ");
        throw new ResourceException("Improper use of TuxedoFBCManagedConnectionFactory class.");
    }

    /**
     * Builds a new managed connection tagged with this factory's name. The user name comes from
     * the first principal of the subject. With a TuxedoConnectionRequestInfo, that user name is
     * written into the request info and marks it as container-managed, so the caller's object is
     * changed. Request info of any other type, or null, yields a connection built with null
     * request info.
     */
    public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo cri) throws ResourceException
    {
        boolean traceEnabled = ntrace.isTraceEnabled(2);
        String _method_name = "createManagedConnection";
        String prinName = null;

        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name, _method_name, 
                    "> ("+subject+", "+cri+") "+myName);

        if (useFactory == false)
        {
            logImproperUseOfClass(_method_name);
            if (traceEnabled)
                TuxedoLogger.logTrace(_module_name, _method_name, "<* return(10) ResourceException ");
            throw new ResourceException("Improper use of TuxedoFBCManagedConnectionFactory class.");
        }

        if (subject != null)
        {
            Set<Principal> prinSet = subject.getPrincipals();
            if (prinSet.size() > 0)
            {
                // When the subject holds several principals, the order of the array taken from the
                // set decides which one is used.
                Principal prinArray[] = new Principal[prinSet.size()];
                prinArray = prinSet.toArray(prinArray);
                prinName = prinArray[0].getName();
            }
        }

        // With no principal from the subject, the request info keeps the user name the application
        // gave it, and container-managed security is not switched on.
        if (cri instanceof TuxedoConnectionRequestInfo)
        {
            if (prinName != null)
            {
                ((TuxedoConnectionRequestInfo)cri).setUserName(prinName); 
                ((TuxedoConnectionRequestInfo)cri).setContainerManagedSecurity(true); 
            }

            TuxedoManagedConnection tmc =
                new TuxedoManagedConnection((TuxedoConnectionRequestInfo) cri);
            tmc.setFactoryName(myName);
            if (traceEnabled)
                TuxedoLogger.logTrace(_module_name, _method_name, "< return(20) "+tmc);
            return tmc;
        }
        // Request info of another type carries nothing this connection can use, so it is dropped.
        TuxedoConnectionRequestInfo new_cri = (TuxedoConnectionRequestInfo)null;

        TuxedoManagedConnection tmc = new TuxedoManagedConnection(new_cri);
        tmc.setFactoryName(myName);
        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name, _method_name, "< return(30) "+tmc);
        return tmc;
    }

    /**
     * Returns the first connection in the set that this instance created and that belongs to the
     * same user, or null so that the container creates a new one. Every element must be a
     * TuxedoManagedConnection, because each is cast without a type check.
     */
    public ManagedConnection matchManagedConnections(Set connSet, Subject subj, ConnectionRequestInfo cri) throws ResourceException
    {
        boolean traceEnabled = ntrace.isTraceEnabled(2);
        String _method_name = "matchManagedConnections";
        String prinName = null;

        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name, _method_name, 
                    "> ("+connSet+","+subj+", "+cri+") ");

        if (useFactory == false)
        {
            logImproperUseOfClass(_method_name);
            if (traceEnabled)
                TuxedoLogger.logTrace(_module_name, _method_name, "<* return(10) ResourceException ");
            throw new ResourceException("Improper use of TuxedoFBCManagedConnectionFactory class.");
        }

        if (subj != null)
        {
            Set<Principal> prinSet = subj.getPrincipals();
            if (prinSet.size() > 0)
            {
                Principal prinArray[] = new Principal[prinSet.size()];
                prinArray = prinSet.toArray(prinArray);
                prinName = prinArray[0].getName();
            }
        }

        // The subject's principal wins; the user name in the request info is used only when the
        // subject supplied none.
        if (cri instanceof TuxedoConnectionRequestInfo)
        {
            if (prinName == null)
                prinName = ((TuxedoConnectionRequestInfo)cri).getUserName();
        }
        // A null or empty set falls through to the final null return.
        if (connSet != null)
        {
            Object objs[] = connSet.toArray();
            if (objs.length > 0)
            {
                for (int i=0; i<objs.length; i++)
                {
                    TuxedoManagedConnection tmc = (TuxedoManagedConnection)objs[i];
                    String tmc_factory = tmc.getFactoryName();
                    // Connections from other factory instances can share the pool but must not be
                    // reused here; comparing names keeps them apart.
                    if (tmc_factory == null || 
                        tmc_factory.equals(myName) == false)
                       continue;

                    // match factory name 
                    String uname = ((TuxedoManagedConnection)objs[i]).getUserName();
                    // A request and a connection that are both anonymous count as a match.
                    if (uname == null && prinName == null)
                    {
                        if (traceEnabled)
                            TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) "+((ManagedConnection)objs[i]));
                        return (ManagedConnection)objs[i];
                    }

                    // User names match case-insensitively, for example "Scott" on the connection
                    // and "scott" from the subject; a named connection never matches an anonymous
                    // request, nor the other way round.
                    if (uname != null && prinName != null && 
                        uname.equalsIgnoreCase(prinName))
                    {
                        if (traceEnabled)
                            TuxedoLogger.logTrace(_module_name, _method_name, "< return(20) "+((ManagedConnection)objs[i]));
                        return (ManagedConnection)objs[i];
                    }
                }
                // no matched connection.
                if (traceEnabled)
                    TuxedoLogger.logTrace(_module_name, _method_name, "< return(30) null");
                return (ManagedConnection)null;
            }
        }
        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name, _method_name, "< return(40) "+myName);
        return (ManagedConnection)null;
    }

    public void setLogWriter(PrintWriter out) throws ResourceException
    {
        boolean traceEnabled = ntrace.isTraceEnabled(2);
        String _method_name = "setLogWriter";
        if (traceEnabled)
        {
            TuxedoLogger.logTrace(_module_name, _method_name, 
                    "> ("+out+") "+myName);
            TuxedoLogger.logTrace(_module_name, _method_name, "< return() ");
        }
        pw = out;
    }

    public PrintWriter getLogWriter() throws ResourceException
    {
        boolean traceEnabled = ntrace.isTraceEnabled(2);
        String _method_name = "getLogWriter";
        if (traceEnabled)
        {
            TuxedoLogger.logTrace(_module_name, _method_name, "> () "+myName);
            TuxedoLogger.logTrace(_module_name, _method_name, "< return() "+pw);
        }
        return pw;
    }

    /**
     * Another instance is equal only when its name equals this name; names embed the serial, so
     * this agrees with hashCode, which returns the serial.
     */
    public boolean equals(Object o)
    {
        boolean traceEnabled = ntrace.isTraceEnabled(2);
        String _method_name = "equals";
        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name, _method_name, 
                    "> ("+o+") "+this);
        if (o instanceof TuxedoFBCManagedConnectionFactory)
        {
            TuxedoFBCManagedConnectionFactory other = (TuxedoFBCManagedConnectionFactory)o;
            if (other.toString().equals(myName))
            {
                if (traceEnabled)
                    TuxedoLogger.logTrace(_module_name, _method_name, "< return() true ");
                return true;
            }
        }
        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name, _method_name, "< return() false");
        return false;
    }

    public int hashCode()
    {
        boolean traceEnabled = ntrace.isTraceEnabled(2);
        String _method_name = "hashCode";
        if (traceEnabled)
        {
            TuxedoLogger.logTrace(_module_name, _method_name, "> () "+myName);
            TuxedoLogger.logTrace(_module_name, _method_name, "< return() "+mySerial);
        }
        return mySerial;
    }

    public String toString()
    {
        return myName;
    }

    /**
     * The value given here must be non-null, because once autoTranSet is true it is unboxed by
     * getAutoTranState, createImport and createDefaultImport.
     */
    public void setAutoTran(Boolean val)
    {
         autoTran = val;
         autoTranSet = true;
    }

    public Boolean getAutoTran()
    {
         return autoTran;
    }

    /**
     * The value must be non-null for the same reason: getThrowFailureExceptionState unboxes it
     * once throwExceptionSet is true.
     */
    public void setThrowFailureReplyException(Boolean f)
    {
         throwFailureReplyException = f;
         throwExceptionSet = true;
    }

    public Boolean getThrowFailureReplyException()
    {
         return throwFailureReplyException;
    }

    /**
     * Becomes the transaction time of every import built while auto transaction is on; it is
     * unboxed once txTimeoutSet is true, so it must be non-null.
     */
    public void setAppManagedLocalTxTimeout(Integer val)
    {
         appManagedLocalTxTimeout = val;
         txTimeoutSet = true;
    }

    public Integer getAppManagedLocalTxTimeout()
    {
         return appManagedLocalTxTimeout;
    }

    public void setLocalAccessPointSpec(String path)
    {
         localAccessPointSpec = path;
    }

    public String getLocalAccessPointSpec()
    {
         return localAccessPointSpec;
    }

    public void setConnectionFactoryName(String value)
    {
         connectionFactoryName = value;
    }

    public String getConnectionFactoryName()
    {
         return connectionFactoryName;
    }

    public void setApplicationPassword(String value)
    {
         applicationPassword = value;
    }
 
    public String getApplicationPassword()
    {
        return applicationPassword;
    }

    public void setMutualAuthenticationRequired(Boolean f)
    {
         mutualAuthenticationRequired = f;
    }

    public Boolean getMutualAuthenticationRequired()
    {
         return mutualAuthenticationRequired;
    }

    public void setIdentityKeyStoreFileName(String path)
    {
         identityKeyStoreFileName = path;
    }

    public String getIdentityKeyStoreFileName()
    {
         return identityKeyStoreFileName;
    }

    public void setIdentityKeyStorePassPhrase(String path)
    {
         identityKeyStorePassPhrase = path;
    }

    public String getIdentityKeyStorePassPhrase()
    {
         return identityKeyStorePassPhrase;
    }

    public void setPrivateKeyAlias(String path)
    {
         privateKeyAlias = path;
    }

    public String getPrivateKeyAlias()
    {
         return privateKeyAlias;
    }

    public void setPrivateKeyAliasPassPhrase(String path)
    {
         privateKeyAliasPassPhrase = path;
    } 

    public String getPrivateKeyAliasPassPhrase()
    {
         return privateKeyAliasPassPhrase;
    }

    public void setTrustedKeyStoreFileName(String path)
    {
         trustedKeyStoreFileName = path;
    }
 
    public String getTrustedKeyStoreFileName()
    {
        return trustedKeyStoreFileName;
    }

    public void setTrustedKeyStorePassPhrase(String path)
    {
        trustedKeyStorePassPhrase = path;
    }

    public String getTrustedKeyStorePassPhrase()
    {
        return trustedKeyStorePassPhrase;
    }

    public void setRemoteAccessPointSpec(String path)
    {
         remoteAccessPointSpec = path;
    }

    public String getRemoteAccessPointSpec()
    {
         return remoteAccessPointSpec;
    }

    public void setRapAllowAnonymous(Boolean allow)
    {
         rapAllowAnonymous = allow;
    }

    public Boolean getRapAllowAnonymous()
    {
         return rapAllowAnonymous;
    }

    public void setRapDefaultApplicationKey(Integer key)
    {
         rapDefaultApplicationKey = key;
    }

    public Integer getRapDefaultApplicationKey()
    {
         return rapDefaultApplicationKey;
    }

    public void setRapApplicationKeyClass(String path)
    {
         rapApplicationKeyClass = path;
    }

    public String getRapApplicationKeyClass()
    {
         return rapApplicationKeyClass;
    }

    public void setRapApplicationKeyClassParam(String path)
    {
         rapApplicationKeyClassParam = path;
    }

    public String getRapApplicationKeyClassParam()
    {
         return rapApplicationKeyClassParam;
    }

    public void setSpBlockTime(Integer block_time)
    {
         spBlockTime = block_time;
    }

    public Integer getSpBlockTime()
    {
         return spBlockTime;
    }

    public void setSpInteroperate(Boolean interop)
    {
         spInteroperate = interop;
    }
   
    public Boolean getSpInteroperate()
    {
         return spInteroperate;
    } 

    public void setSpCredentialPolicy(String path)
    {
         spCredentialPolicy = path;
    }

    public String getSpCredentialPolicy()
    {
         return spCredentialPolicy;
    }

    public void setSpSecurity(String sec)
    {
         spSecurity = sec;
    }

    public String getSpSecurity()
    {
         return spSecurity;
    }

    public void setSpRetryInterval(Long intv)
    {
         spRetryInterval = intv;
    }

    public Long getSpRetryInterval()
    {
         return spRetryInterval;
    }

    public void setSpMaxRetries(Long retries)
    {
         spMaxRetries = retries;
    }

    public Long getSpMaxRetries()
    {
         return spMaxRetries;
    }

    public void setSpCompressionLimit(Integer limit)
    {
         spCompressionLimit = limit;
    }

    public Integer getSpCompressionLimit()
    {
         return spCompressionLimit;
    }

    public void setSpMinEncryptBits(String bits)
    {
         spMinEncryptBits = bits;
    }

    public String getSpMinEncryptBits()
    {
         return spMinEncryptBits;
    }

    public void setSpMaxEncryptBits(String value)
    {
         spMaxEncryptBits = value;
    }

    public String getSpMaxEncryptBits()
    {
         return spMaxEncryptBits;
    }

    public void setSpKeepAlive(Long value)
    {
         spKeepAlive = value;
    }

    public Long getSpKeepAlive()
    {
         return spKeepAlive;
    }
 
    public void setSpKeepAliveWait(Long value)
    {
         spKeepAliveWait = value;
    }

    public Long getSpKeepAliveWait()
    {
         return spKeepAliveWait;
    }

    public void setImpResourceName(String value)
    {
         impResourceName = value;
    }

    public String getImpResourceName()
    {
         return impResourceName;
    }

    /*
     * returns 1 if autotran is enabled
     *         0 if autotran is not enabled
     *        -1 unknown or non-configure 
     */
    public int getAutoTranState(boolean includeAdapterWise)
    {
        // The factory's own setting wins. When there is none, includeAdapterWise allows a fallback
        // to the supervisor's global auto transaction flag, but only if a supervisor was found.
        // Example: no setting here and global auto transaction enabled give 1 with
        // includeAdapterWise true, and -1 with it false.
        if (autoTranSet)
        {
            if (autoTran)
                return 1;
            return 0;
        }
        if (includeAdapterWise && this.sup != null)
        {
            if (TuxedoAdapterSupervisor.isGlobalAutotranEnabled())
                return 1;
            return 0;
        }
        return -1;
    }

    /**
     * Despite the name, this returns the timeout value itself rather than a 1/0 flag. It gives the
     * factory's explicit timeout if set, otherwise the supervisor's transaction timeout when
     * includeAdapterWise is true and a supervisor exists, and otherwise -1. Example: after
     * setAppManagedLocalTxTimeout(30) it returns 30 whatever the argument.
     */
    public int getLocalTxTimeOutState(boolean includeAdapterWise)
    {
        if (txTimeoutSet)
            return appManagedLocalTxTimeout.intValue();
        if (includeAdapterWise && this.sup != null)
            return TuxedoAdapterSupervisor.getTransactionTimeout();
        return -1;
    }

    /**
     * return 1 throwFailureException is true
     *        0 throwFailureException is false
     *       -1 throwFailureException is unknown
    */
    public int getThrowFailureExceptionState(boolean includeAdapterWise)
    {
        // Same order of precedence as getAutoTranState, but the adapter-wide answer comes from the
        // supervisor instance's getThrowFailureException called with a null argument.
        if (throwExceptionSet)
        {
            if (throwFailureReplyException)
                return 1;
            return 0;
        }
        if (includeAdapterWise && sup != null)
        {
            if (sup.getThrowFailureException(null))
                return 1;
            return 0;
        }
        return -1;
        
    }

    private void logImproperUseOfClass(String _method)
    {
        TuxedoLogger.logFatal(_module_name, _method, "TJA_0250", null);
    } 

    /**
     * Each call logs one resolved profile property; objs holds the value, the property name and
     * the factory name, in that order.
     */
    private void logDefaultSessionProfileValue(String _method, Object objs[])
    {
        TuxedoLogger.logInfo(_module_name, _method, "TJA_0235", objs);
    }

    /**
     * Logged with objs holding the factory name, the property name and the rejected value, in that
     * order.
     */
    private void logInvalidPropertyValue(String _method, Object objs[])
    {
        TuxedoLogger.logInfo(_module_name, _method, "TJA_0238", objs);
    }

    /**
     * Validates the sp* properties one by one, fills a session profile bean, logs each resolved
     * value and activates the profile under the factory name. The first invalid property logs and
     * throws ResourceException before anything is activated. dfltSPName must already be assigned,
     * because it becomes the profile name; createConfiguration assigns it before calling here.
     */
    private void createDefaultSessionProfile(String name)
        throws ResourceException
    {
        String _method = "createDefaultSessionProfile";

        DMSessionProfileBean spBean = new DMSessionProfileBean();
        // Reused for every progress log: slot 0 holds the value, slot 1 the property name, and
        // slot 2 the factory name, which is set once here.
        Object objs[] = new Object[3];
        objs[2] = name;
        //---------------- CredentialPolicy ------------------
        if (spCredentialPolicy != null)
        {
            // The check ignores case, so "Global" or "LOCAL" pass and are stored as written;
            // anything else, such as "remote", is rejected.
            if (spCredentialPolicy.equalsIgnoreCase("local") ||
                spCredentialPolicy.equalsIgnoreCase("global"))
            {
                spBean.setCredentialPolicy(spCredentialPolicy);
                objs[0] = spCredentialPolicy;
                objs[1] = "CredentialPolicy";
            }
            else
            {
                // A fresh two-slot array is built for the error log because its layout is factory
                // name then bad value, unlike the progress log.
                objs = new Object[2];
                objs[0] = name;
                objs[1] = spCredentialPolicy;
                TuxedoLogger.logInfo(_module_name, _method, "TJA_0234", objs);
                throw new ResourceException (
                        "ERROR: The spCredentialPolicy property for factory "
                        + name + " can only contain either Local or Global.(" 
                        + spCredentialPolicy + ")");
            }
        }
        else
        {
            // Reached only when the field was set to null, since it starts as LOCAL.
            spBean.setCredentialPolicy("Local");
            objs[0] = "Local";
            objs[1] = "CredentialPolicy";
        }
        logDefaultSessionProfileValue(_method, objs);

        //---------------- MinEncryptBits ------------------
        if (spMinEncryptBits != null)
        {
            // Only these exact strings are accepted; "64" or "128 " with a trailing space fail,
            // because plain equals is used.
            if (spMinEncryptBits.equals("0") || spMinEncryptBits.equals("40")
                || spMinEncryptBits.equals("56") || spMinEncryptBits.equals("128")
                || spMinEncryptBits.equals("256"))
            {
                spBean.setMinEncryptBits(spMinEncryptBits);
                objs[0] = spMinEncryptBits;
                objs[1] = "MinEncryptBits";
            }
            else 
            {
                objs = new Object[2];
                objs[0] = name;
                objs[1] = spMinEncryptBits;
                TuxedoLogger.logInfo(_module_name, _method, "TJA_0236", objs);
                throw new ResourceException (
                        "ERROR: Illegal value for spMinEncryptBits property for factory " 
                       + name + ".(" + spMinEncryptBits + ")");
            }
        }
        else
        {
            spBean.setMinEncryptBits("0");
            objs[0] = "0";
            objs[1] = "MinEncryptBits";
        }
        logDefaultSessionProfileValue(_method, objs);

        //---------------- MaxEncryptBits ------------------
        if (spMaxEncryptBits != null)
        {
            // Uses the same accepted strings as the minimum; the two values are checked separately
            // from each other.
            if (spMaxEncryptBits.equals("0") || spMaxEncryptBits.equals("40")
                || spMaxEncryptBits.equals("56") || spMaxEncryptBits.equals("128")
                || spMaxEncryptBits.equals("256"))
            {
                spBean.setMaxEncryptBits(spMaxEncryptBits);
                objs[0] = spMaxEncryptBits;
                objs[1] = "MaxEncryptBits";
            }
            else
            {
                objs = new Object[2];
                objs[0] = name;
                objs[1] = spMaxEncryptBits;
                TuxedoLogger.logInfo(_module_name, _method, "TJA_0237", objs);
                throw new ResourceException (
                        "ERROR: Illegal value for spMaxEncryptBits property for factory "
                        + name + ".(" + spMaxEncryptBits + ")");
            }
        }
        else
        {
            spBean.setMaxEncryptBits("128");
            objs[0] = "128";
            objs[1] = "MaxEncryptBits";
        }
        logDefaultSessionProfileValue(_method, objs);

        //---------------- Security ------------------
        if (spSecurity != null)
        {
            // The value must match one of the three security modes, ignoring case; a null field
            // falls back to NONE.
            if ("DM_PW".equalsIgnoreCase(spSecurity)
                || "APP_PW".equalsIgnoreCase(spSecurity)
                || "NONE".equalsIgnoreCase(spSecurity))
            {
                spBean.setSecurity(spSecurity);
                objs[0] = spSecurity;
                objs[1] = "Security";
            }
            else
            {
                objs = new Object[2];
                objs[0] = name;
                objs[1] = spSecurity;
                TuxedoLogger.logInfo(_module_name, _method, "TJA_0307", objs);
                throw new ResourceException(
                        "ERROR: Illegal value for spSecurity property for factory " + name
                        + ".(" + spSecurity + ")");
            }
        }
        else
        {
            spBean.setSecurity("NONE");
            objs[0] = "NONE";
            objs[1] = "Security";
        }
        logDefaultSessionProfileValue(_method, objs);


        // Sets the profile name and a fixed ON_STARTUP connection policy; createConfiguration
        // later starts every session when it finds this policy on the default profile.
        spBean.setProfileName(dfltSPName);
        spBean.setConnectionPolicy("ON_STARTUP");
        objs[0] = "ON_STARTUP";
        objs[1] = "ConnectionPolicy";
        logDefaultSessionProfileValue(_method, objs);

        if (spBlockTime != null)
        {
            long blktime = spBlockTime.longValue();
            // A negative value such as -1 is rejected. The bad value is logged through
            // logInvalidPropertyValue, with all three slots of objs overwritten.
            if (blktime < 0 || blktime > (long)Integer.MAX_VALUE)
            {
                objs[0] = name;
                objs[1] = "spBlockTime";
                objs[2] = spBlockTime;
                logInvalidPropertyValue(_method, objs);
                throw new ResourceException (
                        "ERROR: Illegal value for factory " + name + " property spBlocktime property."
                        + "(" + spBlockTime + ")");
            }
            // Stored as a long; the 60000 default applies only when the field was set to null.
            spBean.setBlockTime(blktime);
            objs[0] = spBlockTime;
            objs[1] = "BlockTime";
        }
        else
        {
            spBean.setBlockTime(60000L);
            objs[0] = new Integer(60000);
            objs[1] = "BlockTime";
        }
        logDefaultSessionProfileValue(_method, objs);

        // Interoperate has no range to check; null falls back to false.
        if (spInteroperate != null)
        {
            spBean.setInteroperate(spInteroperate.booleanValue());
            objs[0] = spInteroperate;
            objs[1] = "Interoperate";
        }
        else
        {
            spBean.setInteroperate(false);
            objs[0] = new Boolean(false);
            objs[1] = "Interoperate";
        }
        logDefaultSessionProfileValue(_method, objs);

        if (spRetryInterval != null)
        {
            long ri = spRetryInterval.longValue();
            // The Long is accepted only from 0 to 2147483647; for example 3000000000 is rejected
            // even though it fits in a Long.
            if (ri < 0 || ri > (long)Integer.MAX_VALUE)
            {
                objs[0] = name;
                objs[1] = "spRetryInterval";
                objs[2] = spRetryInterval;
                logInvalidPropertyValue(_method, objs);
                throw new ResourceException(
                        "ERROR: Illegal value for factory + " + name + " spRetryInterval property."
                        + "(" + spRetryInterval + ")");
            }
            spBean.setRetryInterval(ri);
            objs[0] = spRetryInterval;
            objs[1] = "RetryInterval";
        }
        else
        {
            spBean.setRetryInterval(60L);
            objs[0] = new Integer(60);
            objs[1] = "RetryInterval";
        }
        logDefaultSessionProfileValue(_method, objs);

        if (spMaxRetries != null)
        {
            long mr = spMaxRetries.longValue();
            // Negative counts such as -1 are rejected; the default is Long.MAX_VALUE.
            if (mr < 0 || mr > Long.MAX_VALUE)
            {
                objs[0] = name;
                objs[1] = "spMaxRetries";
                objs[2] = spMaxRetries;
                logInvalidPropertyValue(_method, objs);
                throw new ResourceException(
                        "ERROR: Illegal value for factory " + name + " spMaxRetries property."
                        + "(" + spMaxRetries + ")");
            }
            spBean.setMaxRetries(mr);
            objs[0] = spMaxRetries;
            objs[1] = "MaxRetries";
        }
        else
        {
            spBean.setMaxRetries(Long.MAX_VALUE);
            objs[0] = new Long(Long.MAX_VALUE);
            objs[1] = "MaxRetries";
        }
        logDefaultSessionProfileValue(_method, objs);

        if (spCompressionLimit != null)
        {
            int cmplimit = spCompressionLimit.intValue();
            // A negative limit is rejected; the default is Integer.MAX_VALUE.
            if (cmplimit < 0 || cmplimit > Integer.MAX_VALUE)
            {
                objs[0] = name;
                objs[1] = "spCompressionLimit";
                objs[2] = spCompressionLimit;
                logInvalidPropertyValue(_method, objs);
                throw new ResourceException(
                        "ERROR: Illegal value for facotry " + name + " spCompressionLimit property."
                        + "(" + spCompressionLimit + ")");
            }
            spBean.setCmpLimit(cmplimit);
            objs[0] = spCompressionLimit;
            objs[1] = "CompressionLimit";
        }
        else
        {
            spBean.setCmpLimit(Integer.MAX_VALUE);
            objs[0] = new Integer(Integer.MAX_VALUE);
            objs[1] = "CompressionLimit";
        }
        logDefaultSessionProfileValue(_method, objs);

        if (spKeepAlive != null)
        {
            long ka = spKeepAlive.longValue();
            // Same 0 to Integer.MAX_VALUE range as the retry interval; null gives 0, which is
            // logged as the string "0".
            if (ka < 0 || ka > (long)Integer.MAX_VALUE)
            {
                objs[0] = name;
                objs[1] = "spKeepAlive";
                objs[2] = spKeepAlive;
                logInvalidPropertyValue(_method, objs);
                throw new ResourceException(
                        "ERROR: Illegal value for factory " + name + " spKeepAlive property."
                        + "(" + spKeepAlive + ")");
            }
            spBean.setKeepAlive(ka);
            objs[0] = spKeepAlive;
            objs[1] = "KeepAlive";
        }
        else
        {
            spBean.setKeepAlive(0L);
            objs[0] = "0";
            objs[1] = "KeepAlive";
        }
        logDefaultSessionProfileValue(_method, objs);

        if (spKeepAliveWait != null)
        {
            long kaw = spKeepAliveWait.longValue();
            // Same range again; null gives 10000.
            if (kaw < 0 || kaw > (long)Integer.MAX_VALUE)
            {
                objs[0] = name;
                objs[1] = "spKeepAliveWait";
                objs[2] = spKeepAliveWait;
                logInvalidPropertyValue(_method, objs);
                throw new ResourceException(
                        "ERROR: Illegal value for factory " + name + " spKeepAliveWait property."
                        + "(" + spKeepAliveWait + ")");
            }
            spBean.setKeepAliveWait(kaw);
            objs[0] = spKeepAliveWait;
            objs[1] = "KeepAliveWait";
        }
        else
        {
            spBean.setKeepAliveWait(10000L);
            objs[0] = new Integer(10000);
            objs[1] = "KeepAliveWait";
        }
        logDefaultSessionProfileValue(_method, objs);

        // A ResourceException from activation is rethrown wrapped in a new ResourceException; the
        // success message is logged only after activation returns.
        try
        {
            myConfig.activateSessionProfile(spBean, name);
        }
        catch (ResourceException re)
        {
            throw new ResourceException(re);
        }
        objs = new Object[1];
        objs[0] = name;
        TuxedoLogger.logInfo(_module_name, _method, "TJA_0239", objs);
    }

    /**
     * Example: name "Tuxedo_FBC_MCF#0#1" with i 0 and j 2 gives "__sess_Tuxedo_FBC_MCF#0#1-0_2";
     * createConfiguration always passes 0 for i because it builds one local access point.
     */
    private String generateSessionName(String name, int i, int j)
    {
        StringBuilder sb = new StringBuilder("__sess_");
        sb.append(name);
        sb.append("-");
        sb.append(i);  // local access point index number
        sb.append("_");
        sb.append(j);  // rap index number
        return sb.toString();
    }

    /**
     * Checks that the configuration under the given name has a local access point and a default
     * session profile named dfltSPName; if either is missing, it logs a fatal message and throws
     * ResourceException. A missing remote access point list only logs a warning. dfltSPName must
     * be assigned before this runs.
     */
    private void testSessionCondition(String name)
    throws ResourceException
    {
        String _method = "testSessionCondition";
        Object objs[] = new Object[1];
        objs[0] = name;
   
        DMLocalAccessPoint lap_a[] = myConfig.getAllLocalAccessPoints(name);
        if (lap_a == null)
        {
            // no lap defined
            TuxedoLogger.logFatal(_module_name, _method, "TJA_0240", objs);
            throw new ResourceException("ERROR: No local access point for factory " + name + " configured");
        }
        DMSessionProfile sp = myConfig.getSessionProfileByName(dfltSPName, name);
        if (sp == null)
        {
            // no session profile defined
            TuxedoLogger.logFatal(_module_name, _method, "TJA_0242", objs);
            throw new ResourceException("ERROR: No default session profile for factory " + name + " configured");
        }

        DMRemoteAccessPoint rap_a[] = myConfig.getAllRemoteAccessPoints(name);
        if (rap_a == null)
        {
            // warning -- no rap defined
            TuxedoLogger.logWarning(_module_name, _method, "TJA_0241", objs);
            return;
        }
    }

    /**
     * Creates one import per non-empty name in impResourceName. Each import is reachable through
     * every session of the factory, with round-robin load balancing and the same local and remote
     * name. Throws when there are no sessions, and on the first activation failure, leaving the
     * imports activated before it in place.
     */
    private void createImport(String name)
    throws ResourceException
    {
        String _method = "createImport";
        DMImportBean impBean;
        Object objs[] = new Object[2];
        int at = 0;
        // at stays 0 and txtime stays -1 unless the auto transaction rule below turns auto
        // transaction on.
        int txtime = -1;

        DMSession sessions[] = myConfig.getAllSessions(name);
        if (sessions == null || sessions.length == 0)
        {
            objs[0] = name;
            TuxedoLogger.logInfo(_module_name, _method, "TJA_0245", objs);
            throw new ResourceException("ERROR: Create import from property for factory " + name + " failed because no session configured.");
        }

        // construct snames[]
        String snames[] = new String[sessions.length];
        // All session names go into one array shared by every import built below.
        for (int i=0; i<sessions.length; i++)
            snames[i] = sessions[i].getSessionName();

        // autotran and transaction timeout for the imports
        if(autoTranSet)
        {
            // Auto transaction is on when it was set true here, or, when it was never set here,
            // when the supervisor enables it globally. Only then is txtime filled: from the
            // factory timeout if set, otherwise from the supervisor timeout. Example: no setting
            // here, global on, no timeout and a supervisor timeout of 300 give at 1 and txtime
            // 300.
            if(autoTran)
            {
                at = 1;
                if(txTimeoutSet)
                {
                    txtime = appManagedLocalTxTimeout.intValue();
                }
                else 
                {
                    txtime = TuxedoAdapterSupervisor.getTransactionTimeout();
                }
            }
        }
        else
        {
            if(TuxedoAdapterSupervisor.isGlobalAutotranEnabled())
            {
                at = 1;
                if(txTimeoutSet)
                {
                    txtime = appManagedLocalTxTimeout.intValue();
                }
                else 
                {
                    txtime = TuxedoAdapterSupervisor.getTransactionTimeout();
                }
            }
        }


        // Names come from whatever parseCommaSeparatedString returns; null or empty entries are
        // skipped below.
        String imp[] = ConfigUtils.parseCommaSeparatedString(impResourceName);
        objs = new Object[2];
        // objs holds the import name and then the factory name, for both the failure log and the
        // success log.
        objs[1] = name;

        for (int i=0; i<imp.length; i++)
        {   
            if (imp[i] == null || imp[i].length() <= 0)
                continue;
            impBean = new DMImportBean();
            impBean.setResourceName(imp[i]);
            impBean.setSessionName(snames);
            impBean.setRemoteName(imp[i]);
            impBean.setLoadBalancing("RoundRobin");
            impBean.setAutotran(at);
            impBean.setTrantime(txtime);
            objs[0] = imp[i];
            try
            {
                myConfig.activateImport(impBean, name);
            }
            catch (ResourceException re)
            {
                TuxedoLogger.logFatal(_module_name, _method, "TJA_0246", objs);
                throw new ResourceException("ERROR: Failed to activate import " + imp[i] + 
                        " from impResourceNameProperty for factory " + name + ".");
            }
            TuxedoLogger.logInfo(_module_name, _method, "TJA_0195", objs);
        }
    }

    /**
     * Builds, without activating it, one wildcard "*" import over all sessions, using the same
     * auto transaction and timeout rules as createImport. Returns null when getAllSessions returns
     * null; an empty session array still yields a bean with no session names.
     */
    private DMImportBean createDefaultImport(String name)
    {
        String _method = "createDefaultImport";
        DMSession sessions[] = myConfig.getAllSessions(name);
        int at = 0;
        int txtime = -1;

        if (sessions == null)
        {
            // no session configured
            return (DMImportBean)null;
        }

        if(autoTranSet)
        {
            if(autoTran)
            {
                at = 1;
                if(txTimeoutSet)
                {
                    txtime = appManagedLocalTxTimeout.intValue();
                }
                else 
                {
                    txtime = TuxedoAdapterSupervisor.getTransactionTimeout();
                }
            }
        }
        else
        {
            if(TuxedoAdapterSupervisor.isGlobalAutotranEnabled())
            {
                at = 1;
                if(txTimeoutSet)
                {
                    txtime = appManagedLocalTxTimeout.intValue();
                }
                else 
                {
                    txtime = TuxedoAdapterSupervisor.getTransactionTimeout();
                }
            }
        }
           
        // construct snames[]
        String snames[] = new String[sessions.length];
        DMImportBean impBean = new DMImportBean();
        for (int i=0; i<sessions.length; i++)
            snames[i] = sessions[i].getSessionName();
        impBean.setResourceName("*");
        impBean.setSessionName(snames);
        impBean.setRemoteName("*");
        impBean.setLoadBalancing("RoundRobin");
        impBean.setAutotran(at);
        impBean.setTrantime(txtime);
        return impBean;
    }

    /**
     * Builds and activates the whole configuration under myName in a fixed order: local access
     * point, remote access points, default session profile, one session per remote access point,
     * imports, application password, factory registration, listener and session start. Later steps
     * look up what earlier ones activated, so the order matters. ResourceException is thrown when
     * remoteAccessPointSpec is null or a spec, property or activation step fails, except that
     * implicit local access point activation and session start failures are only logged. Parts
     * already activated stay in place.
     */
    private void createConfiguration()
        throws ResourceException
    {
        String _method = "createConfiguration";
        LocalAccessPointSpec lapSpec = (LocalAccessPointSpec)null;
        RemoteAccessPointSpec rapSpec = (RemoteAccessPointSpec)null;
        DMRemoteAccessPointBean[] rapBeans = (DMRemoteAccessPointBean[])null;
        DMSessionBean[] sessBeans = (DMSessionBean[])null;

        Object objs[] = (Object[])null;

        DMLocalAccessPoint lap = (DMLocalAccessPoint)null;

        StringBuilder sb = (StringBuilder)null;
        int n_rap = 0;
        int n_addrs = 0;
        int n_attrs = 0;
        int i=0, j=0;

        // feature bits of the local access point
        int features = 159;

        String lapId = null;

        DMLocalAccessPointBean lapBean = new DMLocalAccessPointBean();

        // construct local access point
        if (identityKeyStoreFileName != null &&
            privateKeyAlias != null &&
            trustedKeyStoreFileName != null)
        {
            // SSL configuration
            lapBean.setMutualAuthenticationRequired(mutualAuthenticationRequired);
            lapBean.setIdentityKeyStore(identityKeyStoreFileName);
            lapBean.setPrivateKeyAlias(privateKeyAlias);
            lapBean.setTrustKeyStore(trustedKeyStoreFileName);
            // Each passphrase is optional and is stored only in its encrypted form.
            if (identityKeyStorePassPhrase != null)
                lapBean.setIdentityKeyStorePassphraseEncrypted(
                    ConfigUtils.encryptString(identityKeyStorePassPhrase));
            if (privateKeyAliasPassPhrase  != null)
                lapBean.setPrivateKeyPassphraseEncrypted(
                    ConfigUtils.encryptString(privateKeyAliasPassPhrase));
            if (trustedKeyStorePassPhrase != null)
                lapBean.setTrustKeyStorePassphraseEncrypted(
                        ConfigUtils.encryptString(trustedKeyStorePassPhrase));
        }

        // An explicit spec yields addresses of the form //host:port; for example host "hostA" and
        // port "5000" give "//hostA:5000". Host and port arrays are read index by index, so the
        // spec must give one port per host.
        if (localAccessPointSpec != null) // lap is defined
        {
            try {
                lapSpec = new LocalAccessPointSpec(localAccessPointSpec, myName);
            } catch (Exception e) {
                throw new ResourceException(e.getMessage());
            }
            String hostNames[] = lapSpec.getHostNames();
            String portNumbers[] = lapSpec.getPortNumbers();
            String attrNames[] = lapSpec.getAttributes();
            String values[] = lapSpec.getAttributeValues();
    
            n_addrs = hostNames.length;
            n_attrs = attrNames.length;

            String nwaddrs[] = new String[n_addrs];
            for (i=0; i<n_addrs; i++)
            {
                sb = new StringBuilder("//");
                sb.append(hostNames[i]);
                sb.append(":");
                sb.append(portNumbers[i]);
                nwaddrs[i] = sb.toString();
            }

            lapBean.setNetworkAddress(nwaddrs);

            for (i=0; i<n_attrs; i++)
            {
                String attr = attrNames[i];
                String value = values[i];
                // Only the domainId attribute is used, with case ignored, as both the access point
                // name and its id; without it lapId stays null, and both the lookup below and the
                // sessions' local access point name get null.
                if ("domainId".equalsIgnoreCase(attr))
                {
                    lapBean.setAccessPointName(value);
                    lapBean.setAccessPointId(value);
                    lapId = value;
                }
            }
            // Unlike the implicit branch, a failure to activate here propagates out of
            // createConfiguration.
            myConfig.activateLocalAccessPoint(lapBean, myName);
            lap = myConfig.getLocalAccessPointByName(lapId, myName);
            // Bit 0x400 is ORed into the feature value only when the access point can be found
            // again by lapId.
            if (lap != null)
                lap.setFeatures(features | 0x400);
        }
        else // lap is not defined explicitly
        {
            String fname = (String)null;
            // The id file path is the supervisor root directory, or the working directory when
            // there is none, followed by .lapid. and the connection factory name, or myName when
            // that name is empty. For example, root "/opt/ra" and name "TuxCF" give
            // "/opt/ra/.lapid.TuxCF" on a system that uses / as separator.
            String rootdir = sup.getRootDirectory();
            if (rootdir == null)
                sb = new StringBuilder(".lapid");
            else
            {
                sb = new StringBuilder(rootdir);
                sb.append(File.separator);
                sb.append(".lapid");
            }
            sb.append(".");
            if (connectionFactoryName == null || connectionFactoryName.length() == 0)
                sb.append(myName);
            else
                sb.append(connectionFactoryName);
            fname = sb.toString();
            File lapid = new File(fname);

            // Reusing the stored id keeps the local access point id the same across restarts while
            // the file name stays the same; when connectionFactoryName is empty, that name depends
            // on the construction serial.
            if (lapid.exists())
            {
                if (lapid.isFile() == false)
                {
                    // lapid file is not valid
                    objs = new Object[1];
                    objs[0] = myName;
                    TuxedoLogger.logFatal(_module_name, _method, "TJA_0305", objs);
                    throw new ResourceException(
                            "ERROR: Invalid LocalAccessPoint id file.(.lapid_"+myName+")");
                }

                // Any other size, including an empty file, is rejected before any read.
                if (lapid.length() != 24) // length of UUID string with Base64 encoding
                {
                    // invalid length of file
                    objs = new Object[1];
                    objs[0] = myName;
                    TuxedoLogger.logFatal(_module_name, _method, "TJA_0230", objs);
                    throw new ResourceException(
                        "Invalid LocalAccessPoint id file length.(.lapid_"+myName+")");
                }

                try
                {
                    FileInputStream fis = new FileInputStream(lapid);
                    try
                    {
                        // The bytes read are turned into the id using the platform default
                        // charset.
                        byte data[] = new byte[24];
                        fis.read(data);
                        lapId = new String(data);
                    }
                    finally
                    {
                        fis.close();
                    }
                }
                catch (IOException ioe)
                {
                    // I/O error occurred in reading file
                    objs = new Object[1];
                    objs[0] = myName;
                    TuxedoLogger.logFatal(_module_name, _method, "TJA_0231", (Object [])null);
                    throw new ResourceException(
                        "ERROR: Failed to read LocalAccessPoint id from file.(.lapid_"+myName+")");
                }

                lapBean.setAccessPointName(lapId);
                lapBean.setAccessPointId(lapId);
            }
            else
            {
                // file does not exist -> generate a uuid
                lapId = ConfigUtils.generateRandomUUIDBase64String();

                // The new random id is written out so that the next start reads it back from the
                // same file instead of generating another.
                try
                {
                    FileOutputStream fos = new FileOutputStream(lapid);
                    try
                    {
                        fos.write(lapId.getBytes());
                    }
                    finally
                    {
                        fos.close();
                    }
                }
                catch (IOException ioe)
                {
                    // failed to create file
                    TuxedoLogger.logFatal(_module_name, _method, "TJA_0232", (Object [])null);
                    throw new ResourceException(
                        "ERROR: Failed to write LocalAccessPoint id to file.(.lapid_"+myName+")");

                }

                lapBean.setAccessPointName(lapId);
                lapBean.setAccessPointId(lapId);
            }


            // A failed activation here is only logged, and configuration goes on with whatever
            // access point the lookup below finds.
            try 
            {
                // activate local access point
                myConfig.activateLocalAccessPoint(lapBean, myName);
                objs = new Object[2];
                objs[0] = myName;
                objs[1] = lapId;
                TuxedoLogger.logInfo(_module_name, _method, "TJA_0233", objs);
            }
            catch (ResourceException re)
            {
                objs = new Object[1];
                objs[0] = myName;
                TuxedoLogger.logInfo(_module_name, _method, "TJA_0306", objs);
            }

            lap = myConfig.getLocalAccessPointByName(lapId, myName);
            if (lap != null)
                lap.setFeatures(features | 0x400);
        }


        String name = myName;

        // Assigned before any remote access point is processed, because the session beans take
        // this profile name and createDefaultSessionProfile uses it.
        sb = new StringBuilder("_dflt_sp_");
        sb.append(mySerial);
        dfltSPName = sb.toString();

        // Each entry of the spec becomes one remote access point and one matching session bean at
        // the same index.
        if (remoteAccessPointSpec != null)
        {
            try {
                rapSpec = new RemoteAccessPointSpec(remoteAccessPointSpec, name);
            } catch (Exception e) {
                throw new ResourceException(e.getMessage());
            }
            n_rap = rapSpec.size();
            rapBeans = new DMRemoteAccessPointBean[n_rap];
            sessBeans = new DMSessionBean[n_rap];

            for (i=0; i<n_rap; i++)
            {
                String hostNames[] = rapSpec.getHostNames(i);
                String portNumbers[] = rapSpec.getPortNumbers(i);
                String attrNames[] = rapSpec.getAttributes(i);
                String values[] = rapSpec.getAttributeValues(i);

                int naddrs = hostNames.length;
                String nwaddrs[] = new String[naddrs];
                for (j=0; j<naddrs; j++)
                {
                    sb = new StringBuilder("//");
                    sb.append(hostNames[j]);
                    sb.append(":");
                    sb.append(portNumbers[j]);
                    nwaddrs[j] = sb.toString();
                }

                rapBeans[i] = new DMRemoteAccessPointBean();
                sessBeans[i] = new DMSessionBean();

                rapBeans[i].setNetworkAddress(nwaddrs);
                n_attrs = attrNames.length;
                for (j=0; j<n_attrs; j++)
                {
                    String attr = attrNames[j];
                    String value = values[j];
                    // Attribute names are matched ignoring case. domainId names the remote access
                    // point and sets the session's remote side and default profile; the four
                    // password attributes are stored encrypted; activation and deactivation times
                    // pass through as text; other attributes are ignored.
                    if ("domainId".equalsIgnoreCase(attr))
                    {
                        rapBeans[i].setAccessPointName(value);
                        rapBeans[i].setAccessPointId(value);
                        sessBeans[i].setRemoteAccessPointName(value);
                        sessBeans[i].setProfileName(dfltSPName);
                    }
                    else if ("lPasswd1".equalsIgnoreCase(attrNames[j]))
                    {
                        sessBeans[i].setLocalPasswordEncrypted_1(ConfigUtils.encryptString(value));
                    }
                    else if ("lPasswd2".equalsIgnoreCase(attrNames[j]))
                    {
                        sessBeans[i].setLocalPasswordEncrypted_2(ConfigUtils.encryptString(value));
                    }
                    else if ("rPasswd1".equalsIgnoreCase(attrNames[j]))
                    {
                        sessBeans[i].setRemotePasswordEncrypted_1(ConfigUtils.encryptString(value));
                    }
                    else if ("rPasswd2".equalsIgnoreCase(attrNames[j]))
                    {
                        sessBeans[i].setRemotePasswordEncrypted_2(ConfigUtils.encryptString(value));
                    }
                    else if ("activation1".equalsIgnoreCase(attrNames[j]))
                    {
                        sessBeans[i].setActivationTime_1(value);
                    }
                    else if ("activation2".equalsIgnoreCase(attrNames[j]))
                    {
                        sessBeans[i].setActivationTime_2(value);
                    }
                    else if ("deactivation1".equalsIgnoreCase(attrNames[j]))
                    {
                        sessBeans[i].setDeactivationTime_1(value);
                    }
                    else if ("deactivation2".equalsIgnoreCase(attrNames[j]))
                    {
                        sessBeans[i].setDeactivationTime_2(value);
                    }
                }

                // The rap* settings are shared, so every remote access point gets the same
                // anonymous-access and application key settings.
                rapBeans[i].setAllowAnonymous(rapAllowAnonymous);
                rapBeans[i].setDefaultAppKey(rapDefaultApplicationKey);
                rapBeans[i].setAppKeyClass(rapApplicationKeyClass);
                rapBeans[i].setAppKeyClassParam(rapApplicationKeyClassParam);
                myConfig.activateRemoteAccessPoint(rapBeans[i], myName);
            }

            // for each virtual domain, there is a default session
            // profile
            createDefaultSessionProfile(myName);

            // Sessions are activated only after the profile exists, since each one refers to
            // dfltSPName. A failure logs the local and remote ids and aborts, leaving the earlier
            // sessions active.
            for (i=0; i<n_rap; i++)
            {
                sessBeans[i].setLocalAccessPointName(lapId);
                // Index i names the session after the position of its remote access point; for
                // example the second one gets the suffix -0_1.
                sessBeans[i].setSessionName(generateSessionName(myName, 0, i));
                try {
                    myConfig.activateSession(sessBeans[i], myName);
                } catch (ResourceException re) {
                    objs = new Object[3];
                    objs[0] = lapId;
                    objs[1] = rapBeans[i].getAccessPointId();
                    objs[2] = myName;
                    TuxedoLogger.logFatal(_module_name, _method, "TJA_0243", objs);
                    throw new ResourceException(re);
                }
                objs = new Object[3];
                objs[0] = lapId; 
                objs[1] = rapBeans[i].getAccessPointId();
                objs[2] = myName;
                TuxedoLogger.logInfo(_module_name, _method, "TJA_0244", objs);
            }

            // Explicit imports replace the default wildcard import; with a null impResourceName
            // and sessions present, the wildcard import is created and a warning is logged.
            if (impResourceName != null) // create impSpec
            {
                createImport(myName); /* exception is propagated */
            }
            else
            {
                DMImportBean dflt_import = createDefaultImport(myName); /* dflt_import could be NULL */
                if (dflt_import != null)
                {
                    objs = new Object[1];
                    objs[0] = myName;
                    try
                    {
                        myConfig.activateImport(dflt_import, myName);
                        // warning --- a default import is created
                        TuxedoLogger.logWarning(_module_name, _method, "TJA_0308", objs);
                    }
                    catch (Exception e)
                    {
                        // ERROR -- Failed to activate default import.
                        TuxedoLogger.logWarning(_module_name, _method, "TJA_0248", (Object [])null);
                        throw new ResourceException(e.getMessage());
                    }
                }
            }

            // The password is copied onto every session that getAllSessions returns for this
            // factory.
            DMSession sess_a[] = myConfig.getAllSessions(myName);
            if (applicationPassword != null)
            {
                for (i=0; i<sess_a.length; i++)
                    sess_a[i].setApplicationPassword(applicationPassword);
            }

            // Reached only after every activation above has succeeded without throwing, so a
            // factory whose sessions failed to activate is not registered.
            sup.registerFactoryName(myName, this);

            /*
             * start a listener for the explicitly defined local access point
             */
            if (localAccessPointSpec != null)
            {
                // Only an explicit local access point gets a listener started here; the implicit
                // one identified by the id file does not.
                ConfigUtils.startListener(lap);
            }

            // The default profile was created with ON_STARTUP, so each session is started now. A
            // TPException is logged per session and the loop moves on, so one failed start neither
            // stops the others nor fails the configuration.
            DMSessionProfile pro = myConfig.getSessionProfileByName(dfltSPName, myName);
            if (pro != null && "ON_STARTUP".equalsIgnoreCase(pro.getConnectionPolicy()) == true)
            {
                if (sess_a != null && sess_a.length != 0)
                {
                    for (i=0; i<sess_a.length; i++)
                    {
                       try {
                           sess_a[i].startConnection();
                       } catch (TPException tpe) {
                           objs = new Object[2];
                           objs[0] = sess_a[i].getSessionName();
                           objs[1] = myName;
                           TuxedoLogger.logFatal(_module_name, _method,  "TJA_0115", objs);
                       }
                    }
                }
            }
            return;
        }

        // ERROR -- remoteAccessPointSpec is not defined. We can't have default remote access point
        objs = new Object[1];
        // Reached only when remoteAccessPointSpec is null; the local access point activated above
        // stays in the configuration.
        objs[0] = myName;
        TuxedoLogger.logFatal(_module_name, _method, "TJA_304", objs);
        throw new ResourceException("ERROR: remoteAccessPointSpec must be configured for factory " + myName);
    }
}
