/*
 * Holds the configuration and runtime state of one domain session that links a local access point
 * to a remote access point under a session profile, and drives its outbound connection.
 * Construction resolves the three linked config objects through ConfigurationManager, registers
 * the session with each, and reads up to two domain-password pairs with optional activation
 * windows. updateSessionState enforces a fixed state machine guarded by the r/w locks and pushes
 * each accepted change to the registered Routes. getTsession returns or builds the outbound
 * dsession (a ResponderSession) while holding a ReentrantLock. startConnection and outboundConnect
 * schedule ScheduledReconnect tasks on a timer, onTerm reschedules them after the link drops, and
 * shutdown forces DEACTIVATED and drops every reference.
 */
package com.oracle.tuxedo.adapter.config;

import com.bea.core.jatmi.common.ntrace;
import com.bea.core.jatmi.internal.TCLicenseManager;
import com.oracle.tuxedo.adapter.ConfigurationManager;
import com.oracle.tuxedo.adapter.TuxedoAdapterSupervisor;
import com.oracle.tuxedo.adapter.net.ConnectionContext;
import com.oracle.tuxedo.adapter.net.SSLConnectionContext;
import com.oracle.tuxedo.adapter.net.SocketConnectionContext;
import com.oracle.tuxedo.adapter.tdom.DomainPassword;
import com.oracle.tuxedo.adapter.tdom.ResponderSession;
import com.oracle.tuxedo.adapter.tdom.ScheduledReconnect;
import com.oracle.tuxedo.adapter.tdom.TuxedoInvoke;
import com.oracle.tuxedo.adapter.tdom.dsession;
import com.oracle.tuxedo.adapter.tja.TJAService;
import com.oracle.tuxedo.common.EncryptionService;
import com.oracle.tuxedo.common.TuxedoEncryptionServiceException;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import weblogic.wtc.gwt.atntdom80;
import weblogic.wtc.jatmi.OnTerm;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPINIT;
import weblogic.wtc.jatmi.TuxXidRply;
import weblogic.wtc.jatmi.gwatmi;

/**
 * Implements OnTerm so that the dsession built in getTsession can report its termination back
 * here, because getTsession passes this object to setTerminationHandler.
 */
public class DMSession extends ConfigObject implements OnTerm
{
        /**
         * Session states. The value is held in _sess_state and handed to every registered Route,
         * and updateSessionState lists which moves between these values are accepted.
         */
        public static final int  UNKNOWN = 0;
        public static final int  INITIALIZED = 1;
	/* incorrect config. parameters such as wrong remote factory name
	*/
        public static final int  MISSING_CONFIG = 2;
        /**
         * Set while an outbound connection attempt is in progress; it can be followed by
         * CONNECTED, UNAVAILABLE or MISSING_CONFIG.
         */
        public static final int  CONNECTING = 3;
	/* connection established but not yet ready to accept service 
	*/
        public static final int  CONNECTED = 4;
	/* fully functional 
	*/
        public static final int  ACTIVE = 5;
	/* closing the connection - neither operation nor inbound/outbound 
	*/
        public static final int  DEACTIVATED = 6;
	/* can not establish connection - not running
	*/
        public static final int  UNAVAILABLE = 7;
	/* can not establish connection - not running
	*/
        public static final int  CLOSED = 8;
    /**
     * getTsession refuses an application password longer than this, so a 31-character password
     * makes it return null.
     */
    public static final int MAX_APP_PW_LENGTH = 30;
    public static final int MAX_DM_PW_LENGTH = 30;

    /**
     * Read and written under the r and w locks in most places; it starts as UNKNOWN and myInit
     * moves it to INITIALIZED.
     */
    private int _sess_state = UNKNOWN;
    private String _name;
    private String _lap_name; // local access point name
    private String _rap_name; // remote access point name
    private String _pro_name; // session profile name
    /**
     * Resolved by name in myInit, which throws if any of the three cannot be found; shutdown sets
     * all three back to null.
     */
    private DMLocalAccessPoint _lap = null;
    private DMRemoteAccessPoint _rap = null;
    private DMSessionProfile _pro = null;

    /**
     * Source of the encrypted password strings and their activation times; once shutdown nulls it,
     * the domain-password getters return null.
     */
    private DMSessionBean _bean;

    private ConfigurationManager _configMgr;

    /**
     * Set once by shutdown, which makes later shutdown calls return at once and makes every
     * domain-password getter return null.
     */
    private boolean _shutdown;

    /* list of routes where this link is/will be used.
     */
    private ArrayList<Route> _routes;

    /**
     * The pending reconnect task, if any. outboundConnect does not schedule a second one while
     * this is non-null; removeConnectingTaskReference and shutdown clear it.
     */
    private ScheduledReconnect _connectingTask = null;

    /**
     * Outbound connection context, created in getTsession as an SSL or plain socket context
     * depending on the local access point.
     */
    private ConnectionContext _ctx = null;

    /**
     * Context of an accepted connection. setting it through setAcceptContext also marks the
     * session as loopback.
     */
    private ConnectionContext _ctxAccept = null;

    /**
     * Outbound domain session. It is cleared on termination, on a failed connect and on a failed
     * password lookup, so the next getTsession call builds a new one.
     */
    private dsession myDsession = null;

   private dsession myAcceptDsession = null;

    /**
     * Proxy object built for this session in myInit and returned by getProxy.
     */
    private SessionProxy _myProxy = null;

    private Timer myTimeService;

    private TuxXidRply myXidRplyObj;

    /**
     * Serialises lookup and creation of myDsession in getTsession; it is taken near the start of
     * that method and released in its finally block.
     */
    private ReentrantLock lock = new ReentrantLock();
    private boolean _loopback = false;

    /**
     * True only when the profile's security setting is DM_PW, ignoring case; the domain-password
     * getters return null otherwise.
     */
    private boolean _doDMPW = false;
    private EncryptionService _es = null;
    /**
     * _has_1 and _has_2 are set only when both the local and the remote encrypted password of that
     * pair are configured.
     */
    private boolean _has_1 = false;
    private boolean _has_2 = false;
    /**
     * Activation and deactivation times of each pair, parsed by ConfigUtils.parseUTC; -1 means the
     * time was not given.
     */
    private long    _t_act_1 = -1;
    private long    _t_dact_1 = -1;
    private long    _t_act_2 = -1;
    private long    _t_dact_2 = -1;

    private static final String _moduleName = "DMSession";

    /**
     * Internal name computed in setFactoryName from the session name and the factory name.
     */
    private String _i_name = null;
    /**
     * Encrypted application password set from outside; when non-empty, getApplicationPassword uses
     * it before the DMResources value.
     */
    private String _app_pwd = null;

    /**
     * Builds a session with no factory name, so its internal name is just the session name.
     */
    public DMSession(DMSessionBean bean)
                 throws TPException {
	super(OBJ_TY_SESSION);
	myInit(bean, null);
    }

    /**
     * Builds a session that resolves its access points and profile within the given factory.
     */
    public DMSession(DMSessionBean bean, String factory)
                 throws TPException {
	super(OBJ_TY_SESSION);
	myInit(bean, factory);
    }

