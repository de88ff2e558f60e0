/*
 * Represents one physical adapter connection under the JCA connection-management contract; the
 * container creates it through the factory, then asks it for application handles, XA or local
 * transaction objects and metadata. getConnection picks a user name and creates a handle, which it
 * records in active_pool. closeHandle removes that handle and sends a CONNECTION_CLOSED event to
 * every registered listener so the container can reclaim the connection. dissociateConnections
 * detaches all handles at once, while associateConnection binds one handle to this connection. The
 * static as_env, fetched from the supervisor, decides whether transaction objects are reused
 * across calls or recreated on every call.
 */
package com.oracle.tuxedo.adapter.spi;

import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.adapter.TDomainContext;
import com.oracle.tuxedo.adapter.TuxedoAdapterSupervisor;
import com.oracle.tuxedo.adapter.cci.TuxedoJCAConnection;
import com.oracle.tuxedo.adapter.tdom.TuxedoJCAResource;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.io.PrintWriter;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.DissociatableManagedConnection;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

import weblogic.wtc.jatmi.TPException;

public class TuxedoManagedConnection implements ManagedConnection, DissociatableManagedConnection {
  private PrintWriter writer = null;
  /**
   * Raw list of ConnectionEventListener objects; closeHandle walks it by index, and getListeners
   * hands out this same list rather than a copy.
   */
  private List listeners = new ArrayList();
  private String username;
  /**
   * Taken from the shared static counter at construction and embedded in myName.
   */
  private int mySerial;
  private String myName = null;
  /**
   * Records which constructor ran (1 or 2); it is the last part of myName.
   */
  private int constructorId;
  /**
   * Set by xaEndCalled and cleared by xaStartCalled or by creating a new resource; under AS_OTHER
   * or AS_JBOSS a true value makes getXAResource replace the cached resource.
   */
  private boolean xa_end_called = false;
  private TDomainContext myContext = null;
  /**
   * Most recent handle created by getConnection or bound by associateConnection; closeHandle,
   * cleanup and dissociateConnections reset it to null.
   */
  private TuxedoJCAConnection myConnection = null;
  private TuxedoJCAResource _res = null;
  private TuxedoLocalTransaction _local_tran = null;
  /**
   * Handles currently bound to this connection; getConnection and associateConnection add to it,
   * while closeHandle and dissociateConnections remove entries.
   */
  private ArrayList<TuxedoJCAConnection> active_pool = null;
  private ArrayList<TuxedoJCAConnection> closed_pool = null;
  /**
   * Name passed to every handle and TDomainContext created here; it stays null until
   * setFactoryName is called.
   */
  private String factory = null;

  /**
   * Counter shared by all instances; constructors read and increment it under the class lock, so
   * serials stay distinct until the int wraps.
   */
  private static int serial = 0;
  private static String _module_name = "TuxedoManagedConnection";
  // application server environment, -1 until queried from the supervisor
  private static int as_env = -1;

  /**
   * The user name comes from the request info, or is null when no request info is given.
   */
  public TuxedoManagedConnection(TuxedoConnectionRequestInfo rdomInfo) {
    boolean traceEnabled = false;
    if (ntrace.isTraceEnabled(2))
      traceEnabled = true;

    String _method_name = "TuxedoManagedConnection";

    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "> 1()");

    if (rdomInfo != null) {

      username = rdomInfo.getUserName();
    } else {
      username = null;
    }

    constructorId = 1;

    // The lock is needed because serial is static and connections can be constructed on several
    // threads at once.
    synchronized (TuxedoManagedConnection.class) {
      mySerial = serial++;
    }

    active_pool = new ArrayList<TuxedoJCAConnection>();
    closed_pool = new ArrayList<TuxedoJCAConnection>();

    // Must run after mySerial and constructorId are assigned, because the name embeds both.
    buildName();

