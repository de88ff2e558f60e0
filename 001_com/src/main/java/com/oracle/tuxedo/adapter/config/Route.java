/*
 * Tracks, for one route of a RouteGroup, the state of each named session, how many of them are
 * accessible, and a cumulative load counter. The constructor resolves each session name through
 * ConfigurationManager and registers this route with every session it finds. State changes then
 * arrive through updateSessionStatus, which maps session states onto the route's own states and
 * keeps _n_available in step. isAvailable and isSessionAvailableInThisRoute read that state, and
 * updateLoad asks the owning RouteGroup to rebase every route's load before this counter could
 * overflow.
 */
package com.oracle.tuxedo.adapter.config;

import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.adapter.ConfigurationManager;
import com.oracle.tuxedo.utils.TuxedoLogger;

import weblogic.wtc.jatmi.TPException;

/**
 * This encapsulate the route info.
 *
*/
public final class Route {

    public static final long DEFALT_LOAD = 1;
    /**
     * Route-level session states; updateSessionStatus translates DMSession states into these, and
     * only ACCESSABLE counts toward _n_available.
     */
    public static final short  UNKNOWN = 0;
    public static final short  UNAVAILABLE = 1;
    public static final short  UNACCESSABLE = 2;
    public static final short  ACCESSABLE = 3;
    public static final short  SHUTDOWN = 4;

    private int             _n_entries = 0;
    private String[]        _snames;
    /**
     * Parallel to _snames, _loads, _sessions and connection_in_progress; all five arrays are
     * indexed by the position of a session name.
     */
    private int[]           _states;        // one per entry
    private long            _load = 0;      // load
    private long[]          _loads;         // load
    private RouteGroup      _handler;       // Boss.
    /**
     * Number of entries whose state is ACCESSABLE, kept between 0 and _n_entries by clamping in
     * updateSessionStatus.
     */
    private int             _n_available = 0;
    private DMSession[]     _sessions;
    /**
     * Holds the result of toString after its first call.
     */
    private String          _my_string = null;
    private ConfigurationManager _configMgr = null;

    // Tracing
    private static final String _moduleName = "Route";

    private String          _factory = null;

    /*
     * A flag for each session (remote access points under the same domain id) to indicate that
     * a connection request to the remote domain is in progress.
     */
    private boolean[] connection_in_progress = null;

   /**
    * Construct and initialize with session names.
    *
    * @param snames session names
    */
    public Route (String[] snames, RouteGroup handler)
    throws TPException {

        // The trace check is read once, so every trace call in the constructor is guarded by the
        // same answer.
        boolean tracingDebug = ntrace.isTraceEnabled(16);
        String _methodName = "Route";
        if (tracingDebug){
            TuxedoLogger.logTrace(_moduleName, _methodName, "> " +
                                  "(" + handler.getServiceName() + ")");
        }

        // A route needs at least one session name; otherwise it fails with TPEINVAL before any
        // array is allocated.
        if (snames == null || snames.length == 0) {
            if (tracingDebug) {
                TuxedoLogger.logTrace(_moduleName, _methodName, "<* (10) return TPEINVAL");
            }
            throw new TPException(TPException.TPEINVAL,
                    "Route: No session for this route.");
        }
        _n_entries = snames.length;
        _handler = handler;
        _snames = snames;
        _states = new int [_n_entries];
        _loads = new long [_n_entries];
        _sessions = new DMSession[_n_entries];

        _factory = handler.getFactoryName();
        _configMgr = ConfigurationManager.getInstance();
        connection_in_progress = new boolean[_n_entries];

       if (tracingDebug){
           TuxedoLogger.logDebug(_moduleName, _methodName, "_n_entries = " + _n_entries);
           TuxedoLogger.logDebug(_moduleName, _methodName, "_factory = "+_factory);
       }
        for (int i=0; i < _n_entries; i++) {
            if (tracingDebug) TuxedoLogger.logDebug("i = " + i);
            if (tracingDebug) TuxedoLogger.logDebug(_moduleName, _methodName,
                                                      "session name = " + _snames[i]);
            _loads[i]  = 0;
            _states[i] = UNKNOWN;
            // The lookup may return null; such an entry is not registered, stays UNKNOWN, and is
            // skipped by isAvailable.
            _sessions[i] = _configMgr.getSessionByName(_snames[i], _factory);
            connection_in_progress[i] = false;

            if (tracingDebug) TuxedoLogger.logDebug("_sessions[i] = " + _sessions[i]);

            if (_sessions[i] != null) {
                if (tracingDebug) TuxedoLogger.logDebug(_moduleName, _methodName,
                                                        "register with session = " + _sessions[i].getSessionName());
                _sessions[i].registerRoute(this);
            }
        }
        if (tracingDebug) TuxedoLogger.logTrace(_moduleName, _methodName,
                          "< return(20)");
    }