    /**
     * Resolves the linked configuration and validates the password windows. The three lookups run
     * before any registration, so a missing access point or profile throws TPEINVAL before the
     * session is attached to any link.
     */
    private void myInit(DMSessionBean bean, String factory) 
		throws TPException {

	boolean traceEnabled = ntrace.isTraceEnabled(16);
	String _methodName = "DMSession";

        if (traceEnabled) {
            TuxedoLogger.logTrace(_moduleName, _methodName,
			"> (" + bean.getSessionName() + ")");
        }

	// The singleton manager is kept because getApplicationPassword falls back to its DM resources
	// later.
	_configMgr = ConfigurationManager.getInstance();

	_bean = bean;

	_name = bean.getSessionName();
	_lap_name = bean.getLocalAccessPointName();
	_rap_name = bean.getRemoteAccessPointName();
	_pro_name = bean.getProfileName();

	// Only the session name must be known here, because the proxy is built from this object and
	// _name.
	_myProxy = new SessionProxy(this, _name);
 
	// Must come after _name is assigned, because setFactoryName derives _i_name from it.
	setFactoryName(factory);

        if (traceEnabled) {
	    TuxedoLogger.logDebug(_moduleName, "myInit", "_lap_name:" + _lap_name);
	    TuxedoLogger.logDebug(_moduleName, "myInit", "_rap_name:" + _rap_name);
	    TuxedoLogger.logDebug(_moduleName, "myInit", "_pro_name:" + _pro_name);
        }
	// A null or empty profile name logs message TJA_0203 and falls back to the profile named
	// __default_session_profile__, which must exist, or the lookup below fails.
	if ((_pro_name == null) || (_pro_name.length() == 0)) {
            Object[] objs = new Object[1];
            objs[0] = _name;            
	    TuxedoLogger.logInfo(_moduleName, _methodName, "TJA_0203", objs);
	    _pro_name = "__default_session_profile__";
            if (traceEnabled) {
	        TuxedoLogger.logDebug(_moduleName, "DMSession#2", 
			"_pro_name switch:" + _pro_name);
            }
	}

	// The factory is passed along so that the lookup uses the same factory scope as the internal
	// name.
	_lap = _configMgr.getLocalAccessPointByName(_lap_name, factory);
	if (_lap == null) {
            if (traceEnabled) {
	        TuxedoLogger.logTrace(_moduleName, _methodName,
			"<* return(10) TPException.TPEINVAL");
            }
            throw new TPException(TPException.TPEINVAL, 
		"Can not find Local Access Point(" + _lap_name + 
		") in the configuration.");
        }
        if (traceEnabled) {
            TuxedoLogger.logDebug(_moduleName, _methodName, "got _lap: " + _lap);
        }

	_rap = _configMgr.getRemoteAccessPointByName(_rap_name, factory);
	if (_rap == null) {
            if (traceEnabled) {
	        TuxedoLogger.logTrace(_moduleName, _methodName,
			"<* return(20) TPException.TPEINVAL");
            }
            throw new TPException(TPException.TPEINVAL, 
		"Can not find Remote Access Point(" + _rap_name + 
		") in the configuration.");
        }
        if (traceEnabled) {
            TuxedoLogger.logDebug(_moduleName, _methodName, "got _rap: " + _rap);
        }

	_pro = _configMgr.getSessionProfileByName(_pro_name, factory);
	if (_pro == null) {
            if (traceEnabled) {
	        TuxedoLogger.logTrace(_moduleName, _methodName,
			"<* return(30) TPException.TPEINVAL");
            }
            throw new TPException(TPException.TPEINVAL, 
		"Can not find Session Profile(" + _pro_name + 
		") in the configuration.");
        }
        if (traceEnabled) {
           TuxedoLogger.logDebug(_moduleName, _methodName, "got _pro: " + _pro);
        }

	// Created before registering with the links; shutdown later clears this list and sets it to
	// null.
	_routes = new ArrayList<Route>();

	// Each linked object records this session; this runs only after all three lookups have
	// succeeded.
	_lap.addSessionToLink(this);
	_rap.addSessionToLink(this);
	_pro.addSessionToLink(this);


	String sec = _pro.getSecurity();
        if (traceEnabled) {
           TuxedoLogger.logDebug(_moduleName, _methodName, "sec = " + sec);
        }
	// Password pairs are read only for DM_PW security; for any other setting _has_1 and _has_2
	// stay false and no domain password is ever produced.
	if ((sec != null) && (sec.equalsIgnoreCase("DM_PW"))) {
	    _doDMPW = true;
	    // local| remote to be combined
	    String enc_lpwd_1 = bean.getLocalPasswordEncrypted_1();
	    String enc_rpwd_1 = bean.getRemotePasswordEncrypted_1();

	    // activation | deactivation to be parsed
	    String act_1 = bean.getActivationTime_1();
	    String dac_1 = bean.getDeactivationTime_1();

	    // local| remote to be combined
	    String enc_lpwd_2 = bean.getLocalPasswordEncrypted_2();
	    String enc_rpwd_2 = bean.getRemotePasswordEncrypted_2();

	    // activation | deactivation to be parsed
	    String act_2 = bean.getActivationTime_2();
	    String dac_2 = bean.getDeactivationTime_2();

	    // A pair counts only when both halves are present; a local password without a remote one
	    // leaves _has_1 false and the pair is ignored.
	    if ((enc_lpwd_1 != null) && (enc_rpwd_1 != null)) {
		_has_1 = true;
            	if (act_1 != null) {
		    _t_act_1 = ConfigUtils.parseUTC(act_1);
            	}
            	if (dac_1 != null) {
		    _t_dact_1 = ConfigUtils.parseUTC(dac_1); 
            	}
		// The order is checked only when both times are given. For example, an activation of 2000
		// and a deactivation of 1000 throws TPEINVAL, while a missing time (-1) skips the check.
		if ((_t_act_1 != -1) && (_t_dact_1 != -1)) {
		    if (_t_dact_1 < _t_act_1) {
                	if (traceEnabled) {
	        	    TuxedoLogger.logTrace(_moduleName, _methodName, 
				"<* return(40) TPException.TPEINVAL");
                	}
                	throw new TPException(TPException.TPEINVAL, 
				"Password pair 1 activation time is "
				+ "later than deactivation time for Session Profile "
				+ _name);
		    }
		}
	    }
	    // Pair 2 follows the same rules as pair 1, with its own times and error message.
	    if ((enc_lpwd_2 != null) && (enc_rpwd_2 != null)) {
		_has_2 = true;
            	if (act_2 != null) {
		    _t_act_2 = ConfigUtils.parseUTC(act_2); 
            	}
            	if (dac_2 != null) {
		    _t_dact_2 = ConfigUtils.parseUTC(dac_2); 
            	}
		if ((_t_act_2 != -1) && (_t_dact_2 != -1)) {
		    if (_t_dact_2 < _t_act_2) {
                	if (traceEnabled) {
	        	    TuxedoLogger.logTrace(_moduleName, _methodName, 
				"<* return(50) TPException.TPEINVAL");
                	}
                	throw new TPException(TPException.TPEINVAL, 
				"Password pair 2 activation time is "
				+ "later than deactivation time for Session Profile "
				+ _name);
		    }
		}
	    }
	}

	TuxedoAdapterSupervisor supervisor;
	supervisor = TuxedoAdapterSupervisor.getInstance();
	// Later used to decrypt the pair strings. If it is null, getDomainPasswordOne and
	// getDomainPasswordTwo return the stored strings unchanged, while getDomainPasswordSingle
	// returns null.
	_es = supervisor.getEncryptionService();

	// UNKNOWN to INITIALIZED is an accepted move. No routes are registered yet, so no route is
	// notified of it.
	updateSessionState(INITIALIZED);

	
	// Timer on which outboundConnect schedules its reconnect tasks.
	myTimeService = TJAService.getTimerService();

	if (traceEnabled) {
	    TuxedoLogger.logTrace(_moduleName, _methodName, "< return(60)");
	}
    }


    /**
     * Stops the session once: it marks it DEACTIVATED, cancels any reconnect, closes open contexts
     * and drops its references. Later calls return at once.
     */
    public void shutdown() {
        boolean traceEnabled = ntrace.isTraceEnabled(16);
        String _methodName = "shutdown";

        if (traceEnabled) {
            TuxedoLogger.logTrace(_moduleName, _methodName, "> (" + _name + ")");
        }


	// The flag is checked under the read lock and set under the write lock. Two threads can both
	// pass the check, but both then only repeat the same teardown steps.
	r.lock();
	if (_shutdown) {
            r.unlock();
            if (traceEnabled) {
                TuxedoLogger.logTrace(_moduleName, _methodName, "< return(10) already shutdown");
            }
            return;
        }
	r.unlock();

	w.lock();
	_shutdown = true;
	// The earlier state is kept so the outbound context is shut down only if a connection was in
	// progress or up. The state is written directly rather than through updateSessionState, so
	// routes are not told about DEACTIVATED.
	int old_state = _sess_state;
	_sess_state = DEACTIVATED;
	w.unlock();

	// A pending ScheduledReconnect is cancelled first, so it cannot start a new connection after
	// teardown.
	if (_connectingTask != null) {
	    _connectingTask.cancel();
	    _connectingTask = null;
	}


        if ((old_state == ACTIVE) || (old_state == CONNECTING) ||
           (old_state == CONNECTED)) {
            if (_ctx != null) {
                _ctx.shutdown();
            	_ctx = null;
	    }
            // The accepted context is closed here only in the loopback case; the loopback flag is
            // cleared with it.
            if ((_ctxAccept != null) && _loopback) {
            	_ctxAccept.shutdown();
            	_ctxAccept = null;
		_loopback = false;
	    }
        }
	// The routes are dropped without being notified. After this, route registration and
	// notification have no list to work on.
	if (!_routes.isEmpty()) {
	    _routes.clear();
	}
        _routes = null;
        myDsession = null;
        myAcceptDsession = null;
	_bean = null;
	_lap = null;
	_rap = null;
	_pro = null;
	_myProxy = null;
    _es = null;
	myTimeService = null;
	myXidRplyObj = null;

	// Marks the object inactive in the base class after all references are dropped.
	deactivateObject();

        if (traceEnabled) {
            TuxedoLogger.logTrace(_moduleName, _methodName, "< return(20)");
        }
    }


