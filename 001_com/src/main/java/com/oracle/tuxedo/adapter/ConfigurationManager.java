/*
 * Keeps one process-wide registry of adapter configuration objects: resources, local and remote
 * access points, session profiles, sessions, imports and exports. Each kind is held in a static
 * map keyed by an internal name, which is the factory name, '/', then the object name. start
 * optionally parses a configuration file and marks the state ready. Each activate method builds
 * the runtime object from its bean, adds it under the write lock, then prepares and activates it
 * outside the lock; each deactivate method suspends, removes, deactivates and shuts the object
 * down. Access point ids are also recorded in two registries so an internal id cannot be taken by
 * both a local and a remote access point.
 */
package com.oracle.tuxedo.adapter;

import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.adapter.config.DMExport;
import com.oracle.tuxedo.adapter.config.DMExportBean;
import com.oracle.tuxedo.adapter.config.DMImport;
import com.oracle.tuxedo.adapter.config.DMImportBean;
import com.oracle.tuxedo.adapter.config.DMLocalAccessPoint;
import com.oracle.tuxedo.adapter.config.DMLocalAccessPointBean;
import com.oracle.tuxedo.adapter.config.DMRemoteAccessPoint;
import com.oracle.tuxedo.adapter.config.DMRemoteAccessPointBean;
import com.oracle.tuxedo.adapter.config.DMResources;
import com.oracle.tuxedo.adapter.config.DMResourcesBean;
import com.oracle.tuxedo.adapter.config.DMSession;
import com.oracle.tuxedo.adapter.config.DMSessionBean;
import com.oracle.tuxedo.adapter.config.DMSessionProfile;
import com.oracle.tuxedo.adapter.config.DMSessionProfileBean;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.resource.ResourceException;
import javax.resource.spi.ResourceAdapterInternalException;

import weblogic.wtc.jatmi.TPException;

/**
 * All registries and counters are static, so every instance shares them; only the configuration
 * path and the factory flag are per instance.
 */
public final class ConfigurationManager
{
  /**
   * Schema file name handed to the configuration parser in start.
   */
  public static final String DFLT_TJA_SCHEMA_NAME = "tja.xsd";

  /**
   * State moves from NEW (constructor) to READY (end of start) to SHUTDOWN (start of shutdown);
   * isShutdown is the only reader in this class.
   */
  public static final int CONFIG_STATE_NEW = 0;
  public static final int CONFIG_STATE_READY = 1;
  public static final int CONFIG_STATE_SHUTDOWN = 2;

  /**
   * Separator between factory name and object name in internal names, so factory "F1" and name
   * "SVC" give "F1/SVC".
   */
  public static final char TJA_NS_CHAR = '/';

  /**
   * One read-write lock guards the shared maps; activation, deactivation and the register methods
   * take the write lock, while getDMResources and the by-name access point lookups take the read
   * lock.
   */
  private static ReentrantReadWriteLock myLock = new ReentrantReadWriteLock();
  private static Lock readLock = myLock.readLock();
  private static Lock writeLock  = myLock.writeLock();
  /**
   * Set by the first constructor call and cleared by shutdown, which lets the next getInstance
   * rebuild all shared state.
   */
  private static ConfigurationManager _singleton = null;
  private static int state = ConfigurationManager.CONFIG_STATE_NEW;
  private static DMResources _res;
  /**
   * Each map goes from internal name to its runtime object, and the matching _n_ counter is raised
   * only on a successful put and lowered only when remove finds the entry; getAll methods size
   * their arrays from these counters.
   */
  private static HashMap _lap_list;
  private static int _n_lap = 0;
  private static HashMap _rap_list;
  private static int _n_rap = 0;
  private static HashMap _prof_list;
  private static int _n_prof = 0;
  private static HashMap _session_list;
  private static int _n_session = 0;
  private static HashMap _import_list;
  private static int _n_import = 0;
  private static ArrayList for_all_list;
  private static HashMap _export_list;
  private static int _n_export= 0;
  /**
   * Both registries map an internal access point id to the configured access point id.
   */
  private static HashMap _lapid_registry = null;
  private static HashMap _rapid_registry = null;

  /**
   * Configuration file path last passed to start; null means no file is parsed.
   */
  private String bdmconfig = null;
  private boolean _factory_based = false;
  private static final String _module = "ConfigurationManager";