   /**
    * Get the cumulative load for this route
    */
    public long getLoad() {
        return _load;
    }

    /**
     * Subtract the smallest number from the rg load from the current load.
     */
    public long resync (long min) {

        // Subtracting the group minimum keeps the order between routes while pulling the counters
        // back from the top of the long range; a negative result is clamped to 0.
        _load -= min;

        if (_load < 0)
            _load = 0;

        return _load;
    }

    /**
     * Update cumulative load.
     *
     * @param ld_factor load facture
     */
    public void updateLoad (long ld_factor) {

        // delta is the headroom left below Long.MAX_VALUE; e.g. with _load = Long.MAX_VALUE - 5
        // and ld_factor 10, the headroom is 5, so the group is rebased first, which lowers this
        // route's load by the group minimum before the addition.
        long delta = (Long.MAX_VALUE) - _load;

        if (delta < ld_factor)
            _handler.resync();

        _load += ld_factor;
    }

    /**
     * Answers true at once when any entry is ACCESSABLE; otherwise it scans the sessions in order,
     * returns true for the first ON_DEMAND profile, and blocks on an ON_STARTUP session that has a
     * connection in progress, polling _n_available.
     */
    public boolean isAvailable() {

        if (_n_available > 0) {
            return true;
        }

        // this ensures that at least one remote access point is available to
        // perform the service
        for (int i = 0; i < _sessions.length; i++)
            if (_sessions[i] != null)
            {
                DMSessionProfile prof = _sessions[i].getSessionProfile();
                if (prof != null) {
                    String cp = prof.getConnectionPolicy();
                    if ("ON_DEMAND".equalsIgnoreCase(cp))
                        return true;
                    else if (true == connection_in_progress[i] &&
                             "ON_STARTUP".equalsIgnoreCase(cp)) {
                        Thread.currentThread();
                        // n_wait counts polls; the loop ends when ++n_wait exceeds 100, that is
                        // after 101 waits, and the scan then moves to the next session.
                        int n_wait = 0;
                        boolean wait_connect = true;

                        // wait up to 100 times 100 ms for a pending connection
                        while (wait_connect) {

                            try {
                                synchronized (this) {
                                    // wait releases this route's monitor and returns after about
                                    // 100 ms, or sooner if notified; an interrupt is swallowed and
                                    // polling continues.
                                    this.wait(100);
                                }
                            }
                            catch (InterruptedException ie) {
                            }

                            if (_n_available > 0)
                                return true;

                            if (++n_wait > 100)
                                wait_connect = false;
                        }
                    }
                }
            }

        // Reached when nothing is accessible, no session that was found is ON_DEMAND, and every
        // pending ON_STARTUP wait has run out.
        return false;
    }