    public String getSessionName() {
	return _name;
    }

    public DMLocalAccessPoint getLocalAccessPoint() {
	return _lap;
    }

    public DMRemoteAccessPoint getRemoteAccessPoint() {
	return _rap;
    }

    public DMSessionProfile getSessionProfile() {
	return _pro;
    }

    /**
     * Hands a domain session, the connecting or the accepting one, the ACL and credential
     * policies of this session's profile and the application-key settings of its remote access
     * point (dsession.setSession calls it).
     */
    public void setPolicies(dsession myDsession) {
	    	// ConfigUtils turns the profile's ACL and credential policy settings into the values
	    	// the dsession expects.
	    	myDsession.setAclPolicy(
			ConfigUtils.decideAclPolicy(_pro.getAclPolicy()));

	    	myDsession.setCredentialPolicy(
			ConfigUtils.decideCredentialPolicy(
			_pro.getCredentialPolicy()));

	    	int myAppKeyType = ConfigUtils.decideAppKeyType(_rap);
	    	myDsession.setAppKey(myAppKeyType);
	    	// A custom application key uses the class and parameter from the remote access point;
	    	// every other key type uses the tpusr file instead.
	    	if (myAppKeyType == ConfigUtils.APPKEY_TY_CUSTOM) {
		    myDsession.setCustomAppKeyClass(
			_rap.getApplicationKeyClass());
		    myDsession.setCustomAppKeyClassParam(
			_rap.getApplicationKeyClassParam());
	    	} else {
		    myDsession.setTpUserFile(_rap.getTpusrFile());
	    	}

	    	myDsession.setAllowAnonymous(_rap.getAllowAnonymous());
	    	myDsession.setDfltAppKey(_rap.getDefaultApplicationKey());
    }

    public String getLocalAccessPointName() {
	return _lap_name;
    }

    public String getRemoteAccessPointName() {
	return _rap_name;
    }

    public String getSessionProfileName() {
	return _pro_name;
    }

    /**
     * Moves the session to new_state and returns the state it had before. DEACTIVATED is accepted
     * from any state. Every other move is checked against the table below, and a move not in it
     * throws TPESYSTEM and leaves the state unchanged. For example, CONNECTING to ACTIVE is
     * rejected, and a session has to go CONNECTING, CONNECTED, ACTIVE.
     */
    public int updateSessionState(int new_state) throws TPException {

        // A call that asks for the current state returns at once, without taking a lock and
        // without notifying routes.
        if (new_state == _sess_state) {
	    return _sess_state;
	}

	r.lock();
	int old_state = _sess_state;
	r.unlock();

	// DEACTIVATED skips both the table and the route update.
	if (new_state == DEACTIVATED) {
	    w.lock();
	    _sess_state = new_state;
	    w.unlock();
	    return old_state;
	}

	boolean bad_transition = false;

	// Each case lists the states reachable from old_state. Staying in the same state is listed
	// explicitly for some states only, but equal states already returned above.
	switch (old_state)
	{
	case UNKNOWN:
	    if (new_state == INITIALIZED) {
		if (_lap.isListening()) {
		}
	    } else if (new_state == MISSING_CONFIG) {
		; // ok
	    }
	    else {
		bad_transition = true;
	    }
	    
	    break;
	case INITIALIZED:
	    if (new_state == CONNECTING) {
		// ok
	    } else if (new_state == MISSING_CONFIG) {
		// ok
	    } else if (new_state == DEACTIVATED) {
		// ok
	    } else {
	    	bad_transition = true;
	    }
	    break;
	// From MISSING_CONFIG the session can go back to INITIALIZED once its configuration is usable
	// again.
	case MISSING_CONFIG:
	    if (new_state == MISSING_CONFIG) {
		// ok
	    } else if (new_state == INITIALIZED) {
		// ok
	    } else if (new_state == DEACTIVATED) {
		// ok
	    } else {
	    	bad_transition = true;
	    }
	    break;
	case CONNECTING:
	    if (new_state == CONNECTING) {
		// ok
	    } else if (new_state == CONNECTED) {
		// ok
	    }  else if (new_state == UNAVAILABLE) {
		// ok
	    }  else if (new_state == MISSING_CONFIG) {
		// ok
	    }  else {
	    	bad_transition = true;
	    }
	    break;

	case CONNECTED:
	    if (new_state == CONNECTED) {
		// ok
	    } else if (new_state == ACTIVE) {
		// ok
	    } else if (new_state == CONNECTING) {
		// ok
	    } else if (new_state == MISSING_CONFIG) {
		// ok
	    } else if (new_state == DEACTIVATED) {
		// ok
	    } else {
	    	bad_transition = true;
	    }
	    break;
	case ACTIVE:
	    if (new_state == ACTIVE) {
		// ok
	    } else if (new_state == CLOSED) {
		// ok
	    } else if (new_state == MISSING_CONFIG) {
		// ok
	    } else if (new_state == DEACTIVATED) {
		// ok
	    } else {
	    	bad_transition = true;
	    }
	    break;
	// From CLOSED or UNAVAILABLE the session can only retry the connection or report missing
	// configuration.
	case CLOSED:
	case UNAVAILABLE:
	    if (new_state == CONNECTING) {
		// yes
	    } else if (new_state == MISSING_CONFIG) {
		// ok
	    } else {
	    	bad_transition = true;
	    }
	    break;
	// Any value outside the defined constants is treated as a bad transition.
	default:
		bad_transition = true;
	    break;
	}

	// The message shows both numeric states, for example "from 3 to 5" for CONNECTING to ACTIVE.
	if (bad_transition) {
	    throw new TPException(TPException.TPESYSTEM, "Session: Bad state transition from " + _sess_state + " to " + new_state);
	}

	// Only transitions that passed the table reach this write.
	w.lock();
	_sess_state = new_state;
	w.unlock();

	if ((new_state == INITIALIZED) &&
	    "ON_STARTUP".equals(_pro.getConnectionPolicy())) {
	} 

	/* Inform all registered routes.
	 */
	r.lock();
	// Held under the read lock, because updateStatusToRoute expects its caller to hold it.
	updateStatusToRoute();
	r.unlock();

	return old_state;
    }


    /**
     * Adds a route unless that same object is already registered; the check compares references,
     * not equals. A new route at once receives the current state, and the write lock keeps the
     * state from changing between the add and that first update.
     */
    public void registerRoute(Route rt) {

	w.lock();
	for (int i=0; i<_routes.size(); i++) {
	    Route tmp = _routes.get(i);
	    if (tmp == rt)	{
		w.unlock();
		return;
	    }
	}

	/* Update the status.
	 */
	_routes.add(rt);
	rt.updateSessionStatus(_name, _sess_state);
	w.unlock();
   }

    /**
     * Removes the first entry that is the same object as rt. A route that is not registered is
     * ignored.
     */
    public void unregisterRoute(Route rt) {

	w.lock();
	int i;
	for (i=0; i<_routes.size(); i++) {
	    Route tmp = _routes.get(i);
	    if (tmp == rt)	{
		break;
	    }
	}
	if (i<_routes.size()) {
	    _routes.remove(i);
	}

	w.unlock();
    }


    /*
     * read locked outside
     */
    public void updateStatusToRoute() {

	// Sends each registered route this session's name and current state. The caller must hold the
	// read lock so the list and the state stay stable during the loop.
	for (int i=0; i<_routes.size(); i++) {
	    Route tmp = _routes.get(i);
	    tmp.updateSessionStatus(_name, _sess_state);
	}
    }

    /**
     * Loads both password pairs through getDomainPassword(1) and stores the result on the current
     * dsession. On failure it logs TJA_0052 with both access point names, drops myDsession and
     * throws TPEINVAL. On success myDsession must already be set, since the password is stored on
     * it.
     */
    public DomainPassword getDMPassword() throws TPException {

        boolean traceEnabled = ntrace.isTraceEnabled(2);
        String _methodName = "getDMPassword";

        if (traceEnabled) {
            TuxedoLogger.logTrace(_moduleName, _methodName, "> (" + _name + ") ");
        }

 	// Any type other than 0 reads both pairs and orders them by activation time.
 	DomainPassword dmpw = getDomainPassword(1);
	if (dmpw == null) {
	    /* 
    	     * Didn't configure for DM_PW security or
	     * couldn't get a valid password pair.
    	     * Can't run the application.
             */
            myDsession = null;
	    Object[] objs = new Object[2];
	    objs[0] = _lap_name;
	    objs[1] = _rap_name;
            TuxedoLogger.logFatal(_moduleName, _methodName, "TJA_0052", objs);
            if (traceEnabled) {
              TuxedoLogger.logTrace(_moduleName, _methodName, "*< return(20) TPException");
            }
            throw new TPException(TPException.TPEINVAL,
                "Failed to retrieve Domain Password pair for session(" + _lap_name + ", " + _rap_name + ").");
	}
	myDsession.setDomainPassword(dmpw);

        if (traceEnabled) {
           TuxedoLogger.logTrace(_moduleName, _methodName, "< return(40) ");
        }

	return dmpw;
    }

