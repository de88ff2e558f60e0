/*
 * Runs the single supervisor that starts, configures and stops the server side of the Tuxedo JCA
 * adapter. One of three adapter kinds registers at a time: a full adapter configured from a DM
 * configuration file, a client-side one configured from bean properties, or a factory-based one.
 * Registration starts the logging, routing, license, task, security and transaction services. It
 * then builds local and remote access points, sessions, a default session profile and a default
 * import, starts listeners, and connects ON_STARTUP sessions. Unregistering shuts these down and
 * resets the static state for the next registration. Static helpers issue global transaction ids,
 * check files and report the detected application server.
 */
package com.oracle.tuxedo.adapter;

import com.bea.core.jatmi.common.Utilities;
import com.bea.core.jatmi.common.ntrace;
import com.bea.core.jatmi.internal.ConfigHelper;
import com.bea.core.jatmi.internal.TCLicenseManager;
import com.bea.core.jatmi.internal.TCRouteManager;
import com.bea.core.jatmi.internal.TCSecurityManager;
import com.bea.core.jatmi.internal.TCTaskHelper;
import com.bea.core.jatmi.internal.TCTransactionHelper;
import com.oracle.tuxedo.adapter.config.AccessPointSpec;
import com.oracle.tuxedo.adapter.config.ConfigUtils;
import com.oracle.tuxedo.adapter.config.DMImportBean;
import com.oracle.tuxedo.adapter.config.DMLocalAccessPoint;
import com.oracle.tuxedo.adapter.config.DMLocalAccessPointBean;
import com.oracle.tuxedo.adapter.config.DMRemoteAccessPoint;
import com.oracle.tuxedo.adapter.config.DMRemoteAccessPointBean;
import com.oracle.tuxedo.adapter.config.DMResourcesBean;
import com.oracle.tuxedo.adapter.config.DMSession;
import com.oracle.tuxedo.adapter.config.DMSessionBean;
import com.oracle.tuxedo.adapter.config.DMSessionProfile;
import com.oracle.tuxedo.adapter.config.DMSessionProfileBean;
import com.oracle.tuxedo.adapter.net.SSLSocketUtils;
import com.oracle.tuxedo.adapter.spi.TuxedoFBCManagedConnectionFactory;
import com.oracle.tuxedo.adapter.tja.TJALicenseService;
import com.oracle.tuxedo.adapter.tja.TJALogService;
import com.oracle.tuxedo.adapter.tja.TJARouteService;
import com.oracle.tuxedo.adapter.tja.TJASecurityService;
import com.oracle.tuxedo.adapter.tja.TJAService;
import com.oracle.tuxedo.adapter.tja.TJATaskManager;
import com.oracle.tuxedo.adapter.tja.TJATransactionService;
import com.oracle.tuxedo.common.EncryptionService;
import com.oracle.tuxedo.common.TuxedoEncryptionServiceException;
import com.oracle.tuxedo.common.impl.TuxedoEncryptionServiceImpl;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.resource.ResourceException;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.resource.spi.UnavailableException;
import javax.resource.spi.XATerminator;
import javax.resource.spi.work.WorkManager;
import javax.xml.parsers.DocumentBuilderFactory;

import weblogic.wtc.jatmi.TPException;

/**
 *  It is singleton.
 *  It supervises the whole Tuxedo Adapter server side.
 */
public final class TuxedoAdapterSupervisor
{
	/**
	 * Results of getFileStatus; 0 means the path passed every requested check. The configuration
	 * and key file loaders map each code to its own fatal log message.
	 */
	public static final int FS_INVALID_NAME      = 1;
	public static final int FS_NOT_EXIST         = 2;
	public static final int FS_CANT_READ         = 3;
	public static final int FS_CANT_WRITE        = 4;
	public static final int FS_NOT_DIRECTORY     = 5;
	public static final int FS_NOT_FILE          = 6;

	/**
	 * Application server kinds stored in as_env; the constructor picks one from JVM vendor, system
	 * properties or the XML parser class, and getRootDirectory acts only for AS_WEBLOGIC.
	 */
	public static final int AS_WEBLOGIC = 0;
	public static final int AS_WEBSPHERE = 1;
	public static final int AS_JBOSS = 2;
	public static final int AS_OTHER = 3;
	public static final int AS_IAS = 4;
	public static final int AS_GLASSFISH = 5;

	/**
	 * Name space value that createLocalAccessPoint and createRemoteAccessPoints treat as global,
	 * selecting the single-namespace log messages and the plain .lapid file.
	 */
	public static final String TJA_NS_GLOBAL = "_dflt_global_ns_";

	/**
	 * Set by the constructor itself under the write lock, so getInstance only needs to call new.
	 */
	private static TuxedoAdapterSupervisor singleton = null;

	/**
	 * Guards creation of the singleton and the one-time capture of bootstrap context objects; the
	 * write lock is reentrant, which lets getInstance hold it while the constructor takes it
	 * again.
	 */
	private static ReentrantReadWriteLock myLock = new ReentrantReadWriteLock();

	/**
	 * Logged with rar_version and build_date in the startup information message at registration.
	 */
	private static String release_name = "11gR1(11.1.1.2.1)";

	private static String rar_version = "1.1.0.0";

	private static String build_date = "October 29 2010";

	private static int recvReconnectNoDelay = -1;  /* -1: undefined
							 * 0: false
							 * 1: true
						 	 */
  
	private static Lock readLock  = myLock.readLock();

	/**
	 * Taken in getInstance, the constructor and processBootstrapContext; never held across
	 * registration.
	 */
	private static Lock writeLock = myLock.writeLock();

	/**
	 * Supplied by the first bootstrap context that can create one; getTimerService hands it out
	 * statically.
	 */
	private Timer myTimer = null;

	/**
	 * Captured once from the bootstrap context and cleared at unregistration; callers get it
	 * through getWorkManager.
	 */
	private WorkManager myWM = null;

	private XATerminator myXATerminator = null;

	private int traceLevel = 0;

	/**
	 * Defaults to true; registration changes it only when the adapter gives Yes/true or No/false,
	 * and rejects any other value.
	 */
	private boolean xaAffinity = true;

	/**
	 * Path or resource name of the DM configuration file, set by getConfigFromDMConfig and passed
	 * to the configuration manager's start; stays null on the client side.
	 */
	private String bdmconfig = null;

	private String keyFile = null;

	private ConnectionManager asConManager = null;

	private ManagedConnectionFactory mcf = null;

	/**
	 * At most one of myRA, myCSRA and myFRA is non-null while an adapter is registered;
	 * rejectDuplicate enforces this and the getters check them in this order.
	 */
	private TuxedoResourceAdapter myRA = null;

	private TuxedoClientSideResourceAdapter myCSRA	= null;

	private TuxedoFBCResourceAdapter myFRA = null;

	/**
	 * Built from the key file by initEncryptionService; remains null when no key file is given or
	 * the service cannot be created.
	 */
	private EncryptionService myES = null;

	private ConfigurationManager myConfig = null;

	private ServiceManager svcmgr = null;

	private CommunicationMgr cmgr = null;

	private TimerEventManager myTEManager;

	private TJAService myService = null;

	private TJALogService myLogger = null;

	private TJALicenseService myls = null;

	private TJATransactionService myts = null;

	private TJATaskManager myTaskMgr = null;

	private TJASecurityService mysec = null;

	private TJARouteService myrouter = null;

	private TCTaskHelper myTaskHelper = null;

	public static final int GTRID_DEFAULT_TIMEOUT = 300;

	/**
	 * Template for every global transaction id: 32 bytes holding the start time, a fixed seed and
	 * the transaction timeout, with the counter written per id by getNewGtrid.
	 */
	private static byte[] gtrid_base;

	/**
	 * Written into each new gtrid at byte offset 8, then advanced; wraps to 0 after
	 * Integer.MAX_VALUE.
	 */
	private static int gtrid_counter = 0;

	/* default 5 minutes */
	private static int tran_timeout = GTRID_DEFAULT_TIMEOUT;

	private static String _module_name = "TuxedoAdapterSupervisor";

	/**
	 * Names of the factories registered through registerFactoryName, in registration order;
	 * cleared with factoryList at unregistration of a factory-based adapter.
	 */
	private ArrayList<String> factoryNameList = new ArrayList<String>();

	/**
	 * Maps factory name to its connection factory so getThrowFailureException can apply a
	 * per-factory setting before the adapter-wide one.
	 */
	private HashMap<String, TuxedoFBCManagedConnectionFactory> factoryList = new HashMap<String, TuxedoFBCManagedConnectionFactory>();

	/**
	 * Shared by all callers of registerContext and unregisterContext; not cleared by
	 * unregistration.
	 */
	private static ArrayList<TDomainContext> ctxList = new ArrayList<TDomainContext>();

	private boolean isTraceEnabled = false;

	/* default: not Weblogic */
	private static int as_env = AS_OTHER;

	/* default import rule created */
	private static boolean dfltImport = false;

	/**
	 * True for client-side and factory-based adapters; it switches registration from the DM
	 * configuration file to bean properties and lets the spec decide the local access point name.
	 */
	private static boolean clientSide = false;

	/**
	 * True only for the factory-based adapter; registration then stops after the transaction
	 * service and builds no access points, sessions or imports itself.
	 */
	private static boolean factoryBased = false;

	/* Converter property set */
	private String _fieldTable16Classes = null;
	/**
	 * Copied from the adapter bean by getConfigFromBean; if any of these seven is set they all go
	 * into one resources bean.
	 */
	private String _fieldTable32Classes = null;
	private String _viewFile16Classes = null;
	private String _viewFile32Classes = null;
	private String _tpusrFile = null;
	private String _remoteMBEncoding = null;
	private String _mBEncodingMapFile = null;

	/* Local access point spec property set */
	private String _localAccessPointSpec = null;

	/* SSL Adapter property set */
	private String	_identityKeyStore = null;
	private String	_privateKeyAlias = null;
	/**
	 * The local access point gets SSL settings only when the identity key store, private key alias
	 * and trusted key store are all present.
	 */
	private String	_trustedKeyStore = null;

	/* Remote access point profile property set */
	private String  _remoteAccessPointSpec = null;
	/**
	 * Applied to every remote access point parsed from _remoteAccessPointSpec.
	 */
	private Boolean _rapAllowAnonymous = null;
	private Integer _rapDefaultApplicationKey = null;
	private String  _rapApplicationKeyClass = null;
	private String  _rapApplicationKeyClassParam = null;

	/* Single session profile property set */
	private Integer _spBlockTime = null;
	/**
	 * Null means the property was not given and createDefaultSessionProfile uses its built-in
	 * default for that setting.
	 */
	private Boolean _spInteroperate = null;
	private String  _spCredentialPolicy = null;
	private Long    _spRetryInterval = null;
	private Long    _spMaxRetries = null;
	private Integer _spCompressionLimit = null;
	private String _spMinEncryptBits = null;
	private String _spMaxEncryptBits = null;
	private Long    _spKeepAlive = null;
	private Long    _spKeepAliveWait = null;
	/**
	 * Comma-separated import names that createImportFromProperty turns into imports across all
	 * sessions, used only when default sessions are created.
	 */
	private String _impResourceName = null;

	/* class name of the registered resource adapter */
	private String raClassName = null;

	/* adapter features */
	private static int features;

	/**
	 * Base name of the file that keeps a generated local access point id across restarts; a name
	 * space other than the global one appends ".name_space" to it.
	 */
	public static final String _lapid_file = ".lapid";

	/**
	 * Profile name given to the default session profile and referenced by every default session,
	 * so the profile must be activated before the sessions.
	 */
	public static final String _dflt_sp = "__default_session_profile__";

