/*
 * Holds static registries of imported services and exported services, each guarded by its own
 * read-write lock. Imports map an internal name to a list of RouteGroup; exports map a remote name
 * to a list of DMExport. Default "*" imports that have no factory go into a separate list.
 * getInstance(true) creates the maps, and shutdown nulls them and sets _shutdown, after which the
 * static register and lookup methods return null or do nothing. A per-thread entry also records a
 * resource name and execution time.
 */
package com.oracle.tuxedo.adapter;

import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.adapter.config.DMExport;
import com.oracle.tuxedo.adapter.config.DMImport;
import com.oracle.tuxedo.adapter.config.RouteGroup;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import weblogic.wtc.jatmi.TPException;

public final class ServiceManager {

	private static HashMap _imported = null;
	private static HashMap _exported = null;
	private static ServiceManager _singleton = null;
	private static ReentrantReadWriteLock impLock = new ReentrantReadWriteLock();
	private static Lock r_imp = impLock.readLock();
	private static Lock w_imp = impLock.writeLock();
	private static ReentrantReadWriteLock expLock = new ReentrantReadWriteLock();
	private static Lock r_exp = expLock.readLock();
	private static Lock w_exp = expLock.writeLock();
	private static boolean _shutdown = false;
	private static HashMap<Thread, ServiceStackEntry> svcStack = null;
	private static String _module = "ServiceManager";
	private static ConfigurationManager _conf = null;
	private static ArrayList<RouteGroup> _dflt_import = null;

	/**
	 * Returns null until getInstance(true) has run, and again after shutdown.
	 */
	public static ServiceManager getInstance() {
		return _singleton;
	}

	/**
	 * _dflt_import is not created here; registerImportedService builds it on first use. Creating
	 * the maps also clears _shutdown, so a later call after shutdown re-enables the registry.
	 */
	public static synchronized ServiceManager getInstance(boolean create) {
		if ( (_singleton == null) && create) {
			_singleton = new ServiceManager();
			ServiceManager._imported = new HashMap();
			ServiceManager._exported = new HashMap();
			ServiceManager.svcStack = new HashMap();
			ServiceManager._conf = ConfigurationManager.getInstance();
			ServiceManager._shutdown = false;
		}
		return _singleton;
	}

	/**
	 * Takes neither lock. The static methods test _shutdown before touching the maps, which are
	 * null from this point on.
	 */
	public void shutdown() {
		_imported.clear();
		_exported.clear();
		svcStack.clear();
		svcStack = null;
		_imported = null;
		_exported = null;
		_dflt_import = null;
		_shutdown = true;
		_singleton = null;
		_conf = null;
	}

	public static boolean isServiceManagerGone() {
		return _shutdown;
	}

	/**
	 * Registers an imported service and returns the route group created for it.
	 */
	public static RouteGroup registerImportedService(DMImport imp) throws TPException {
		boolean isTraceEnabled = ntrace.isTraceEnabled(2);
		RouteGroup rtg = null;
		String _method = "registerImportedService";
		String factory, name, iname;

		if (isTraceEnabled)
			TuxedoLogger.logTrace(_module, _method, "> (" + (imp == null ? null : imp.getResourceName()) + ")");

		if (_shutdown) {
			if (isTraceEnabled) {
				TuxedoLogger.logTrace(_module, _method, "< return(10) null");
			}
			return null;
		}

		if (imp == null) {
			if (isTraceEnabled) {
				TuxedoLogger.logTrace(_module, _method, "< return(20) null");
			}
			return null;
		}

		factory = imp.getFactoryName();
		name = imp.getResourceName();
		iname = imp.getInternalName();

		ArrayList rsvc = null;

		if (isTraceEnabled) {
			TuxedoLogger.logDebug("factory = " + factory);
			TuxedoLogger.logDebug("name    = " + name);
			TuxedoLogger.logDebug("iname   = " + iname);
		}

		// The write lock is released in finally, so every return inside the try unlocks it.
		w_imp.lock();
		try {
			/*
			 * if we configure a default Import, we do not create an ArrayList.
			 * We simply save it in _dflt_import.
			 */
			if ( name.equals("*") ) {
				if (isTraceEnabled) {
					TuxedoLogger.logTrace(_module, _method,
						"register Default Import");
				}
				// A "*" import that names a factory skips this branch. It is stored in _imported
				// under its internal name like any other import, and getServiceGroupByName falls
				// back to it for that factory.
				if (factory == null || factory.length() == 0) {
					if (_dflt_import == null)
						_dflt_import = new ArrayList<RouteGroup>();
					rtg = new RouteGroup(name, imp);
					_dflt_import.add(rtg);
					if (isTraceEnabled) {
						TuxedoLogger.logTrace(_module, _method, "< return(30) rtg " + rtg );
					}
					return rtg;
				}
			}

			/*
			 * rsvc is null, it is the very first time we touch this service
			 * (internal name).
			 */
			if ((rsvc = (ArrayList)_imported.get(iname)) == null) {
				if (isTraceEnabled) {
					TuxedoLogger.logDebug("rsvc == null, create new ArrayList with key= " + iname);
				}
				rsvc = new ArrayList();
				_imported.put(iname, rsvc);
			}
			else {
				if (isTraceEnabled) {
					TuxedoLogger.logDebug("rsvc != null, resync");
				}
				// Route groups already registered under this internal name are resynced before the
				// new group joins the list.
				for (int i=0; i<rsvc.size(); i++) {
					RouteGroup t = (RouteGroup)rsvc.get(i);
					t.resyncRouteGroup();
				}
			}

			// Several imports with the same internal name share one list, and each adds its own
			// RouteGroup to it.
			rtg = new RouteGroup(iname, imp);
			rsvc.add(rtg);

			if (isTraceEnabled) {
				TuxedoLogger.logTrace(_module, _method, "< return(40) rtg " + rtg );
			}
			return rtg;
		} finally {
			w_imp.unlock();
		}
	}

