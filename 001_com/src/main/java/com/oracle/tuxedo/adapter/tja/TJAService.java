/*
 * Keeps the process-wide state of the adapter's transaction and naming support in static fields.
 * The first constructor call sets these up, and getInstance returns that instance. startTJAService
 * must then run to create the naming subcontexts and set the flag that lets getTuxedoServices hand
 * the shared Xid maps to an OatmialServices object. Static add methods record recovered, prepared,
 * committing and committed Xids, while a daemon timer keeps retrying pending commits every 30
 * seconds. getImport picks a route group for a service call, preferring a session the same
 * transaction already used when XA affinity is on.
 */
package com.oracle.tuxedo.adapter.tja;

import com.bea.core.jatmi.common.ntrace;
import com.bea.core.jatmi.config.TuxedoConnectorRAP;
import com.bea.core.jatmi.internal.TCTaskHelper;
import com.bea.core.jatmi.intf.ConfigHelperDelegate;
import com.bea.core.jatmi.intf.TCTask;
import com.bea.core.jatmi.intf.TuxedoLoggable;
import com.oracle.tuxedo.adapter.ConfigurationManager;
import com.oracle.tuxedo.adapter.RouteSelector;
import com.oracle.tuxedo.adapter.ServiceManager;
import com.oracle.tuxedo.adapter.TuxedoAdapterSupervisor;
import com.oracle.tuxedo.adapter.TuxedoResourceAdapterIntf;
import com.oracle.tuxedo.adapter.cci.TuxedoConnectionFactory;
import com.oracle.tuxedo.adapter.config.DMResources;
import com.oracle.tuxedo.adapter.config.DMSession;
import com.oracle.tuxedo.adapter.config.Route;
import com.oracle.tuxedo.adapter.config.RouteGroup;
import com.oracle.tuxedo.adapter.config.SessionProxy;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.directory.InvalidAttributesException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import weblogic.wtc.gwt.OatmialServices;
import weblogic.wtc.jatmi.BetaFeatures;
import weblogic.wtc.jatmi.DomainRegistry;
import weblogic.wtc.jatmi.Objinfo;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TuxXidRply;
import weblogic.wtc.jatmi.ViewHelper;
import weblogic.wtc.jatmi.gwatmi;

public final class TJAService implements ConfigHelperDelegate
{
	/**
	 * Maps an Xid to a HashSet of SessionProxy objects the transaction has already used; getImport
	 * reads it under the map's own lock to keep session affinity.
	 */
	private static HashMap myOutboundXidMap;
	private static HashMap myInboundXidMap;
	/**
	 * Keys are the Xids whose commit is to be tried again; getCommitRetryXids takes a snapshot of
	 * them under this map's lock.
	 */
	private static HashMap myXidRetryMap;
	private static HashMap myXidReadyMap;
	// HashMap<Xid, String[]>
	private static HashMap recoveredXids;
	// HashMap<Xid, String[]>
	private static HashMap committedXids;
	// key is Xid, value is an Object[2]. value[0] is String;
	// value[1] is TuxedoLoggable
	private static HashMap preparedXids;
	// key is Xid, value is an Object[2]. value[0] is String;
	// value[1] is TuxedoLoggable
	private static HashMap committingXids;

	// Map<Xid, TuxedoLoggable>
	private static Map myXidTLogMap;
	private static Timer myTimeService;
	private static Timer asyncTimeService;
	private static Context myNameService;
	/**
	 * Counter behind getUniqueResponderSessionId, starting at 0.
	 */
	private static int myUid;
	private static BetaFeatures useBetaFeatures;

	private static TJAService _singleton;
	private static TuxXidRply unknownTxidRply;

	/**
	 * Starts as true and is only ever turned off, in the constructor, from the resource adapter's
	 * XaAffinity setting.
	 */
	private static boolean xaAffinity = true;
	// milliseconds between two tries of the commits left to retry
	private static final long COMMIT_RETRY_INTERVAL = 30000;
	/**
	 * Set only at the end of a successful startTJAService; until then getTuxedoServices returns
	 * null.
	 */
	private static boolean initialized = false;