	/**
	 * Set from the adapter at each registration; when true the default import carries autotran
	 * with tran_timeout as its transaction time.
	 */
	public static boolean _g_autotran = false;
	/**
	 *  The method to get the singleton instance of the TuxedoAdapterSupervisor for later use.
	 */
	public static TuxedoAdapterSupervisor getInstance()
	{
		// Checks under the read lock first so the common path never takes the write lock; the
		// second null test under the write lock stops two racing threads from both constructing.
		readLock.lock();

		if ( singleton == null )
		{
			readLock.unlock();

			try
			{
				writeLock.lock();

				// The constructor stores itself in singleton, so the new object need not be
				// assigned here; any TPException is caught below and the current singleton is
				// returned.
				if ( singleton == null ) new TuxedoAdapterSupervisor();

				writeLock.unlock();
			}
			catch ( TPException tpe ) {}
		}
		else
		{
			readLock.unlock();
		}

		// Read after the locks are released; once set, singleton is not cleared by unregistration.
		return singleton;
	}

	/**
	 *  The singleton constructor.
	 *  It can be called only once.
	 *  The first time the application server creates TuxedoAdapterSupervisor instance, it will call this constructor
	 *  to create the instance.
	 *  It can be called from multiple threads concurrently, for the first time, it acquires a lock first and hold it until leaving the
	 *  method to make sure there is only one instance to be ever created.
	 *  @exception TPException - This will be thrown if there is already an existing singleton instance.
	 */
	public TuxedoAdapterSupervisor()
		throws TPException
	{
		// The constructor detects the application server, then claims the singleton slot and
		// builds the gtrid template; a second construction finds singleton set and throws before
		// touching it.
		String cname = null;

		// An IBM JVM is taken as WebSphere; otherwise the weblogic.home property marks WebLogic,
		// and failing both the default parser class decides between IAS and GlassFish, leaving
		// AS_OTHER if neither matches.
		if ( System.getProperty("java.vm.vendor").toLowerCase().indexOf("ibm") != -1 )
		{
			as_env = AS_WEBSPHERE;
		}
		else if ( System.getProperty("weblogic.home") != null )
		{
			as_env = AS_WEBLOGIC;
		}
		else
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			cname = dbf.getClass().toString();

			if ( "class oracle.xml.jaxp.JXDocumentBuilderFactory".equals(cname) )
			{
				as_env = AS_IAS;
			}
			else if ( "class com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl".equals(cname) )
			{
				as_env = AS_GLASSFISH;
			}
		}

		// Feature bits stamped onto each local access point by createLocalAccessPoint and reported
		// by getAdapterFeatures.
		features = 159;