	public static void unregisterImportedService(DMImport imp) {
		boolean isTraceEnabled = ntrace.isTraceEnabled(2);
		String factory, name, iname;
		RouteGroup rtg = null;

		if (isTraceEnabled)
			ntrace.doTrace("[/ServiceManager/unregisterImportedService/imp = " + imp);

		if (_shutdown) {
			if (isTraceEnabled)
				ntrace.doTrace("]/ServiceManager/unregisterImportedService/10/return");
			return;
		}
		if (imp == null) {
			if (isTraceEnabled)
				ntrace.doTrace("]/ServiceManager/unregisterImportedService/20/return");
			return;
		}

		factory = imp.getFactoryName();
		iname = imp.getInternalName();
		name = imp.getResourceName();
		// The group is matched by identity against the list, so only the RouteGroup that this
		// import registered is removed.
		rtg = imp.getRouteGroup();

		ArrayList rsvc = null;
		RouteGroup t = null;

		w_imp.lock();
		// A "*" import with no factory was registered in the default list only.
		if ("*".equals(name) && (factory == null || factory.length() == 0)) {
			if (_dflt_import != null)
				_dflt_import.remove(rtg);
			w_imp.unlock();
			if (isTraceEnabled)
				ntrace.doTrace("]/ServiceManager/unregisterImportedService/25/return");
			return;
		}
		if ((rsvc = (ArrayList)_imported.get(iname)) == null) {
			w_imp.unlock();
			if (isTraceEnabled)
				ntrace.doTrace("]/ServiceManager/unregisterImportedService/30/return");
			return;
		}
		for (int i=0; i<rsvc.size(); i++) {
			t = (RouteGroup)rsvc.get(i);
			if (t == rtg) { // remove it
				rsvc.remove(i);
				if (isTraceEnabled)
					ntrace.doTrace("removed the route group from service entry " + name);
				break;
			}
		}
		// An empty list is dropped so that later lookups return null rather than an empty list.
		if (rsvc.size() == 0) { // i.e. empty ArrayList.
			_imported.remove(iname);
			if (isTraceEnabled)
				ntrace.doTrace("removed the imported service " + name + " from service manager.");
		}
		w_imp.unlock();
		if (isTraceEnabled)
			ntrace.doTrace("]/ServiceManager/unregisterImportedService/40/return");
	}