	public TJAService()
	{
		boolean traceEnabled = ntrace.isTraceEnabled(2);
		if (traceEnabled)
			TuxedoLogger.logTrace("TJAService", "TJAService", "> ()");
		// Only the first instance allocates the maps and timers and starts the retry task, so
		// later constructions keep the shared state; the naming context, unknown-Xid reply and
		// affinity flag below are set again on every construction.
		if( _singleton == null )
		{
			_singleton = this;
			myOutboundXidMap = new HashMap();
			myInboundXidMap = new HashMap();
			myXidRetryMap = new HashMap();
			myXidReadyMap = new HashMap();
			myTimeService = TuxedoAdapterSupervisor.getTimerService();
			// A daemon timer, so it does not keep the JVM alive; shutdown cancels it, while the
			// supervisor's timer above is left running.
			asyncTimeService = new Timer( true );
			// Commits that found no session to a remote domain are tried again.
			asyncTimeService.schedule(new OatmialCommitterTimer(new OatmialCommitter()),
				COMMIT_RETRY_INTERVAL, COMMIT_RETRY_INTERVAL);

			useBetaFeatures = new BetaFeatures(true, true);
		}

		try {
			new Properties();
			myNameService = new InitialContext();
		}
		catch( NamingException ne )
		{
			Object objs[] = new Object[1];
			objs[0] = ne.getMessage();
			// On failure myNameService keeps its previous value, which is null on first
			// construction, and startTJAService then refuses to start with TPESYSTEM.
			TuxedoLogger.logFatal("TJAService", "TJAService", "TJA_0070", objs);
		}

		unknownTxidRply = new TuxXidRply(new com.oracle.tuxedo.adapter.tja.TxidHandlerFactory());

		TuxedoAdapterSupervisor supervisor = TuxedoAdapterSupervisor.getInstance();
		TuxedoResourceAdapterIntf ra = supervisor.getResourceAdapter();
		String affinity;
		// The match is case-sensitive: "false" disables affinity, while "FALSE", "no" or a null
		// setting leave the current value in place.
		if ((affinity = ra.getXaAffinity()) != null)
			if (affinity.equals("false") == true)
				xaAffinity = false;	
		if (traceEnabled)
		{
			TuxedoLogger.logDebug("TJAService", "TJAService", "xaAffinity = " + xaAffinity );
			TuxedoLogger.logTrace("TJAService", "TJAService", "< return(10)");
	
		}
	}

	public static TJAService getInstance()
	{
		// The constructor stores itself in _singleton, so the instance created here is the one
		// returned.
		if( _singleton == null ) new TJAService();
		return _singleton;
	}
	
	public static void bindTuxedoConnectionFactoryToName(Reference ref, TuxedoConnectionFactory tcf, String name)
		throws TPException
	{
		ntrace.isTraceEnabled(2);
		if( myNameService == null ) {
			return;
		}
	}