		// Reentrant, so a constructor run from getInstance, which already holds the write lock,
		// can take it again.
		writeLock.lock();
		try
		{
			if ( singleton != null )
			{
				throw new TPException(TPException.TPESYSTEM, "The can be only one instance of Tuxedo Adapter Supervisor!");
			}

			singleton = this;

			/* get autotran timeout */
			String property = System.getProperty ( "com.oracle.tuxedo.adapter.AppManagedLocalTxTimeout" );
			// The property overrides the 300 second default; a value that is not a number falls
			// back to 300, so "abc" gives 300 and "120" gives 120.
			if ( property != null )
			{
				try
				{
					tran_timeout = Integer.parseInt(property);
				}
				catch (NumberFormatException nfe)
				{
					tran_timeout = GTRID_DEFAULT_TIMEOUT;
				}
			}

			// Zero or negative timeouts are also replaced, so "-5" ends as 300.
			if ( tran_timeout <= 0 )
				tran_timeout = GTRID_DEFAULT_TIMEOUT;

			// The gtrid template starts all zero and gets the low 32 bits of the current time at
			// offset 4, the value 40 at offset 16 and the timeout at offset 28; offset 8 is left
			// for the per-id counter.
			long ct = System.currentTimeMillis();

			gtrid_base = new byte[32];
			int ctInt = (int) ct;
			int defaultSeed = 40;
			int timeoutValue = tran_timeout;

			for (int i = 0; i < gtrid_base.length; i++)
			{
				gtrid_base[i] = 0;
			}

			Utilities.baWriteInt(ctInt, gtrid_base, 4);
			Utilities.baWriteInt(defaultSeed, gtrid_base, 16);

			// Registration rewrites this same slot when the adapter supplies its own local
			// transaction timeout.
			Utilities.baWriteInt(timeoutValue, gtrid_base, 28);
		}
		finally
		{
			writeLock.unlock();
		}
	}

	public void setClientSideOnly()
	{
		// Marks the supervisor as client side without registering an adapter; unregistration
		// resets the flag to false.
		clientSide = true;
	}

	/**
	 *  Method to set the bootstrap context.
	 *  It can be called from multiple threads, all the bootstrap context information will be the same, but it will be called several times.
	 */
	public void processBootstrapContext(BootstrapContext bc)
	{
		// Each field is filled from the first context that provides it and kept afterwards; a
		// failed createTimer leaves myTimer null, so a later call can try again.
		if ( bc != null )
		{
			writeLock.lock();

			if ( myWM == null ) myWM = bc.getWorkManager();

			if ( myTimer == null )
			{
				try
				{
					myTimer = bc.createTimer();
				}
				catch ( UnavailableException ue ) {}
			}

			if ( myXATerminator == null ) myXATerminator = bc.getXATerminator();

			writeLock.unlock();
		}
	}

	/**
	 *  Method to register the resource adapter.
	 */
	public void registerResourceAdapter(TuxedoResourceAdapter ra)
		throws ResourceAdapterInternalException
	{
		// On failure the matching unregister call runs, so services that had started are shut down
		// and the adapter field is cleared before the exception reaches the caller.
		final String _method_name = "registerResourceAdapter";

		// An adapter of another kind, or a different adapter of this kind, is rejected before the
		// field is set, so the running adapter is left alone. On failure the
		// unregister call tears down everything started so far and clears the field again.
		rejectDuplicate(ra);

		myRA = ra;

		// Reported by getResourceAdapterClassName; the three register methods each set their own
		// name.
		raClassName = "TuxedoResourceAdapter";

		try
		{
			_registerResourceAdapter(myRA, _method_name);
		}
		catch ( ResourceAdapterInternalException raie )
		{
			unregisterResourceAdapter(myRA);

			throw raie;
		}
	}

	public void registerClientSideResourceAdapter(TuxedoClientSideResourceAdapter ra)
		throws ResourceAdapterInternalException
	{
		final String _method_name = "registerClientSideResourceAdapter";

		// Same checks as registerResourceAdapter; setting clientSide before
		// _registerResourceAdapter makes it skip the DM configuration file and read bean
		// properties instead.
		rejectDuplicate(ra);

		myCSRA =	ra;

		clientSide = true;

		raClassName = "TuxedoClientSideResourceAdapter";

		try
		{
			_registerResourceAdapter(myCSRA, _method_name);
		}
		catch ( ResourceAdapterInternalException raie )
		{
			unregisterClientSideResourceAdapter(myCSRA);

			throw raie;
		}
	}

	public void registerFBCResourceAdapter(TuxedoFBCResourceAdapter ra)
		throws ResourceAdapterInternalException
	{
		final String _method_name = "registerFBCResourceAdapter";
		rejectDuplicate(ra);
		myFRA = ra;
		clientSide = true;
		// Setting both flags sends registration through getConfigFromBean with the factory-based
		// branch and makes it stop before creating access points.
		factoryBased = true;
		raClassName = "TuxedoFBCResourceAdapter";

		try {
			_registerResourceAdapter(myFRA, _method_name);
		} catch ( ResourceAdapterInternalException raie ) {
			unregisterFBCResourceAdapter(myFRA);
			throw raie;
		}
	}

	private void rejectDuplicate(TuxedoResourceAdapterIntf ra)
		throws ResourceAdapterInternalException
	{
		// Nothing is checked when no adapter is held. Otherwise the same object may register
		// again, but a different adapter of the same kind or any adapter of another kind is
		// refused; for example, with myRA set, passing myRA passes and passing a
		// TuxedoClientSideResourceAdapter throws.
		if ( (myRA != null || myCSRA != null || myFRA != null) )
		{
			boolean duplicate = false;

			if ( ra instanceof TuxedoResourceAdapter )
			{
				if ( (myRA != null && ra != myRA) || myCSRA != null || myFRA != null) duplicate = true;
			}
			else if ( ra instanceof TuxedoClientSideResourceAdapter )
			{
				if ( (myCSRA != null && ra != myCSRA) || myRA != null || myFRA != null) duplicate = true;
			}
			else if ( ra instanceof TuxedoFBCResourceAdapter)
			{
				if ( (myFRA != null && ra != myFRA) || myRA != null || myCSRA != null) duplicate = true;
			}

			if ( duplicate ) throw new ResourceAdapterInternalException("There can be only one Tuxedo JCA Adapter and it already started, reject the new Tuxedo JCA Adapter request.");
		}
	}

	/**
	 *     Method to register a resource adapter.
	 *     It creates the components for the configured local and remote access points,
	 *     starts the listeners and connects the ON_STARTUP sessions.
	 */
	private void _registerResourceAdapter(TuxedoResourceAdapterIntf ra, String _method_name)
		throws ResourceAdapterInternalException
	{
		// Order matters here: logging comes first so later steps can trace, configuration is
		// loaded before the configuration manager starts, and the default session profile exists
		// before default sessions refer to it. A factory-based adapter returns once the
		// transaction service is up; the other kinds go on to access points, sessions, imports,
		// listeners and ON_STARTUP connections.
		String value = null;
		int	timeout, skip=0;
		DMLocalAccessPoint[] lap_a = null;

		DMSession[] sess_a = null;

		Object[] objs = null;

		/*
		 * Hook up Tuxedo Logging
		 */

		if (ra != null)
		{
			/* try to get application managed local transaction timeout */
			Integer pTimeout = ra.getAppManagedLocalTxTimeout();
			// -1 means the adapter sets no timeout; any other value replaces tran_timeout and is
			// also written into the gtrid template at offset 28 so new ids carry it.
			if (((timeout = pTimeout.intValue()) != -1))
			{
				tran_timeout = timeout;
				if (gtrid_base != null)
					Utilities.baWriteInt(tran_timeout, gtrid_base, 28);
			}

			// A new log service is created per registration and installed as the trace sink before
			// anything else logs.
			myLogger = new TJALogService();

			ntrace.init(myLogger);

			objs = new Object[3];
			objs[0] = release_name;
			objs[1] = rar_version;
			objs[2] = build_date;

			/* trace some information */
			TuxedoLogger.logInfo(_module_name, _method_name, "TJA_0220", objs);

			// A trace level that is not a number aborts registration with the parse error as its
			// cause.
			value = ra.getTraceLevel();
			if ( value != null )
			{
				try
				{
					traceLevel = Integer.parseInt(value);

					myLogger.setTraceLevel(traceLevel);
				}
				catch (NumberFormatException nfe)
				{
					throw new ResourceAdapterInternalException(nfe);
				}
			}

			/*
			 * per-RA basis g_autotran setting
			 */
			_g_autotran = ra.getAutoTran();
			// The timeout is logged only when global autotran is on.
			if (_g_autotran)
			{
				objs = new Object[1];
				objs[0] = new Integer(tran_timeout);
				TuxedoLogger.logInfo(_module_name, _method_name, "TJA_0204", objs);
			}
			/* check trace level for configuration tracing */
			isTraceEnabled = ( ntrace.isTraceEnabled(16) );
	
			// Trace level 16 controls all configuration tracing in this class; the flag is
			// recomputed at each registration.
			if ( isTraceEnabled )
			{
				TuxedoLogger.logTrace(_module_name, _method_name, "> ()");
				TuxedoLogger.logTrace(_module_name, _method_name, "create log service");
			}
	
			// A TPException from any step here ends this block early, and registration continues
			// with the services that did start.
			try
			{
				myService = TJAService.getInstance();
	
				if ( isTraceEnabled )
					TuxedoLogger.logDebug(_module_name, _method_name, "before startTJA");
	
				myService.startTJAService();
	
				if ( isTraceEnabled )
					TuxedoLogger.logDebug(_module_name, _method_name, "before ConfigHelper.initialize()");
	
				ConfigHelper.initialize(myService);
	
				if ( isTraceEnabled )
					TuxedoLogger.logDebug(_module_name, _method_name, "before new TJARouteService");
				myrouter = new TJARouteService();
	
				if ( isTraceEnabled )
					TuxedoLogger.logDebug(_module_name, _method_name, "before TCRouteManager.initialize");
	
				// The router is installed with the argument 2 as given; its meaning lies in
				// TCRouteManager.
				TCRouteManager.initialize2(myrouter, 2);
	
				if ( isTraceEnabled )
					TuxedoLogger.logDebug(_module_name, _method_name, "before new license service");
	
				myls = new TJALicenseService();
	
				if ( isTraceEnabled )
					TuxedoLogger.logDebug(_module_name, _method_name, "before TCLicenseManager.initialzie()");
	
				TCLicenseManager.initialize(myls);
	
				if ( isTraceEnabled )
					TuxedoLogger.logDebug(_module_name, _method_name, "before new task helper service");
	
				myTaskHelper = new TCTaskHelper();
				myTaskMgr = new TJATaskManager();
	
				if ( isTraceEnabled )
					TuxedoLogger.logDebug(_module_name, _method_name, "before TCTaskHelper.initialize");
	
				TCTaskHelper.initialize(myTaskMgr);
	
				if ( isTraceEnabled )
					TuxedoLogger.logDebug(_module_name, _method_name, "before new security service");
	
				mysec = new TJASecurityService();
	
				TCSecurityManager.initialize(mysec);
			}
			catch ( TPException tpe )
			{
				skip = 1;
			}
	
			// Accepts Yes/No and true/false in any case; any other text is fatal for registration.
			value = ra.getXaAffinity();
	
			if ( value != null )
			{
				if ( value.equalsIgnoreCase("Yes") || value.equalsIgnoreCase("true") )
					xaAffinity = true;
				else if( value.equalsIgnoreCase("No") || value.equalsIgnoreCase("false") )
					xaAffinity = false;
				else
				{
					objs = new Object[1];
	
					objs[0] = value;
	
					TuxedoLogger.logFatal(_module_name, _method_name, "TJA_0116", objs);
	
					if ( isTraceEnabled )
						TuxedoLogger.logTrace(_module_name, _method_name, "<* return(20) ResourceAdapterInternalException");
	
					throw new ResourceAdapterInternalException("Invalid xaAffinity property value. ("+value+")");
				}
			}
	
			// Only a full server-side adapter reads the DM configuration file, which also sets
			// bdmconfig and the encryption service.
			if ( !clientSide )
				getConfigFromDMConfig();

			SSLSocketUtils.setSSLDebug(false);
	
			// Both managers must exist before getConfigFromBean, because it activates resources
			// and remote access points through myConfig.
			svcmgr = ServiceManager.getInstance(true);
	
			myConfig = ConfigurationManager.getInstance();
	
			// A factory-based adapter takes its key file from the FBC adapter here, since it never
			// reaches getConfigFromDMConfig.
			if ( clientSide )
			{
				getConfigFromBean();

				if (factoryBased)
					initEncryptionService(myFRA.getKeyFileName());

			}
	
			// Built before myConfig.start so the profile can be referenced by sessions from the
			// configuration and by default sessions.
			createDefaultSessionProfile();
	
			// bdmconfig is null on the client side, so the start relies on the bean-driven
			// configuration already activated.
			myConfig.start(bdmconfig, factoryBased);
	
			cmgr = CommunicationMgr.getInstance();
	
			// A daemon thread, so it does not keep the JVM alive; unregistration shuts it down.
			myTEManager = new TimerEventManager();
	
			myTEManager.setDaemon(true);
	
			myTEManager.start();
	
			try
			{
				// Failure here is fatal for registration, unlike the service failures caught
				// above.
				myts = new TJATransactionService();
	
				TCTransactionHelper.initialize(myts);
			}
			catch	( TPException tpe )
			{
				TuxedoLogger.logFatal(_module_name, _method_name, "TJA_0113", null);
	
				if ( isTraceEnabled )
					TuxedoLogger.logTrace(_module_name, _method_name, "<* return(140) ResourceAdapterInternalException");
	
				throw new ResourceAdapterInternalException("Failed to start transaction service.");
			}
	
			// Factory-based configuration builds its access points and sessions elsewhere through
			// the public create methods with a name space.
			if ( factoryBased )
			{
				if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method_name, "< return(145) adapter registered successfully");
				return;
			}

			// No remote access points is only a warning; default sessions later find none to pair
			// with.
			DMRemoteAccessPoint[] raps = myConfig.getAllRemoteAccessPoints();
	
			if ( raps == null || raps.length == 0 )
			{
				TuxedoLogger.logWarning(_module_name, _method_name, "TJA_0197", null);
			}
	
			// Configured local access points get listeners now; with none, one is generated from
			// the spec or the .lapid file.
			lap_a = myConfig.getAllLocalAccessPoints();
	
			if ( lap_a != null && lap_a.length > 0 )
			{
				startListeners();
			}
			else
			{
	
				// On the server side the generated access point gets no listener here; on the
				// client side it does if it now appears in the configuration.
				try
				{
					createLocalAccessPoint();
	
					if ( clientSide )
					{
						lap_a = myConfig.getAllLocalAccessPoints();
	
						if ( lap_a != null && lap_a.length > 0 ) startListeners();
					}
				}
				catch ( ResourceException re )
				{
					throw new ResourceAdapterInternalException(re);
				}
			}
	
			// Default sessions are made only when the configuration has no sessions at all, and
			// the property-driven imports only in that case too.
			sess_a = myConfig.getAllSessions();
	
			if ( sess_a == null || sess_a.length == 0 )
			{
				createDefaultSessions();

				// an access point listens only once it has sessions: the default ones exist from here
				startListeners();
	
				if ( clientSide && _impResourceName != null )
				{
					createImportFromProperty();
				}
			}
	
			/* decide if create a default import */
	
			if ( !myConfig.isImportConfigured() )
			{
				// Runs only when no import exists, whether from configuration or from
				// impResourceName, so explicit imports are never joined by the catch-all one.
				DMImportBean dflt_import = null;
	
				if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method_name, "create default import");
	
				dflt_import = createDefaultImport();
	
				// Null when there are no sessions; failing to activate the default import is
				// logged as a warning and registration goes on.
				if (dflt_import != null)
				{
					try
					{
						myConfig.activateImport(dflt_import, null);
	
						dfltImport = true;
	
						TuxedoLogger.logWarning(_module_name, _method_name, "TJA_0158", null);
					}
					catch ( Exception e )
					{
						TuxedoLogger.logWarning(_module_name, _method_name, "TJA_0157", null);
					}
				}
			}
	
			// Last step, after listeners, sessions and imports are all in place.
			startConnecting();
	
			if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method_name, "< return(150)");

			return;
		}

		if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method_name, "< return(160) adapter registered successfully");
	}

	/**
	 * Starts a listener for each local access point that has a listening address; the first
	 * failure stops the loop and the index i names the failing access point in the log and
	 * exception.
	 */
	private void startListeners()
		throws ResourceAdapterInternalException
	{
		final String _method = "startListeners";

		int i = 0;

		DMLocalAccessPoint[] lap_a = myConfig.getAllLocalAccessPoints();

		if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method, "> ()");

		try
		{
			for ( i = 0; i < lap_a.length; i++ )
			{
				if ( lap_a[i].hasListeningAddress() ) lap_a[i].startListener();
			}
		}
		catch (TPException tpe)
		{
			// i still holds the index of the access point whose startListener threw.
			Object[] objs = new Object[1];
			objs[0] = lap_a[i].getAccessPointName();

			TuxedoLogger.logFatal(_module_name, _method, "TJA_0114", objs);

			if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method, "<* return(10) ResourceAdapterInternalException");

			throw new ResourceAdapterInternalException("Failed to start listener for Local Access Point "+lap_a[i].getAccessPointName());
		}

		if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method, "< (20) return");
	}

	/**
	 * Connects each session whose profile has the ON_STARTUP policy; sessions with other policies
	 * or no profile are left unconnected. The first failure aborts registration.
	 */
	private void startConnecting()
		throws ResourceAdapterInternalException
	{
		final String _method = "startConnecting";

		DMSession[] sess_a = myConfig.getAllSessions();

		int i = 0;

		DMSessionProfile pro = null;

		Object[] objs = null;

		if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method, "> ()");

		if ( sess_a == null )
		{
			if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method, "< return(10)");
			return;
		}

		try
		{
			for ( i = 0; i < sess_a.length; i++ )
			{
				pro = sess_a[i].getSessionProfile();

				// The policy is matched without regard to case.
				if ( pro != null && "ON_STARTUP".equalsIgnoreCase(pro.getConnectionPolicy()) )
				{
					sess_a[i].startConnection();
				}
			}
		}
		catch (TPException tpe)
		{
			objs = new Object[1];
			objs[0] = sess_a[i].getSessionName();

			TuxedoLogger.logFatal(_module_name, _method, "TJA_0115", objs);

			if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method, "<* return(20) ResourceAdapterInternalException");

			throw new ResourceAdapterInternalException("Failed to connect for session"+sess_a[i].getSessionName()+" for ON_STARTUP connection policy!");
		}

		if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method, "< return(30)");
	}

	/**
	 *     Method which will terminate a resource adapter instance.
	 *     When called, it will shut down the resource adapter and all related components.
	 * @param ra - the TuxedoResourceAdapter to be terminated.
	 */
	public void unregisterResourceAdapter(TuxedoResourceAdapter ra)
	{
		// Delegates to the shared teardown, which releases whichever adapter and services are
		// currently held.
		final String _method = "unregisterResourceAdapter";

		if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method, "> ()");

		_unregisterResourceAdapter();

		if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method, "< () return");
	}

	public void unregisterClientSideResourceAdapter(TuxedoClientSideResourceAdapter ra)
	{
		final String _method = "unregisterClientSideResourceAdapter";

		if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method, "> ()");

		_unregisterResourceAdapter();

		if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method, "< () return");
	}

	public void unregisterFBCResourceAdapter(TuxedoFBCResourceAdapter ra)
	{
		final String _method = "unregisterFBCResourceAdapter";

		if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method, "> ()");

		_unregisterResourceAdapter();

		if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method, "< () return");
	}

	/**
	 * Shuts components down roughly in reverse of startup: timer events and communication first,
	 * then services, configuration, transaction, task, license, TJA service, router and security.
	 * Each is nulled after shutdown, so a second call, or a call after a partial registration,
	 * skips what was never started.
	 */
	private void _unregisterResourceAdapter()
	{
		final String _method = "_unregisterResourceAdapter";

		if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method, "> ()");

		if ( isTraceEnabled ) TuxedoLogger.logDebug(_module_name, _method, "TE shutdown ...");

		if ( myTEManager != null )
		{
			myTEManager.shutdown();

			myTEManager = null;
		}

		if ( isTraceEnabled )
		{
			TuxedoLogger.logDebug(_module_name, _method, "TE shutdown completed");

			TuxedoLogger.logDebug(_module_name, _method, "CM shutdown ...");
		}

		if ( cmgr != null )
		{
			cmgr.shutdown();

			cmgr = null;
		}

		if ( isTraceEnabled )
		{
			TuxedoLogger.logDebug(_module_name, _method, "CM shutdown completed");

			TuxedoLogger.logDebug(_module_name, _method, "SVC shutdown ...");
		}

		if ( svcmgr != null )
		{
			svcmgr.shutdown();

			svcmgr = null;
		}

		if ( isTraceEnabled )
		{
			TuxedoLogger.logDebug(_module_name, _method, "SVC shutdown completed");

			TuxedoLogger.logDebug(_module_name, _method, "CONFIG shutdown ...");
		}

		if ( myConfig != null )
		{
			myConfig.shutdown();

			myConfig = null;
		}

		if ( isTraceEnabled )
		{
			TuxedoLogger.logDebug(_module_name, _method, "CONFIG shutdown completed");

			TuxedoLogger.logDebug(_module_name, _method, "TS shutdown ...");
		}

		if ( myts != null )
		{
			myts.shutdown(0);

			myts = null;
		}

		if ( isTraceEnabled )
		{
			TuxedoLogger.logDebug(_module_name, _method, "TS shutdown completed");

			TuxedoLogger.logDebug(_module_name, _method, "TASK shutdown ...");
		}

		if ( myTaskHelper != null )
		{
			myTaskHelper.shutdown(0);

			myTaskHelper = null;
		}

		if ( isTraceEnabled )
		{
			TuxedoLogger.logDebug(_module_name, _method, "TASK shutdown completed");

			TuxedoLogger.logDebug(_module_name, _method, "LS shutdown ...");
		}

		if ( myls != null )
		{
			myls.shutdown(0);

			myls = null;
		}

		if ( isTraceEnabled )
		{
			TuxedoLogger.logDebug(_module_name, _method, "LS shutdown completed");

			TuxedoLogger.logDebug(_module_name, _method, "SERVICE shutdown ...");
		}

		if ( myService != null )
		{
			myService.shutdown();

			myService = null;
		}

		if ( isTraceEnabled )
		{
			TuxedoLogger.logDebug(_module_name, _method, "SERVICE shutdown completed");

			TuxedoLogger.logDebug(_module_name, _method, "RT shutdown ...");
		}

		if ( myrouter != null )
		{
			myrouter.shutdown(0);

			myrouter = null;
		}

		if ( isTraceEnabled )
		{
			TuxedoLogger.logDebug(_module_name, _method, "RT shutdown completed");

			TuxedoLogger.logDebug(_module_name, _method, "SEC shutdown ...");
		}

		if ( mysec != null )
		{
			mysec.shutdown(0);

			mysec = null;
		}

		if ( isTraceEnabled ) TuxedoLogger.logDebug(_module_name, _method, "SEC shutdown completed");

		// Clearing the adapter fields lets rejectDuplicate accept any adapter kind at the next
		// registration.
		myTaskMgr = null;

		myLogger = null;

		myRA = null;

		myCSRA = null;

		myFRA = null;

		myES = null;

		myTimer = null;

		myWM = null;

		myXATerminator = null;

		// Factory names are dropped only for a factory-based adapter, since only that kind fills
		// them.
		if ( factoryBased )
		{
			if (factoryNameList != null)
				factoryNameList.clear();
			if (factoryList != null)
				factoryList.clear();
		}

		// Static flags and the timeout return to their constructor defaults; the singleton object
		// itself, its gtrid template and the context list stay.
		clientSide = false;

		factoryBased = false;

		dfltImport = false;

		bdmconfig = null;

		tran_timeout = GTRID_DEFAULT_TIMEOUT;

		if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method, "< return(10)");
	}

	/**
	 *  Getting the encryption service during configuration processing from the <TuxedoAdapterSupervisor>
	 *  @return The <EncryptionService> instance this <TuxedoAdapterSupervisor> holds
	 */
	public EncryptionService getEncryptionService()
	{
		return myES;
	}

	/**
	 *  Getting the resource adapter from the <TuxedoAdapterSupervisor>
	 *  @return The <TuxedoResourceAdapter> instance this <TuxedoAdapterSupervisor> holds
	 */
	public TuxedoResourceAdapterIntf getResourceAdapter()
	{
		// Returns the first non-null adapter in the order server side, client side, factory based;
		// null when none is registered.
		if (myRA != null)
			return myRA;

		if (myCSRA != null)
			return myCSRA;

		if (myFRA != null)
			return myFRA;

		return null;
	}

	public String getResourceAdapterClassName()
	{	
		return raClassName;
	}

	/**
	 *  Getting the the WorkManager for asynchronous call processing
	 */
	public WorkManager getWorkManager()
	{
		return myWM;
	}

	/**
	 *  Getting the XATerminator that finishes the transactions remote domains brought in
	 */
	public XATerminator getXATerminator()
	{
		return myXATerminator;
	}

	/**
	 *  Getting the adapter the debug adapter configuration parameter
	 */
	public boolean isDebugAdapterEnabled()
	{
		// Each debug getter follows the same order as getResourceAdapter and returns false with no
		// adapter registered.
		if (myRA != null)
			return myRA.getDebugAdapter();

		if (myCSRA != null)
			return myCSRA.getDebugAdapter();

		if (myFRA != null)
			return myFRA.getDebugAdapter();

		return false;
	}

	/**
	 *  Getting the adapter the debug jatmi configuration parameter
	 */
	public boolean isDebugJatmiEnabled()
	{
		if (myRA != null)
			return myRA.getDebugJatmi();

		if (myCSRA != null)
			return myCSRA.getDebugJatmi();

		if (myFRA != null)
			return myFRA.getDebugJatmi();

		return false;
	}

	/**
	 *  Getting the adapter the debug config configuration parameter
	 */
	public boolean isDebugConfigEnabled()
	{
		if (myRA != null)
			return myRA.getDebugConfig();

		if (myCSRA != null)
			return myCSRA.getDebugConfig();

		if (myFRA != null)
			return myFRA.getDebugConfig();

		return false;
	}

	/**
	 *  Getting the adapter the debug pdu configuration parameter
	 */
	public boolean isDebugPduEnabled()
	{
		if (myRA != null)
			return myRA.getDebugPdu();

		if (myCSRA != null)
			return myCSRA.getDebugPdu();

		if (myFRA != null)
			return myFRA.getDebugPdu();

		return false;
	}

	/**
	 *  Getting the adapter the dump data configuration parameter
	 */
	public boolean isDumpDataEnabled()
	{
		if (myRA != null)
			return myRA.getDumpData();

		if (myCSRA != null)
			return myCSRA.getDumpData();

		if (myFRA != null)
			return myFRA.getDumpData();

		return false;
	}

	/**
	 *  Getting the adapter the debug net configuration parameter
	 */
	public boolean isDebugNetEnabled()
	{
		if (myRA != null)
			return myRA.getDebugNet();

		if (myCSRA != null)
			return myCSRA.getDebugNet();

		if (myFRA != null)
			return myFRA.getDebugNet();

		return false;
	}

	/**
	 *  Getting the adapter the debug xa configuration parameter
	 */
	public boolean isDebugXaEnabled()
	{
		if (myRA != null)
			return myRA.getDebugXa();

		if (myCSRA != null)
			return myCSRA.getDebugXa();

		if (myFRA != null)
			return myFRA.getDebugXa();

		return false;
	}

	/**
	 *  Getting the adapter the debug buffer configuration parameter
	 */
	public boolean isDebugBufferEnabled()
	{
		if (myRA != null)
			return myRA.getDebugBuffer();

		if (myCSRA != null)
			return myCSRA.getDebugBuffer();

		if (myFRA != null)
			return myFRA.getDebugBuffer();

		return false;
	}

	/**
	 *  Getting the adapter the debug sec configuration parameter
	 */
	public boolean isDebugSecEnabled()
	{
		if (myRA != null)
			return myRA.getDebugSec();

		if (myCSRA != null)
			return myCSRA.getDebugSec();

		if (myFRA != null)
			return myFRA.getDebugSec();

		return false;
	}

	/**
	 *  Getting the adapter the debug session configuration parameter
	 */
	public boolean isDebugSessionEnabled()
	{
		if (myRA != null)
			return myRA.getDebugSession();

		if (myCSRA != null)
			return myCSRA.getDebugSession();

		if (myFRA != null)
			return myFRA.getDebugSession();

		return false;
	}

	/**
	 *  Getting the adapter the debug routing configuration parameter
	 */
	public boolean isDebugRoutingEnabled()
	{
		if (myRA != null)
			return myRA.getDebugRouting();

		if (myCSRA != null)
			return myCSRA.getDebugRouting();

		if (myFRA != null)
			return myFRA.getDebugRouting();

		return false;
	}

	/**
	 *  Getting the adapter the debug performance configuration parameter
	 */
	public boolean isDebugPerfEnabled()
	{
		// The adapter's setting is read first; if it is false or no adapter exists, the system
		// property com.oracle.tuxedo.adapter.debugPerf set to "true" in any case still turns it
		// on.
		boolean b = false;

		if (myRA != null) {
			b = myRA.getDebugPerf();
		} else if (myCSRA != null) {
			b = myCSRA.getDebugPerf();
		} else if (myFRA != null) {
			b = myFRA.getDebugPerf();
		}

		if (!b) { /* double check with system property */
			String prop = System.getProperty("com.oracle.tuxedo.adapter.debugPerf");
			if ((prop != null) && prop.equalsIgnoreCase("true"))
				return true;
		}
		return b;
	}

	/**
	 * Server-side and client-side adapters answer directly. For a factory-based adapter a factory
	 * named f with a non-null setting wins, otherwise the adapter-wide value is used; with no
	 * adapter the answer is true.
	 */
	public boolean getThrowFailureException(String f)
	{
		if (myRA != null)
			return myRA.getThrowFailureReplyException();

		if (myCSRA != null)
			return myCSRA.getThrowFailureReplyException();

		// A null f, an unknown factory name or a factory without its own setting all fall through
		// to the adapter value.
		if (myFRA != null) {
			Boolean b=null;
			if (f != null) {
				TuxedoFBCManagedConnectionFactory factory = factoryList.get(f );
				if (factory != null)  {
					b = factory.getThrowFailureReplyException();
					if(b != null){
						return b.booleanValue();
					}
				} 
			}

			return myFRA.getThrowFailureReplyException();
		}

		return true;
	}

	/**
	 *  Getting the timer instance.
	 */
	public Timer getTimer()
	{
		return myTimer;
	}

	/**
	 *  Static method to get the timer service instance.
	 */
	public static Timer getTimerService()
	{
		// Reaches the timer through the static singleton, so getInstance must have created it
		// first.
		return singleton.getTimer();
	}

	/**
	 * Held for the application server's connection manager; only stored and returned here.
	 */
	public void setASConnectionManager(ConnectionManager cm)
	{
		asConManager = cm;
	}

	public ConnectionManager getASConnectionManager()
	{
		return asConManager;
	}

	public void setManagedConnectionFactory(ManagedConnectionFactory tmcf)
	{
		mcf = tmcf;
	}

	public ManagedConnectionFactory getManagedConnectionFactory()
	{
		return mcf;
	}

	/**
	 * Builds an import for resource "*" with remote name "*" across every session, balanced round
	 * robin. With global autotran off it sets autotran 0 and trantime -1; when on, autotran 1 and
	 * trantime tran_timeout.
	 */
	private DMImportBean createDefaultImport()
	{
		DMSession[] sessions = myConfig.getAllSessions();

		int at=0;
		int txtime = -1;

		// No sessions means no default import; the caller then skips activation.
		if ( sessions == null ) return null;

		if (_g_autotran) {
			txtime = tran_timeout;
			at = 1;
		}
		String[] snames = new String[sessions.length];

		DMImportBean impBean = new DMImportBean();

		for( int i=0; i<sessions.length; i++ )
		{
			snames[i] = sessions[i].getSessionName();
		}

		impBean.setResourceName("*");
		impBean.setSessionName(snames);
		impBean.setRemoteName("*");
		impBean.setLoadBalancing("RoundRobin");
		impBean.setAutotran(at);
		impBean.setTrantime(txtime);

		return impBean;
	}

	/**
	 * get Configuration Information from deployment desriptor
	 */
	private void getConfigFromDMConfig()
		throws ResourceAdapterInternalException
	{
		// Reads its own trace flag rather than the field, with the same level 16.
		boolean isTraceEnabled = ( ntrace.isTraceEnabled(16) );

		String _method_name = "getConfigFromDMConfig";

		Object[] objs = null;

		String fname = null;

		String value = myRA.getDmconfig();

		String uri = null;

		// The DM configuration property is required for a full server-side adapter.
		if ( value == null )
		{
			TuxedoLogger.logFatal(_module_name, _method_name, "TJA_0099", null);

			if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method_name, "<* return(10) ResourceAdapterInternalException");

			throw new ResourceAdapterInternalException("Missing required Tuxedo JCA Adapter configuration.");
		}

		TuxedoConfigParser tcp = new TuxedoConfigParser();
		tcp.runInAdapter(isTraceEnabled);

		File f = new File(value);

		fname = f.getName();

		if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method_name, "filename = "+fname);

		// A bare name without any directory part, such as "dmconfig.xml", is first looked up as a
		// resource through the parser; a path such as "/conf/dmconfig.xml" skips that lookup.
		if ( value.equals(fname) )
		{
			if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method_name, "checking for resource");

			uri = tcp.getResource(fname);
		}

		// If no resource was found the value must be an existing, readable regular file; each
		// failure code has its own fatal message and exception.
		if ( uri == null )
		{
			if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method_name, "checking as File");

			int fs = getFileStatus(value, false, true, false);

			if ( fs != 0 )
			{
				objs = new Object[1];

				objs[0] = value;

				switch(fs)
				{
					case FS_INVALID_NAME:
						TuxedoLogger.logFatal(_module_name, _method_name, "TJA_0100", objs);

						if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method_name, "<* return(20) ResourceAdapterInternalException");

						throw new ResourceAdapterInternalException("Invalid Tuxedo JCA Adapter configuration file name.("+value+")");

					case FS_NOT_EXIST:
						TuxedoLogger.logFatal(_module_name, _method_name, "TJA_0101", objs);

						if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method_name, "<* return(30) ResourceAdapterInternalException");

						throw new ResourceAdapterInternalException("Specified Tuxedo JCA Adapter configuration file does not exist.("+value+")");

					case FS_CANT_READ:
						TuxedoLogger.logFatal(_module_name, _method_name, "TJA_0102", objs);

						if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method_name, "<* return(40) ResourceAdapterInternalException");

						throw new ResourceAdapterInternalException("No read access to Tuxedo JCA Adapter configuration file.("+value+")");

					case FS_NOT_FILE:
						TuxedoLogger.logFatal(_module_name, _method_name, "TJA_0103", objs);

						if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method_name, "<* return(50) ResourceAdapterInternalException");

						throw new ResourceAdapterInternalException("Specified Tuxedo JCA Adapter configuration file is not a file.("+value+")");

					default:
						TuxedoLogger.logFatal(_module_name, _method_name, "TJA_0104", objs);

						if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method_name, "<* return(60) ResourceAdapterInternalException");

						throw new ResourceAdapterInternalException("Error encountered while checking specified Tuxedo JCA Adapter configuration file.("+value+")");

				}
			}
		}

		// Stored only after the file or resource check passes, then handed to the configuration
		// manager's start.
		bdmconfig = value;

		value = myRA.getKeyFileName();

		initEncryptionService(value);

		if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method_name, "< return(120)");
	}

	/**
	 * init EncryptionService from local file or URL of key files
	 */
	private void initEncryptionService(String keyPath)
		throws ResourceAdapterInternalException
	{
		// Resolves the key file the same way as the DM configuration: a bare name is tried as a
		// URL through the parser, anything else as a readable file. A missing key path is only
		// logged, and an encryption service that cannot be built gives a warning rather than a
		// failure.
		String _method_name = "initEncryptionService";

		Object[] objs = null;
		File f = null;
		String fname = null;
		String uri = null;
		URL keyURL = null;

		TuxedoConfigParser tcp = new TuxedoConfigParser();

		// With no key path, keyFile becomes null and no encryption service is created.
		if ( keyPath == null )
		{
			TuxedoLogger.logInfo(_module_name, _method_name, "TJA_0105", null);
		}
		else
		{
			f = new File(keyPath);
			fname = f.getName();
			if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method_name, "key file filename = "+fname);

			// Only a bare name is looked up as a URL; a name not found that way is then checked on
			// the file system.
			if (keyPath.equals(fname) )
			{
				if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method_name, "key file, checking for resource");
				keyURL = tcp.getURL(fname);

				if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method_name, "key file, keyURL "+keyURL);
			}

			// Same checks as the DM configuration file, with their own message codes.
			if ( keyURL == null )
			{
				int fs = getFileStatus(keyPath, false, true, false);

				if ( fs != 0 )
				{
					objs = new Object[1];

					objs[0] = keyPath;

					switch(fs)
					{
						case FS_INVALID_NAME:
								TuxedoLogger.logFatal(_module_name, _method_name, "TJA_0106", objs);

						if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method_name, "<* return(70) ResourceAdapterInternalException");

						throw new ResourceAdapterInternalException("Invalid Tuxedo JCA Adapter key file name.("+keyPath+")");

						case FS_NOT_EXIST:
							TuxedoLogger.logFatal(_module_name, _method_name, "TJA_0107", objs);

							if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method_name, "<* return(80) ResourceAdapterInternalException");

							throw new ResourceAdapterInternalException("Specified Tuxedo JCA Adapter key file does not exist.("+keyPath+")");

						case FS_CANT_READ:
							TuxedoLogger.logFatal(_module_name, _method_name, "TJA_0108", objs);

							if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method_name, "<* return(90) ResourceAdapterInternalException");

							throw new ResourceAdapterInternalException("No read access to Tuxedo JCA Adapter key file.("+keyPath+")");

						case FS_NOT_FILE:
							TuxedoLogger.logFatal(_module_name, _method_name, "TJA_0109", objs);

							if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method_name, "<* return(100) ResourceAdapterInternalException");

							throw new ResourceAdapterInternalException("Specified Tuxedo JCA Adapter key file is not a file.("+keyPath+")");

						default:
							TuxedoLogger.logFatal(_module_name, _method_name, "TJA_0110", objs);

							if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method_name, "<* return(110) ResourceAdapterInternalException");

							throw new ResourceAdapterInternalException("Error encountered while checking specified Tuxedo JCA Adapter key file.("+keyPath+")");
					}
				}
			}
		}

		// Recorded even when null, so a later registration without a key file clears it.
		keyFile = keyPath;

		if ( keyFile != null )
		{
			String phrase = " ";
			String obPhrase;

			// The system property is checked before the environment variable; when neither is set,
			// a built-in phrase is used.
			if ( (obPhrase = System.getProperty("com.oracle.tuxedo.ObPhrase")) == null )
			{
				if ( (obPhrase = System.getenv("com.oracle.tuxedo.ObPhrase")) == null )
					obPhrase = phrase;
			}

			try
			{
				// keyURL is non-null only when the bare name resolved as a resource; otherwise the
				// file path is used.
				if ( keyURL == null )
				{
					myES = new TuxedoEncryptionServiceImpl("default", keyFile, obPhrase);
				}
				else
				{
					myES = new TuxedoEncryptionServiceImpl("default", keyURL, obPhrase);
				}
			}
			catch (TuxedoEncryptionServiceException tese)
			{
				if ( keyFile == null )
				{
					TuxedoLogger.logInfo(_module_name, _method_name, "TJA_0111", null);
				}
				else
				{
					TuxedoLogger.logWarning(_module_name, _method_name, "TJA_0112", null);
				}
			}
		}
	}

	/**
	 * get Configuration Information from Client Side only, resource adapter bean
	 */
	private void getConfigFromBean()
		throws ResourceAdapterInternalException
	{
		String _method_name = "getConfigFromBean";

		// Only client-side or factory-based adapters may be configured from bean properties;
		// anything else is an internal error.
		if ( (myCSRA == null && myFRA == null)
				|| (myCSRA != null && !(myCSRA instanceof TuxedoClientSideResourceAdapter))
				|| (myFRA != null && !(myFRA instanceof TuxedoFBCResourceAdapter)) )
		{
			TuxedoLogger.logFatal(_module_name, _method_name, "TJA_0174", null);

			if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method_name, "<* return(10) ResourceAdapterInternalException");

			throw new ResourceAdapterInternalException("Internal error, not client side resource adapter bean!");
		}

		// A factory-based adapter supplies only the converter properties; access point, SSL,
		// remote access point and session profile properties come from the client-side adapter
		// alone.
		if (factoryBased)
		{
			_fieldTable16Classes = myFRA.getFieldTable16Classes();
			_fieldTable32Classes =  myFRA.getFieldTable32Classes();
			_viewFile16Classes = myFRA.getViewFile16Classes();
			_viewFile32Classes = myFRA.getViewFile32Classes();
			_tpusrFile = myFRA.getTpusrFile();
			_remoteMBEncoding = myFRA.getRemoteMBEncoding();
			_mBEncodingMapFile = myFRA.getMBEncodingMapFile();
		}
		else
		{
			_fieldTable16Classes = myCSRA.getFieldTable16Classes();
			_fieldTable32Classes =  myCSRA.getFieldTable32Classes();
			_viewFile16Classes = myCSRA.getViewFile16Classes();
			_viewFile32Classes = myCSRA.getViewFile32Classes();
			_tpusrFile = myCSRA.getTpusrFile();
			_remoteMBEncoding = myCSRA.getRemoteMBEncoding();
			_mBEncodingMapFile = myCSRA.getMBEncodingMapFile();

			_localAccessPointSpec = myCSRA.getLocalAccessPointSpec();

			_identityKeyStore = myCSRA.getIdentityKeyStoreFileName();
			_privateKeyAlias = myCSRA.getPrivateKeyAlias();
			_trustedKeyStore = myCSRA.getTrustedKeyStoreFileName();
			_remoteAccessPointSpec = myCSRA.getRemoteAccessPointSpec();

			_rapAllowAnonymous = myCSRA.getRapAllowAnonymous();
			_rapDefaultApplicationKey = myCSRA.getRapDefaultApplicationKey();
			_rapApplicationKeyClass = myCSRA.getRapApplicationKeyClass();
			_rapApplicationKeyClassParam = myCSRA.getRapApplicationKeyClassParam();

			_spBlockTime = myCSRA.getSpBlockTime();
			_spInteroperate = myCSRA.getSpInteroperate();
			_spCredentialPolicy = myCSRA.getSpCredentialPolicy();
			_spRetryInterval = myCSRA.getSpRetryInterval();
			_spMaxRetries = myCSRA.getSpMaxRetries();
			_spCompressionLimit = myCSRA.getSpCompressionLimit();
			_spMinEncryptBits = myCSRA.getSpMinEncryptBits();
			_spMaxEncryptBits = myCSRA.getSpMaxEncryptBits();
			_spKeepAlive = myCSRA.getSpKeepAlive();
			_spKeepAliveWait = myCSRA.getSpKeepAliveWait();

			_impResourceName = myCSRA.getImpResourceName();
		}

		DMResourcesBean resBean = new DMResourcesBean();

		// The resources bean gets values only if at least one converter property is set, but it is
		// activated either way, empty or filled.
		if ( !(_fieldTable16Classes == null && _fieldTable32Classes == null && _viewFile16Classes == null &&
			_viewFile32Classes == null && _tpusrFile == null && _remoteMBEncoding == null && _mBEncodingMapFile == null) )
		{
			TuxedoLogger.logInfo(_module_name, _method_name, "TJA_0175", null);

			resBean.setFieldTable16Classes(ConfigUtils.parseCommaSeparatedString(_fieldTable16Classes));
			resBean.setFieldTable32Classes(ConfigUtils.parseCommaSeparatedString(_fieldTable32Classes));
			resBean.setViewFile16Classes(ConfigUtils.parseCommaSeparatedString(_viewFile16Classes));
			resBean.setViewFile32Classes(ConfigUtils.parseCommaSeparatedString(_viewFile32Classes));
			resBean.setTpusrFile(_tpusrFile);
			resBean.setRemoteMBEncoding(_remoteMBEncoding);
			resBean.setMbEncodingMapFile(_mBEncodingMapFile);
		}

		// Activated before remote access points so the configuration holds resources first.
		myConfig.activateResources(resBean);

		// Factory-based remote access points are created later per factory through the public
		// createRemoteAccessPoints.
		if (!factoryBased)
		{
			if (_remoteAccessPointSpec != null)
				createRemoteAccessPoints();
		}

		if ( isTraceEnabled ) TuxedoLogger.logTrace(_module_name, _method_name, "< return(100)");
	}

	private void createLocalAccessPoint()
		throws ResourceException
	{
		// Builds the bean for the adapter's own local access point; SSL settings are added only
		// when all three SSL properties are present, with mutual authentication off.
		DMLocalAccessPointBean lapBean = new DMLocalAccessPointBean();

		if ( _identityKeyStore != null && _privateKeyAlias != null && _trustedKeyStore != null )
		{
			lapBean.setMutualAuthenticationRequired(false);
			lapBean.setIdentityKeyStore(_identityKeyStore);
			lapBean.setPrivateKeyAlias(_privateKeyAlias);
			lapBean.setTrustKeyStore(_trustedKeyStore);
		}

		// On the server side no spec is passed, so the id comes from the .lapid file or a new
		// generated one.
		if (clientSide)
			createLocalAccessPoint(_localAccessPointSpec, lapBean, null);
		else
			createLocalAccessPoint(null, lapBean, null);
	}

	public void createLocalAccessPoint(String spec, DMLocalAccessPointBean lapBean, String name_space)
		throws ResourceException
	{
		// Takes the id and network addresses from the first entry of spec on the client side.
		// Otherwise, with no spec, it reuses the id stored in the .lapid file for this name space
		// or generates and saves a new one, so the same id survives restarts. The access point is
		// then activated in name_space and stamped with the feature bits.
		final String _method = "createLocalAccessPoint";
		String name = null;
		String[] nwaddr = null;
		boolean dflt = false;

		boolean g = false;		/* global lp flag */

		// Only the exact global name space sets g; a null name space takes the per-factory message
		// branches but still uses the plain .lapid file.
		if (TJA_NS_GLOBAL.equals(name_space)) {
			g = true;
		}
		
		if (clientSide && spec != null)
		{
			// A spec that parses to no entries is rejected, since at least one local domain is
			// needed.
			AccessPointSpec[] aps = ConfigUtils.parseAccessPointSpec(spec);

			if ( aps == null || aps.length == 0 )
			{
				/* require at least one local domain */

				if ( g ) {
					Object[] objs = new Object[1];
					objs[0] = spec;

					TuxedoLogger.logFatal(_module_name, _method, "TJA_0177", objs);

					throw new ResourceException("Invalid localAccessPointSpec specified.("+spec+")");
				} else {
					Object[] objs = new Object[2];
					objs[0] = name_space;
					objs[1] = spec;
					TuxedoLogger.logFatal(_module_name, _method, "TJA_0226", objs);

					throw new ResourceException("Invalid localAccessPointSpec specified for factory "+name_space+".("+spec+")");
				}

			}

			// Only the first entry is used; its id and addresses must both be present and the
			// addresses well formed.
			name = aps[0].getDomainId();
			nwaddr = aps[0].getNetworkAddresses();

			if ( name == null || name.length() == 0 )
			{
				/* require domain id */
				if( g ) {
					Object[] objs = new Object[1];
					objs[0] = spec;

					TuxedoLogger.logFatal(_module_name, _method, "TJA_0178", objs);

					throw new ResourceException("Invalid LocaAccessPoint id specified in localAccessPointSpec property.("+spec+")");
				} else{
					Object[] objs = new Object[2];
					objs[0] = name_space;
					objs[1] = spec;
					TuxedoLogger.logFatal(_module_name, _method, "TJA_0227", objs);
					throw new ResourceException("Invalid LocaAccessPoint id specified in localAccessPointSpec property for factory "+name_space+".("+spec+")");
				}
			}

			if ( nwaddr == null || nwaddr.length == 0 || !ConfigUtils.isNwAddrsFormat(nwaddr) )
			{
				/* require at least one network address and is of proper format */

				if ( g ) {
					Object[] objs = new Object[1];
					objs[0] = spec;

					TuxedoLogger.logFatal(_module_name, _method, "TJA_0179", objs);

					throw new ResourceException("Invalid network address specified in localAccessPointSpec property.("+spec+")");
				} else {
					Object[] objs = new Object[2];
					objs[0] = name_space;
					objs[1] = spec;
					TuxedoLogger.logFatal(_module_name, _method, "TJA_0228", objs);
					throw new ResourceException("Invalid network address specified in localAccessPointSpec property for factory "+name_space+".("+spec+")");
				}
			}

			// Extra entries are ignored after a warning.
			if ( aps.length != 1 )
			{
				/* warning user for more than one local domain */
				if ( g ) 
					/* only warn if use global TJA_NS */
					TuxedoLogger.logWarning(_module_name, _method, "TJA_0180", null);
				else {
					Object[] objs = new Object[1];
					objs[0] = name_space;
					TuxedoLogger.logWarning(_module_name, _method, "TJA_0229", objs);
				}
			}

		}
		// name is still null when no spec was given or the adapter is server side; the id then
		// comes from the .lapid file.
		if( name == null )
		{
			String fname;

			// Global or empty name spaces use ".lapid" in the working directory; any other name
			// space uses ".lapid.name_space", placed under getRootDirectory when that returns a
			// path. For example root "/d/servers/s" and name space "fx" give
			// "/d/servers/s/.lapid.fx".
			if (g)
				fname = _lapid_file;
			else if( name_space == null || name_space.length() == 0 )
				fname = _lapid_file;
			else {
				String rootdir = getRootDirectory();
				StringBuilder sb;
				if(rootdir == null){
					sb = new StringBuilder(_lapid_file);
				}else {
					sb = new StringBuilder(rootdir);
					sb.append(File.separator);
					sb.append(_lapid_file);
				}
				
				sb.append(".");
				sb.append(name_space);
				fname = sb.toString();
			}
		
			// An existing id file must be a regular file of exactly 24 bytes, the length read back
			// below.
			File lapid = new File(fname);

			if ( lapid.exists() )
			{
				if ( lapid.isFile() )
				{
					// Any other length is fatal, so a truncated or edited file stops registration
					// instead of yielding a different id.
					if ( lapid.length() != 24 )
					{
						if ( g ) {
							TuxedoLogger.logFatal(_module_name, _method, "TJA_0182", null);

							throw new ResourceException("Invalid LocalAccessPoint id file length.("+_lapid_file+")");
						} else {
							Object[] objs = new Object[1];
							objs[0] = name_space;
							TuxedoLogger.logFatal(_module_name, _method, "TJA_0230", objs);

							throw new ResourceException("Invalid LocalAccessPoint id file length.("+_lapid_file+"_"+name_space+")");
						}

					}

					try
					{
						FileInputStream fis = new FileInputStream(lapid);

						try
						{
							// The 24 bytes become the id using the platform default character set.
							byte[] data = new byte[24];

							fis.read(data);

							name = new String(data);
						}
						finally
						{
							fis.close();
						}
					}
					catch ( IOException ioe )
					{
						if ( g ) {
							TuxedoLogger.logFatal(_module_name, _method, "TJA_0183", null);

							throw new ResourceException("ERROR: Failed to read LocalAccessPoint id from file.");
						} else {
							Object[] objs = new Object[1];
							objs[0] = name_space;
							TuxedoLogger.logFatal(_module_name, _method, "TJA_0231", objs);

							throw new ResourceException("ERROR: Failed to read LocalAccessPoint id from file.("+_lapid_file+"_"+name_space+")");
						}
					}
				}
				else
				{
					// A directory or other non-file with that name is fatal.
					TuxedoLogger.logFatal(_module_name, _method, "TJA_0181", null);
					throw new ResourceException("Invalid LocalAccessPoint id file.("+_lapid_file+")");
				}
			}
			else
			{
				// A missing file gets a newly generated id, written out so later starts reuse it.
				name = ConfigUtils.generateRandomUUIDBase64String();
				try
				{
					FileOutputStream fos = new FileOutputStream(lapid);

					try
					{
						fos.write(name.getBytes());
					}
					finally
					{
						fos.close();
					}
				}
				catch ( IOException ioe )
				{
					if ( g ) {
						TuxedoLogger.logFatal(_module_name, _method, "TJA_0184", null);

						throw new ResourceException("ERROR: Failed to write LocalAccessPoint id to file.");
					} else {
						TuxedoLogger.logFatal(_module_name, _method, "TJA_0232", null);

						throw new ResourceException("ERROR: Failed to write LocalAccessPoint id to file.("+_lapid_file+"_"+name_space+")");
					}
				}
			}

			// Marks that the id was generated or stored rather than given by a spec.
			dflt = true;
		}

		// Generated access points have no network address and therefore no listener.
		if ( nwaddr != null ) lapBean.setNetworkAddress(nwaddr);

		lapBean.setAccessPointName(name);
		lapBean.setAccessPointId(name);

		// The access point is looked up again by name after activation to set its feature bits.
		myConfig.activateLocalAccessPoint(lapBean, name_space);

		DMLocalAccessPoint lap = myConfig.getLocalAccessPointByName(name, name_space);

		// Generated access points are logged and get the extra 0x400 bit on top of features;
		// spec-defined ones get features unchanged.
		if ( dflt )
		{
			if ( g ) {
				Object[] objs = new Object[1];
				objs[0] = name;

				TuxedoLogger.logInfo(_module_name, _method, "TJA_0176", objs);
			} else {
				Object[] objs = new Object[2];
				objs[0] = name_space;
				objs[1] = name;

				TuxedoLogger.logInfo(_module_name, _method, "TJA_0233", objs);
			}

			/* mark the local access point as a default one */
			if ( lap != null ) lap.setFeatures(features | 0x400);

			if ( isTraceEnabled ) TuxedoLogger.logDebug(_module_name, _method, "features = "+features);
		}
		else lap.setFeatures(features);
	}

	/*
	 * Throws ResourceAdapterInternalException since this should be thrown upon registerResourceAdapter
	 */
	private void createDefaultSessions()
		throws ResourceAdapterInternalException
	{
		// Pairs every local access point with every remote one, all using the default session
		// profile. For example, two local and three remote access points give six sessions, from
		// "__sess_0_0" to "__sess_1_2".
		final String _method = "createDefaultSession";

		DMLocalAccessPoint[] lap_a = myConfig.getAllLocalAccessPoints();

		// A null local access point list is fatal; a null remote list only warns and creates no
		// sessions.
		if ( lap_a == null )
		{
			TuxedoLogger.logFatal(_module_name, _method, "TJA_0190", null);

			throw new ResourceAdapterInternalException("ERROR: No local access point configured");
		}

		DMRemoteAccessPoint[] rap_a = myConfig.getAllRemoteAccessPoints();

		if ( rap_a == null )
		{
			/* warn user, no session is created */

			TuxedoLogger.logWarning(_module_name, _method, "TJA_0191", null);
		}
		else
		{
			DMSessionBean sBean = null;

			String lap_name = null;
			String rap_name = null;
			String sess_name= null;

			Object[] objs = new Object[2];

			for ( int i=0; i<lap_a.length; i++)
			{
				lap_name = lap_a[i].getAccessPointName();

				for ( int j=0; j<rap_a.length; j++)
				{
					rap_name = rap_a[j].getAccessPointName();

					// Session names come from the loop indexes, so they follow the order of the
					// access point arrays.
					StringBuilder sb = new StringBuilder("__sess_");
					sb.append(i); sb.append("_"); sb.append(j);
					sess_name = sb.toString();

					sBean = new DMSessionBean();
					sBean.setSessionName(sess_name);
					sBean.setLocalAccessPointName(lap_name);
					sBean.setRemoteAccessPointName(rap_name);
					sBean.setProfileName(_dflt_sp);

					try
					{
						// The first activation failure stops the loop; sessions already activated
						// stay in the configuration.
						myConfig.activateSession(sBean, null);
					}
					catch ( ResourceException re )
					{
						objs[0] = lap_name;
						objs[1] = rap_name;

						TuxedoLogger.logFatal(_module_name, _method, "TJA_0192", objs);

						throw new ResourceAdapterInternalException(re);
					}

					objs[0] = lap_name;
					objs[1] = rap_name;

					TuxedoLogger.logInfo(_module_name, _method, "TJA_0193", objs);
				}
			}
		}
	}

	private void createImportFromProperty()
		throws ResourceAdapterInternalException
	{
		final String _method = "createImportFromProperty";

		// Each non-empty name in the comma-separated property becomes an import with the same
		// local and remote name, spread round robin over every session; no sessions at this point
		// is an error.
		if ( _impResourceName != null )
		{
			DMSession[] sessions = myConfig.getAllSessions();

			if ( sessions == null || sessions.length == 0 )
			{
				TuxedoLogger.logInfo(_module_name, _method, "TJA_0196", null);

				throw new ResourceAdapterInternalException("ERROR: Create import from property failed because no session configured.");
			}

			String[] snames = new String[sessions.length];

			int i=0;

			for( i=0; i<sessions.length; i++ )
			{
				snames[i] = sessions[i].getSessionName();
			}

			String[] imp = ConfigUtils.parseCommaSeparatedString(_impResourceName);

			for ( i=0; i<imp.length; i++ )
			{
				// Null or empty entries from the parsed list are skipped.
				if ( imp[i] == null || imp[i].length() <= 0 ) continue;

				DMImportBean impBean = new DMImportBean();

				impBean.setResourceName(imp[i]);
				impBean.setSessionName(snames);
				impBean.setRemoteName(imp[i]);
				impBean.setLoadBalancing("RoundRobin");

				try {
					myConfig.activateImport(impBean, null);
				}
				catch (ResourceException re)
				{
					Object[] objs = new Object[1];
					objs[0] = imp[i];

					TuxedoLogger.logFatal(_module_name, _method, "TJA_0194", objs);

					throw new ResourceAdapterInternalException("ERROR: Failed to activate import "+imp[i]+" from impResourceNameProperty.");
				}

				Object[] objs = new Object[1];
				objs[0] = imp[i];

				TuxedoLogger.logInfo(_module_name, _method, "TJA_0195", objs);
			}
		}
	}

	/**
	 * The message receives the value and the setting name in that order.
	 */
	private void logDefaultSessionProfileValue(String _method, Object[] objs)
	{
		TuxedoLogger.logInfo(_module_name, _method, "TJA_0188", objs);
	}

	/**
	 * The message receives the property name and its rejected value.
	 */
	private void logInvalidPropertyValue(String _method, Object[] objs)
	{
		TuxedoLogger.logInfo(_module_name, _method, "TJA_0221", objs);
	}

	private void createDefaultSessionProfile()
		throws ResourceAdapterInternalException
	{
		// Builds the profile named by _dflt_sp from the session profile properties, using defaults
		// for those not set and rejecting values out of range. Defaults are Local credential
		// policy, encryption bits 0 to 128, block time 60000, no interoperation, retry interval
		// 60, unlimited retries, compression limit Integer.MAX_VALUE, keep-alive 0 and keep-alive
		// wait 10000.
		final String _method = "createDefaultSessionProfile";

		DMSessionProfileBean spBean = new DMSessionProfileBean();

		long blktime, ri, mr, ka, kaw;
		int cmplimit;
		Object[] objs = new Object[2];

		if ( _spCredentialPolicy != null )
		{
			// Local and Global are accepted in any case and stored as given; any other value is
			// fatal.
			if ( _spCredentialPolicy.equalsIgnoreCase("local") || _spCredentialPolicy.equalsIgnoreCase("global") )
			{
				spBean.setCredentialPolicy(_spCredentialPolicy);

				objs[0] = _spCredentialPolicy;
				objs[1] = "CredentialPolicy";

				logDefaultSessionProfileValue(_method, objs);
			}
			else
			{
				objs = new Object[1];
				objs[0] = _spCredentialPolicy;

				TuxedoLogger.logInfo(_module_name, _method, "TJA_0185", objs);

				throw new ResourceAdapterInternalException("ERROR: The spCredentialPolicy property can only contain either Local or Global.("+_spCredentialPolicy+")");
			}
		}
		else
		{
			spBean.setCredentialPolicy("Local");

			objs[0] = "Local";
			objs[1] = "CredentialPolicy";

			logDefaultSessionProfileValue(_method, objs);
		}

		if ( _spMinEncryptBits != null )
		{
			// Minimum and maximum bits must each be one of 0, 40, 56, 128 or 256, matched as exact
			// strings, so " 128" is rejected.
			if ( _spMinEncryptBits.equals("0") || _spMinEncryptBits.equals("40") ||
			     _spMinEncryptBits.equals("56") || _spMinEncryptBits.equals("128") ||
			     _spMinEncryptBits.equals("256") )
			{
				spBean.setMinEncryptBits(_spMinEncryptBits);

				objs[0] = _spMinEncryptBits;
				objs[1] = "MinEncryptBits";

				logDefaultSessionProfileValue(_method, objs);
			}
			else
			{
				objs = new Object[1];
				objs[0] = _spMinEncryptBits;

				TuxedoLogger.logInfo(_module_name, _method, "TJA_0186", objs);

				throw new ResourceAdapterInternalException("ERROR: Illegal value for spMinEncryptBits property.("+_spMinEncryptBits+")");
			}
		}
		else
		{
			spBean.setMinEncryptBits("0");

			objs[0] = "0";
			objs[1] = "MinEncryptBits";

			logDefaultSessionProfileValue(_method, objs);
		}

		if ( _spMaxEncryptBits != null )
		{
			if ( _spMaxEncryptBits.equals("0") || _spMaxEncryptBits.equals("40") ||
			     _spMaxEncryptBits.equals("56") || _spMaxEncryptBits.equals("128") ||
			     _spMaxEncryptBits.equals("256") )
			{
				spBean.setMaxEncryptBits(_spMaxEncryptBits);

				objs[0] = _spMaxEncryptBits;
				objs[1] = "MaxEncryptBits";

				logDefaultSessionProfileValue(_method, objs);
			}
			else
			{
				objs = new Object[1];
				objs[0] = _spMaxEncryptBits;

				TuxedoLogger.logInfo(_module_name, _method, "TJA_0187", objs);

				throw new ResourceAdapterInternalException("ERROR: Illegal value for spMaxEncryptBits property.("+_spMaxEncryptBits+")");
			}
		}
		else
		{
			spBean.setMaxEncryptBits("128");

			objs[0] = "128";
			objs[1] = "MaxEncryptBits";

			logDefaultSessionProfileValue(_method, objs);
		}

		// Security and connection policy are fixed; ON_STARTUP is what makes startConnecting
		// connect the default sessions at registration.
		spBean.setProfileName(_dflt_sp);

		spBean.setSecurity("NONE");

		objs[0] = "NONE";
		objs[1] = "Security";

		logDefaultSessionProfileValue(_method, objs);

		spBean.setConnectionPolicy("ON_STARTUP");

		objs[0] = "ON_STARTUP";
		objs[1] = "ConnectionPolicy";

		logDefaultSessionProfileValue(_method, objs);

		if ( _spBlockTime != null )
		{
			blktime = _spBlockTime.longValue();

			// Accepts 0 through Integer.MAX_VALUE; a negative block time is fatal.
			if ( blktime < 0 || blktime > Integer.MAX_VALUE )
			{
				objs[0] = "_spBlockTime";
				objs[1] = _spBlockTime;

				logInvalidPropertyValue(_method, objs);

				throw new ResourceAdapterInternalException("ERROR: Illegal value for spBlocktime property.("+_spBlockTime+")");
			}

			spBean.setBlockTime(blktime);

			objs[0] = _spBlockTime;
			objs[1] = "BlockTime";

			logDefaultSessionProfileValue(_method, objs);
		}
		else
		{
			// Default block time when the property is absent.
			spBean.setBlockTime(60*1000);

			objs[0] = new Integer(60*1000);
			objs[1] = "BlockTime";

			logDefaultSessionProfileValue(_method, objs);
		}

		if ( _spInteroperate != null )
		{
			spBean.setInteroperate(_spInteroperate.booleanValue());

			objs[0] = _spInteroperate;
			objs[1] = "Interoperate";

			logDefaultSessionProfileValue(_method, objs);
		}
		else
		{
			spBean.setInteroperate(false);

			objs[0] = new Boolean(false);
			objs[1] = "Interoperate";

			logDefaultSessionProfileValue(_method, objs);
		}

		if ( _spRetryInterval != null )
		{
			ri = _spRetryInterval.longValue();

			if ( ri < 0 || ri > Integer.MAX_VALUE )
			{
				objs[0] = "_spRetryInterval";
				objs[1] = _spRetryInterval;

				logInvalidPropertyValue(_method, objs);

				throw new ResourceAdapterInternalException("ERROR: Illegal value for spRetryInterval property.("+_spRetryInterval+")");
			}

			spBean.setRetryInterval(ri);

			objs[0] = _spRetryInterval;
			objs[1] = "RetryInterval";

			logDefaultSessionProfileValue(_method, objs);
		}
		else
		{
			// Default retry interval when the property is absent.
			spBean.setRetryInterval(60);

			objs[0] = new Integer(60);
			objs[1] = "RetryInterval";

			logDefaultSessionProfileValue(_method, objs);
		}

		if ( _spMaxRetries != null )
		{
			mr = _spMaxRetries.longValue();

			if ( mr < 0 || mr > Long.MAX_VALUE )
			{
				objs[0] = "_spMaxRetries";
				objs[1] = _spMaxRetries;

				logInvalidPropertyValue(_method, objs);

				throw new ResourceAdapterInternalException("ERROR: Illegal value for spMaxRetries property.("+_spMaxRetries+")");
			}

			spBean.setMaxRetries(mr);

			objs[0] = _spMaxRetries;
			objs[1] = "MaxRetries";

			logDefaultSessionProfileValue(_method, objs);
		}
		else
		{
			// With no property, retries are effectively unbounded.
			spBean.setMaxRetries(Long.MAX_VALUE);

			objs[0] = new Long(Long.MAX_VALUE);
			objs[1] = "MaxRetries";

			logDefaultSessionProfileValue(_method, objs);
		}
		
		if ( _spCompressionLimit != null )
		{
			cmplimit = _spCompressionLimit.intValue();

			if ( cmplimit < 0 || cmplimit > Integer.MAX_VALUE )
			{
				objs[0] = "_spCompressionLimit";
				objs[1] = _spCompressionLimit;

				logInvalidPropertyValue(_method, objs);

				throw new ResourceAdapterInternalException("ERROR: Illegal value for spCompressionLimit property.("+_spCompressionLimit+")");
			}

			spBean.setCmpLimit(cmplimit);

			objs[0] = _spCompressionLimit;
			objs[1] = "CompressionLimit";

			logDefaultSessionProfileValue(_method, objs);
		}
		else
		{
			// The default compression limit is the largest int value.
			spBean.setCmpLimit(Integer.MAX_VALUE);

			objs[0] = new Integer(Integer.MAX_VALUE);
			objs[1] = "CompressionLimit";

			logDefaultSessionProfileValue(_method, objs);
		}

		if ( _spKeepAlive != null )
		{
			ka = _spKeepAlive.longValue();

			if ( ka < 0 || ka > Integer.MAX_VALUE )
			{
				objs[0] = "_spKeepAlive";
				objs[1] = _spKeepAlive;

				logInvalidPropertyValue(_method, objs);

				throw new ResourceAdapterInternalException("ERROR: Illegal value for spKeepAlive property.("+_spKeepAlive+")");
			}

			spBean.setKeepAlive(ka);

			objs[0] = _spKeepAlive;
			objs[1] = "KeepAlive";

			logDefaultSessionProfileValue(_method, objs);
		}
		else
		{
			// The default keep-alive is 0.
			spBean.setKeepAlive(0);

			objs[0] = "0";
			objs[1] = "KeepAlive";

			logDefaultSessionProfileValue(_method, objs);
		}

		if ( _spKeepAliveWait != null )
		{
			kaw = _spKeepAliveWait.longValue();

			if ( kaw < 0 || kaw > Integer.MAX_VALUE )
			{
				objs[0] = "_spKeepAliveWait";
				objs[1] = _spKeepAliveWait;

				logInvalidPropertyValue(_method, objs);

				throw new ResourceAdapterInternalException("ERROR: Illegal value for spKeepAliveWait property.("+_spKeepAliveWait+")");
			}

			spBean.setKeepAliveWait(kaw);

			objs[0] = _spKeepAliveWait;
			objs[1] = "KeepAliveWait";

			logDefaultSessionProfileValue(_method, objs);
		}
		else
		{
			// Default keep-alive wait when the property is absent.
			spBean.setKeepAliveWait(10*1000);

			objs[0] = new Integer(10*1000);
			objs[1] = "KeepAliveWait";

			logDefaultSessionProfileValue(_method, objs);
		}

		try
		{
			// Activated without a name space, so the profile belongs to the global configuration.
			myConfig.activateSessionProfile(spBean, null);
		}
		catch (ResourceException re)
		{
			throw new ResourceAdapterInternalException(re);
		}

		TuxedoLogger.logInfo(_module_name, _method, "TJA_0189", null);
	}

	/*
	 *   Static Methods
	 */

	/**
         *  Registering the information <TDomainContext> to the <TuxedoAdapterSupervisor>.
	 *  It needs to register the <TDomainContext> to the available <TuxedoAdapterSupervisor> table, the <ArrayList>.
         */
	public static void registerContext(TDomainContext ctx)
	{
		// Null contexts are ignored; duplicates are kept.
		if ( ctx != null ) ctxList.add(ctx);
	}

	/**
         *  Unregistering the information <TDomainContext> to the <TuxedoAdapterSupervisor>.
	 *  It needs to remove the <TDomainContext> from the list.
         */
	public static void unregisterContext(TDomainContext ctx)
	{
		// Removes the first context equal to ctx; the snapshot is searched so the index i matches
		// the position in ctxList.
		if ( ctx == null || ctxList == null || ctxList.size() == 0 ) return;

		Object[] a = ctxList.toArray();

		for ( int i=0; i<a.length; i++ )
		{
			if ( ctx.equals((TDomainContext)(a[i])) )
			{
				// remove(int) deletes by position; any later equal entries remain in the list.
				ctxList.remove(i);
				break;
			}
		}
	}

	/**
	 * Synchronized so concurrent callers never get the same counter value. Each id copies the
	 * 32-byte template and writes the counter at offset 8; for example, the first two ids carry
	 * counters 0 and 1.
	 */
	public static synchronized byte[] getNewGtrid()
	{
		byte[] gtrid = new byte[gtrid_base.length];

		System.arraycopy(gtrid_base, 0, gtrid, 0, gtrid_base.length);

		Utilities.baWriteInt(gtrid_counter, gtrid, 8);

		// After the id with counter Integer.MAX_VALUE the counter restarts at 0.
		if ( gtrid_counter == Integer.MAX_VALUE ) gtrid_counter = 0;
		else	gtrid_counter++;

		return gtrid;
	}

	public static int getFileStatus(String pathname, boolean dir, boolean read, boolean write)
	{
		// Checks run in this order and the first failure is returned: empty name, existence,
		// directory or regular file, then the read and write rights if asked. A missing file
		// therefore reports FS_NOT_EXIST even when read access was also requested.
		if ( pathname == null || pathname.length() == 0 ) return FS_INVALID_NAME;

		File f = new File(pathname);

		if ( !f.exists() ) return FS_NOT_EXIST;

		if ( dir )
		{
			if ( !f.isDirectory() ) return FS_NOT_DIRECTORY;
		}
		else
		{
			if ( !f.isFile() ) return FS_NOT_FILE;
		}

		if ( read && !f.canRead() ) return FS_CANT_READ;

		if ( write && !f.canWrite() ) return FS_CANT_WRITE;

		return 0;
	}

	/**
	 * Fixed once by the constructor's detection.
	 */
	public static int getASEnvironment()
	{
		return as_env;
	}

	/**
	 * True only after a default import was activated at registration; reset by unregistration.
	 */
	public static boolean hasDefaultImport()
	{
		return dfltImport;
	}

	public static int getAdapterFeatures()
	{
		return features;
	}

	public static int getTransactionTimeout()
	{
		return tran_timeout; 
	}

	public static boolean isGlobalAutotranEnabled()
	{
		return _g_autotran; 
	}

	public static boolean isRecvTerminatedReconnectNoDelay()
	{
		String t;

		// The property is read once and cached in the static field; changing it later has no
		// effect in this JVM.
		if (recvReconnectNoDelay == -1)
		{
			if (((t = System.getProperty("com.oracle.tuxedo.recvTerminatedReconnectNoDelay")) != null) && ((t.toLowerCase()).equals("true")))			{
				recvReconnectNoDelay = 1;
			} else {
				recvReconnectNoDelay = 0;
			}
		}
		if (recvReconnectNoDelay == 1) {
			return true;
		}

		return false;
	}

	public boolean isFactoryConfigurationUsed()
	{
		return factoryBased;
	}


	/* LAP and RAP creation */

	private void createRemoteAccessPoints()
		throws ResourceAdapterInternalException
	{
		// Applies the four remote access point properties to a template bean and creates every
		// access point listed in the client-side spec in the global configuration.
		final String _method_name = "_createRemoteAccessPoints";
		
		if (_remoteAccessPointSpec != null)
		{
			DMRemoteAccessPointBean rapBean = new DMRemoteAccessPointBean();

			rapBean.setAllowAnonymous(_rapAllowAnonymous);
			rapBean.setDefaultAppKey(_rapDefaultApplicationKey);
			rapBean.setAppKeyClass(_rapApplicationKeyClass);
			rapBean.setAppKeyClassParam(_rapApplicationKeyClassParam);
			
			createRemoteAccessPoints(_remoteAccessPointSpec, rapBean, null);
		}
	}

	public void createRemoteAccessPoints(String spec, DMRemoteAccessPointBean rapBean, String name_space)
		throws ResourceAdapterInternalException
	{
		final String _method_name = "createRemoteAccessPoints#2";
		// Each spec entry becomes one remote access point with its own id and addresses and the
		// template's anonymous, application key and key class settings. A null or global name
		// space selects the global messages. The first invalid entry or activation failure throws,
		// leaving earlier entries activated.
		boolean allow = rapBean.getAllowAnonymous();
		String appkeyClass = rapBean.getAppKeyClass();
		String appkeyClassParam = rapBean.getAppKeyClassParam();
		int apkey = rapBean.getDefaultAppKey();
		
		AccessPointSpec[] aps_a = null;
		boolean g = false;		/* global ns flag */

		if (name_space == null || TJA_NS_GLOBAL.equals(name_space))
		{
			g = true;
		}


		try
		{
			// A parse failure is fatal and logged with the whole spec.
			aps_a = com.oracle.tuxedo.adapter.config.ConfigUtils.parseAccessPointSpec(spec);
		}
		catch (ResourceException re)
		{
			Object[] objs = new Object[1];
			objs[0] = spec;
			
			TuxedoLogger.logFatal(_module_name, _method_name, "TJA_0202", objs);

			throw new ResourceAdapterInternalException(re);
		}

		if ( aps_a != null && aps_a.length > 0 )
		{

			// Unlike the local spec, every entry is used here.
			for  (int i = 0; i < aps_a.length; i++)
			{
				String name = aps_a[i].getDomainId();
				String[] nwaddrs = aps_a[i].getNetworkAddresses();

				if ( name == null || name.length() == 0 )
				{
					/* require domain id */
					if ( g ) {
						Object[] objs = new Object[1];
						objs[0] = spec;

						TuxedoLogger.logFatal(_module_name, _method_name, "TJA_0198", objs);

						throw new ResourceAdapterInternalException("Invalid RemoeAccessPoint id specified in remoteAccessPointSpec property.("+spec+")");
					} else {
						Object[] objs = new Object[2];
						objs[0] = name_space;
						objs[1] = spec;
						TuxedoLogger.logFatal(_module_name, _method_name, "TJA_0222", objs);

						throw new ResourceAdapterInternalException("Invalid RemoeAccessPoint id specified in remoteAccessPointSpec property for factory "+name_space+".("+spec+")");
					}
				}

				if ( nwaddrs == null || nwaddrs.length == 0 || !ConfigUtils.isNwAddrsFormat(nwaddrs) )
				{
					/* require at least one network address and is of proper format */

					if ( g ) {
						Object[] objs = new Object[1];
						objs[0] = spec;

						TuxedoLogger.logFatal(_module_name, _method_name, "TJA_0199", objs);

						throw new ResourceAdapterInternalException("Invalid network address specified in remoteAccessPointSpec property.("+spec+")");
					} else {
						Object[] objs = new Object[2];
						objs[0] = name_space;
						objs[1] = spec;
						TuxedoLogger.logFatal(_module_name, _method_name, "TJA_0223", objs);

						throw new ResourceAdapterInternalException("Invalid network address specified in remoteAccessPointSpec property for facotry "+name_space+".("+spec+")");
					}
				}

				// A fresh bean per entry keeps the template unchanged for the next one.
				DMRemoteAccessPointBean n_rapBean = new DMRemoteAccessPointBean();

				n_rapBean.setAccessPointName(name);
				n_rapBean.setAccessPointId(name);
				n_rapBean.setNetworkAddress(nwaddrs);
				n_rapBean.setAllowAnonymous(allow);
				n_rapBean.setDefaultAppKey(apkey);
				n_rapBean.setAppKeyClass(appkeyClass);
				n_rapBean.setAppKeyClassParam(appkeyClassParam);

				try
				{
					myConfig.activateRemoteAccessPoint(n_rapBean, name_space);
				}
				catch (ResourceException re)
				{
					if( g ) {
						Object[] objs = new Object[1];
						objs[0] = name;
						TuxedoLogger.logFatal(_module_name, _method_name, "TJA_0200", objs);

						throw new ResourceAdapterInternalException(re);
					} else {
						Object[] objs = new Object[2];
						objs[0] = name_space;
						objs[1] = spec;
						TuxedoLogger.logFatal(_module_name, _method_name, "TJA_0224", objs);

						throw new ResourceAdapterInternalException(re);
					}
				}

				if ( g ) {
					Object[] objs = new Object[1];
					objs[0] = name;
					TuxedoLogger.logInfo(_module_name, _method_name, "TJA_0201", objs);
				}
				else {
					Object[] objs = new Object[2];
					objs[0] = name;
					objs[1] = name_space;
					TuxedoLogger.logInfo(_module_name, _method_name, "TJA_0225", objs);
				}

			}
		}
	}

	/* FBC support */

	public boolean isClientSide(){

		// True for client-side and factory-based adapters, and after setClientSideOnly.
		return clientSide;

	}

	public boolean isFactoryBasedConfiguration(){
			
		return factoryBased;
	}

	/*
	 * return root directory for given environment
	 */
	public String getRootDirectory(){
		// Returns a directory only under WebLogic with factory-based configuration:
		// DOMAIN_HOME/servers/SERVER_NAME from the environment, when that is an existing
		// directory. In every other case it returns null, and createLocalAccessPoint then uses a
		// relative .lapid file name.
		String rootdir=null;
		String appdir;

		switch(as_env){
			case TuxedoAdapterSupervisor.AS_WEBLOGIC:
				if (factoryBased){
					String domain_home = System.getenv("DOMAIN_HOME");
					String server_name = System.getenv("SERVER_NAME");

					StringBuilder sb = new StringBuilder(domain_home);
					sb.append(File.separator+"servers"+File.separator);
					sb.append(server_name);
					rootdir = sb.toString();

					File dir = new File(rootdir);
					// A path that is not a directory gives null and skips the APPDIR step.
					if(!dir.isDirectory()){
						rootdir = null;
						break;
					}

					// If APPDIR is set neither as system property nor as environment variable, the
					// root directory is published as the com.oracle.tuxedo.APPDIR property; a
					// failure to set it is ignored.
					appdir = System.getProperty("com.oracle.tuxedo.APPDIR");
					if(appdir == null)
					{
						appdir = System.getenv("APPDIR");
						if(appdir == null) {
							try{
								System.setProperty("com.oracle.tuxedo.APPDIR", rootdir);
							}catch(Exception e){
							}
						}
					}

				}

				break;

			default:
				break;
		}
	
		return rootdir;

	}

	public void registerFactoryName(String name, TuxedoFBCManagedConnectionFactory f)
	{

		// The name goes into both the ordered list and the lookup map; a repeated name is listed
		// twice but maps to the latest factory.
		factoryNameList.add(name);

		factoryList.put(name, f);

	}

	public TuxedoFBCManagedConnectionFactory getFactoryByName(String name)
	{

		// Null for a name never registered, or after a factory-based adapter was unregistered.
		return factoryList.get(name);
	}
}