  /**
   * Only the first construction, or the first after shutdown, creates fresh maps and resets
   * counters and state; any later construction leaves the shared state as it is.
   */
  public ConfigurationManager()
  {
    if (ConfigurationManager._singleton == null) {

      _singleton = this;

      _lap_list = new HashMap();
      _rap_list = new HashMap();
      _prof_list = new HashMap();
      _session_list = new HashMap();
      _import_list = new HashMap();
      for_all_list = new ArrayList();
      _export_list = new HashMap();
      _lapid_registry = new HashMap();
      _rapid_registry = new HashMap();

      state = ConfigurationManager.CONFIG_STATE_NEW;
      _n_lap = 0;
      _n_rap = 0;
      _n_prof = 0;
      _n_session = 0;
      _n_session = 0;
      _n_import = 0;
      _n_export = 0;
    }
  }

  /**
   * Synchronized so concurrent first calls still create a single instance.
   */
  public static synchronized ConfigurationManager getInstance()
  {
    if (ConfigurationManager._singleton == null) {
      ConfigurationManager._singleton = new ConfigurationManager();
    }
    return _singleton;
  }

  /**
   * If the parser throws, the method exits before the factory flag is stored and before the state
   * becomes READY.
   */
  public void start(String config, boolean factoryBased)
    throws ResourceAdapterInternalException
  {
    // The path is stored even when null, so a later call with null clears it.
    bdmconfig = config;
    if (bdmconfig != null) {
      TuxedoConfigParser parser = new TuxedoConfigParser();
      parser.setConfigFileName(bdmconfig);
      parser.setSchemaFileName(ConfigurationManager.DFLT_TJA_SCHEMA_NAME);
      parser.runInAdapter(ntrace.isTraceEnabled(16));
      parser.processConfig();
    }
    this._factory_based = factoryBased;
    // READY is set whether or not a file was parsed.
    state = ConfigurationManager.CONFIG_STATE_READY;
  }

  /**
   * Sets SHUTDOWN first so isShutdown already reports true while objects are torn down, then shuts
   * down resources, local access points, remote access points and sessions in that order.
   */
  public void shutdown()
  {
    state = ConfigurationManager.CONFIG_STATE_SHUTDOWN;

    if (_res != null) {
      _res.shutdown();
    }
    // getAll methods return null when nothing is registered, hence the null checks; the array is a
    // fresh copy, so nulling entries only clears the local array.
    DMLocalAccessPoint[] lapa = getAllLocalAccessPoints();
    if (lapa != null)
      for (int i = 0; i < lapa.length; i++) {
        lapa[i].shutdown();
        lapa[i] = null;
      }
    // Counters are zeroed after each loop because each getAll call sizes its array from its
    // counter.
    _n_lap = 0;

    DMRemoteAccessPoint[] rapa = getAllRemoteAccessPoints();
    if (rapa != null)
      for (int i = 0; i < rapa.length; i++) {
        rapa[i].shutdown();
        rapa[i] = null;
      }
    _n_rap = 0;

    DMSession[] sa = getAllSessions();
    if (sa != null)
      for (int i = 0; i < sa.length; i++) {
        sa[i].shutdown();
        sa[i] = null;
      }
    _n_session = 0;
    // Profiles, imports and exports are not shut down one by one here; their counters are zeroed
    // and their maps dropped below.
    _n_prof = 0;
    _n_import = 0;
    _n_export = 0;
    // With the maps null, the getAll methods return null; clearing _singleton makes the next
    // getInstance run the constructor's full initialisation, which also replaces both id
    // registries.
    for_all_list = null;
    _export_list = null;
    _import_list = null;
    _session_list = null;
    _prof_list = null;
    _rap_list = null;
    _lap_list = null;
    _singleton = null;
  }

  public static boolean isShutdown()
  {
    return state == ConfigurationManager.CONFIG_STATE_SHUTDOWN;
  }