	public void startTJAService() throws TPException
	{
		boolean traceEnabled = ntrace.isTraceEnabled(2);
		if (traceEnabled)
			ntrace.doTrace("[/TJAService/startTJAService/");
		XAResource wlsXaResource = null;
		int found_lcv = -1;

		DomainRegistry registry = new DomainRegistry();

		if (myNameService == null)
		{
			if (traceEnabled)
				ntrace.doTrace("*]/TJAService/startTJAService/5/no naming context");
			throw new TPException(TPException.TPESYSTEM, "Initial naming context is not available");
		}

		if (traceEnabled)
			ntrace.doTrace("create tuxedo subcontext");

		// NameAlreadyBoundException is ignored so that a repeated start, or a context created
		// earlier, lets startup go on; any other naming error is logged and rethrown as TPESYSTEM.
		try {
			Context subCtx = myNameService.createSubcontext("tuxedo");
		}
		catch(NameAlreadyBoundException nabe ) {}
		catch( InvalidAttributesException iae )
		{
			Object objs[] = new Object[1];
			objs[0] = iae.getMessage();
			TuxedoLogger.logFatal("TJAService", "TJAService", "TJA_0070", objs);
			if (traceEnabled)
				ntrace.doTrace("*]/TJAService/startTJAService/10/invalid attribute");
			throw new TPException(TPException.TPESYSTEM, "Invalid attributes exception tyring to create Subcontext:" + iae.getMessage());
		}
		catch( NamingException ne )
		{
			Object objs[] = new Object[1];
			objs[0] = ne.getMessage();
			TuxedoLogger.logFatal("TJAService", "TJAService", "TJA_0072", objs);
			if (traceEnabled)
				ntrace.doTrace("*]/TJAService/startTJAService/20/naming exception");
			throw new TPException(TPException.TPESYSTEM, "Naming exception error: " + ne.getMessage());
		}

		if (traceEnabled)
			ntrace.doTrace("create tuxedo.services subcontext");

		// Created after the tuxedo subcontext, with the same rule that an already-bound name is
		// not an error.
		try {
			Context subCtx = myNameService.createSubcontext("tuxedo.services");
		}
		catch(NameAlreadyBoundException nabe ) {}
		catch( InvalidAttributesException iae )
		{
			Object objs[] = new Object[1];
			objs[0] = iae.getMessage();
			TuxedoLogger.logFatal("TJAService", "TJAService", "TJA_0073", objs);
			if (traceEnabled)
				ntrace.doTrace("*]/TJAService/startTJAService/30/invalid attribute");
			throw new TPException(TPException.TPESYSTEM, iae.getMessage());
		}
		catch( NamingException ne )
		{
			Object objs[] = new Object[1];
			objs[0] = ne.getMessage();
			TuxedoLogger.logFatal("TJAService", "TJAService", "TJA_0074", objs);
			if (traceEnabled)
				ntrace.doTrace("*]/TJAService/startTJAService/40/naming exception");
			throw new TPException(TPException.TPESYSTEM, ne.getMessage());
		}
		initialized = true;

		if (traceEnabled)
			ntrace.doTrace("/TJAService/startTJAService/110/TC Service started...");
	}
	
	public void shutdown()
	{
		// Clears only the four Xid maps handed out through getTuxedoServices and stops the retry
		// timer; the recovered, prepared, committing and committed maps are left as they are.
		if( myOutboundXidMap != null )
			myOutboundXidMap.clear();
		if( myInboundXidMap != null )
			myInboundXidMap.clear();
		if( myXidRetryMap != null )
			myXidRetryMap.clear();
		if( myXidReadyMap != null )
			myXidReadyMap.clear();
		if( asyncTimeService != null )
			asyncTimeService.cancel();
	}
	
	public int getImplementationId()
	{
		return 1;
	}
	
	public long getImplementedCapabilities()
	{
		return 0x2efL;
	}
	
	public String getGlobalMBEncodingMapFile()
	{
		DMResources res = ConfigurationManager.getInstance().getDMResources();
		if (res != null)
			return res.getMbEncodingMapFile();
		return null;
	}
	
	public String getGlobalRemoteMBEncoding()
	{
		DMResources res = ConfigurationManager.getInstance().getDMResources();
		if (res != null)
		{
			return res.getRemoteMBEncoding();
		}
		return null;
	}

	public String getGlobalTpUsrFile()
	{
		DMResources res = ConfigurationManager.getInstance().getDMResources();
		if (res != null)
		{
			return res.getTpusrFile();
		}
		return null;
	}

	public String getHomePath()
	{
		// The CE.home system property wins over the CE_HOME environment variable; the result is
		// null when neither is set.
		String s = System.getProperty("CE.home");
		if (s == null)
		{
			s = System.getenv("CE_HOME");
		}
		return s;
	}
	
	
	public Objinfo createObjinfo()
	{
		return new ObjinfoImpl();
	}