    /**
     * Stores the application password on the current dsession. If none is found it drops
     * myDsession and throws TPESYSTEM, so myDsession must be set before the call.
     */
    public void getAppPassword() throws TPException {

        boolean traceEnabled = ntrace.isTraceEnabled(2);
        String _methodName = "getAppPassword";

        if (traceEnabled) {
            TuxedoLogger.logTrace(_moduleName, _methodName, "> (" + _name + ") ");
        }

	String passwd = getApplicationPassword();
	if (passwd == null) {
            myDsession = null;
            if (traceEnabled) {
                TuxedoLogger.logTrace(_moduleName, _methodName, "*< return(10) TPException");
            }
            throw new TPException(TPException.TPESYSTEM,
             "Application password not found for Session " + _name);
	}

	myDsession.setApplicationPassword(passwd);

        if (traceEnabled) {
            TuxedoLogger.logTrace(_moduleName, _methodName, "< return(20) ");
        }
    }


    public ConnectionContext getConnectionContext() {

	return _ctx;
    }

    public ConnectionContext getAcceptContext() {
	
	return _ctxAccept;
    }

    /**
     * New keep-alive values reach only an outbound, non-loopback session; otherwise the call does
     * nothing.
     */
    public void updateKeepAlive(int ka, int kaw) {
	if ((myDsession != null) && !_loopback) {
	    myDsession.setKeepAlive(ka);
	    myDsession.setKeepAliveWait(kaw);
        }
    }

    public void setConnectionContext(ConnectionContext ctx) {

	_ctx = ctx;
    }

    /**
     * Marks the session as loopback until shutdown, and tells any existing outbound dsession to
     * switch to loopback mode.
     */
    public void setAcceptContext(ConnectionContext ctx) {

	_ctxAccept = ctx;

	_loopback = true;

	if (myDsession != null) {
	    // loopback
	    myDsession.setLoopback();
	}
    }

    public boolean isLoopback() {

	return _loopback;
    }

    /**
     * Reads the state without a lock; doesTDomainSessionExist makes the same test under the read
     * lock.
     */
    public boolean isSessionActive() {
	
	if (_sess_state == ACTIVE) {
	    return true;
	}
	return false;
    }


    public void setTsession(dsession gsession) {

	myDsession = gsession;
    }

    public void setAcceptTsession(dsession gsession) {

	myAcceptDsession = gsession;
    }

    public dsession getDomainSession() {
	return myDsession;
    }

    public boolean doesTDomainSessionExist() {
	r.lock();
	if (_sess_state == ACTIVE) {
	    r.unlock();
	    return true;
	}
	r.unlock();
	return false;
    }

    /**
     * Callback that moves the state to CONNECTED. A rejected move is swallowed, traced only when
     * tracing is on, and leaves the state as it was.
     */
    public void connected() {
	boolean traceEnabled = ntrace.isTraceEnabled(4096);
	String _methodName = "connected";
	if (traceEnabled) {
	    TuxedoLogger.logTrace(_moduleName, _methodName, "> () name = " + _name);
	}

	try {
	    updateSessionState(CONNECTED);
	} catch (TPException tpe) {
	    if (traceEnabled) {
		TuxedoLogger.logDebug(_moduleName, _methodName, "Exception: " + tpe.getMessage());
	    }
	}

	if (traceEnabled) {
	    TuxedoLogger.logTrace(_moduleName, _methodName, "< return(10) ");
	}
    }

    /**
     * Callback that moves the state to ACTIVE, which the table accepts only from CONNECTED or
     * ACTIVE. Other cases are swallowed the same way.
     */
    public void established() {
	boolean traceEnabled = ntrace.isTraceEnabled(4096);
	String _methodName = "established";
	if (traceEnabled) {
	    TuxedoLogger.logTrace(_moduleName, _methodName, "> () name = " + _name);
	}

	try {
	    updateSessionState(ACTIVE);
	} catch (TPException tpe) {
	    if (traceEnabled) {
		TuxedoLogger.logDebug(_moduleName, _methodName, "Exception: " + tpe.getMessage());
	    }
	}

	if (traceEnabled) {
	    TuxedoLogger.logTrace(_moduleName, _methodName, "< return(10) ");
	}
    }

    /**
     * Callback that resets the state to INITIALIZED. The table accepts this only from UNKNOWN or
     * MISSING_CONFIG; from any other state the TPException is swallowed and the state is kept.
     */
    public void sessionEstablishmentFailed() {
	boolean traceEnabled = ntrace.isTraceEnabled(4096);
	String _methodName = "sessionEstablishmentFailed";

	if (traceEnabled) {
	    TuxedoLogger.logTrace(_moduleName, _methodName, "> () name = " + _name);
	}

	try {
	    updateSessionState(INITIALIZED);
	} catch (TPException tpe) {
	    if (traceEnabled) {
		TuxedoLogger.logDebug(_moduleName, _methodName, "Exception: " + tpe.getMessage());
	    }
	}

	if (traceEnabled) {
	    TuxedoLogger.logTrace(_moduleName, _methodName, "< return(10) ");
	}
    }
 
    public void closed() {
    }

    public void closeSession() {
    }


    /**
     * Same as the two-argument form with svcRequest false, so it never waits for a session that is
     * still being set up.
     */
    public gwatmi getTsession(boolean docreate) {
	return getTsession(docreate, false);
    }

    /**
     * Thrown inside getTsession to jump from any exit point to the shared catch and finally, so
     * the lock taken at the start is released exactly once on every path that acquired it.
     */
    private class DoneException extends Exception {
	    public DoneException() { super(); }
    }