	/*
	 * Get a service group from WTC import configuration by specifying
	 * the service name.
	 */
	public static ArrayList getServiceGroupByName(String svcname) {
		boolean isTraceEnabled = ntrace.isTraceEnabled(2);
		ArrayList rsvc = null;
		String f_name, i_name, _method = "getServiceGroupByName";

		if (isTraceEnabled) {
			TuxedoLogger.logTrace(_module, _method, "> (svcname " + svcname + ")");
		}

		if (_shutdown) {
			if (isTraceEnabled) {
				TuxedoLogger.logTrace(_module, _method, "< return(10) null");
			}
			return null;
		}
		if (svcname == null) {
			if (isTraceEnabled) {
				TuxedoLogger.logTrace(_module, _method, "< return(20) null");
			}
			return null;
		}

		// The write lock is taken even though this method only reads.
		w_imp.lock();

		// The default list is used only when no named import exists at all. For example, if
		// _imported holds only "X" and "Y" has no factory name, a lookup of "Y" returns null. It
		// does not return the defaults.
		if (!_imported.isEmpty()) {
			rsvc = (ArrayList)_imported.get(svcname);
			if (isTraceEnabled)
				TuxedoLogger.logDebug("rsvc = " + rsvc);
			if (rsvc == null) {
				// On a miss, the factory's "*" import is tried, under the internal name built from
				// "*" and that factory.
				f_name = ConfigurationManager.getFactoryNameFromInternalName(svcname);
				if (isTraceEnabled)
					TuxedoLogger.logDebug("f_name = " + f_name);
				/* a factory name exists, try the default route of that factory. */
				if (f_name != null) {
					i_name = ConfigurationManager.getInternalName("*", f_name);
					rsvc = (ArrayList) _imported.get(i_name);
					if (isTraceEnabled)
						TuxedoLogger.logDebug("rsvc = " + rsvc);
				}
			}
		}
		// use the default imported resource.
		else {
			rsvc = _dflt_import;
		}

		w_imp.unlock();

		if (isTraceEnabled) {
			TuxedoLogger.logTrace(_module, _method, "< return(30) rsvc " + rsvc);
		}
		// The list returned is the map's own object, so it can change under a caller who does not
		// hold the import lock.
		return rsvc;
	}

	/**
	 * Lets a caller hold the same write lock the import methods use; each call must be paired with
	 * returnImportedServiceLock on the same thread.
	 */
	public static void getImportedServiceLock() {
		w_imp.lock();
	}

	public static void returnImportedServiceLock() {
		w_imp.unlock();
	}

	public static void registerExportedService(DMExport exp) {
		boolean isTraceEnabled = ntrace.isTraceEnabled(2);
		String name;
		ArrayList lsvc = null;

		if (isTraceEnabled)
			ntrace.doTrace("[/ServiceManager/registerExportedService/imp = " + exp);

		if (_shutdown) {
			if (isTraceEnabled)
				ntrace.doTrace("]/ServiceManager/registerExportedService/10/return ");
			return;
		}

		if (exp == null) {
			if (isTraceEnabled)
				ntrace.doTrace("]/ServiceManager/registerExportedService/20/return");
			return;
		}

		name = exp.getRemoteName();

		w_exp.lock();
		// Nothing is de-duplicated here, so registering the same export twice puts it in the list
		// twice.
		if ((lsvc = (ArrayList)_exported.get(name)) == null) {
			lsvc = new ArrayList();
			_exported.put(name, lsvc);
		}
		lsvc.add(exp);
		w_exp.unlock();
		if (isTraceEnabled)
			ntrace.doTrace("]/ServiceManager/registerExportedService/20/return");
	}

	public static void unregisterExportedService(DMExport exp) {
		boolean isTraceEnabled = ntrace.isTraceEnabled(2);
		String name;

		if (isTraceEnabled)
			ntrace.doTrace("[/ServiceManager/unregisterImportedService/exp = " + exp);
		if (_shutdown) {
			if (isTraceEnabled)
				ntrace.doTrace("]/ServiceManager/unregisterImportedService/10/return");
			return;
		}
		if (exp == null) {
			if (isTraceEnabled)
				ntrace.doTrace("]/ServiceManager/unregisterExportedService/10/return");
			return;
		}

		name = exp.getRemoteName();
		ArrayList lsvc = null;

		w_exp.lock();
		if ((lsvc = (ArrayList)_exported.get(name)) == null) {
			w_exp.unlock();
			if (isTraceEnabled)
				ntrace.doTrace("]/ServiceManager/unregisterExportedService/20/return");
			return;
		}
		// Only the first identical entry is removed. If the export was added twice, one copy
		// stays.
		for (int i=0; i<lsvc.size(); i++) {
			DMExport t = (DMExport)lsvc.get(i);
			if (t == exp) {
				lsvc.remove(i);
				if (isTraceEnabled)
					ntrace.doTrace("removed the exported service " + name);
				break;
			}
		}
		if (lsvc.size() == 0) { // i.e. empty ArrayList.
			_exported.remove(name);
			if (isTraceEnabled)
				ntrace.doTrace("removed the exported service entry " + name +
						 " from service manager.");
		}

		w_exp.unlock();
		if (isTraceEnabled)
			ntrace.doTrace("]/ServiceManager/unregisterImportedService/30/return");
	}