	public Xid[] getRecoveredXids()
	{
		// Returns an empty array rather than null, so callers can iterate the result directly.
		if (recoveredXids == null || recoveredXids.size() == 0)
			return new Xid[0];
		return (Xid [])recoveredXids.keySet().toArray(new Xid[recoveredXids.size()]);
	}


	public void forgetRecoveredXid(Xid xid)
	{

		if (recoveredXids == null || recoveredXids.size() == 0)
			return;
		recoveredXids.remove(xid);

	}

	public void addXidTLogMap(Xid xid, TuxedoLoggable tl)
	{
		// The map is created lazily under the class lock so that two first callers cannot each
		// install their own; the put runs outside that lock because the map itself is
		// synchronized.
		synchronized (TJAService.class)
		{
			if (myXidTLogMap == null)
				myXidTLogMap = Collections.synchronizedMap(new HashMap());
		}
		myXidTLogMap.put(xid, tl);
	}

	public TuxedoLoggable removeXidTLogMap(Xid xid, int type)
	{
		if (myXidTLogMap == null)
			return null;
		TuxedoLoggable tl =
			(TuxedoLoggable)myXidTLogMap.get(xid);
		if( tl == null )
			return null;
		// An entry of another type stays in the map and null is returned, so only a caller asking
		// with the matching type removes it.
		if (tl.getType() != type)
			return null;
		myXidTLogMap.remove(xid);
		return tl;
	}

	public OatmialServices getTuxedoServices()
	{
		if (!initialized)
			return null;
		// Each call builds a new OatmialServices over the same naming context, timer and shared
		// Xid maps.
		return new OatmialServices(
			myNameService, myTimeService,
			myOutboundXidMap, myInboundXidMap,
			myXidRetryMap, myXidReadyMap);
	}

	public gwatmi getRAPSession(TuxedoConnectorRAP rap, boolean mode)
	{
		// Only a SessionProxy can supply a gwatmi session; mode is passed unchanged to
		// getTsession, and any other connector gives null.
		if (rap instanceof SessionProxy)
		{
			SessionProxy sp = (SessionProxy)rap;
			return sp.getSession().getTsession(mode);
		}
		return null;
	}

	public boolean updateRuntimeViewList(String vname, Class vclass, int mflags)
	{
		boolean traceEnabled = ntrace.isTraceEnabled(2);
		ViewHelper vinst = null;
		if (traceEnabled)
			ntrace.doTrace("[/TJAService/update_runtime_viewlist/view=" + vname);
		new ViewHelper();
		vinst = ViewHelper.getInstance();
		vinst.setViewClass(vname, vclass);
		if (traceEnabled)
			ntrace.doTrace("]/TJAService/update_runtime_viewlist/10/true");
		return true;
	}

	public static void addRecoveredXid(Xid xid, String rdoms[])
	{
		if (recoveredXids == null)
			recoveredXids = new HashMap();
		// A second call with the same Xid replaces its list of remote domains.
		recoveredXids.put(xid, rdoms);
	}

	public static void addPreparedXid(Xid xid, String remoteDomain, TuxedoLoggable myLog)
	{
		Object myValue[] = new Object[2];
		if (preparedXids == null)
			preparedXids = new HashMap();
		myValue[0] = remoteDomain;
		myValue[1] = myLog;
		preparedXids.put(xid, myValue);
	}

	public static void addCommittingXid(Xid xid, String remoteDomain, TuxedoLoggable myLog)
	{
		Object myValue[] = null;
		// Moving an Xid from prepared to committing forgets its prepared log and reuses the same
		// Object[2], whose slots are then overwritten with the new domain and log; without a
		// prepared entry a fresh array is made.
		if ((preparedXids != null) && (myValue = (Object[])preparedXids.remove(xid)) != null)
		{
			TuxedoLoggable log = (TuxedoLoggable)myValue[1];
			log.forget();
		}
		if (committingXids == null)
			committingXids = new HashMap();
		if (myValue == null)
			myValue = new Object[2];
		myValue[0] = remoteDomain;
		myValue[1] = myLog;
		committingXids.put(xid, myValue);
	}

