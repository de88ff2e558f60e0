package com.oracle.tuxedo.adapter.config;

import java.util.Arrays;
import java.util.Comparator;

import weblogic.wtc.jatmi.TPException;

/**
 * This hosts a list of routes.
 *
 */
public final class RouteGroup {

    private String[]                _sessions;
    private DMImport                _import;
    private Route[]                 _routes;
    private String                  _svcname;
    private short[]                 _route_states;
    private long                    _rg_load = 0;
    private boolean                 _sorted = false;
    private String                  _factory = null;

   /**
    * Construct and initilaize with a list of routes.
    *
    * @param name is a full qualified service name
    * @param imp is an import definition
    */
    public RouteGroup (String name, DMImport imp) throws TPException {
        // Each entry from the import is a comma-separated session list and becomes one Route. An
        // empty list makes Route throw TPEINVAL.
        _svcname = name;
        _import = imp;
        _sessions = imp.getSessionName();

        _factory = imp.getFactoryName();

        int s = _sessions.length;
        _routes = new Route [s];

        for (int i = 0; i < s; i++) {
            String[] sl = ConfigUtils.parseCommaSeparatedString(_sessions[i]);
            _routes[i] = new Route(sl, this);
        }
    }
    public DMImport getImport() {
        return _import;
    }

   /**
    * get a sorted route array
    * @return An array of routes
    */
    public Route[] getRoutes() {

        // sorted by load only on the first call
        if(_routes.length > 0 && !_sorted)
        {
            RouteComparator comp=new RouteComparator();
            Arrays.sort(_routes, comp);
            _sorted=true;
        }
        return _routes;
    }

   /**
    * Equalize all the route, subtract the smallest load (route)
    * from each route.
    */
    public void resync() {

        // The base is the smallest load held by any route.
        // Route.resync clamps any negative result to 0.
        long smallest_load = _routes[0].getLoad();
        for (int i = 1; i < _routes.length; i++)
            smallest_load = Math.min(smallest_load, _routes[i].getLoad());

        for (int i = 0; i < _routes.length; i++)
            _routes[i].resync(smallest_load);
    }

    public void resyncRouteGroup() {
        _rg_load = 0;
    }

    public void updateLoad() {
        _rg_load ++;
    }

    public long getLoad() {
        return _rg_load;
    }

    public long syncGroups(long base) {

        // Clamped at zero: a load of 3 synced with base 5 becomes 0.
        _rg_load -= base;

        if (_rg_load < 0)
            _rg_load = 0;

        return _rg_load;
    }

    public String getServiceName(){
        return(_svcname);
    }

    private final class RouteComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            Route rt1 = (Route)o1;
            Route rt2=(Route)o2;
            // Orders by the sign of the load difference.
            long delta=rt1.getLoad()-rt2.getLoad();
            if(delta > 0)
                return 1;
            if(delta==0)
                return 0;
            return -1;
        }

        @Override
        public boolean equals(Object obj)
        {
            // Equal only to this same instance.
            if(obj==this && obj instanceof RouteComparator)
                return true;
            else
                return false;
        }
    }

    public String getFactoryName(){
        return _factory;
    }
}