    /**
     * Returns a live outbound session, creating one if docreate is set, or returns null. Callers
     * that create, or that find a connected session, block on the lock. Others only try it, and a
     * service request while CONNECTED or ACTIVE retries for up to one second; failing to get the
     * lock returns null. A terminated session is discarded. Without docreate, a service request
     * may wait about ten seconds for one to appear. Otherwise a ResponderSession is built,
     * configured and passed to tpinit, and any failure resets the state and returns null.
     */
    public gwatmi getTsession(boolean docreate, boolean svcRequest) {

	boolean traceEnabled = ntrace.isTraceEnabled(4096);
	String _methodName = "getTsession";

	if (traceEnabled) {
	    TuxedoLogger.logTrace(_moduleName, _methodName, 
		"> (" + docreate + ", " + svcRequest + ") name = " + _name);

	    TuxedoLogger.logDebug(_moduleName, _methodName, "lap: " +
	        _lap.getAccessPointName() +
		", rap: " + _rap.getAccessPointName());
	}

	boolean mustBlock = false;
	// The choice between blocking and trying the lock is made while holding this object's monitor,
	// so the session and state checks are not mixed with another caller's checks.
	synchronized (this) {
	    if (docreate || 
		((myDsession != null) && 
		myDsession.get_is_connected())) {
		    mustBlock = true;
	    } else {
	    	if (svcRequest && 
			((_sess_state == CONNECTED) || 
			(_sess_state == ACTIVE))) {
	    	    try {
	            	// An immediate attempt is made first, then a timed one of one second; an
	            	// interrupt during the timed wait also gives up with null.
	            	if (!lock.tryLock() && 
				!lock.tryLock(1, TimeUnit.SECONDS)) {
                               if (traceEnabled) {
                                  TuxedoLogger.logTrace(_moduleName, _methodName,
                                "< return(10.1) null ");
                               }
		               return null;
	            	}
	    	    } catch (InterruptedException ie) {
                        if (traceEnabled) {
                            TuxedoLogger.logTrace(_moduleName, _methodName,
                                "< return(10.2) null ");
                        }
	            	return null;
	    	    }
	    	} else if (!lock.tryLock()) {
                    if (traceEnabled) {
                        TuxedoLogger.logTrace(_moduleName, _methodName,
                                "< return(10.3) null ");
                    }
	           return null;
	    	}
	    }
	}
	// lock() is called after leaving the synchronized block, so a thread blocked here does not
	// hold this object's monitor, which other callers and the wait loop below also take.
	if (mustBlock) {
	    lock.lock();
	}

	gwatmi retVal = null;

        if (traceEnabled) {
            TuxedoLogger.logDebug(_moduleName, _methodName, "myDsession = " + myDsession);
            if (myDsession != null) {
                TuxedoLogger.logDebug(_moduleName, _methodName,
                        "myDsession.getIsTerminated() = " + myDsession.getIsTerminated());
            }
        }

	int c_state;
        try {
            // A session that reports itself terminated is dropped, so the code below either waits
            // for or builds a fresh one.
            if (myDsession != null && myDsession.getIsTerminated()) {
                myDsession = null;
            }
	    if (myDsession != null) {
                if (traceEnabled) {
                    TuxedoLogger.logTrace(_moduleName, _methodName, "< return(20) " + myDsession);
                }
		retVal = myDsession;
		throw new DoneException();
	    }

	    // Without docreate a new session is never built; the call can only return an existing one
	    // or null.
	    if (!docreate) {
	        if (traceEnabled) {
	            TuxedoLogger.logDebug("current state = " + _sess_state);
	        }
		/* Check the session state. If still in initialized state or
		 * about to establish the connection, then we should wait for
		 * a while before return a "null" to user.
		 */
		if (svcRequest) {
		    r.lock();
		    c_state = _sess_state;
		    r.unlock();
		    if (traceEnabled) {
			TuxedoLogger.logDebug(_moduleName, _methodName, "c_state = " + c_state);
		    }
		    // The method waits only while a connection can still come up. For example, in
		    // UNAVAILABLE it returns null at once, while in CONNECTING it polls up to 100 times at
		    // 100 ms, about ten seconds in all.
		    if ((c_state == INITIALIZED) || (c_state == CONNECTING) ||
		        (c_state == CONNECTED) || (c_state == ACTIVE)) {
		        int n_wait = 0;
		        while  (true) {
		            if (n_wait >= 100) break;
		            try {
		                synchronized (this) {
                    		    // wait(100) releases only this object's monitor. It can end early
                    		    // if another thread notifies this object, and an interrupt just
                    		    // moves on to the next check.
                    		    wait(100);
		                }
			    } catch (InterruptedException ie) {
			    }

			    if (traceEnabled) {
	                        TuxedoLogger.logDebug(_moduleName, _methodName, "n_wait = " + n_wait);

                                TuxedoLogger.logDebug(_moduleName, _methodName,
                                        "myDsession = " + myDsession);

                                if (myDsession != null) {
                                    TuxedoLogger.logDebug(_moduleName, _methodName,
                                        "myDsession.getIsTerminated() = " + myDsession.getIsTerminated());
                                }
			    }
			    // Any live session that appears during the wait is returned at once.
			    if ((myDsession != null) && !myDsession.getIsTerminated()) {
                                if (traceEnabled) {
                                    TuxedoLogger.logTrace(_moduleName, _methodName, "< return(20) " + myDsession);
                                }
		                retVal = myDsession;
		                throw new DoneException();
			    }
			    n_wait++;

		    	    r.lock();
		    	    c_state = _sess_state;
		    	    r.unlock();
			    if (traceEnabled) {
	                        TuxedoLogger.logDebug(_moduleName, _methodName, "c_state = " + c_state);
			    }

			    // The state is read again each round, so a move to a failed state such as
			    // UNAVAILABLE ends the wait early.
			    if ((c_state == INITIALIZED) || (c_state == CONNECTING) ||
		                (c_state == CONNECTED) || (c_state == ACTIVE)) {
				/* keep looping
				 */
			    } else {
				break;
			    }
			}
		    }
		}
	        if (traceEnabled) {
                    TuxedoLogger.logTrace(_moduleName, _methodName, 
			"< return(30) null");
	        }
		retVal = null;
		throw new DoneException();
	    }

	    if (traceEnabled) {
                TuxedoLogger.logInformation(_moduleName, _methodName,
                    "create connection, DMSession = " + this);
	    }
	    /* 
	     * tpinit 
	     */

	    /* Check the outbound connection type.
	     * If it is only allowing incoming connections, then you can 
	     * not make an outbound connection to it.
	     */
	    String connection_policy = _pro.getConnectionPolicy();
	    // A profile that allows incoming connections only never gets an outbound session; the
	    // policy must not be null here.
	    if (connection_policy.equalsIgnoreCase("INCOMING_ONLY")) {
	        if (traceEnabled) {
                    TuxedoLogger.logTrace(_moduleName, _methodName, "< return(40) null ");
	        }
		retVal = null;
		throw new DoneException();
	    }

	    /* Get all remote end points from all endpoint groups.
	     */
	    EndPointGroup repgs[] = _rap.getEndPointGroupsConfigured();
	    // With no endpoint groups there is nothing to dial, so the method returns null without
	    // logging.
	    if ((repgs == null) || (repgs.length == 0)) {
	        if (traceEnabled) {
                    TuxedoLogger.logTrace(_moduleName, _methodName, "< return(50) null ");
	        }
		retVal = null;
		throw new DoneException();
	    }

	    // If we have no endpoints in total, we can't connect
	    int count;
	    if ((count = repgs.length) != 0) {
	    	int j = 0;
	    	// Endpoints are counted across all groups. For example, two groups holding 0 and 0
	    	// endpoints give j = 0, which logs warning TJA_0055 with the remote access point id
	    	// and returns null.
	    	for (int i=0; i<count; i++) {
	       	    ArrayList epa = repgs[i].getAllEndPoints();
	       	    j += epa.size();
	   	}
	   	if (j == 0) {
		    Object[] objs = new Object[1];
		    objs[0] = _rap.getAccessPointId();
		    TuxedoLogger.logWarning(_moduleName, _methodName, "TJA_0055", objs); 
	            if (traceEnabled) {
                        TuxedoLogger.logTrace(_moduleName, _methodName, "< return(60) null ");
	            }
		    retVal = null;
		    throw new DoneException();
	    	}
	    }

            try {
	     	// The authenticator is built from the local access point id.
	     	atntdom80 myAtn = new atntdom80(
		   _lap.getAccessPointId()
		   );

	    	TuxedoInvoke invoker= new TuxedoInvoke(this);

	    	// The local access point decides whether the new outbound context uses SSL or a plain
	    	// socket; _ctx is replaced even if an older context was set.
	    	if ((_lap != null) && (_lap.useSSL())) {
		    _ctx = new SSLConnectionContext(this);
	    	} else {
		    // plain text
		    _ctx = new SocketConnectionContext(this);
	    	}
       	     	// The new session gets the shared timer, all endpoint groups, a unique responder
       	     	// id and the reply object set through setUnknownXidRplyObj, which may still be
       	     	// null.
       	     	myDsession = new ResponderSession(myTimeService,
			repgs, myAtn, invoker, TJAService.getUniqueResponderSessionId(),myXidRplyObj);

	    	if (traceEnabled) {
                    TuxedoLogger.logDebug(_moduleName, _methodName,
			"myDsession = " + myDsession);
	    	}

	        // setSession runs first, and according to setPolicies' comment it calls back into
	        // setPolicies. Setting the context and the termination handler next lets a later drop
	        // reach onTerm.
	        myDsession.setSession(this);
	        myDsession.setConnectionContext(_ctx);
	        myDsession.setTerminationHandler(this);

	        String ldomname =  _lap.getAccessPointName();
	        String rdomname =  _rap.getAccessPointName();

	   	/* Need to get security mode first. If it is
	    	 * DM_PW then we need to get the list of passwords and 
	 	 * pass to tpinit as one of the parameters
	    	 */
	    	int sec_type = myDsession.get_sess_sec();

	    	myDsession.set_dom_target_name(_rap.getAccessPointId());
	    	myDsession.set_local_domain_name(ldomname);
	        myDsession.setRemoteDomainId(_rap.getAccessPointId());

	    	myDsession.setInteroperate(_pro.getInteroperate());

	    	myDsession.setKeepAlive(_pro.getKeepAlive());
	    	myDsession.setKeepAliveWait(_pro.getKeepAliveWait());

	    	// DM_PW needs a usable pair from getDomainPassword(1), which has already logged the
	    	// reason when it returns null. That path also leaves myDsession null, and no tpinit is
	    	// tried.
	    	if (sec_type == ConfigUtils.SEC_DM_PW) {
	            DomainPassword dmpw = getDomainPassword(1);
		    if (dmpw == null) {
               		/* Didn't configure for DM_PW security or
                     	 * couldn't get a valid password pair.
                     	 * Can't run the application.
             	    	 */
			retVal = null;
		    	if (traceEnabled) {
                            TuxedoLogger.logTrace(_moduleName, _methodName, "< return(90) null ");
	            	}
			throw new DoneException();
		    }

		    myDsession.setDomainPassword(dmpw);

	    	} else if (sec_type == ConfigUtils.SEC_APP_PW) {
		    String apasswd = getApplicationPassword();
		    if (apasswd == null) {
			Object[] objs = new Object[1];
	    	 	objs[0] = _name;
	    		TuxedoLogger.logFatal(_moduleName, _methodName, "TJA_0059", objs); 
			myDsession = null;
	            	if (traceEnabled) {
                    	    TuxedoLogger.logTrace(_moduleName, _methodName, "< return(100) null ");
	            	}
			retVal = null;
			throw new DoneException();
		    }
		    if (apasswd.length() > MAX_APP_PW_LENGTH) {
	    		TuxedoLogger.logFatal(_moduleName, _methodName, "TJA_0154", null); 
			myDsession = null;
	            	if (traceEnabled) {
                    	    TuxedoLogger.logTrace(_moduleName, _methodName, "< return(100.1) null ");
	            	}
			retVal = null;
			throw new DoneException();
		    }
	    	    myDsession.setApplicationPassword(apasswd);
	    	}

	    	// A value of 1 is kept when SSL is used. Without SSL, the license manager picks the
	    	// level from the profile's minimum and maximum encryption bits.
	    	int eflags = 1;

		/* No encryption level is enforced when using SSL */
		if (!_lap.useSSL()) {
	    	    eflags = TCLicenseManager.decideEncryptionLevel(
				16,
				_pro.getMinEncryptBits(),
				_pro.getMaxEncryptBits());
		}
	    	myDsession.setEncryptionFlags(eflags);

            	TPINIT myinit = new TPINIT();

            	// tpinit identifies this side by the local access point id.
            	myinit.usrname = _lap.getAccessPointId();
            	if (traceEnabled) {
                    TuxedoLogger.logDebug(_moduleName, _methodName, "before calling tpinit()");
            	}

	    	myDsession.tpinit(myinit);
	    } 
	    catch (TPException t)
	    {
                if (traceEnabled) {
                    TuxedoLogger.logDebug(_moduleName, _methodName, "TPException: " + t);
                }
	    	if (myDsession != null) {
	    	    myDsession._dom_drop();
	    	    myDsession = null;
	        }
		/* Reset the session state to INITIALIZED, not MISSING_CONFIG.
		 */
		try {
		    updateSessionState(INITIALIZED);
		} catch (Exception e) {
		}
		try {
		    _ctx.close(1);
		} catch (Exception e) {
		}
		if (traceEnabled) {
                    TuxedoLogger.logDebug(_moduleName, _methodName, "Exception: " + t);
                    TuxedoLogger.logTrace(_moduleName, _methodName, "< return(100) null ");
		}
		retVal = null;
		throw new DoneException();
            } catch (Exception e) {
	    	if (myDsession != null) {
	    	    myDsession._dom_drop();
	    	    myDsession = null;
	        }
		/* Reset the session state to INITIALIZED, not MISSING_CONFIG.
		 */
		try {
		    updateSessionState(INITIALIZED);
		} catch (Exception ee) {
		}
		try {
		    _ctx.close(1);
		} catch (Exception ee) {
		}
                if (traceEnabled) {
                    TuxedoLogger.logDebug(_moduleName, _methodName, "Exception: " + e);
                    TuxedoLogger.logTrace(_moduleName, _methodName, "< return(110) null ");
		}
		retVal = null;
		throw new DoneException();
	    }
            if (traceEnabled) {
                TuxedoLogger.logTrace(_moduleName, _methodName, "< return(120) " + myDsession);
            }
            // Success path: the newly initialised session is returned through the same
            // DoneException exit.
            retVal = myDsession;
	    throw new DoneException();
	} catch (DoneException ignore) {
            if (traceEnabled) {
                TuxedoLogger.logTrace(_moduleName, _methodName, "< return(130) " + retVal);
            }
	} finally {
            // Every path reaches this after the lock was acquired, because the early null returns
            // happen before any lock is held.
            lock.unlock();
	}   
	return retVal;
    }