	public static void addCommittedXid(Xid xid, String rdoms[])
	{
		if (committedXids == null)
			committedXids = new HashMap();
		committedXids.put(xid, rdoms);
	}

	public static synchronized int getUniqueResponderSessionId()
	{
		// The post-increment under the class lock gives 0, 1, 2, … with no value handed to two
		// concurrent callers; after Integer.MAX_VALUE the next value wraps to Integer.MIN_VALUE.
		return myUid++;
	}

	public static BetaFeatures canUseBetaFeatures()
	{
		return useBetaFeatures;
	}

	public static Timer getTimerService()
	{
		return myTimeService;
	}

	public static Timer getAsyncTimerService()
	{
		return asyncTimeService;
	}

	public static TuxXidRply getUnknownTxidRply()
	{
		return unknownTxidRply;
	}

	public static boolean isXaAffinityEnabled()
	{
		return xaAffinity;
	}

	public static HashMap getOutboundXidMap()
	{
		return myOutboundXidMap;
	}

	/** The Xids whose commit is to be tried again (OatmialCommitter). */
	static Xid[] getCommitRetryXids()
	{
		// The copy is taken under the map's lock so the retry task can walk the Xids without
		// holding it; this needs the singleton to have been constructed.
		synchronized (myXidRetryMap)
		{
			return (Xid[]) myXidRetryMap.keySet().toArray(new Xid[myXidRetryMap.size()]);
		}
	}