    /**
     * Update the status of a session in this route.
     *
     * @param name session name
     * @return true if I own the session
     */
    public boolean updateSessionStatus(String name, int state) {

        boolean rc = true;
        int i;

        // Session names are compared case-insensitively; the first match wins, and i == _n_entries
        // means the session is not part of this route.
        for (i = 0; i < _n_entries; i++)
            if (name.equalsIgnoreCase(_snames[i])) {
                break;
            }

        if (i < _n_entries) {

            // The in-progress flag is cleared on every update and set again only by the cases
            // below that mean a connection is under way.
            connection_in_progress[i] = false;

            switch (state) {
                case DMSession.UNKNOWN:
                case DMSession.INITIALIZED:
                    // for on-startup sessions a reconnect is pending
                    if (state == DMSession.INITIALIZED) {
                        DMSessionProfile pro = _sessions[i].getSessionProfile();
                        if (pro != null && pro.getConnectionPolicy().equalsIgnoreCase("ON_STARTUP"))
                            connection_in_progress[i] = true;
                    }
                    // Both UNKNOWN and INITIALIZED map to the route's UNKNOWN state; an
                    // INITIALIZED ON_STARTUP session is also marked as reconnecting, so
                    // isAvailable will wait for it.
                    state = UNKNOWN;
                    break;
                case DMSession.CONNECTING:
                case DMSession.CONNECTED:
                    connection_in_progress[i] = true;
                    // A session that is connecting or connected but not yet active counts as in
                    // progress, which isAvailable waits on for ON_STARTUP sessions.
                    state = UNACCESSABLE;
                    break;
                case DMSession.ACTIVE:
                    state = ACCESSABLE;
                    break;
                case DMSession.CLOSED:
                    state = SHUTDOWN;
                    break;
                default:
                    state = UNAVAILABLE;
            }

            // Counters move only on a real change of state, so repeating the same update leaves
            // _n_available unchanged.
            if (state != _states[i]) {

                switch (state) {
                    case SHUTDOWN:
                        // Prevent connection request for shut down domains.
                        connection_in_progress[i] = false;
                        break;
                    case UNKNOWN:
                    case UNAVAILABLE:
                    case UNACCESSABLE:
                        break;
                    case ACCESSABLE:
                        if (_states[i] != ACCESSABLE) {
                            // e.g. with two entries and none accessible, the first ACTIVE update
                            // raises _n_available to 1 and the second to 2; the clamp keeps it at
                            // most _n_entries.
                            _n_available++;
                            if (_n_available > _n_entries)
                                _n_available = _n_entries;
                            if (_n_available == 1)
                                connection_in_progress[i] = false;
                        }
                        // Returns early so that the decrement below, which handles leaving
                        // ACCESSABLE, is skipped.
                        _states[i] = state;
                        return rc;
                    default:
                        return rc;
                }

                // Any move away from ACCESSABLE lowers the count; e.g. with two accessible
                // entries, a CLOSED update on one maps to SHUTDOWN and leaves _n_available at 1.
                if (_states[i] == ACCESSABLE) {
                    _n_available--;
                    if (_n_available < 0)
                        _n_available = 0;
                }

                _states[i] = state;
            }
        } else { // not owned by me
            // A false result tells the caller that this route does not own the named session.
            rc = false;
        }

        return rc;
    }

    // Return the index in session array if the session is available in this
    // route.
    public int isSessionAvailableInThisRoute(DMSession s) {
        String sname = s.getSessionName();

        for (int i=0; i<_n_entries; i++) {
            if (_snames[i].equalsIgnoreCase(sname)) {
                // An entry qualifies when it is ACCESSABLE, or when it is neither UNAVAILABLE nor
                // SHUTDOWN and its profile is ON_DEMAND; the first name match decides, so later
                // entries with the same name are never checked.
                if (_states[i] == ACCESSABLE || (_states[i] != UNAVAILABLE && _states[i] != SHUTDOWN
                    && s.getSessionProfile().getConnectionPolicy().equalsIgnoreCase("ON_DEMAND"))) {
                    return i;
                }
                else
                    return -1;
            }
        }

        return -1;
    }

    public DMSession[] getSessions() {
        // Returns the internal array; entries are null for names the constructor could not
        // resolve.
        return _sessions;
    }

    public RouteGroup getHandler() {
        return _handler;
    }

    @Override
    public String toString(){
        // Built once from the service name and the session names, then cached; later calls return
        // the same string.
        if(_my_string==null) {
            StringBuilder sb = new StringBuilder("Route(" + _handler.getServiceName() + ": ");
            for (int i = 0; i < _snames.length; i++) {
                if (i==0)
                    sb.append(_snames[i]);
                else
                    sb.append(", " + _snames[i]);
            }
            sb.append(")");
            _my_string=sb.toString();
        }
        return _my_string;
    }

    public String getFactoryName(){
        return _factory;
    }
}