    /* 
     * throws TPException if the connection policy is INCOMING_ONLY
     */
    public void startConnection() throws TPException {

        boolean traceEnabled = ntrace.isTraceEnabled(4096);
        String _methodName = "startConnection";

        if (traceEnabled) {
            TuxedoLogger.logTrace(_moduleName, _methodName, "> () name = " + _name);
        }

	/* Check the outbound connection type.
	 * If it is only allowing incoming connections, then you can 
	 * not make an outbound connection to it.
	 */
	String connection_policy = _pro.getConnectionPolicy();
	// Starting an outbound connection for an INCOMING_ONLY profile is a configuration error: it
	// logs TJA_0060 and throws instead of returning quietly.
	if (connection_policy.equalsIgnoreCase("INCOMING_ONLY")) {
	    Object[] objs = new Object[1];
	    objs[0] = _name;
	    TuxedoLogger.logFatal(_moduleName, _methodName, "TJA_0060", objs); 
            if (traceEnabled) {
                TuxedoLogger.logTrace(_moduleName, _methodName, "*< return(10) TPESYSTEM ");
            }
            throw new TPException(TPException.TPESYSTEM, "Connection policy for " + _name + " is INCOMING_ONLY");
	}

	// Startup mode with no delay, so the first attempt runs as soon as the timer fires.
	outboundConnect(false, true);

        if (traceEnabled) {
            TuxedoLogger.logTrace(_moduleName, _methodName, "< return(20) null ");
        }
    }


    /*
     * Schedules a reconnect task unless a session or a task already exists.
     */
    private void outboundConnect(boolean delay, boolean startup) {

        boolean traceEnabled = ntrace.isTraceEnabled(4096);
        String _methodName = "outboundConnect";

        if (traceEnabled) {
            TuxedoLogger.logTrace(_moduleName, _methodName,
		"> (delay = " + delay + ", startup " + startup + ") name = " + _name);

            TuxedoLogger.logDebug(_moduleName, _methodName, "lap: " +
	        _lap.getAccessPointName() + "rap: " + _rap.getAccessPointName());
        }

        // With docreate and svcRequest both false, getTsession only tries the lock and returns an
        // existing session or null, so this check never blocks or waits.
        if (getTsession(false) != null) {
        	/*
		 * transport session exists, return and we're done
		 */
            if (traceEnabled) {
                TuxedoLogger.logTrace(_moduleName, _methodName, "< return(10)");
            }
            return;
        }

        // At most one reconnect task is kept at a time; it is cleared through
        // removeConnectingTaskReference or shutdown.
        if (_connectingTask != null) {
        	/*
		 * connection task exists, return and we're done
		 */
            if (traceEnabled) {
                TuxedoLogger.logTrace(_moduleName, _methodName, "< return(20)");
            }
            return;
        }

	long retriesLeft = _pro.getMaxRetries();
	// The profile gives the interval in seconds and the timer wants milliseconds; for example, 30
	// becomes 30000.
	long retryInterval = _pro.getRetryInterval() * 1000;
	       	
	// Outside startup, an interval of 0 turns reconnection off entirely.
	if (!startup && (retryInterval == 0)) {
            if (traceEnabled) {
                TuxedoLogger.logTrace(_moduleName, _methodName, "< return(25)");
            }
	    return;
	}
        // With no retries left, a profile other than ON_STARTUP gets a single immediate task built
        // with 0 retries and the method then returns. An ON_STARTUP profile gets one retry at
        // startup and none otherwise.
        if (retriesLeft <= 0) {
            /*
             * task scheduled at instantiation w/retries==0
	     * or on_startup with retries == 0 when _not_ on
	     * startup
             */
            String connectionPolicy = _pro.getConnectionPolicy();
	    if (!connectionPolicy.equalsIgnoreCase("ON_STARTUP")) {
                _connectingTask = new ScheduledReconnect(this, 0);
                try {
                        myTimeService.schedule(_connectingTask, 0);
                } catch (IllegalArgumentException iae) {
                        TuxedoLogger.logExceptionWarn(_moduleName, _methodName, "TJA_0061", iae);
                        if (traceEnabled) {
                            TuxedoLogger.logTrace(_moduleName, _methodName, "< return(30)");
                        }
                        return;
                }
            } else {
	        if (startup) {
		    retriesLeft = 1;
		}
	    }
            if (retriesLeft <=0) {
                if (traceEnabled) {
                    TuxedoLogger.logTrace(_moduleName, _methodName, "< return(40)");
                }
		return;
	    }
        }

	// At startup with interval 0, one retry is allowed; the scheduling below then uses a fixed
	// 60-second period.
	if (startup && (retryInterval == 0)) {
		retriesLeft = 1;
	}

        _connectingTask = new ScheduledReconnect(this, retriesLeft);

        try {
                // The timer is fetched again if it was cleared, since shutdown sets myTimeService
                // to null.
                if (myTimeService == null) {
                        myTimeService = TJAService.getTimerService();
                }

                // A delayed start waits one full interval before the first attempt. For example,
                // with 30000 ms the task first runs after 30 s and then every 30 s.
                if (delay) {
                        myTimeService.scheduleAtFixedRate( _connectingTask,
						retryInterval, retryInterval);
                } else {
	        	if (startup && (retryInterval == 0)) {
                			myTimeService.scheduleAtFixedRate( _connectingTask,
						0, 60 * 1000);
	        	} else {
				myTimeService.scheduleAtFixedRate( _connectingTask,
					0, retryInterval);
	        	}
                }
        } catch (IllegalArgumentException iae) {
                TuxedoLogger.logExceptionWarn(_moduleName, _methodName, "TJA_0062", iae);
                if (traceEnabled) {
                    TuxedoLogger.logTrace(_moduleName, _methodName, "< return(50)");
                }
                return;
        } catch (IllegalStateException ise) {
                TuxedoLogger.logExceptionWarn(_moduleName, _methodName, "TJA_0063", ise);
                if (traceEnabled) {
                    TuxedoLogger.logTrace(_moduleName, _methodName, "< return(60)");
                }
                return;
        }

        if (traceEnabled) {
            TuxedoLogger.logTrace(_moduleName, _methodName, "< return(70)");
        }
    }

