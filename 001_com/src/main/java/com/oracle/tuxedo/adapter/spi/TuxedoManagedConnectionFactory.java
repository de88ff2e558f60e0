/*
 * Serves the container as the factory for connection factories and managed connections, and picks
 * an existing pooled connection to reuse. The variant that receives the container's
 * ConnectionManager hands the first non-null manager, along with this factory, to the adapter
 * supervisor and keeps it in a static field. The no-argument variant pairs new connection
 * factories with TuxedoConnectionManager.getInstance() instead. createManagedConnection copies the
 * subject's first principal into the request info, and matchManagedConnections compares that user
 * against each pooled connection's user. Identity rests on the generated name, so equals and
 * hashCode both follow the instance serial.
 */
package com.oracle.tuxedo.adapter.spi;

import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.adapter.TuxedoAdapterSupervisor;
import com.oracle.tuxedo.adapter.cci.TuxedoConnectionFactory;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.io.PrintWriter;
import java.security.Principal;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

public class TuxedoManagedConnectionFactory
  implements ManagedConnectionFactory
{

  private PrintWriter pw = null;
  private int mySerial;
  private int myConstructor;
  private String myName = null;
  /**
   * Shared by all factory instances; only the first non-null manager passed to
   * createConnectionFactory is stored and registered.
   */
  private static ConnectionManager asConManager = null;

  /**
   * Each constructor takes the next value for its instance serial.
   */
  private static int serial = 0;
  private static String _module_name = "TuxedoManagedConnectionFactory";

  public TuxedoManagedConnectionFactory() {
    boolean traceEnabled = false;
    if (ntrace.isTraceEnabled(2))
      traceEnabled = true;
    String _method_name = "TuxedoManagedConnectionFactory";
    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "> () ");

    mySerial = serial++;
    myConstructor = 1;

    // Example: the first factory built gets the name "TuxedoManagedConnectionFactory#0#1".
    StringBuilder sb = new StringBuilder(
        "TuxedoManagedConnectionFactory#");
    sb.append(mySerial);
    sb.append("#");
    sb.append(myConstructor);
    myName = sb.toString();

    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "< return() " + myName);
  }

  public Object createConnectionFactory()
  throws ResourceException
  {
    boolean traceEnabled = false;
    if (ntrace.isTraceEnabled(2))
      traceEnabled = true;
    String _method_name = "createConnectionFactory#1";
    // Both branches build the same connection factory; tracing only adds log lines around it.
    if (traceEnabled)
    {
      TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + myName);

      TuxedoConnectionFactory tcf = new TuxedoConnectionFactory(this, TuxedoConnectionManager.getInstance());

      TuxedoLogger.logTrace(_module_name, _method_name, "> () #1");

      return tcf;

    } else
      return new TuxedoConnectionFactory(this, TuxedoConnectionManager.getInstance());
  }

  public Object createConnectionFactory(ConnectionManager conManager)
  throws ResourceException
  {
    boolean traceEnabled = false;
    if (ntrace.isTraceEnabled(2))
      traceEnabled = true;

    String _method_name = "createConnectionFactory#2";
    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "> () " + myName);
    // Registration happens once per class: later managers, even different ones, are not passed to
    // the supervisor, although each still backs the connection factory returned below.
    if (conManager != null && asConManager == null) {
      asConManager = conManager;
      if (traceEnabled)
        TuxedoLogger.logDebug(_module_name, _method_name, "fixup connection manager with supervisor: " + conManager);

      TuxedoAdapterSupervisor supervisor = TuxedoAdapterSupervisor.getInstance();
      supervisor.setASConnectionManager(conManager);
      supervisor.setManagedConnectionFactory(this);
    }
    if (traceEnabled) {
      TuxedoConnectionFactory tcf = new TuxedoConnectionFactory(this, conManager);
      TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) ");
      return tcf;
    } else
      return new TuxedoConnectionFactory(this, conManager);
  }

  public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo cri)
  throws ResourceException
  {
    boolean traceEnabled = false;
    if (ntrace.isTraceEnabled(2))
      traceEnabled = true;
    String _method_name = "createManagedConnection";
    String prinName = null;
    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "> (" + subject + ", " + cri + ") " + myName);

    // Only the subject's first principal, in set iteration order, is considered.
    if (subject != null) {
      Set<Principal> prinSet = subject.getPrincipals();
      if (prinSet.size() > 0) {
        Principal[] prinArray = new Principal[prinSet.size()];
        prinArray = prinSet.toArray(prinArray);
        prinName = prinArray[0].getName();
      }
    }

    // When a principal exists, it overwrites the request's user and flags container-managed
    // security, so the new connection and later matching see the container's identity.
    if (cri instanceof TuxedoConnectionRequestInfo)
    {
      if (prinName != null) {
        ((TuxedoConnectionRequestInfo) cri).setUserName(prinName);
        ((TuxedoConnectionRequestInfo) cri).setContainerManagedSecurity(true);
      }
      TuxedoManagedConnection tmc = new TuxedoManagedConnection((TuxedoConnectionRequestInfo) cri);
      if (traceEnabled) {
        TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) " + tmc);
      }
      return tmc;
    } else
    {
      // Request info of any other class, or null, is ignored and the connection is built with no
      // user name.
      TuxedoManagedConnection tmc = new TuxedoManagedConnection((TuxedoConnectionRequestInfo) null);
      if (traceEnabled) {
        TuxedoLogger.logTrace(_module_name, _method_name, "< return(20) " + tmc);
      }
      return tmc;
    }
  }

  /**
   * The user is taken from the subject's first principal, or else from the request info. Names are
   * compared ignoring case, and a connection with no user matches a request with no user. If
   * nothing matches, or the set is null or empty, null is returned.
   */
  public ManagedConnection matchManagedConnections(Set connSet, Subject subj, ConnectionRequestInfo cri)
  throws ResourceException
  {
    boolean traceEnabled = false;
    if (ntrace.isTraceEnabled(2))
      traceEnabled = true;
    String _method_name = "matchManagedConnections";
    String prinName = null;
    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "> (" + connSet + "," + subj + ", " + cri + ") ");

    if (subj != null) {
      Set<Principal> prinSet = subj.getPrincipals();
      if (prinSet.size() > 0) {
        Principal[] prinArray = new Principal[prinSet.size()];
        prinArray = prinSet.toArray(prinArray);
        prinName = prinArray[0].getName();
      }
    }

    // The request's user is used only when the subject supplied no principal.
    if (cri instanceof TuxedoConnectionRequestInfo) {
      if (prinName == null) {
        prinName = ((TuxedoConnectionRequestInfo) cri).getUserName();
      }
    }

    if (connSet != null) {
      Object[] objs = connSet.toArray();
      if (objs.length > 0) {
        for (int i = 0; i < objs.length; i++) {
          // Every member of the set must be a TuxedoManagedConnection, or this cast throws a
          // ClassCastException.
          String uname = ((TuxedoManagedConnection) objs[i]).getUserName();

          // The first connection in set order that matches is returned. A connection with no user
          // never matches a named request, and a named connection never matches an unnamed one;
          // for example, a request for "ADMIN" matches a connection for "admin".
          if (uname == null && prinName == null)
          {
            if (traceEnabled) {
              TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) " + (TuxedoManagedConnection) objs[i]);
            }
            return (TuxedoManagedConnection) objs[i];
          }
          if (uname != null && prinName != null) {
            if (uname.equalsIgnoreCase(prinName)) {

              if (traceEnabled) {
                TuxedoLogger.logTrace(_module_name, _method_name, "< return(20) " + (TuxedoManagedConnection) objs[i]);
              }
              return (TuxedoManagedConnection) objs[i];
            }
          }
        }
        if (traceEnabled) {
          TuxedoLogger.logTrace(_module_name, _method_name, "< return(30) null");
        }
        return null;
      }
    }
    if (traceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "< return(40) " + myName);
    }
    return null;
  }

  public void setLogWriter(PrintWriter out)
  throws ResourceException
  {
    boolean traceEnabled = false;
    if (ntrace.isTraceEnabled(2))
      traceEnabled = true;
    String _method_name = "setLogWriter";
    if (traceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "> (" + out + ") " + myName);
      TuxedoLogger.logTrace(_module_name, _method_name, "< return() ");
    }
    // The writer is only stored here; no method shown writes to it.
    pw = out;
  }

  public PrintWriter getLogWriter()
  throws ResourceException
  {
    boolean traceEnabled = false;
    if (ntrace.isTraceEnabled(2))
      traceEnabled = true;
    String _method_name = "getLogWriter";

    if (traceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "> () " + myName);
      TuxedoLogger.logTrace(_module_name, _method_name, "< return() " + pw);
    }
    return pw;
  }

  public boolean equals(Object o)
  {
    boolean traceEnabled = false;
    if (ntrace.isTraceEnabled(2))
      traceEnabled = true;
    String _method_name = "equals";
    if (traceEnabled)
      TuxedoLogger.logTrace(_module_name, _method_name, "> (" + o + ") " + this);

    if (o instanceof TuxedoManagedConnectionFactory) {

      TuxedoManagedConnectionFactory other = (TuxedoManagedConnectionFactory) o;

      // Two factories are equal only when their generated names match. Since the name embeds the
      // serial, this in practice means only the same instance, unless the serials coincide.
      if (other.toString().equals(myName)) {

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
    boolean traceEnabled = false;
    if (ntrace.isTraceEnabled(2))
      traceEnabled = true;
    String _method_name = "hashCode";
    if (traceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "> () " + myName);
      TuxedoLogger.logTrace(_module_name, _method_name, "< return() " + mySerial);
    }
    // Consistent with equals: equal names carry the same serial and therefore the same hash.
    return mySerial;
  }

  public String toString()
  {

    return myName;
  }



}