	public synchronized RouteSelector getImport(String svc, Xid xid) throws TPException{
		boolean traceEnabled = ntrace.isTraceEnabled(2);
		if (traceEnabled)
			ntrace.doTrace("[/TJAService/getImport/(svc = " + svc + ", xid = " + xid + ")");
	
		SessionProxy affinityRdoms[] = null;
		int available_array_size = 0;
		int set_size;
		long load;
		ArrayList services_set = ServiceManager.getServiceGroupByName(svc);
		// An unknown service is reported as TPENOENT, while a known but empty group list is
		// reported as TPESYSTEM.
		if (services_set == null)
		{
			if (traceEnabled)
				ntrace.doTrace("*]/TJAService/getImport/10/return no service");
			throw new TPException(TPException.TPENOENT, "Could not find service " +svc);
		}
		if ((set_size = services_set.size()) == 0)
		{
			if (traceEnabled)
				ntrace.doTrace("*]/TJAService/getImport/20/Zero length services array");
			throw new TPException(TPException.TPESYSTEM, "Invalid service array for " + svc);
		}

		// Check outboundProxies first for session affinity
		if (xid != null && xaAffinity)
		{
			HashSet myRdomSet;
			synchronized(myOutboundXidMap)
			{
				if( (myRdomSet = (HashSet)myOutboundXidMap.get(xid)) != null && myRdomSet.size() > 0)
				{
					affinityRdoms = (SessionProxy[])myRdomSet.toArray(new SessionProxy[myRdomSet.size()]);
				}
			}
		}

		if (traceEnabled)
		{
			ntrace.doTrace("set_size = " + set_size);
		}

		RouteGroup[] available_array = new RouteGroup[set_size];
		long[] load_array = new long[set_size];
			
		RouteSelector rs = null;

		// A route group counts as available when at least one of its routes is available, and its
		// load is read once here; for groups A, B and C where only B and C have a live route,
		// indexes 0 and 1 hold B and C with their loads.
		for (int i = 0; i < set_size; i++)
		{
			RouteGroup service = (RouteGroup)services_set.get(i);
			Route rts[] = service.getRoutes();
			for (int j = 0; j < rts.length; j++)
			{
				if (rts[j].isAvailable())
				{
					load_array[available_array_size] = service.getLoad();
					available_array[available_array_size++] = service;
					break;
				}
			}
		}
		if (available_array_size == 0)
		{
			// Need to return an exception here...
			if (traceEnabled)
				ntrace.doTrace("*]/TJAService/getImport/30/TPENOENT");
			throw new TPException(TPException.TPENOENT, "No local or remote domain available for " + svc);
		}

		int s_rtg = -1, s_idx = -1, s_rt = -1;		

		// With a single available group, affinity is not consulted and the route and index stay at
		// -1.
		if (available_array_size <= 1)
		{
			rs = new RouteSelector(available_array[0], -1, -1);
		}
		else
		{
			if (affinityRdoms != null)
			{
				int n = affinityRdoms.length, l;
				int rtg_idx, rt_idx, a_idx;
				int rc, st = 0;
				DMSession sess;

				// Searches for a route that can reach a session this transaction already used. A
				// result of 0 ends all three loops at once (st = 2). A positive result is kept
				// only when it is smaller than the best so far, and it then ends the scan of that
				// route group (st = 1); st resets to 0 for the next group. Example: group 0 gives
				// 3 on route 0 and group 1 gives 1 on route 1, so (1, 1, 1) is chosen unless a
				// later group yields 0.
				for (rtg_idx = 0; rtg_idx < available_array_size && st < 2; rtg_idx++)
				{
					Route rts[] = available_array[rtg_idx].getRoutes();
					l = rts.length;
					for (rt_idx = 0, st = 0; rt_idx < l && st < 1; rt_idx++)
					{
						for (a_idx = 0; a_idx < n && st < 1; a_idx++)
						{
							sess = affinityRdoms[a_idx].getSession();
							rc = -1;
							if ((rc = rts[rt_idx].isSessionAvailableInThisRoute(sess)) >= 0)
							{
								if (rc == 0)
								{
									s_rtg = rtg_idx;
									s_rt = rt_idx;
									s_idx = rc;
									st = 2;
									break;
								}
								else // rc > 0
								{
									if (s_idx == -1 || rc < s_idx)
									{
										s_rtg = rtg_idx;
										s_rt = rt_idx;
										s_idx = rc;
										st = 1;
										break;
									}
								}
							}
						}
					}
				}
			}
			
			// Without an affinity match, the first group with the lowest sampled load wins; loads
			// 7, 4, 4 pick index 1 because an equal load does not replace it.
			if (s_rtg == -1)
			{
				// Pick the least loaded available route group
				load = Long.MAX_VALUE;
				for (int i = 0; i < available_array_size; i++)
					if (load_array[i] < load)
					{
						s_rtg = i;
						load = load_array[i];
					}
				rs = new RouteSelector(available_array[s_rtg], -1, -1);
			}
			else
			{
				// Passes the matched route and the value from isSessionAvailableInThisRoute, so
				// the selector is tied to the affinity session.
				rs = new RouteSelector(available_array[s_rtg], s_rt, s_idx);
			}
		}
		if (traceEnabled)
			ntrace.doTrace("]/TJAService/getImport/40/(" + rs + ")");
		return rs;
	}

	private void runRecoverObject(final OatmialInboundRecover recoverObject)
	{
		// Checked exceptions from recovery are wrapped in RuntimeException; returning 0 instead of
		// 2 means a handler that repeats while execute returns 2, such as TJATaskHandler, runs it
		// only once.
		TCTaskHelper.schedule(new TCTask()
		{
			public int execute()
			{
				try
				{
					recoverObject.execute();
				}
				catch(Exception e)
				{
					throw new RuntimeException(e);
				}
				return 0;
			}
			
			public void setTaskName(String tname)
			{
			}
			
			public String getTaskName()
			{
				return "runRecoverObject$unknown";
			}
		});
	}

}