    /*
     * for inbound cases
     *	receiveTerminated (1)
     *	communicationError (3)
     *
     * reconnects only when the connection policy is ON_STARTUP
     */
    public void onTerm(int term_type) {
        boolean traceEnabled = ntrace.isTraceEnabled(4096);
        String _methodName = "onTerm";
        if (traceEnabled) {
            TuxedoLogger.logTrace(_moduleName, _methodName,
                "> (" + term_type + ") name = " + _name);
        }

	// The outbound session is cleared for every termination type, so the next getTsession builds a
	// new one.
	myDsession = null;

        switch (term_type) {
        		case 1: /* receiveTerminated */
        		case 3: /* communicationError */
                    String connection_policy = _pro.getConnectionPolicy();
                    if (!connection_policy.equalsIgnoreCase("ON_STARTUP")) {
                        if (traceEnabled) {
                            TuxedoLogger.logTrace(_moduleName, _methodName, "< return(20)");
                        }
                        return;
                    }
			// receiveTerminated reconnects at once if the supervisor says so, and otherwise after
			// one retry interval; communicationError always waits one interval.
			if (term_type == 1) {
	    		    if (TuxedoAdapterSupervisor.isRecvTerminatedReconnectNoDelay()) {
				outboundConnect(false, false);
			    } else {
				outboundConnect(true, false);
			    }
			} else {
			    outboundConnect(true, false);
			}
                    if (traceEnabled) {
                        TuxedoLogger.logTrace(_moduleName, _methodName, "< return(30)");
                    }
                    return;
                // Other termination types only clear the session and never reconnect.
                default:
                    break;
        }

        if (traceEnabled) {
            TuxedoLogger.logTrace(_moduleName, _methodName, "< return(10)");
        }
    }

    /**
     * Clears the task reference, so the next outboundConnect call can schedule a new task.
     */
    public void removeConnectingTaskReference() {
            _connectingTask = null;
    }
    


	/**
	 * Reply object passed to each ResponderSession built afterwards in getTsession.
	 */
	public void setUnknownXidRplyObj(TuxXidRply rply) {
		myXidRplyObj = rply;
	}

	public TuxXidRply getUnknownXidRplyObj() {
		return myXidRplyObj;
	}



    public SessionProxy getProxy() {
	return _myProxy;
    }

    /**
     * Builds a DomainPassword from the configured pairs. Type 0 uses the single pair picked by
     * getDomainPasswordSingle; any other type loads both pairs. A pair missing a side or with an
     * illegal length is discarded, and a sole survivor moves to the first slot. With two
     * survivors, the first slot gets the pair with the later activation time. Each null result
     * logs why and clears myDsession.
     */
    public DomainPassword getDomainPassword(int type) {
        
        String _method = "getDomainPassword";

        DomainPassword dmpw = null;
	PasswordPair pair1 = null;
	PasswordPair pair2 = null;
	// The valid flags start true and turn false only when a pair was returned with a missing side,
	// so pairs that were never returned do not count as invalid here.
	boolean pair1_valid = true;
	boolean pair2_valid = true;
	boolean pair1_lgood = true;
	boolean pair1_rgood = true;
	boolean pair2_lgood = true;
	boolean pair2_rgood = true;

        boolean traceEnabled = ntrace.isTraceEnabled(1024);

        if (traceEnabled) {
            TuxedoLogger.logTrace(_moduleName, _method,
                "> (type = " + type + ") name = " + _name);
        }

	try {
            switch (type) {
    	    case 0:
		pair1 = getDomainPasswordSingle();
		break;
	    default:
            	pair1 = getDomainPasswordOne();
            	pair2 = getDomainPasswordTwo();
		break;
	    }

	    if (pair1 != null) {
		if (pair1.isLocalPasswordNotNull() &&
		    pair1.isRemotePasswordNotNull()) {
		    pair1_valid = true;
		} else {
		    pair1_valid = false;
		    pair1 = null;
		}
	    } 

	    if (pair2 != null) {
		if (pair2.isLocalPasswordNotNull() &&
		    pair2.isRemotePasswordNotNull()) {
		    pair2_valid = true;
		} else {
	    	    pair2 = null;
		    pair2_valid = false;
		}
	    } 

	    if (pair1 != null) {
	    	pair1_lgood = pair1.isLocalPasswordLengthLegal();
	    	pair1_rgood = pair1.isRemotePasswordLengthLegal();

		if (pair1_lgood && pair1_rgood) {
		} else {
		    pair1 = null;
		}
	    }
	    if (pair2 != null) {
	    	pair2_lgood = pair2.isLocalPasswordLengthLegal();
	    	pair2_rgood = pair2.isRemotePasswordLengthLegal();

		if (pair2_lgood && pair2_rgood) {
		} else {
		    pair2 = null;
		}
	    }


	    // After this step pair1 is null only if neither pair survived, which is the case where
	    // dmpw stays null below.
	    if (pair1 == null) {
		if (pair2 != null) {
		    pair1 = pair2;
		    pair2 = null;
		}
	    } else {
		/* 
		 * We have 2 good passwords. Sort them by activation time.
		 */
		if (pair2 != null) {
		    // For example, _t_act_1 = 1000 and _t_act_2 = 2000 swaps the pairs, so the pair
		    // activated at 2000 comes first. Equal times keep pair 1 first.
		    if (_t_act_1 < _t_act_2) {
		    	/* swap 1 and 2 to
		     	 have the most recent one in 1 */
			PasswordPair t = pair1;
			pair1 = pair2;
			pair2 = t;
		    }
		}
	    }


	    if (pair1 != null) {
	    	dmpw = new DomainPassword(pair1, pair2);
	    }
	} catch (TuxedoEncryptionServiceException tese) {
	    /* TJA_0056:
	     * failed to decrypt DM password for session(%s).
     	     */
            myDsession = null;
	    Object[] objs = new Object[1];
	    objs[0] = _name;
            TuxedoLogger.logWarning(_moduleName, _method, "TJA_0056", objs);
            if (traceEnabled) {
                TuxedoLogger.logTrace(_moduleName, _method, "< return(10) null ");
            }
	    return null;
	}

        String ldomname =  _lap.getAccessPointName();
        String rdomname =  _rap.getAccessPointName();

	// Both pairs came back with a missing side, which logs TJA_0058 with both access point names.
	if (!pair1_valid && !pair2_valid) {
	    /*
	     * No password pair configured for session(%s, %s). 
	     * Can't start the session.
             */
            myDsession = null;
	    Object[] objs = new Object[2];
	    objs[0] = ldomname;
	    objs[1] = rdomname;
            TuxedoLogger.logFatal(_moduleName, _method, "TJA_0058", objs);
            if (traceEnabled) {
                TuxedoLogger.logTrace(_moduleName, _method, "< return(20) null ");
            }
	    return null;
	}

	// When no pair survived, the length flags choose the message. A local length failure gives
	// TJA_0155, a remote one TJA_0156, and no length failure (for example, no pair currently in
	// its window) gives TJA_0057.
	if (dmpw == null) {
	    /* 
             * Didn't get a valid security token 
             * Can't start the session.
             */
	    if (pair1_lgood && pair2_lgood) {
		if (pair1_rgood && pair2_rgood) {
		    /*
		     * Didn't configure for DM_PW security or
    		     * couldn't get a valid password pair.
    		     * Can't start the session for session(%s, %s).
                     */
            	    myDsession = null;
		    Object[] objs = new Object[2];
		    objs[0] = ldomname;
		    objs[1] = rdomname;
            	    TuxedoLogger.logFatal(_moduleName, _method, "TJA_0057", objs);
            	    if (traceEnabled) {
                    	TuxedoLogger.logTrace(_moduleName, _method, "< return(20) null ");
            	    }
	    	    return null;
		} else {
		    /*
	             * Remote password length is illegal in password 
	             * pair for session(%s, %s). Can't start the session.
	             */
		    Object[] objs = new Object[2];
		    objs[0] = ldomname;
		    objs[1] = rdomname;
            	    TuxedoLogger.logFatal(_moduleName, _method, "TJA_0156", objs);
            	    myDsession = null;
            	    if (traceEnabled) {
                    TuxedoLogger.logTrace(_moduleName, _method, "< return(40) null ");
            	    }
	    	    return null;
		}
	    } else {
		/*
	         * Local password length is illegal in password 
	         * pair for session(%s, %s). Can't start the session.
	         */
		Object[] objs = new Object[2];
		objs[0] = ldomname;
		objs[1] = rdomname;
            	TuxedoLogger.logFatal(_moduleName, _method, "TJA_0155", objs);
            	myDsession = null;
            	if (traceEnabled) {
                TuxedoLogger.logTrace(_moduleName, _method, "< return(30) null ");
            	}
	    	return null;
	    }
	}

	return dmpw;
    }