    // Only an instance that finds the static value still at -1 queries the supervisor; later
    // instances reuse the cached value.
    if (as_env == -1) {
      as_env = TuxedoAdapterSupervisor.getASEnvironment();

      if (traceEnabled)
        TuxedoLogger.logTrace(_module_name,
            _method_name,
            "as_env = " + as_env);
    }

    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) serial " + mySerial);

  }


  public TuxedoManagedConnection(String user, String password) {
    boolean traceEnabled = false;
    if (ntrace.isTraceEnabled(2))
      traceEnabled = true;

    String _method_name = "TuxedoManagedConnection";

    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "> 2()");

    // Only the user is kept; the name built below marks this instance with constructor id 2.
    username = user;
    constructorId = 2;
    synchronized (TuxedoManagedConnection.class) {
      mySerial = serial++;
    }

    active_pool = new ArrayList<TuxedoJCAConnection>();
    closed_pool = new ArrayList<TuxedoJCAConnection>();
    buildName();

    if (as_env == -1) {
      as_env = TuxedoAdapterSupervisor.getASEnvironment();

      if (traceEnabled)
        TuxedoLogger.logTrace(_module_name,
            _method_name,
            "as_env = " + as_env);
    }
    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) serial " + mySerial);
  }

  //
  // Creates the name of this instance, used in traces and toString().
  //
  private void buildName() {
    // Example: serial 5 built by the second constructor gives "TuxedoManagedConnection#5#2".
    StringBuilder sb = new StringBuilder(
        "TuxedoManagedConnection#");
    sb.append(mySerial);
    sb.append("#");
    sb.append(constructorId);
    myName = sb.toString();
  }

  public Object getConnection(Subject subj, ConnectionRequestInfo cri)
  {
    boolean traceEnabled = false;
    if (ntrace.isTraceEnabled(2))
      traceEnabled = true;
    String _method_name = "getConnection";
    String userName = null;

    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "> (" + subj + ", " + cri + ")" + myName);
    if (traceEnabled)
      TuxedoLogger.logDebug(_module_name,
          _method_name,
          "myContext = " + myContext + ", _res = " + _res + ", _local_tran = " + _local_tran + ")");

    // The user is chosen in order: the subject's first principal, then the request info, then the
    // name given at construction. Which principal counts as first depends on the set's iteration
    // order.
    if (subj != null) {
      Set<Principal> prinSet = subj.getPrincipals();
      if (prinSet.size() > 0) {
        Principal[] prinArray = new Principal[prinSet.size()];
        prinArray = prinSet.toArray(prinArray);
        userName = prinArray[0].getName();
      }
    }

    if (userName == null && cri != null) {
      // Any non-null request info of another class fails here with a ClassCastException.
      userName = ((TuxedoConnectionRequestInfo) cri).getUserName();
    }

    if (userName == null) {
      userName = username;
    }

    // A handle with no user name at all is built through the constructor that takes no name.
    if (userName != null)
      myConnection = new TuxedoJCAConnection(this, null, userName, factory);
    else
      myConnection = new TuxedoJCAConnection(this, null, factory);
    // Every call adds a new handle, so several handles can be active at once; closeHandle and
    // dissociateConnections rely on this list to find them.
    active_pool.add(myConnection);

    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name,
          _method_name,
          "< return(10) " + myConnection);
    return myConnection;
  }

  /**
   * Only traces; no handle, resource or transaction is released here.
   */
  public void destroy()
  throws ResourceException
  {
    boolean traceEnabled = false;
    if (ntrace.isTraceEnabled(2))
      traceEnabled = true;
    String _method_name = "destroy";

    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + myName);

    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name,
          _method_name,
          "< return(10) ");
  }

  /**
   * Clears closed_pool and the current handle and context, but leaves active_pool, the listeners,
   * _res and _local_tran as they are.
   */
  public void cleanup()
  throws ResourceException
  {
    boolean traceEnabled = false;
    if (ntrace.isTraceEnabled(2))
      traceEnabled = true;
    String _method_name = "cleanup";
    if (traceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + myName);
    }

    // clean the closed pool
    closed_pool.clear();
    myConnection = null;
    myContext = null;

    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name,
          _method_name,
          "< return(10)");
  }

  public void dissociateConnections()
  {
    boolean traceEnabled = false;
    if (ntrace.isTraceEnabled(2))
      traceEnabled = true;

    String _method_name = "dissociateConnections";
    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + myName);
    if (active_pool.size() > 0) {
      // Each active handle is told to drop its link before the pool is emptied, so no handle stays
      // bound to this connection.
      for (int i = 0; i < active_pool.size(); i++) {
        TuxedoJCAConnection acon = active_pool.get(i);
        acon.removeTMC();
      }
    }
    // dissociated, myConnection is invalid
    myConnection = null;
    myContext = null;
    closed_pool.clear();
    active_pool.clear();
    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "< return(10)");
  }

  public void associateConnection(Object obj)
  throws ResourceException
  {
    boolean traceEnabled = false;
    if (ntrace.isTraceEnabled(2))
      traceEnabled = true;
    String _method_name = "associateConnection";

    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "> (" + obj + ") " + myName);
    // Only this adapter's own handle class can be bound; anything else, including null, fails with
    // ResourceException.
    if (!(obj instanceof TuxedoJCAConnection))
    {
      if (traceEnabled)
        TuxedoLogger.logTrace(_module_name,
            _method_name,
            "<* return(10) ResourceException");
      throw new ResourceException("Unsupported Connection class.");
    }

    TuxedoJCAConnection con = (TuxedoJCAConnection) obj;
    // The handle is pointed at this connection, then tracked in the active pool and made current,
    // just as a handle made by getConnection would be.
    con.setTMC(this);
    active_pool.add(con);
    myConnection = con;
    if (traceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "< return(20) ");
    }
  }

  public void addConnectionEventListener(ConnectionEventListener listener)
  {
    boolean traceEnabled = false;
    if (ntrace.isTraceEnabled(2))
      traceEnabled = true;
    String _method_name = "addConnectionEventListener";
    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "> () " + myName);
    listeners.add(listener);
    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) ");
  }

  public void removeConnectionEventListener(ConnectionEventListener target)
  {
    boolean traceEnabled = false;
    if (ntrace.isTraceEnabled(2))
      traceEnabled = true;
    String _method_name = "removeConnectionEventListener";

    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "> (" + target + ")" + myName);
    // Removing a listener that was never added changes nothing.
    if (!listeners.isEmpty()) {
      if (listeners.contains(target)) {
        listeners.remove(target);
      }
    }
    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) ");
  }

  public XAResource getXAResource()
  throws ResourceException
  {
    boolean traceEnabled = false;
    if (ntrace.isTraceEnabled(2))
      traceEnabled = true;
    String _method_name = "getXAResource";
    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "> () " + myName);
    // Under AS_OTHER or AS_JBOSS one resource is reused until xaEndCalled marks it ended; in any
    // other environment each call builds a new one. Example on JBoss: the first call creates R1, a
    // second returns R1, and after xaEndCalled the third creates R2.
    if ((as_env == TuxedoAdapterSupervisor.AS_OTHER) || (as_env == TuxedoAdapterSupervisor.AS_JBOSS)) {
      if ((_res == null) || xa_end_called) {
        _res = new TuxedoJCAResource(this);
        xa_end_called = false;
      }
    } else {
      _res = new TuxedoJCAResource(this);
      xa_end_called = false;
    }

    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name,
          _method_name,
          "< return(40) " + _res);
    return _res;
  }

  public LocalTransaction getLocalTransaction()
  throws ResourceException
  {
    boolean traceEnabled = false;
    if (ntrace.isTraceEnabled(2))
      traceEnabled = true;
    String _method_name = "getLocalTransaction";
    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + myName);

    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "getLocalTransaction as_env = " + as_env + ", _local_tran = " + _local_tran);
    // Under AS_OTHER or AS_JBOSS an unfinished local transaction is returned again, and a new one
    // is made only when none exists or the last one committed or rolled back; other environments
    // always get a new one.
    if ((as_env == TuxedoAdapterSupervisor.AS_OTHER) || (as_env == TuxedoAdapterSupervisor.AS_JBOSS)) {
      if (_local_tran == null) { // create one
        _local_tran = new TuxedoLocalTransaction(this);
      } else { // there's an existing _local_tran check status
        int state = _local_tran.getState();
        if ((state == TuxedoLocalTransaction.LOCALTRAN_STATE_COMMITTED) || (state == TuxedoLocalTransaction.LOCALTRAN_STATE_ROLLBACK)) { // create a new one for these states
          _local_tran = new TuxedoLocalTransaction(this);
        }
      }
    } else {
      _local_tran = new TuxedoLocalTransaction(this);
    }

    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name,
          _method_name,
          "< return(30) " + _local_tran);
    return _local_tran;
  }

  public ManagedConnectionMetaData getMetaData()
  throws ResourceException
  {
    boolean traceEnabled = false;
    if (ntrace.isTraceEnabled(2))
      traceEnabled = true;
    String _method_name = "getMetaData";
    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + myName);

    // A new metadata object is built on each call.
    TuxedoManagedConnectionMetaData meta = new TuxedoManagedConnectionMetaData();
    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) " + meta);
    return meta;
  }

  public void setLogWriter(PrintWriter pw)
  throws ResourceException
  {
    boolean traceEnabled = false;
    if (ntrace.isTraceEnabled(2))
      traceEnabled = true;
    String _method_name = "setLogWriter";
    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + myName);
    writer = pw;
    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) ");
  }

  public PrintWriter getLogWriter()
  throws ResourceException
  {
    boolean traceEnabled = false;
    if (ntrace.isTraceEnabled(2))
      traceEnabled = true;
    String _method_name = "getLogWriter";
    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + myName);

    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name,
          _method_name,
          "< return(10) " + writer);
    return writer;
  }

  public List getListeners()
  {
    boolean traceEnabled = false;
    if (ntrace.isTraceEnabled(2))
      traceEnabled = true;
    String _method_name = "getListeners";
    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + myName);

    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name,
          _method_name,
          "< return(10) " + listeners);
    // Changes made through the returned list alter which listeners closeHandle notifies.
    return listeners;
  }

  public String toString()
  {
    return myName;
  }

  public void closeHandle(TuxedoJCAConnection con)
  {
    boolean traceEnabled = false;
    if (ntrace.isTraceEnabled(2))
      traceEnabled = true;
    String _method_name = "closeHandle";
    boolean found = false;
    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "> (" + con + ") " + myName);
    // A handle counts as found if it is the current handle or appears in the active pool; only the
    // first equal pool entry is removed.
    if ((myConnection != null) && con.equals(myConnection)) {
      if (traceEnabled)
        TuxedoLogger.logDebug(_module_name, _method_name, "same as myConnection");
      myConnection = null;
      found = true;
    }
    if (active_pool.size() > 0) {
      for (int i = 0; i < active_pool.size(); i++) {
        TuxedoJCAConnection acon = active_pool.get(i);
        if (acon != null && acon.equals(con)) {
          if (traceEnabled)
            TuxedoLogger.logDebug(_module_name, _method_name, "remove from active pool: " + i);
          active_pool.remove(i);
          found = true;
          break;
        }
      }
    }
    // If the handle was not found, no event is sent; otherwise every non-null listener receives
    // its own CONNECTION_CLOSED event carrying the closed handle.
    if (found == true) {
      for (int i = 0; i < listeners.size(); i++) {
        if (traceEnabled) {
          TuxedoLogger.logDebug(_module_name, _method_name, i + " listener");
        }
        ConnectionEventListener cl = (ConnectionEventListener) listeners.get(i);

        if (cl != null) {
          ConnectionEvent ce = new ConnectionEvent(this, ConnectionEvent.CONNECTION_CLOSED);
          ce.setConnectionHandle(con);
          cl.connectionClosed(ce);

          if (traceEnabled)
            TuxedoLogger.logDebug(_module_name, _method_name, "Send Connection Closed event");
        }
      }
    }
    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) ");
  }

  public TDomainContext getNewTDomainContext() {
    boolean traceEnabled = false;
    if (ntrace.isTraceEnabled(2))
      traceEnabled = true;
    String _method_name = "getNewTDomainContext";
    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + myName);

    // This overwrites _res with whatever the static lookup returns, even null, replacing any
    // resource cached by getXAResource.
    _res = TuxedoJCAResource.getJCAResource();

    // The context is tied to the XA resource if one exists, otherwise to the local transaction,
    // otherwise only to the factory name.
    try {
      if (_res != null) {
        myContext = new TDomainContext(_res, factory);
      } else {
        if (_local_tran != null)
          myContext = new TDomainContext(_local_tran, factory);
        else
          myContext = new TDomainContext(factory);
      }
    } catch (TPException tpe) {
      // On a TPException the method returns null, so callers must handle a missing context.
      myContext = null;
      if (traceEnabled)
        TuxedoLogger.logDebug(_module_name, _method_name, "TPException: " + tpe);
    }
    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) " + myContext);
    return myContext;
  }

  public String getUserName() {
    return username;
  }

  /**
   * Marks the cached XA resource as ended so the next getXAResource call under AS_OTHER or
   * AS_JBOSS creates a fresh one.
   */
  public void xaEndCalled() {
    xa_end_called = true;
  }

  public void xaStartCalled() {
    xa_end_called = false;
  }

  /**
   * The name is passed when handles and contexts are created, so it has to be set before
   * getConnection or getNewTDomainContext to reach them.
   */
  public void setFactoryName(String fname) {
    factory = fname;
  }

  public String getFactoryName() {
    return factory;
  }

}