	public static DMExport getExportedServiceBySession(String svcname, String sname) {
		boolean isTraceEnabled = ntrace.isTraceEnabled(2);
		if (isTraceEnabled)
			ntrace.doTrace("[/ServiceManager/getExportedServiceBySession/svcname = " + svcname + ", session = " + sname);
		if (_shutdown) {
			if (isTraceEnabled)
				ntrace.doTrace("]/ServiceManager/getExportedServiceBySession/10/return null.");
			return null;
		}
		if (svcname == null || sname == null) {
			if (isTraceEnabled)
				ntrace.doTrace("]/ServiceManager/getExportedServiceBySession/20/return null");
			return null;
		}
		ArrayList lsvc = null;
		DMExport exp = null;
		r_exp.lock();
		if ((lsvc = (ArrayList)_exported.get(svcname)) == null) {
			r_exp.unlock();
			if (isTraceEnabled)
				ntrace.doTrace("]/ServiceManager/getExportedServiceBySession/30/return null");
			return null;
		}
		// Entries are scanned in list order, and an export with a null session list matches any
		// session. With [A{"S1"}, B(null)] and sname "S2", A does not match and B is returned.
		// With B first, B would win even for "S1".
		for (int i=0; i<lsvc.size(); i++) {
			exp = (DMExport)lsvc.get(i);
			String[] sname_list =  exp.getSessionName();
			if (sname_list != null) {
				for (int j=0; j<sname_list.length; j++) {
					if (sname_list[j].equals(sname)) {
						r_exp.unlock();
						if (isTraceEnabled)
							ntrace.doTrace("]/ServiceManager/getExportedServiceBySession/40/return " + exp);
						return exp;
					}
				}
			}
			else {
				r_exp.unlock();
				if (isTraceEnabled)
					ntrace.doTrace("]/ServiceManager/getExportedServiceBySession/50/return " + exp);
				return exp;
			}
		}
		r_exp.unlock();
		if (isTraceEnabled)
			ntrace.doTrace("]/ServiceManager/getExportedServiceBySession/60/return null");
		return null;
	}

	/**
	 * Each thread has one entry, and a new push overwrites the previous one. After a nested push
	 * and a single pop, the thread has no entry left.
	 */
	public synchronized void pushService(String name, long etime) {
		ServiceStackEntry sse = new ServiceStackEntry(name, etime);
		if (sse != null)
			svcStack.put(Thread.currentThread(), sse);
		else if (!svcStack.isEmpty())
			svcStack.remove(Thread.currentThread());
	}

	/**
	 * Removes only the calling thread's entry; other threads' entries stay.
	 */
	public synchronized void popService() {
		if (!svcStack.isEmpty()) {
			ServiceStackEntry sse = svcStack.remove(Thread.currentThread());
		}
	}

	/**
	 * Returns -1 when the calling thread has no entry.
	 */
	public synchronized long getExecutionTimeFromServiceStack() {
		if (!svcStack.isEmpty()) {
			ServiceStackEntry sse = svcStack.get(Thread.currentThread());
			// another thread may own the only entries on the stack
			if (sse != null)
				return sse.getExecutionTime();
		}
		return -1;
	}

	/**
	 * These static wrappers do nothing, or return -1, when no instance exists, for example after
	 * shutdown.
	 */
	public static void pushResource(String name, long etime) {
		if (_singleton != null)
			_singleton.pushService(name, etime);
	}

	public static long getResourceExecutionTime() {
		if (_singleton != null)
			return _singleton.getExecutionTimeFromServiceStack();
		else
			return -1;
	}

	public static void popResource() {
		if (_singleton != null)
			_singleton.popService();
	}

	/**
	 * An inner class, so each entry is tied to the ServiceManager instance that created it. It
	 * carries the resource name and execution time for one thread.
	 */
	private class ServiceStackEntry {
		String func = null;
		long exeTime = -1;

		public ServiceStackEntry (String name, long etime) {
			func = name;
			exeTime = etime;
		}
		public long getExecutionTime() { return exeTime; }
		public String getResourceName() { return func; }

	}
}