  /**
   * An internal id is rejected with TPEINVAL if either registry already holds it; for example, a
   * remote access point registered with id "F1/A" blocks a local one with the same id.
   */
  public static void registerLAPID(String apid, String i_apid) throws TPException
  {
    try {
      writeLock.lock();
      if ((_lapid_registry.containsKey(i_apid)) || (_rapid_registry.containsKey(i_apid)))
      {
        TPException e = new TPException(TPException.TPEINVAL, "Duplicated access point id(" + i_apid + ").");
        throw e;
      }

      // Stored value is the configured id, keyed by the internal id.
      _lapid_registry.put(i_apid, apid);
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Takes no lock itself; deactivateLocalAccessPoint calls it while holding the write lock.
   */
  public static void unregisterLAPID(String i_apid)
  {
    _lapid_registry.remove(i_apid);
  }

  public static void registerRAPID(String apid, String i_apid) throws TPException {
    try {
      writeLock.lock();
      if ((_rapid_registry.containsKey(i_apid)) || (_lapid_registry.containsKey(i_apid)))
      {
        TPException e = new TPException(TPException.TPEINVAL, "Duplicated access point id(" + i_apid + ").");
        throw e;
      }

      _rapid_registry.put(i_apid, apid);
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Takes no lock itself; deactivateRemoteAccessPoint calls it while holding the write lock.
   */
  public static void unregisterRAPID(String i_apid)
  {
    _rapid_registry.remove(i_apid);
  }

  /**
   * A null bean leaves the current resources untouched; otherwise a new DMResources replaces _res
   * without shutting down the previous one. The traced return values 10 and 20 show which exit was
   * taken.
   */
  public void activateResources(DMResourcesBean resBean)
  {
    boolean traceEnabled = ntrace.isTraceEnabled(16);
    String _method = "activateResources";
    if (traceEnabled)
      TuxedoLogger.logTrace(_module, _method, "> (" + resBean + ")");

    // Early exit for a missing bean, traced as return 10.
    if (resBean == null) {
      if (traceEnabled)
        TuxedoLogger.logTrace(_module, _method, "< return(" + 10 + ")");

      return;
    }
    writeLock.lock();
    _res = new DMResources(resBean);
    writeLock.unlock();

    if (traceEnabled)
      TuxedoLogger.logTrace(_module, _method, "< return(" + 20 + ")");
  }

  /**
   * Reads the reference under the read lock so it is not read while activate or deactivate is
   * replacing it.
   */
  public DMResources getDMResources()
  {
    readLock.lock();
    try {
      return _res;
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Shuts down the current resources, if any, and clears the reference under the write lock.
   */
  public void deactivateResources() {
    writeLock.lock();
    if (_res != null) {
      _res.shutdown();
    }
    _res = null;
    writeLock.unlock();
  }

  /**
   * Steps are build, set factory, register id, check for a duplicate name, add, then prepare and
   * activate; each failure is logged as fatal with its own message code and rethrown as
   * ResourceException. A null bean is ignored.
   */
  public void activateLocalAccessPoint(DMLocalAccessPointBean lapBean, String factoryName)
    throws ResourceException
  {
    if (lapBean == null) {
      return;
    }
    DMLocalAccessPoint lap = null;
    try {
      lap = new DMLocalAccessPoint(lapBean);
      lap.setFactoryName(factoryName);
    }
    catch (TPException tpe){
      // The access point object does not exist here, so the logged name is built from the bean id
      // and factory.
      Object[] objs = { getInternalName(lapBean.getAccessPointId(), factoryName), tpe.getMessage() };

      TuxedoLogger.logFatal(_module, "activateLocalAccessPoint", "TJA_0034", objs);
      throw new ResourceException(tpe);
    }
    String i_id = lap.getInternalId();
    try {
      // Id registration comes before the name check, so an id clash is reported before a duplicate
      // name.
      registerLAPID(lap.getAccessPointId(), i_id);
    } catch (TPException tpe) {
      Object[] objs = { i_id, tpe.getMessage() };

      TuxedoLogger.logFatal(_module, "activateLocalAccessPoint", "TJA_0032", objs);
      throw new ResourceException(tpe);
    }

    String i_name = lap.getInternalName();

    writeLock.lock();
    // A zero count skips the map lookup; the lock is released by hand before logging and throwing,
    // because there is no finally block here.
    if ((_n_lap != 0) && (_lap_list.get(i_name) != null)) {
      writeLock.unlock();

      Object[] objs = { i_name };

      TuxedoLogger.logFatal(_module, "activateLocalAccessPoint", "TJA_0033", objs);

      throw new ResourceException("Duplicated Local Access Point.(" + i_name + ")");
    }

    _lap_list.put(i_name, lap);
    _n_lap += 1;
    writeLock.unlock();

    // Prepare and activate run after the lock is released, so the entry is already visible to
    // lookups while they run.
    lap.prepareObject();
    lap.activateObject();
  }

  /**
   * Suspends the access point, removes it by internal name, drops its id, and deactivates it under
   * the write lock; shutdown runs after the lock is released.
   */
  public void deactivateLocalAccessPoint(DMLocalAccessPoint lap)
  {
    String name = null;

    writeLock.lock();

    lap.suspendObject();

    if (_n_lap != 0) {
      name = lap.getInternalName();
      // The counter drops only when the map held the name, so deactivating the same access point
      // twice does not push the count below the map size.
      if (_lap_list.remove(name) != null) {
        _n_lap -= 1;
      }
    }

    unregisterLAPID(lap.getInternalId());

    lap.deactivateObject();
    writeLock.unlock();

    lap.shutdown();
  }

  /**
   * Builds the key with getInternalName, so name "LAP1" with factory "F1" looks up "F1/LAP1", and
   * a null or empty factory looks up "LAP1"; returns null when nothing matches.
   */
  public DMLocalAccessPoint getLocalAccessPointByName(String name, String factory) {
    DMLocalAccessPoint lap = null;
    readLock.lock();
    try {
      if (_n_lap != 0) {
        String i_name = getInternalName(name, factory);
        lap = (DMLocalAccessPoint)_lap_list.get(i_name);
      }
    } finally {
      readLock.unlock();
    }
    return lap;
  }

  /**
   * A null or empty factory returns the unfiltered result, which may be null; a non-empty factory
   * always gives an array, empty when nothing matches. Factory names are compared ignoring case.
   */
  public DMLocalAccessPoint[] getAllLocalAccessPoints(String factory)
  {
    DMLocalAccessPoint[] lap_a = getAllLocalAccessPoints();
    if ((factory == null) || (factory.length() == 0)) {
      return lap_a;
    }
    if (lap_a == null) {
      return new DMLocalAccessPoint[0];
    }
    ArrayList a = new ArrayList();
    for (int i = 0; i < lap_a.length; i++) {
      String name = lap_a[i].getFactoryName();

      if (name.equalsIgnoreCase(factory)) {
        a.add(lap_a[i]);
      }
    }
    DMLocalAccessPoint[] laps = new DMLocalAccessPoint[a.size()];
    return (DMLocalAccessPoint[])a.toArray(laps);
  }

  /**
   * Snapshot of the map values taken without the lock; null when the map is gone or the count is
   * zero.
   */
  public DMLocalAccessPoint[] getAllLocalAccessPoints() {
    DMLocalAccessPoint[] lap_a = null;
    if ((_lap_list != null) && (_n_lap != 0)) {
      lap_a = new DMLocalAccessPoint[_n_lap];
      Collection collection = _lap_list.values();
      lap_a = (DMLocalAccessPoint[])collection.toArray(lap_a);
    }
    return lap_a;
  }

  /**
   * Same steps as activateLocalAccessPoint, using the remote registry and their own message codes.
   */
  public void activateRemoteAccessPoint(DMRemoteAccessPointBean rapBean, String factory)
    throws ResourceException
  {
    if (rapBean == null) {
      return;
    }
    DMRemoteAccessPoint rap = null;
    try {
      rap = new DMRemoteAccessPoint(rapBean);
      rap.setFactoryName(factory);
    }
    catch (TPException tpe)
    {
      Object[] objs = { getInternalName(rapBean.getAccessPointId(), factory), tpe.getMessage() };

      TuxedoLogger.logFatal(_module, "activateRemoteAccessPoint", "TJA_0035", objs);
      throw new ResourceException(tpe);
    }
    try {
      // Registration is checked against both registries, so a remote id cannot repeat a local one.
      registerRAPID(rap.getAccessPointId(), rap.getInternalId());
    }
    catch (TPException tpe)
    {
      Object[] objs = { rap.getInternalId(), tpe.getMessage() };

      TuxedoLogger.logFatal(_module, "activateRemoteAccessPoint", "TJA_0036", objs);

      throw new ResourceException(tpe);
    }

    String name = rap.getInternalName();
    writeLock.lock();
    if ((_n_rap != 0) && (_rap_list.get(name) != null)) {
      writeLock.unlock();

      Object[] objs = { name };
      TuxedoLogger.logFatal(_module, "activateRemoteAccessPoint", "TJA_0037", objs);

      throw new ResourceException("Duplicated Remote Access Point.(" + name + ")");
    }

    _rap_list.put(name, rap);
    _n_rap += 1;
    writeLock.unlock();

    rap.prepareObject();
    rap.activateObject();
  }

  /**
   * Same order as deactivateLocalAccessPoint: suspend, remove, unregister id and deactivate under
   * the write lock, then shut down outside it.
   */
  public void deactivateRemoteAccessPoint(DMRemoteAccessPoint rap) {
    String name = null;

    writeLock.lock();

    rap.suspendObject();

    if (_n_rap != 0) {
      name = rap.getInternalName();
      if (_rap_list.remove(name) != null) {
        _n_rap -= 1;
      }
    }

    unregisterRAPID(rap.getInternalId());

    rap.deactivateObject();
    writeLock.unlock();

    rap.shutdown();
  }

  /**
   * Key built as in getLocalAccessPointByName; null when no remote access points exist or none
   * matches.
   */
  public DMRemoteAccessPoint getRemoteAccessPointByName(String name, String factory) {
    DMRemoteAccessPoint rap = null;
    readLock.lock();
    try {
      if (_n_rap != 0) {
        String i_name = getInternalName(name, factory);
        rap = (DMRemoteAccessPoint)_rap_list.get(i_name);
      }
    } finally {
      readLock.unlock();
    }
    return rap;
  }

  /**
   * Filters by factory name ignoring case; null or empty factory returns the unfiltered, possibly
   * null, array.
   */
  public DMRemoteAccessPoint[] getAllRemoteAccessPoints(String factory)
  {
    DMRemoteAccessPoint[] rap_a = getAllRemoteAccessPoints();
    if ((factory == null) || (factory.length() == 0)) {
      return rap_a;
    }
    if (rap_a == null) {
      return new DMRemoteAccessPoint[0];
    }
    ArrayList a = new ArrayList();
    for (int i = 0; i < rap_a.length; i++) {
      String name = rap_a[i].getFactoryName();

      if (name.equalsIgnoreCase(factory)) {
        a.add(rap_a[i]);
      }
    }
    DMRemoteAccessPoint[] raps = new DMRemoteAccessPoint[a.size()];
    return (DMRemoteAccessPoint[])a.toArray(raps);
  }

  /**
   * Unlocked snapshot; null when nothing is registered or after shutdown.
   */
  public DMRemoteAccessPoint[] getAllRemoteAccessPoints() {
    DMRemoteAccessPoint[] rap_a = null;
    if ((_rap_list != null) && (_n_rap != 0)) {
      rap_a = new DMRemoteAccessPoint[_n_rap];
      Collection collection = _rap_list.values();
      rap_a = (DMRemoteAccessPoint[])collection.toArray(rap_a);
    }
    return rap_a;
  }

  /**
   * Profiles have no access point id, so there is no registry step; otherwise the same build,
   * duplicate check, add, prepare and activate sequence.
   */
  public void activateSessionProfile(DMSessionProfileBean proBean, String factory)
    throws ResourceException
  {
    if (proBean == null) {
      return;
    }
    DMSessionProfile pro = null;
    try {
      pro = new DMSessionProfile(proBean);
      pro.setFactoryName(factory);
    }
    catch (TPException tpe) {
      Object[] objs = { getInternalName(proBean.getProfileName(), factory), tpe.getMessage() };

      TuxedoLogger.logFatal(_module, "activateSessionProfile", "TJA_0038", objs);
      throw new ResourceException(tpe);
    }

    String name = pro.getInternalName();
    writeLock.lock();
    if ((_n_prof != 0) && (_prof_list.get(name) != null)) {
      writeLock.unlock();

      Object[] objs = { name };
      TuxedoLogger.logFatal(_module, "activateSessionProfile", "TJA_0039", objs);

      throw new ResourceException("Duplicated Session Profile.(" + name + ")");
    }

    _prof_list.put(name, pro);
    _n_prof += 1;
    writeLock.unlock();

    pro.prepareObject();
    pro.activateObject();
  }

  /**
   * Null is ignored; suspends, removes and deactivates under the write lock, then shuts down after
   * releasing it.
   */
  public void deactivateqSessionProfile(DMSessionProfile pro)
  {
    if (pro == null) {
      return;
    }
    String name = null;

    writeLock.lock();

    pro.suspendObject();

    if (_n_prof != 0) {
      name = pro.getInternalName();
      if (_prof_list.remove(name) != null) {
        _n_prof -= 1;
      }
    }

    pro.deactivateObject();
    writeLock.unlock();

    pro.shutdown();
  }

  /**
   * Takes no lock; the key is built before the count check, and null is returned when no profiles
   * exist or none matches.
   */
  public DMSessionProfile getSessionProfileByName(String name, String factory)
  {
    String i_name = getInternalName(name, factory);
    DMSessionProfile pro = null;
    if (_n_prof != 0) {
      pro = (DMSessionProfile)_prof_list.get(i_name);
    }
    return pro;
  }

  /**
   * The factory is passed to the DMSession constructor instead of a setter; a duplicate internal
   * name fails after the write lock is released.
   */
  public void activateSession(DMSessionBean sessBean, String factory)
    throws ResourceException
  {
    if (sessBean == null) {
      return;
    }
    DMSession sess = null;
    try {
      sess = new DMSession(sessBean, factory);
    }
    catch (TPException tpe) {
      Object[] objs = { getInternalName(sessBean.getSessionName(), factory), tpe.getMessage() };

      TuxedoLogger.logFatal(_module, "activateSession", "TJA_0040", objs);
      throw new ResourceException(tpe);
    }

    String name = sess.getInternalName();
    writeLock.lock();
    if ((_n_session != 0) && (_session_list.get(name) != null)) {
      writeLock.unlock();

      Object[] objs = { name };
      TuxedoLogger.logFatal(_module, "activateSession", "TJA_0039", objs);

      throw new ResourceException("Duplicated Session Profile.(" + name + ")");
    }
    _session_list.put(name, sess);
    _n_session += 1;
    writeLock.unlock();

    sess.prepareObject();
    sess.activateObject();
  }

  /**
   * Null is ignored; suspend, remove and deactivate run under the write lock, shutdown runs after
   * it is released.
   */
  public void deactivateSession(DMSession sess) {
    if (sess == null) {
      return;
    }
    String name = null;

    writeLock.lock();

    sess.suspendObject();

    if (_n_session != 0) {
      name = sess.getInternalName();
      if (_session_list.remove(name) != null) {
        _n_session -= 1;
      }
    }
    sess.deactivateObject();
    writeLock.unlock();

    sess.shutdown();
  }

  /**
   * Takes no lock; returns null when no sessions exist or the internal name is not found.
   */
  public DMSession getSessionByName(String name, String factory) {
    DMSession sess = null;
    if (_n_session != 0) {
      String i_name = getInternalName(name, factory);
      sess = (DMSession)_session_list.get(i_name);
    }
    return sess;
  }

  /**
   * Filters sessions by factory name ignoring case; null or empty factory returns the unfiltered,
   * possibly null, array.
   */
  public DMSession[] getAllSessions(String factory)
  {
    DMSession[] sess_a = getAllSessions();
    if ((factory == null) || (factory.length() == 0)) {
      return sess_a;
    }
    if (sess_a == null) {
      return new DMSession[0];
    }
    ArrayList a = new ArrayList();
    for (int i = 0; i < sess_a.length; i++) {
      String name = sess_a[i].getFactoryName();

      if (name.equalsIgnoreCase(factory)) {
        a.add(sess_a[i]);
      }
    }
    DMSession[] sesss = new DMSession[a.size()];
    return (DMSession[])a.toArray(sesss);
  }

  public DMSession[] getAllSessions() {
    DMSession[] sess_a = null;
    if ((_session_list != null) && (_n_session != 0)) {
      sess_a = new DMSession[_n_session];
      Collection collection = _session_list.values();
      sess_a = (DMSession[])collection.toArray(sess_a);
    }
    return sess_a;
  }

  /**
   * Matches each session by its local access point's internal name against lapName combined with
   * factory, so ("LAP1", "F1") selects sessions on "F1/LAP1". Always returns a list, empty when
   * nothing matches.
   */
  public ArrayList getAllSessionsByLAP(String lapName, String factory)
  {
    DMSession[] sess_a = null;
    ArrayList sesss = new ArrayList();
    String target = getInternalName(lapName, factory);
    if ((_session_list != null) && (_n_session != 0)) {
      sess_a = new DMSession[_n_session];
      Collection collection = _session_list.values();
      sess_a = (DMSession[])collection.toArray(sess_a);
      for (int i = 0; i < sess_a.length; i++) {
        if (sess_a[i].getLocalAccessPoint().getInternalName().equals(target)) {
          sesss.add(sess_a[i]);
        }
      }
    }
    return sesss;
  }

  /**
   * Same build, duplicate check, add, prepare and activate sequence, with the factory passed to
   * the DMImport constructor.
   */
  public void activateImport(DMImportBean impBean, String factory)
    throws ResourceException
  {
    if (impBean == null) {
      return;
    }
    DMImport imp = null;
    try {
      imp = new DMImport(impBean, factory);
    }
    catch (TPException tpe){
      Object[] objs = { getInternalName(impBean.getResourceName(), factory), tpe.getMessage() };

      TuxedoLogger.logFatal(_module, "activateImport", "TJA_0089", objs);
      throw new ResourceException(tpe);
    }

    String name = imp.getInternalName();
    writeLock.lock();
    if ((_n_import != 0) && (_import_list.get(name) != null)) {
      writeLock.unlock();

      Object[] objs = { name };
      TuxedoLogger.logFatal(_module, "activateImport", "TJA_0090", objs);

      throw new ResourceException("Duplicated Import.(" + name + ")");
    }
    _import_list.put(name, imp);
    _n_import += 1;
    writeLock.unlock();

    imp.prepareObject();
    imp.activateObject();
  }

  /**
   * Null is ignored; suspend, remove and deactivate run under the write lock, then shutdown runs
   * after release.
   */
  public void deactivateqImport(DMImport imp)
  {
    if (imp == null) {
      return;
    }
    String name = null;

    writeLock.lock();

    imp.suspendObject();

    if (_n_import != 0) {
      name = imp.getInternalName();
      if (_import_list.remove(name) != null) {
        _n_import -= 1;
      }
    }
    imp.deactivateObject();
    writeLock.unlock();

    imp.shutdown();
  }

  /**
   * Unlocked snapshot of all imports; null when none are registered or after shutdown.
   */
  public DMImport[] getAllImports()
  {
    DMImport[] imp_a = null;
    if ((_import_list != null) && (_n_import != 0)) {
      imp_a = new DMImport[_n_import];
      Collection collection = _import_list.values();
      imp_a = (DMImport[])collection.toArray(imp_a);
    }
    return imp_a;
  }

  /**
   * Returns the first import in map iteration order whose resource name equals name ignoring case
   * or is "*". HashMap order is unspecified, so when both an exact and a wildcard import exist,
   * either may be returned. Factory names are ignored.
   */
  public DMImport getImportByName(String name) {
    DMImport[] imp = getAllImports();
    if ((imp == null) || (imp.length == 0)) {
      return null;
    }
    for (int i = 0; i < imp.length; i++) {
      String svc = imp[i].getResourceName();

      if ((svc.equalsIgnoreCase(name)) || (svc.equals("*")))
      {
        return imp[i];
      }
    }
    return null;
  }

  /**
   * Collects every import matching name ignoring case or "*"; null when no imports exist, an empty
   * array when some exist but none match.
   */
  public DMImport[] getImportsByName(String name)
  {
    DMImport[] imp = getAllImports();
    if ((imp == null) || (imp.length == 0)) {
      return null;
    }
    ArrayList imp_a = new ArrayList();
    for (int i = 0; i < imp.length; i++) {
      String svc = imp[i].getResourceName();

      if ((svc.equalsIgnoreCase(name)) || (svc.equals("*")))
      {
        imp_a.add(imp[i]);
      }
    }
    DMImport[] imps = new DMImport[imp_a.size()];
    return (DMImport[])imp_a.toArray(imps);
  }

  /**
   * A null or empty factory falls back to the factory-blind lookup; otherwise the import's factory
   * must be non-empty and equal f ignoring case, and its resource name must match or be "*".
   */
  public DMImport getImportByName(String name, String f)
  {
    DMImport[] imp = null;
    if ((f == null) || (f.length() == 0)) {
      return getImportByName(name);
    }
    imp = getAllImports();
    if ((imp == null) || (imp.length == 0)) {
      return null;
    }
    for (int i = 0; i < imp.length; i++) {
      String svc = imp[i].getResourceName();

      String name_space = imp[i].getFactoryName();
      if ((name_space != null) && (name_space.length() != 0) && (name_space.equalsIgnoreCase(f)) && ((svc.equalsIgnoreCase(name)) || (svc.equals("*"))))
      {
        return imp[i];
      }
    }
    return null;
  }

  /**
   * False when no imports exist; true for a null or empty factory; otherwise true only if some
   * import's factory equals it ignoring case.
   */
  public boolean isImportConfigured(String factory) {
    if ((_import_list == null) || (_n_import == 0)) {
      return false;
    }
    if ((factory == null) || (factory.length() == 0)) {
      return true;
    }

    // Cannot be null here, because the map and a non-zero count were checked above.
    DMImport[] imp_a = getAllImports();
    for (int i = 0; i < imp_a.length; i++) {
      String tmp = imp_a[i].getFactoryName();
      if (factory.equalsIgnoreCase(tmp)) {
        return true;
      }
    }
    return false;
  }

  public boolean isImportConfigured() {
    if (_n_import == 0) {
      return false;
    }
    return true;
  }

  /**
   * Exports get their factory through setFactoryName after construction; otherwise the sequence
   * matches the other activate methods.
   */
  public void activateExport(DMExportBean expBean, String factory)
    throws ResourceException
  {
    if (expBean == null) {
      return;
    }
    DMExport exp = null;
    try {
      exp = new DMExport(expBean);
      exp.setFactoryName(factory);
    }
    catch (TPException tpe){
      Object[] objs = { getInternalName(expBean.getResourceName(), factory), tpe.getMessage() };

      TuxedoLogger.logFatal(_module, "activateImport", "TJA_0091", objs);
      throw new ResourceException(tpe);
    }

    String name = exp.getInternalName();
    writeLock.lock();
    if ((_n_export != 0) && (_export_list.get(name) != null)) {
      writeLock.unlock();
      Object[] objs = { name };
      TuxedoLogger.logFatal(_module, "activateImport", "TJA_0090", objs);

      throw new ResourceException("Duplicated Import.(" + name + ")");
    }
    _export_list.put(name, exp);
    _n_export += 1;
    writeLock.unlock();
    exp.prepareObject();
    exp.activateObject();
  }

  /**
   * Suspends and removes under the write lock; here shutdown and then deactivateObject both run
   * after the lock is released, an order the other deactivate methods do not use.
   */
  public void deactivateExport(DMExport exp)
  {
    if (exp == null) {
      return;
    }
    String name = null;

    writeLock.lock();

    exp.suspendObject();

    if (_n_export != 0) {
      name = exp.getInternalName();
      if (_export_list.remove(name) != null) {
        _n_export -= 1;
      }
    }

    writeLock.unlock();

    exp.shutdown();
    exp.deactivateObject();
  }

  /**
   * Unlocked snapshot of all exports; null when none are registered or after shutdown.
   */
  public DMExport[] getAllExports()
  {
    DMExport[] exp_a = null;
    if ((_export_list != null) && (_n_export != 0)) {
      exp_a = new DMExport[_n_export];
      Collection collection = _export_list.values();
      exp_a = (DMExport[])collection.toArray(exp_a);
    }
    return exp_a;
  }

  /**
   * Returns every export matching name ignoring case or "*", ignoring factory; null when no
   * exports exist.
   */
  public DMExport[] getExportByName(String name) {
    DMExport[] exp = getAllExports();
    if ((exp == null) || (exp.length == 0)) {
      return null;
    }

    ArrayList exp_a = new ArrayList();
    for (int i = 0; i < exp.length; i++) {
      String svc = exp[i].getResourceName();

      if ((svc.equalsIgnoreCase(name)) || (svc.equals("*")))
      {
        exp_a.add(exp[i]);
      }
    }
    DMExport[] exps = new DMExport[exp_a.size()];
    return (DMExport[])exp_a.toArray(exps);
  }

  /**
   * Exact lookup by internal name only, case-sensitive, with no wildcard match.
   */
  public DMExport getExportByName(String name, String factory)
  {
    DMExport exp = null;
    if (_n_export != 0) {
      String i_name = getInternalName(name, factory);
      exp = (DMExport)_export_list.get(i_name);
    }
    return exp;
  }

  /**
   * ("SVC", "F1") gives "F1/SVC", while a null or empty factory returns the name unchanged; a null
   * name with a factory becomes "F1/null", because StringBuilder appends null as that text.
   */
  public static String getInternalName(String name, String factoryName)
  {
    String _method = "getInternalName";
    String n = name;

    if ((factoryName != null) && (factoryName.length() != 0)) {
      StringBuilder sb = new StringBuilder(factoryName);
      sb.append(TJA_NS_CHAR);
      sb.append(name);
      n = sb.toString();
    }
    return n;
  }

  /**
   * Splits at the first '/': "F1/SVC" gives "SVC", "a/b/SVC" gives "b/SVC", a name without '/' is
   * returned as is, and null gives null.
   */
  public static String getNameFromInternalName(String name)
  {
    String _method = "getNameFromInternalName";
    String n = name;
    if (n != null) {
      int idx = n.indexOf(TJA_NS_CHAR);
      if (idx == -1) {
        return name;
      }
      return n.substring(idx + 1);
    }
    return null;
  }

  /**
   * Returns the text before the first '/': "F1/SVC" gives "F1"; no separator or null input gives
   * null.
   */
  public static String getFactoryNameFromInternalName(String name)
  {
    String _method = "getFactoryNameFromInternalName";
    String n = name;
    if (n != null) {
      int idx = n.indexOf(TJA_NS_CHAR);
      if (idx == -1) {
        return null;
      }
      return n.substring(0, idx);
    }
    return null;
  }
}