   /**
    * Picks one pair that is in its window now. When both are, the later activation wins, and ties
    * go to pair 1. For example, with act_1 = -1, act_2 = 5000 and now = 6000, pair 2 is chosen. An
    * activation time equal to now does not yet count as active here.
    */
   private PasswordPair getDomainPasswordSingle() 
		throws TuxedoEncryptionServiceException {

	if (_shutdown) {
	    return null;
	}

	if (_bean == null) {
	    return null;
	}

	if (!_doDMPW) {
	    // no dm password at all
	    return null;
	}

	if (!(_has_1 || _has_2)) {
	    // no dm password at all
	    return null;
	}

	long utc = System.currentTimeMillis();
	String lenc = null;
	String renc = null;

	// situation A
	if (_has_1 && !_has_2) {

	    // A pair is in its window when its activation time is -1, 0 or earlier than now, and its
	    // deactivation time is -1 or not earlier than now.
	    if ( ! ( ((_t_act_1 == -1) || // no act time
		   (_t_act_1 == 0) || // no act time
		   (_t_act_1 < utc)) && // activated
		( (_t_dact_1 == -1) ||  // no dact time
		 (_t_dact_1 >= utc)))) { // haven't dactivated
			return null;
	    }
	    lenc = _bean.getLocalPasswordEncrypted_1();
	    renc = _bean.getRemotePasswordEncrypted_1();

        } else if (!_has_1 && _has_2) {
	// situation B
	    if ( ! ( ((_t_act_2 == -1) || // no act time
		   (_t_act_2 == 0) || // no act time
		   (_t_act_2 < utc)) && // activated
		( (_t_dact_2 == -1) ||  // no dact time
		 (_t_dact_2 >= utc)))) { // haven't dactivated
			return null;
	    }
	    lenc = _bean.getLocalPasswordEncrypted_2();
	    renc = _bean.getRemotePasswordEncrypted_2();
        } else if (_has_1 && _has_2) {
	    boolean val_1 = false;
	    boolean val_2 = false;

		// situation C
	    if ( ((_t_act_1 == -1) || // no act time
		   (_t_act_1 == 0) || // no act time
		   (_t_act_1 < utc)) && // activated
		( (_t_dact_1 == -1) ||  // no dact time
		 (_t_dact_1 >= utc))) { // haven't dactivated
		val_1 = true;
	    }
	    if ( ((_t_act_2 == -1) || // no act time
		   (_t_act_2 == 0) || // no act time
		   (_t_act_2 < utc)) && // activated
		( (_t_dact_2 == -1) ||  // no dact time
		 (_t_dact_2 >= utc))) { // haven't dactivated
		val_2 = true;
	    }
	    if (val_1 && val_2) {
		if (_t_act_1 >= _t_act_2) {
		    //1
	    	    lenc = _bean.getLocalPasswordEncrypted_1();
	    	    renc = _bean.getRemotePasswordEncrypted_1();
		} else {
		    //2
	    	    lenc = _bean.getLocalPasswordEncrypted_2();
	    	    renc = _bean.getRemotePasswordEncrypted_2();
		}
	    } else if (val_1) {
	    	lenc = _bean.getLocalPasswordEncrypted_1();
	    	renc = _bean.getRemotePasswordEncrypted_1();
	    } else if (val_2) {
	    	lenc = _bean.getLocalPasswordEncrypted_2();
	    	renc = _bean.getRemotePasswordEncrypted_2();
	    } else {
		return null;
	    }
	}

	// lenc is still null only when neither flag was set, which the earlier check already returns
	// for.
	if (lenc == null) {
	    return null;
	}


	/* to throw encrypt e */
	if (_es != null) {
	    // Both strings are decrypted, and a failure propagates as TuxedoEncryptionServiceException
	    // to getDomainPassword.
	    return new PasswordPair(_es.decryptString(lenc), 
		_es.decryptString(renc));
        }

	return null;
   }

   /**
    * Returns pair 1 if it is in its window now. Here an activation time equal to now counts as
    * active. Without an encryption service the stored strings are returned undecrypted.
    */
   private PasswordPair getDomainPasswordOne() 
	throws TuxedoEncryptionServiceException {

	if (_shutdown) {
	    return null;
	}

	if (_bean == null) {
	    return null;
	}

	if (!_doDMPW) {
	    // no dm password at all
	    return null;
	}


	if (!_has_1) {
	    // no dm password at all
	    return null;
	}
	long utc = System.currentTimeMillis();

	String lenc = null;
	String renc = null;

	if ( ! ( ((_t_act_1 == -1) || // no act time
		   (_t_act_1 == 0) || // no act time
		   (_t_act_1 <= utc)) && // activated
		( (_t_dact_1 == -1) ||  // no dact time
		 (_t_dact_1 >= utc)))) { // haven't dactivated
	    return null;
	}

	lenc = _bean.getLocalPasswordEncrypted_1();
	renc = _bean.getRemotePasswordEncrypted_1();


	/* to throw encrypt e */
	if (_es != null) {
	    return new PasswordPair(_es.decryptString(lenc), 
		_es.decryptString(renc));
        }

	return new PasswordPair(lenc, renc);
   }

   /**
    * Returns pair 2 under the same window rules as getDomainPasswordOne, decrypting both strings
    * when an encryption service is present.
    */
   private PasswordPair getDomainPasswordTwo()  
	throws TuxedoEncryptionServiceException {

	if (_shutdown) {
	    return null;
	}

	if (_bean == null) {
	    return null;
	}

	if (!_doDMPW) {
	    // no dm password at all
	    return null;
	}

	if (!_has_2) {
	    // no dm password at all
	    return null;
	}

	long utc = System.currentTimeMillis();
	String lenc = null;
	String renc = null;

	if ( ! ( ((_t_act_2 == -1) || // no act time
		   (_t_act_2 == 0) || // no act time
		   (_t_act_2 <= utc)) && // activated
		( (_t_dact_2 == -1) ||  // no dact time
		 (_t_dact_2 >= utc)))) { // haven't dactivated
	    return null;
	}

	lenc = _bean.getLocalPasswordEncrypted_2();
	renc = _bean.getRemotePasswordEncrypted_2();

	/* to throw encrypt e */
	if (_es != null) {
            return new PasswordPair(_es.decryptString(lenc), 
		_es.decryptString(renc));
        }

	return new PasswordPair(lenc, renc);
    }

    /**
     * A null or empty factory name makes the internal name equal to the session name. Otherwise
     * ConfigurationManager.getInternalName combines the two, so _name must be set before this is
     * called.
     */
    @Override
    public void setFactoryName(String name) {
	_factory_name = name;
	if ((name == null) || (name.length() == 0)) {
	    _i_name = _name;
	} else {
	    _i_name = ConfigurationManager.getInternalName(_name, _factory_name);
	}
    }
    public String getInternalName() {
	return _i_name;
    }

    public void setApplicationPassword(String pwd) {
	_app_pwd = pwd;
    }

    /**
     * Prefers this session's own encrypted password, decrypted through ConfigUtils. Otherwise it
     * falls back to the application password in the manager's DM resources, and returns null when
     * no manager or no resources are available.
     */
    public String getApplicationPassword() {
	if ((_app_pwd != null) && (_app_pwd.length() > 0)) {
	    return ConfigUtils.decryptString(_app_pwd);
	}
	if (_configMgr == null) {
	    return null;
	}
	DMResources res = _configMgr.getDMResources();
	if (res == null) {
	    return null;
	}
	return res.getApplicationPassword();
    }
}
