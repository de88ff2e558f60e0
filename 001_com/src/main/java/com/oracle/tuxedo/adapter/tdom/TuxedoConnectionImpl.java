package com.oracle.tuxedo.adapter.tdom;

import com.bea.core.jatmi.common.ntrace;
import com.bea.core.jatmi.internal.ConfigHelper;
import com.bea.core.jatmi.internal.TCRouteEntry;
import com.bea.core.jatmi.internal.TCRouteManager;
import com.oracle.tuxedo.adapter.ConfigurationManager;
import com.oracle.tuxedo.adapter.cci.TuxedoJCALocalTransaction;
import com.oracle.tuxedo.adapter.spi.TuxedoLocalTransaction;
import com.oracle.tuxedo.adapter.tja.TJAAuthenticatedUser;
import com.oracle.tuxedo.adapter.tja.TJASecurityService;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import javax.transaction.xa.Xid;

import weblogic.wtc.gwt.OatmialServices;
import weblogic.wtc.gwt.TuxedoConnection;
import weblogic.wtc.gwt.TuxedoConversation;
import weblogic.wtc.jatmi.CallDescriptor;
import weblogic.wtc.jatmi.Conversation;
import weblogic.wtc.jatmi.DequeueReply;
import weblogic.wtc.jatmi.EnqueueRequest;
import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.ReqMsg;
import weblogic.wtc.jatmi.ReqOid;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPReplyException;
import weblogic.wtc.jatmi.TdomTcb;
import weblogic.wtc.jatmi.TpacallAsyncReply;
import weblogic.wtc.jatmi.TuxRply;
import weblogic.wtc.jatmi.TuxedoReply;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.UserRec;
import weblogic.wtc.jatmi.UserTcb;
import weblogic.wtc.jatmi.gwatmi;
import weblogic.wtc.jatmi.tfmh;

/**
 * TDOM TuxedoConnectionImpl.
 * 
 * It manages atmi sessions, selected by the remote service route.
 * 
 * Associated with the methods in this class (tpcall/tpgetrply/...),
 * is a transaction context (XA resource, local transaction, JCA local
 * transaction or auto transaction) which is passed on to the session.
 * 
 * The authenticated user, if any, is pushed onto the TJASecurityService
 * before calls are forwarded to the session.
 *
 */

public class TuxedoConnectionImpl implements TuxedoConnection {

    // Collaborators

    /** Random object. */
    private Random myRandom;
  
    /** Rollback boolean. */
    private boolean isRolledBack = false;

    /** Flag to indicate if our transaction must be rolled back */
    private boolean rollbackOnly = false;

    /** Flag to indicate if we're within a transaction */
    private boolean _inTransaction = false;

    /** User record. */
    private UserRec myId = null;
  
    /** Sending priority, default is 50 */
    private int tmsndprio = 50;

    /** The userName from TuxedoConnectionFactory.getTuxedoConnection(user) */
    private String userName = null;

    /** the authenticated user if any */
    private TJAAuthenticatedUser user;

    /** to mark if the user there has been pushed onto the TJASecurityService
     * security stack for this session connection.
     */
    private boolean pushed = false;

    /** the Xid resource if any */
    private TuxedoJCAResource _xa_resource = null;

    /** the Local Transaction if any */
    private TuxedoLocalTransaction _local_tran = null;

    /** the JCA Local Transaction if any */
    private TuxedoJCALocalTransaction _jca_tran = null;

    /** the AutoTransaction */
    private TuxedoAutoTransaction _autotran = null;

    /** the Factory name used by us */
    private String factory = null;

    // Constants
    private static final int TM_PRIORANGE  = 100;
    private static final int TM_SENDBASE   = 0x20000000;
  
    // Variables
  
    /** To manage the replies. */
    protected TuxRply myRplyObj;
  
    private static final String _module_name = "TuxedoConnectionImpl";

    /** 
     * Whether to ignore the rollback if TPENOENT is detected.
     */
    private static int ignore_tpnoent = -1;

    /**
     * True once tpterm has been called.
     */
    protected boolean is_term = false;


    /**
     * Session groups we have touched, mapped to their index in listOfDomains.
     */
    private HashMap touchedDomains;

    /**
     * Session groups, indexed by the call descriptor index.
     */
    private gwatmi [] listOfDomains;

  
    /**
     * The Tuxedo services object.
     */
    protected OatmialServices tos;

    /**
     * Constructor used when we are using an Xa resource and are joining a
     * transaction automatically.
     *
     * @param res The Xa resource of the transaction.
     * @param factoryName Which factory created us.
     *
     * @throws TPException
     */
    public TuxedoConnectionImpl(TuxedoJCAResource res, String factoryName)
      throws TPException {
      String iv = null;
      // The property is re-read by every constructor, and it writes a static field. The newest
      // connection's setting therefore applies to all instances. A value starting with y or Y (for
      // example "yes") gives 1. Anything else, such as "true", or a missing property gives 0.
      if ((iv = System.getProperty("weblogic.wtc.trans_ignore_tpenoent")) != null) {
          if (iv.startsWith("y") || iv.startsWith("Y")) {
              ignore_tpnoent = 1;
          } else {
              ignore_tpnoent = 0;
          }
      } else {
          ignore_tpnoent = 0;
      }

      boolean doTraceDebug = false;
      if (ntrace.isTraceEnabled(2)) doTraceDebug = true;

      String _method_name = "TuxedoConnectionImpl";

      if (doTraceDebug) 
    	  TuxedoLogger.logTrace(_module_name, _method_name, "> (" + res + ")");

      // We remember that we are doing AutoJoin type thing. We will check for
      // the ENOENT exception from tux and roll back our transaction.
      _xa_resource = res;
      // The transaction is joined at construction, so calls that do not pass TPNOTRAN carry this
      // resource's Xid from the first call on.
      _inTransaction = true;

      // Record the factory that is being used
      factory = factoryName;

      /* Initialize common stuff */
      initCommon();

      if (doTraceDebug) 
        TuxedoLogger.logTrace(_module_name, _method_name, "< return(10)");
    }

    /**
     * Constructor used when we are using a local transaction.
     *
     * @param tls The TuxedoLocalTransaction of this connection.
     * @param factoryName Which factory created us.
     *
     * @throws TPException
     */
    public TuxedoConnectionImpl(TuxedoLocalTransaction tls, String factoryName)
      throws TPException {
      String iv = null;
      if ((iv = System.getProperty("weblogic.wtc.trans_ignore_tpenoent")) != null) {
          if (iv.startsWith("y") || iv.startsWith("Y")) {
              ignore_tpnoent = 1;
          } else {
              ignore_tpnoent = 0;
          }
      } else {
          ignore_tpnoent = 0;
      }

      boolean doTraceDebug = false;
      if (ntrace.isTraceEnabled(2)) doTraceDebug = true;

      String _method_name = "TuxedoConnectionImpl";

      if (doTraceDebug) 
        TuxedoLogger.logTrace(_module_name, _method_name, "> (" + tls + ")");

      // We remember that we are doing AutoJoin type thing. 
      _local_tran = tls;
      _inTransaction = true;

      // Record factory being used
      factory = factoryName;

      /* Initialize common stuff */
      initCommon();

      if (doTraceDebug) 
        TuxedoLogger.logTrace(_module_name, _method_name, "< return(10)");
    }

    /**
     * Constructor used when we are using a JCA local transaction.
     *
     * @param tls The JCA TuxedoLocalTransaction of this connection.
     * @param factoryName Which factory created us.
     *
     * @throws TPException
     */
    public TuxedoConnectionImpl(TuxedoJCALocalTransaction tls, String factoryName)
      throws TPException {
      String iv = null;
      if ((iv = System.getProperty("weblogic.wtc.trans_ignore_tpenoent")) != null) {
          if (iv.startsWith("y") || iv.startsWith("Y")) {
              ignore_tpnoent = 1;
          } else {
              ignore_tpnoent = 0;
          }
      } else {
          ignore_tpnoent = 0;
      }

      boolean doTraceDebug = false;
      if (ntrace.isTraceEnabled(2)) doTraceDebug = true;

      String _method_name = "TuxedoConnectionImpl";

      if (doTraceDebug) 
        TuxedoLogger.logTrace(_module_name, _method_name, "> (" + tls + ")");

      // We remember that we are doing AutoJoin type thing. 
      _jca_tran = tls;
      factory = factoryName;
      _inTransaction = true;

      /* Initialize common stuff */
      initCommon();

      if (doTraceDebug) 
        TuxedoLogger.logTrace(_module_name, _method_name, "< return(10)");

    }

    /**
     * Constructor used when we are NOT using an Xa transaction,
     * thus there is no Xid.
     *
     * @param factoryName Which factory created us.
     *
     * @throws TPException
     */
    public TuxedoConnectionImpl(String factoryName)
      throws TPException {
      String iv = null;
      if ((iv = System.getProperty("weblogic.wtc.trans_ignore_tpenoent")) != null) {
          if (iv.startsWith("y") || iv.startsWith("Y")) {
              ignore_tpnoent = 1;
          } else {
              ignore_tpnoent = 0;
          }
      } else {
          ignore_tpnoent = 0;
      }

      boolean doTraceDebug = false;
      if (ntrace.isTraceEnabled(2)) doTraceDebug = true;

      String _method_name = "TuxedoConnectionImpl";

      if (doTraceDebug) 
        TuxedoLogger.logTrace(_module_name, _method_name, "> ()");

      factory = factoryName;

      /* Initialize common stuff */
      initCommon();

      if (doTraceDebug) 
        TuxedoLogger.logTrace(_module_name, _method_name, "< return(10)");


    }

    /**
     * Initialize common stuff.
     */
    private void initCommon() {
      // initCommon must run in every constructor. Without it the reply object and the session
      // index table are null and every call fails.
      tos = ConfigHelper.getTuxedoServices();

      myRandom = new Random();

      // Manage outstanding requests.

      myRplyObj = new TuxRply();

      touchedDomains = new HashMap();

      // The size of 10 is only the initial capacity. createCallDescriptor grows the array in steps
      // of 10.
      listOfDomains = new gwatmi[10]; // Start with 10.

    } // initCommon

    //------------------------------------------------------------------------
    // Public Methods.
    //------------------------------------------------------------------------

    /**
     * Method to enforce the AutoJoin functionality for Xa TuxedoAutotransaction.
     *
     * @param autotran Our TuxedoAutotransaction.
     */
    public void setAutotran(TuxedoAutoTransaction autotran) {
      boolean doTraceDebug = false;
      if (ntrace.isTraceEnabled(2)) doTraceDebug = true;

      String _method_name = "setAutotran";

      if (doTraceDebug)
    	  TuxedoLogger.logTrace(_module_name, _method_name, "> (" + autotran + ")");

      // Already associated with a transaction
      if (_inTransaction) {
        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name, _method_name, "< return(10)");
        return;
      }

      // An auto transaction is attached only when no other transaction is active. An XA, local or
      // JCA transaction set earlier takes precedence and stays.
      _autotran = autotran;
      _inTransaction = true;

      if (doTraceDebug) 
        TuxedoLogger.logTrace(_module_name, _method_name, "< return(20)");
    }

    /**
     * Method to say that the TuxedoAutotransaction unjoined.
     *
     * @param autotran Our TuxedoAutotransaction.
     */
    public void unsetAutotran(TuxedoAutoTransaction autotran) {
      boolean doTraceDebug = false;
      if (ntrace.isTraceEnabled(2)) doTraceDebug = true;

      String _method_name = "unsetAutotran";

      if (doTraceDebug)
    	  TuxedoLogger.logTrace(_module_name, _method_name, "> (" + autotran + ")");

      if (!_inTransaction) {
        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name, _method_name, "< return(10)");
        return;
      }

      // The auto transaction is detached only by the same object that attached it (reference
      // equality). Any other object leaves the state unchanged.
      if (_autotran != null) {
        if (_autotran == autotran) {
          _autotran = null;
          _inTransaction = false;
        }
      }

      if (doTraceDebug) 
        TuxedoLogger.logTrace(_module_name, _method_name, "< return(20)");
    }

    /**
     * Given a service name and an Xid: (we provide the data to allow 
     * more advanced routing schemes):
     * Return a simple route to follow.
     *
     * @param svc Service name.
     * @param data TypedBuffer associated with the call, used for routing.
     * @param xid Xid associated with the call.
     * @param flags passed in to routing (used for error condition reporting).
     *
     * @return ArrayList of TCRouteEntries.
     *
     * @throws TPException
     */
    public ArrayList getProviderRoute(String svc,
                                      TypedBuffer data,
                                      Xid xid,
                                      int flags)
      throws TPException {
      boolean doTraceDebug = false;
      if (ntrace.isTraceEnabled(2)) doTraceDebug = true;

      String _method_name = "getProviderRoute";

      if (doTraceDebug)
    	  TuxedoLogger.logTrace(_module_name,  _method_name, "> (" + svc + "," + xid + ")");

      // Abstract the servicename that we are going to route on in case the
      // configuration redirects a call to a different place
      String iname = ConfigurationManager.getInternalName(svc, factory);

      // Select the target

      ArrayList[] sg_array = null;
      try {
        sg_array = TCRouteManager.selectTargetRoutes(iname,
                                                     data,
                                                     xid,
                                                     flags);
      }
      catch (TPException tpe) {
        // see if we need to flag a rollback
        if (tpe.gettperrno() == TPException.TPENOENT) {
          // Passing true lets the ignore property suppress this rollback. Routing errors other
          // than TPENOENT never flag one.
          setRollbackOnly(flags, true);
        }

        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name,  _method_name, "<* return(10) TPException");

        throw tpe;
      }

      if (doTraceDebug) 
        TuxedoLogger.logTrace(_module_name,  _method_name, "< return(20) " + sg_array[0]);

      // Only the first list of routes is returned. Callers use element 0 of it.
      return sg_array[0];
      
    } // getProviderRoute

    /**
     * Generate a call descriptor that we'll pass back up to our user. The
     * gwatmi object is added to an internal list and the descriptor refers
     * to it by location.
     *
     * @param myAtmi The session group object for this call.
     * @param icd     call descriptor as returned by the session.
     * @param isAsync Whether it was an async call or not.
     * @param inTransaction Whether the call was associated with a transaction or not.
     *
     * @return CallDescriptor we will give up the chain.
     *
     */
    protected CallDescriptor createCallDescriptor(gwatmi myAtmi, 
                                                  CallDescriptor icd, 
                                                  boolean isAsync,
                                                  boolean inTransaction) {

      TuxedoCallDescriptor retObj;
      // The lock guards both touchedDomains and listOfDomains, so the index lookup and the array
      // growth stay consistent between threads.
      synchronized(touchedDomains) {
        int index = -1;

        // Each session gets one index for the life of the connection. Later calls through the same
        // session reuse it, and the stored index is what tpcancel and tpgetrply use to find the
        // session again.
        if (touchedDomains.containsKey(myAtmi)) {
          index = ((Integer)touchedDomains.get(myAtmi)).intValue();
        }
        else {
          // We probably need to add him to the list.
          for (index = 0; index < listOfDomains.length; index++) {
            if (listOfDomains[index] == null) {
              // Found a location, so escape the for.
              break;
            }
          }

          // If we didn't find a location in the array, then create a
          // new array bigger than the current one, and copy everything
          // over.
          if (index >= listOfDomains.length) {
            // The array grows by 10. When indexes 0 to 9 are taken, the 11th session gets index 10
            // in a 20-slot array. Entries are copied to the same positions, so indexes already
            // handed out stay valid.
            gwatmi [] newArray = new gwatmi[listOfDomains.length + 10];

            for (int lcv = 0; lcv < listOfDomains.length; lcv++) {
              newArray[lcv] = listOfDomains[lcv];
              listOfDomains[lcv] = null;
            }
            listOfDomains = newArray;
          }

          // Pick our index and add ourselves to our domain list!
          listOfDomains[index] = myAtmi;
          Integer value       = new Integer(index);
          touchedDomains.put(myAtmi, value);
        }
        // The descriptor keeps the session's call descriptor together with the index, the async
        // flag and the transaction flag, so tpcancel and tpgetrply can check them.
        retObj = new TuxedoCallDescriptor(icd, index, isAsync, inTransaction);
      }
      return(retObj);
      
    } // createCallDescriptor

    /** 
     * Asynchronous service call without a callback.
     */
    public CallDescriptor tpacall(String svc, TypedBuffer data, int flags)
      throws TPException {
      return tpacall(svc, data, flags, null);
    }

    /** 
     * Asynchronous service call.
     *
     * After we retrieve the gwatmi object for the given route 
     * target, we call tprplycall() on that object.
     * If a callback is given it is wrapped in a TuxedoAsyncReplyImpl.
     *
     */
    public CallDescriptor tpacall(String svc, 
                                  TypedBuffer data, 
                                  int flags,
                                  TpacallAsyncReply callBack)
      throws TPException {

      boolean doTraceDebug = false;
      if (ntrace.isTraceEnabled(2)) doTraceDebug = true;

      String _method_name = "tpacall";

      if (doTraceDebug)
    	  TuxedoLogger.logTrace(_module_name,  _method_name, "> (" + svc +")");

      gwatmi myAtmi = null;
      CallDescriptor retObj = null;
      Xid useXid = null;
      int useTimeout = 0;
      TuxedoAsyncReplyImpl asyncReply = null;
      boolean inTransaction = false;
      
      if (is_term == true) {
        // Can't do anything after a tpTERM.

        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name,  _method_name, "<* return(10) TPException.TPEPROTO");

        throw new TPException(TPException.TPEPROTO, "ERROR: Session terminated");
      }
            
      // See if service was passed!

      if ((svc == null) || (svc.equals("")))  { 
        // A missing service name also flags the rollback when the call would have been
        // transactional, which means TPNOTRAN (0x08) is not set.
        setRollbackOnly(flags, false);

        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name,  _method_name, "<* return(20) TPException.TPEINVAL");

        throw new TPException(TPException.TPEINVAL);
      }

      // Filter flags 
      // Only TPNOBLOCK, TPNOREPLY, TPNOTRAN and TPNOTIME are legal here
      if ((flags & ~0x2d) != 0) {
        // The allowed mask 0x2d is TPNOTIME 0x20 plus TPNOTRAN 0x08 plus TPNOREPLY 0x04 plus
        // TPNOBLOCK 0x01. Any other bit, for example TPGETANY 0x80, is rejected, and the
        // transaction is marked for rollback if the call was transactional.
        setRollbackOnly(flags, false);

        if (doTraceDebug) {
          TuxedoLogger.logDebug(_module_name,  _method_name, "bad flags = " + flags);
          TuxedoLogger.logTrace(_module_name,  _method_name, "<* return(30) TPException.TPEINVAL");
        }

        throw new TPException(TPException.TPEINVAL);
      }

      // No TPNOTRAN & in Transaction?
      if ((_inTransaction) && (isRolledBack) &&
          ((flags & 8) == 0)) {

        // The transaction has already been marked for rollback.

        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name,  _method_name, "<* return(40) TPException.TPEINVAL");

        // Once a rollback has been flagged, every transactional call is refused. Only calls with
        // TPNOTRAN may proceed.
        throw new TPException(TPException.TPEINVAL,
                              "Transaction rolled back but TPNOTRAN not specified");
      }
 
      // If we have a transaction then we pass the Xid! TPNOTRAN is not set.
      if ((_inTransaction) && ((flags & 8) == 0)){
        // A transaction object is attached but has no Xid, so the transaction has ended. The
        // caller must pass TPNOTRAN to call outside it.
        Xid myXid;

        // Grab an Xid to pass in
        if ((myXid = getXid()) == null) {
          // The transaction has ended but TPNOTRAN was not passed.
          if (doTraceDebug) 
            TuxedoLogger.logTrace(_module_name,  _method_name, "<* return(50) TPException.TPEPROTO (transaction)");
          
          throw new TPException(TPException.TPEPROTO,
                                "ERROR: TuxedoConnection transaction has ended but TPNOTRAN is not set");
        }          
        else {
          useXid = myXid;
        }
            
        // Use the remaining transaction timeout.
        useTimeout = getTransactionTimeout();

        // Remove TPNOTIME, the transaction timeout applies.
        flags = flags & ~0x20;

        // Clearing TPNOTIME above makes the remaining transaction time bound this call. A value of
        // 0 or less means the transaction has already expired, so it is marked for rollback and
        // TPETIME is raised before anything is sent.
        if (useTimeout <= 0) {
          // The transaction has already timed out.
          setRollbackOnly(flags, false);

          if (doTraceDebug) 
            TuxedoLogger.logTrace(_module_name,  _method_name, "<* return(60) TPException.TPETIME (transaction)");

          throw new TPException(TPException.TPETIME,
                                "ERROR: This transaction has already timed out");
        }

        inTransaction = true;
      }

      // The Xid is passed to routing, and a TPENOENT from routing flags the rollback (unless
      // ignored) before the exception is rethrown.
      ArrayList myRoute = getProviderRoute(svc, data, useXid, flags);

      // Grab the session object associated with the selected TCRouteEntry.
      TCRouteEntry myEntry = (TCRouteEntry) myRoute.get(0);
      // Only the first entry of the selected route is used. Its session group and remote name
      // carry the call.
      myAtmi = (gwatmi)myEntry.getSessionGroup();
        
      //
      // We have to take a look at the callBack thing here.
      //
      if (callBack != null) {
          // Wrap the callback in our TuxedoAsyncReplyImpl.
          asyncReply = new TuxedoAsyncReplyImpl(callBack, this, null, myAtmi);

          // Add the local and/or XA resource in the case of a callback on a transaction.
          if (_inTransaction) {
            // The callback wrapper gets the single active transaction object. The first non-null
            // wins, in the same order as getXid: XA, local, JCA, auto.
            if (_xa_resource != null) {
              asyncReply.setXAResource(_xa_resource);
            }
            else if (_local_tran != null) {
              asyncReply.setLocalTransaction(_local_tran);
            }
            else if (_jca_tran != null) {
              asyncReply.setJCALocalTransaction(_jca_tran);
            }
            else if (_autotran != null) {
              asyncReply.setAutoTransaction(_autotran);
            }
          }
      }

      // Grab our reply class, none if TPNOREPLY is set
      TuxRply rplyObj;

      // With TPNOREPLY (0x04) no reply object is handed to the session.
      if ((flags & 4) == 0) {
        rplyObj = myRplyObj;
      }
      else
      {
        rplyObj = null;
      }

      // Now send the call to the gwatmi object!
      CallDescriptor myAtmiReturn;
      gwatmi usedAtmi;
      boolean isAsync;
      try {
        // Apply a pending send priority once, then reset it to the default.
        if(tmsndprio != 50) {
          // A priority set by tpsprio applies to one send only. It is passed as absolute (0x40)
          // and then reset to the default of 50.
          myAtmi.tpsprio(tmsndprio, 0x40);
          tmsndprio = 50;
        }
        
        pushUser();
        myAtmiReturn = myAtmi.tprplycall(rplyObj,
                                         myEntry.getRemoteName(),
                                         data,
                                         flags,
                                         useXid,
                                         useTimeout,
                                         asyncReply,
                                         this);
        popUser();
  
        // Set our variables so we can create a call descriptor
        usedAtmi = myAtmi;
        // Only callback calls count as asynchronous, and tpgetrply refuses their descriptors.
        isAsync = (asyncReply != null) ? true : false;
      }
      catch (TPException te) {
        boolean ignoreTPENOENT = false;

        popUser();

        // ignore_tpnoent is static and holds the value read by the most recently built connection.
        if (ignore_tpnoent == 1) {
          ignoreTPENOENT = true;
        }

        // see if we need to flag a rollback
        if (_inTransaction) {
          // If the exception was TPETIME! or TPENOENT we are going
          // to set the rollback flag if TPNOTRAN not set. Someone
          // can suppress this functionality.
          if ((te.gettperrno() == TPException.TPETIME) ||
              ((te.gettperrno() == TPException.TPENOENT) && !ignoreTPENOENT)) {
          
            // TPETIME always flags the rollback, and TPENOENT does unless ignored. Both do so only
            // when the failed call carried the transaction, which means TPNOTRAN was not set.
            if ((flags & 8) == 0) {
              setRollbackOnly(flags, false);
            }
          }
        }
        
        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name,  _method_name, "<* return(70) TPException");

        throw te;
      }
        
      // OK, no exception so lets create my call descriptor!
      retObj = createCallDescriptor(usedAtmi, myAtmiReturn, isAsync, inTransaction);

      if (doTraceDebug) 
        TuxedoLogger.logTrace(_module_name,  _method_name, "< return(80)" + retObj);
      
      return(retObj);
        
    } // tpacall


    /** 
     * Cancels an outstanding call identified by a TuxedoCallDescriptor.
     * Calls associated with a transaction cannot be cancelled.
     *
     */
    public void tpcancel(CallDescriptor cd, int flags)
      throws TPException {

      boolean doTraceDebug = false;
      if (ntrace.isTraceEnabled(2)) doTraceDebug = true;

      String _method_name = "tpcancel";

      if (doTraceDebug)
    	  TuxedoLogger.logTrace(_module_name,  _method_name, "> (" + cd +")");

      TuxedoCallDescriptor real_tcd = null;

      if (is_term == true) {
        // Can't do anything after a tpTERM.

        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name,  _method_name, "<* return(10) TPException.TPEPROTO");

        throw new TPException(TPException.TPEPROTO, "ERROR: Session terminated");
      }
      
      // See if CallDescriptor & flags was passed!

      if ((cd == null) || (flags != 0))  {
        // Cancel takes no flags at all, so any non-zero value is rejected.
        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name,  _method_name, "<* return(20) TPException.TPEINVAL");

        throw new TPException(TPException.TPEINVAL);
      }

      //
      // Only a TuxedoCallDescriptor can be cancelled; find the
      // session object to use to call tpcancel
      //

      if (cd instanceof TuxedoCallDescriptor) {
        real_tcd = (TuxedoCallDescriptor) cd;

        // The index comes from createCallDescriptor and is never reassigned, so it still names the
        // session that made the call.
        gwatmi myAtmi = listOfDomains[real_tcd.getIndex()];

        CallDescriptor internalDescriptor = real_tcd.getCallDescriptor();

        // a call inside a transaction cannot be cancelled
        if (real_tcd.isAssociatedWithATransaction()) {
          // Transactional calls cannot be cancelled. The check uses the flag recorded on the
          // descriptor, not the connection's current state.
          if (doTraceDebug) 
            TuxedoLogger.logTrace(_module_name,  _method_name, "<* return(40) TPException.TPETRAN");

          throw new TPException(TPException.TPETRAN);
        }

        try {
          myAtmi.tpcancel(internalDescriptor, 0);
        }
        catch (TPException tpe) {
          if (doTraceDebug) 
            TuxedoLogger.logTrace(_module_name,  _method_name, "<* return(50) TPException");

          throw tpe;
        }
        catch (Exception e) {
          if (doTraceDebug) 
            TuxedoLogger.logTrace(_module_name,  _method_name, "<* return(60) Exception");

          // Unexpected runtime failures from the session are turned into TPEOS, so callers only
          // ever see a TPException.
          throw new TPException(TPException.TPEOS, 
                                "ERROR: Tuxedo JCA Adapter tpcancel threw: " + e);
        }

        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name,  _method_name, "< return(70)");
        
        return;
      }
      else {
        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name,  _method_name, "<* return(30) TPException.TPEINVAL");

        throw new TPException(TPException.TPEINVAL);
      }
      
    } // tpcancel

    /**
     * tpgetrply is called with a single CallDescriptor, or with none and
     * TPGETANY. The reply is returned in a Reply object; failures are
     * thrown as TPException or TPReplyException.
     *
     */
    public Reply tpgetrply(CallDescriptor cd, int flags)
      throws TPException, TPReplyException {

      boolean doTraceDebug = false;
      if (ntrace.isTraceEnabled(2)) doTraceDebug = true;

      String _method_name = "tpgetrply";
                                    
      if (doTraceDebug)
    	  TuxedoLogger.logTrace(_module_name,  _method_name, "> (" + cd +")");

      ReqOid     real_cd = null;
      TuxedoCallDescriptor real_tcd = null;
      // Starts as true so that TPGETANY replies and ReqOid descriptors count as transactional.
      // Only a TuxedoCallDescriptor can lower it, through its own transaction flag.
      boolean inTransaction = true;

      if (is_term == true) {
        // Can't do anything after a tpTERM.

        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name,  _method_name, "<* return(10) TPException.TPEPROTO");

        throw new TPException(TPException.TPEPROTO, "ERROR: Session terminated");
      }
            
      // Filter flags 
      // Only TPGETANY, TPNOTIME and TPNOBLOCK are legal here
      if ((flags & ~0xa1) != 0) {
        // The allowed mask 0xa1 is TPGETANY 0x80 plus TPNOTIME 0x20 plus TPNOBLOCK 0x01. For
        // example, flags 0x88 fails because 0x08 lies outside the mask.
        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name,  _method_name, "<* return(20) TPException.TPEINVAL");

        throw new TPException(TPException.TPEINVAL);
      }

      // See if CallDescriptor or TPGETANY was passed!  If both
      // were passed raise an error.
      if (cd == null) {
        // The descriptor and TPGETANY exclude each other. Passing neither or both raises TPEINVAL.
        if ((flags & 0x80) == 0) {
          if (doTraceDebug) 
            TuxedoLogger.logTrace(_module_name,  _method_name, "<* return(30) TPException.TPEINVAL");

          throw new TPException(TPException.TPEINVAL,
                                "cd must not be null if TPGETANY is not set");
        }
      }
      else if ((flags & 0x80) != 0) {
        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name,  _method_name, "<* return(40) TPException.TPEINVAL");

        throw new TPException(TPException.TPEINVAL,
                              "cd must be null if TPGETANY is set");
      }

      // block unless TPNOBLOCK is set
      boolean block = (flags & 1) == 0;

      tfmh tmmsg;
      if (cd != null) {

        // The cd is either a ReqOid or a TuxedoCallDescriptor.

        if (cd instanceof ReqOid) {
          real_cd = (ReqOid) cd;
        }
        else if (cd instanceof TuxedoCallDescriptor) {
          // A descriptor is turned into a ReqOid with the session stored at its index, so both
          // descriptor kinds take the same lookup path into the shared reply object.
          real_tcd = (TuxedoCallDescriptor) cd;

          inTransaction = real_tcd.isAssociatedWithATransaction();

          // They cannot do a tpgetrply on an asynch tpacall. They
          // may use a callback.
          if (real_tcd.isAsynchronous()) {

            // Descriptors from a tpacall with a callback are marked asynchronous. Their reply goes
            // to the callback, so waiting for it here is refused.
            if (doTraceDebug) 
              TuxedoLogger.logTrace(_module_name,  _method_name, "<* return(50) TPException.TPEINVAL");

            throw new TPException(TPException.TPEINVAL, "cd is from an asynchronous tpacall");
          }

          // Now lets create a ReqOid to follow the normal logic path...
          real_cd = new ReqOid(real_tcd.getCallDescriptor(),
                               listOfDomains[real_tcd.getIndex()]);
        }
        else {
          if (doTraceDebug) 
            TuxedoLogger.logTrace(_module_name,  _method_name, "<* return(60) TPException.TPEINVAL");

          throw new TPException(TPException.TPEINVAL,
                                "cd has an invalid object type");
        }

        // A null result has two meanings, which depend on whether this call would block.
        if ((tmmsg = myRplyObj.get_specific_reply(real_cd, block)) == null) {
          // When blocking, a null reply is reported as a dropped connection (TPESYSTEM) and the
          // transaction is marked for rollback.
          if (block) {
            // set the rollbackOnly flag if we have to 
            if (_inTransaction) {
              if (inTransaction) {
                setRollbackOnly(flags, false);
              }
            }
      			
            if (doTraceDebug) 
              TuxedoLogger.logTrace(_module_name,  _method_name, "<* return(70) TPException.TPESYSTEM");

            throw new TPException(TPException.TPESYSTEM,
                                  "ERROR: Connection dropped");
          }
          else {
            // No reply available without blocking
            if (doTraceDebug) 
              TuxedoLogger.logTrace(_module_name,  _method_name, "<* return(80) TPException.TPEBLOCK");

            // When not blocking, a null reply only means nothing has arrived yet. This gives
            // TPEBLOCK and leaves the transaction alone.
            throw new TPException(TPException.TPEBLOCK);
          }
        }
      }
      else {
        // now we get any reply from the shared reply queue

        ReqMsg full_reply;
        if ((full_reply = myRplyObj.get_reply(block)) == null) {
          if (block) {
            // set the rollbackOnly flag if we have to 
            if (_inTransaction) {
              // A TPGETANY reply cannot be tied to a specific call, so the rollback is flagged
              // whenever the connection is in a transaction.
              setRollbackOnly(flags, false);
            }
      			
            if (doTraceDebug) 
              TuxedoLogger.logTrace(_module_name,  _method_name, "<* return(90) TPException.TPESYSTEM");

            throw new TPException(TPException.TPESYSTEM,
                                  "ERROR: Connection dropped");
          }
          else {
            // No reply available without blocking

            if (doTraceDebug) 
              TuxedoLogger.logTrace(_module_name,  _method_name, "<* return(100) TPException.TPEBLOCK");

            throw new TPException(TPException.TPEBLOCK);
          }
        }
        else {
          // Pick out the reply and the reqoid; the reqoid also gives us
          // the gwatmi object for the reply processing.

          tmmsg = full_reply.getReply();
          // The ReqOid stored with the queued reply gives the session that must take the message
          // back after processing.
          real_cd = full_reply.getReqOid();
        }
      }

      // now we have to convert the contents to a Reply object (both regular & error)

      gwatmi myAtmi = real_cd.getAtmiObject();
      // The reply's status is read from the tdom header. The user part may be absent, and then the
      // Reply carries a null buffer.
      TdomTcb tdom = (TdomTcb) tmmsg.tdom.body;
      int myTPException = tdom.get_diagnostic();
      int mytpurcode    = tdom.getTpurcode();
      int mytperrordetail = tdom.get_errdetail();
      int opcode        = tdom.get_opcode();
      TypedBuffer tb;
      if(tmmsg.user == null)
        tb = null;
      else {
        UserTcb utcb = (UserTcb) tmmsg.user.body;
        tb = utcb.user_data;
      }
      TuxedoReply ret = new TuxedoReply(tb,
                                        mytpurcode,
                                        (real_tcd != null)
                                        ? (CallDescriptor) real_tcd
                                        : (CallDescriptor) real_cd);

      // Opcode 3 with a diagnostic other than a service error/failure is
      // reported as a TPException; service errors as a TPReplyException.
      if ((opcode == dsession.OP_FAIL) &&
          (myTPException != TPException.TPESVCFAIL) &&
          (myTPException != TPException.TPESVCERR)) { 

        // Reached only for opcode 3 with a diagnostic other than TPESVCFAIL or TPESVCERR. Those
        // two go to the else branch and are raised as TPReplyException, so a service failure never
        // arrives as a plain TPException.
        boolean ignoreTPENOENT = false;

        if (ignore_tpnoent == 1) {
          ignoreTPENOENT = true;
        }
        
        // set the rollbackOnly flag if we have to 
        if (((myTPException == TPException.TPEOTYPE) ||
             (myTPException == TPException.TPETIME) ||
             ((myTPException == TPException.TPENOENT) && !ignoreTPENOENT)) &&
            (_inTransaction)) {
          // inTransaction is true for TPGETANY replies and for plain ReqOid descriptors, and false
          // only for a TuxedoCallDescriptor made without a transaction. So only replies to
          // transactional calls flag the rollback. isRolledBack is set here even when the active
          // transaction is an auto transaction.
          if (inTransaction) {
            setRollbackOnly(flags, false);
            isRolledBack = true;
          }
        }
        
        TPException exceptionReturn =
          new TPException(myTPException,
                          0,
                          mytpurcode,
                          mytperrordetail,
                          ret);

        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name,  _method_name, "<* return(110) TPException");

        throw exceptionReturn;
      }
      else {
        // Was it a service error
        if ((myTPException != TPException.TPESVCFAIL) &&
            (myTPException != TPException.TPESVCERR)) {
          // Any diagnostic that is not a service failure or service error becomes 0 here, so a
          // reply whose opcode is not 3 is returned as a normal Reply even if the tdom header
          // carried a different diagnostic.
          myTPException = 0;
        }

        // Only TPESVCFAIL and TPESVCERR are still non-zero at this point.
        if (myTPException != 0) {

          if (_inTransaction) {
            if (inTransaction) {
              setRollbackOnly(flags, false);
            }
          }

          TPReplyException exceptionReturn =
            new TPReplyException(myTPException,
                                 0,
                                 mytpurcode,
                                 mytperrordetail,
                                 ret);

          if (doTraceDebug) 
            TuxedoLogger.logTrace(_module_name,  _method_name, "<* return(120) TPReplyException");

          throw exceptionReturn;
        }
      }
      // Reached only when no exception was thrown. The message is handed back to its session after
      // its fields were read into ret.
      myAtmi.restoreTfmhToCache(tmmsg);
  
      if (doTraceDebug) 
        TuxedoLogger.logTrace(_module_name,  _method_name, "< return(120) " + ret);

      // We have our reply, lets return it to the caller.
      return(ret);
      
    } // tpgetrply

    /**
     * tpenqueue add a data message to a Tuxedo UDQ
     *
     * @param  qspace  - Tuxedo queue space that contains the UDQ
     * @param  qname   - name of UDQ to add the message to
     * @param  ctl     - the control parameters for this enqueue operation
     * @param  data    - data to be put on queue
     * @param  flags   - flags for this operation TPNOTRAN
     */
    public byte[] tpenqueue(String qspace,
			    String qname,
			    EnqueueRequest ctl,
			    TypedBuffer    data,
			    int            flags)
      throws TPException {
	    
      boolean doTraceDebug = false;
      if (ntrace.isTraceEnabled(2)) doTraceDebug = true;

      String _method_name = "tpenqueue";
	
      if (doTraceDebug)
    	  TuxedoLogger.logTrace(_module_name, _method_name, "> (" + qspace + "," + qname +")");

      gwatmi myAtmi = null;
      Xid useXid = null;
      int useTimeout = 0;
      byte[] retMsgid = null;
      
      if (is_term == true) {
        // Can't do anything after a tpTERM.
        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name, _method_name, "<* return(10) TPException.TPEPROTO");

        throw new TPException(TPException.TPEPROTO, "ERROR: Session terminated");
      }
            
      // See if queue names & EnqueueRequest were passed!
      if ((qspace == null) || (qspace.equals("")) || (qname == null) || (qname.equals("")) || (ctl == null))
      {  
        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name, _method_name, "<* return(20) TPException.TPEINVAL");

        throw new TPException(TPException.TPEINVAL);
      }
	    
      // No TPNOTRAN & in Transaction?
      if ((_inTransaction) && (isRolledBack) && ((flags & 8) == 0)){
        // The transaction has already been marked for rollback.
        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name, _method_name, "<* return(30) TPException.TPEINVAL");

        throw new TPException(TPException.TPEINVAL,
                              "Transaction rolled back but TPNOTRAN not specified");
      }
 
      // If we have a transaction then we pass the Xid! TPNOTRAN is not set.
      if ((_inTransaction) && ((flags & 8) == 0)){
        Xid myXid;

        // Grab an Xid to pass in
        if ((myXid = getXid()) == null) {
          // The transaction has ended but TPNOTRAN was not passed.
          if (doTraceDebug) 
            TuxedoLogger.logTrace(_module_name, _method_name, "<* return(40) TPException.TPEPROTO (transaction)");
	    	    
          throw new TPException(TPException.TPEPROTO,
                                "ERROR: TuxedoConnection transaction has ended but TPNOTRAN is not set");
        }          
        else {
          useXid = myXid;
        }
            
        // Use the remaining transaction timeout.
        useTimeout = getTransactionTimeout();

        // Remove TPNOTIME, the transaction timeout applies.
        flags = flags & ~0x20;

        if (useTimeout <= 0) {

          // The transaction has already timed out.
          setRollbackOnly(flags, false);
		
          if (doTraceDebug) 
            TuxedoLogger.logTrace(_module_name, _method_name, "<* return(50) TPException.TPETIME (transaction)");
	    	    
          throw new TPException(TPException.TPETIME,
                                "ERROR: This transaction has already timed out");
        }
      }
	    
      // Enqueue routing is done on the queue space name, not on a service name.
      ArrayList myRoute = getProviderRoute(qspace, data, useXid,flags);

      // Grab the session object associated with the selected TCRouteEntry.
      TCRouteEntry myEntry = (TCRouteEntry) myRoute.get(0);
      myAtmi = (gwatmi)myEntry.getSessionGroup();

      try {
        // Apply a pending send priority once, then reset it to the default.
        if(tmsndprio != 50) {
          myAtmi.tpsprio(tmsndprio, 0x40);
          tmsndprio = 50;
        }

        pushUser();
        retMsgid = myAtmi.tpenqueue(qspace,qname,ctl,data,flags,useXid,useTimeout,this);
        popUser();

      }
	      
      catch (TPException te) {
        System.getProperty("weblogic.wtc.trans_ignore_tpenoent");
        boolean ignoreTPENOENT = false;

        popUser();
        if (ignore_tpnoent == 1) {
          ignoreTPENOENT = true;
        }
	    	  
        // see if we need to flag a rollback
        if (_inTransaction) {
          // If the exception was TPETIME, TPENOENT or TPEDIAGNOSTIC with
          // diagnostic -8 or -4 we set the rollback flag if TPNOTRAN
          // is not set. TPENOENT can be suppressed.
          if ((te.gettperrno() == TPException.TPETIME) ||
              ((te.gettperrno() == TPException.TPENOENT) && !ignoreTPENOENT) ||
              ((te.gettperrno() == TPException.TPEDIAGNOSTIC) &&
               ((te.getdiagnostic() == -8) || (te.getdiagnostic() == -4)))) {
	    	    
            // Besides timeout and TPENOENT, diagnostic errors with the values -8 or -4 also flag
            // the rollback for enqueue.
            if ((flags & 8) == 0) {	     
              setRollbackOnly(flags, false);
            }	     
          }
        }
	    	 	     
        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name, _method_name, "<* return(60) TPException");

        throw te;
      }

      if (doTraceDebug)
        TuxedoLogger.logTrace(_module_name, _method_name, "< return(70) " + retMsgid);

      return(retMsgid);
	    
    } // tpenqueue

    /**
     * tpdequeue remove one or more data messages from a Tuxedo UDQ
     * 
     * @param qspace  - Tuxedo queue space that contains the UDQ
     * @param qname   - name of UDQ to remove the message from
     * @param msgid   - null, any msg, or a specific msg will be
     *                  attempted off the queue
     * @param corrid  - null, any msg, or a specific msg with this correlation
     *                  ID will be attempted off the queue
     * @param doWait  - whether to wait for a message
     * @param doPeek  - false - dequeue and remove messages
     *                - true  - dequeue, look at, and do not remove
     * @param flags   - TPNOTRAN if not involved in a transaction
     *                
     */
    public DequeueReply tpdequeue(String qspace,
                                  String qname,
                                  byte   msgid[],
                                  byte   corrid[],
                                  boolean doWait,
                                  boolean doPeek,
                                  int flags)
      throws TPException {

      boolean doTraceDebug = false;
      if (ntrace.isTraceEnabled(2)) doTraceDebug = true;

      String _method_name = "tpdequeue";

      if (doTraceDebug)
        TuxedoLogger.logTrace(_module_name, _method_name,
                         "> (" + qspace + ", " + qname + ", " +
                         msgid + ", " + corrid + ", " +
                         doWait + ", " + doPeek + ", " + flags + ")");

      gwatmi myAtmi = null;
      Xid useXid = null;
      int useTimeout = 0;
      DequeueReply dRet = null;
      
      if (is_term == true) {
        // Can't do anything after a tpTERM.
        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name, _method_name, "<* return(10) TPException.TPEPROTO");

        throw new TPException(TPException.TPEPROTO, "ERROR: Session terminated");
      }
            
      // See if queue names were passed!
      if ((qspace == null) || (qspace.equals("")) || (qname == null) ||
          (qname.equals("")))
      {  
        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name, _method_name, "<* return(20) TPException.TPEINVAL");

        throw new TPException(TPException.TPEINVAL);
      }
	    
      // A peek is done outside the transaction (TPNOTRAN)
      if (doPeek)
      {
        // A peek is forced to TPNOTRAN before the transaction checks. It therefore never carries
        // the Xid and is not blocked by an earlier rollback.
        flags |= 8;
      }

      // No TPNOTRAN & in Transaction?
      if ((_inTransaction) && (isRolledBack) && ((flags & 8) == 0)){
        // The transaction has already been marked for rollback.
        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name, _method_name, "<* return(30) TPException.TPEINVAL");

        throw new TPException(TPException.TPEINVAL,
                              "Transaction rolled back but TPNOTRAN not specified");
      }
 
      // If we have a transaction then we pass the Xid! TPNOTRAN is not set.
      if ((_inTransaction) && ((flags & 8) == 0)){
        Xid myXid;

        // Grab an Xid to pass in
        if ((myXid = getXid()) == null) {
          // The transaction has ended but TPNOTRAN was not passed.
          if (doTraceDebug) 
            TuxedoLogger.logTrace(_module_name, _method_name, "<* return(40) TPException.TPEPROTO (transaction)");
	    	    
          throw new TPException(TPException.TPEPROTO,
                                "ERROR: TuxedoConnection transaction has ended but TPNOTRAN is not set");
        }          
        else {
          useXid = myXid;
        }
            
        // Use the remaining transaction timeout.
        useTimeout = getTransactionTimeout();

        // Remove TPNOTIME, the transaction timeout applies.
        flags = flags & ~0x20;

        if (useTimeout <= 0) {

          // The transaction has already timed out.
          setRollbackOnly(flags, false);
		
          if (doTraceDebug) 
            TuxedoLogger.logTrace(_module_name, _method_name, "<* return(50) TPException.TPETIME (transaction)");
	    	    
          throw new TPException(TPException.TPETIME,
                                "ERROR: This transaction has already timed out");
        }

      }
	    
      // Dequeue routing uses the queue space name and has no buffer to route on.
      ArrayList myRoute = getProviderRoute(qspace, null, useXid, flags);

      // Grab the session object associated with the selected TCRouteEntry.
      TCRouteEntry myEntry = (TCRouteEntry) myRoute.get(0);
      myAtmi = (gwatmi)myEntry.getSessionGroup();

      try {
        pushUser();
        dRet = myAtmi.tpdequeue(qspace, qname, msgid,
                                 corrid, doWait, doPeek,
                                 flags, useXid, useTimeout, this);
        popUser();
      }

      catch (TPException te) {
        boolean ignoreTPENOENT = false;
        popUser();
        if (ignore_tpnoent == 1) {
          ignoreTPENOENT = true;
        }

        // see if we need to flag a rollback
        if (_inTransaction) {
          // If the exception was TPETIME, TPENOENT, TPETRAN or TPEDIAGNOSTIC
          // with diagnostic -8 or -4 we set the rollback flag if TPNOTRAN
          // is not set. TPENOENT can be suppressed.
          if ((te.gettperrno() == TPException.TPETIME) ||
              ((te.gettperrno() == TPException.TPENOENT) && !ignoreTPENOENT) ||
              (te.gettperrno() == TPException.TPEOTYPE) ||
              ((te.gettperrno() == TPException.TPEDIAGNOSTIC) &&
               ((te.getdiagnostic() == -8) || 
                (te.getdiagnostic() == -4)))) {

            // Dequeue flags the rollback for the same errors as enqueue, and also for TPEOTYPE.
            if ((flags & 8) == 0) {
              setRollbackOnly(flags, false);
            }	   
          }
        }
	    	
        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name, _method_name, "<* return(60) TPException");

        throw te;
      }

      if (doTraceDebug)
        TuxedoLogger.logTrace(_module_name, _method_name,
                           "< return(70) " + dRet);

      return(dRet);
	    
    } // tpdequeue

    /** tpdequeue remove a data message from a Tuxedo UDQ
     *
     * @param  qspace  - Tuxedo queue space that contains the UDQ
     * @param  qname   - name of UDQ to remove the message from
     * @param  flags   - TPNOTRAN takes message from UDQ in non-transactional
     *                            mode, otherwise in transactional-mode.
     */
    public DequeueReply tpdequeue(String qspace, String qname, int flags)
      throws TPException {

      return tpdequeue(qspace, qname, null, null,
                              false, false, flags);

    } // tpdequeue

    /**
     * Synchronous service call routed through the session group selected
     * for the service.
     */
    public Reply tpcall(String svc, TypedBuffer data, int flags)
      throws TPException, TPReplyException {
      boolean doTraceDebug = false;
      if (ntrace.isTraceEnabled(2)) doTraceDebug = true;

      String _method_name = "tpcall";

      if (doTraceDebug)
        TuxedoLogger.logTrace(_module_name,  _method_name, "> (" + svc + ", " + flags + ")");

      gwatmi myAtmi = null;
      Xid useXid = null;
      int useTimeout = 0;

      if (is_term == true) {
        // Can't do anything after a tpTERM.
        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name, _method_name, "<* return(10) TPException.TPEPROTO");

        throw new TPException(TPException.TPEPROTO, "ERROR: Session terminated");
      }

      // See if service was passed!
      if ((svc == null) || (svc.equals("")))  { 
        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name, _method_name, "<* return(20) TPException.TPEINVAL");

        throw new TPException(TPException.TPEINVAL);
      }

      // No TPNOTRAN & in Transaction?
      if ((_inTransaction) && (isRolledBack) && ((flags & 8) == 0)){
        // The transaction has already been marked for rollback.
        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name, _method_name, "<* return(30) TPException.TPEINVAL");

        throw new TPException(TPException.TPEINVAL,
                              "Transaction rolled back but TPNOTRAN not specified");
      }

      // If we have a transaction then we pass the Xid! TPNOTRAN is not set.
      if ((_inTransaction) && ((flags & 8) == 0)){
        Xid myXid;

        // Grab an Xid to pass in
        if ((myXid = getXid()) == null) {
          // The transaction has ended but TPNOTRAN was not passed.
          if (doTraceDebug) 
            TuxedoLogger.logTrace(_module_name, _method_name, "<* return(40) TPException.TPEPROTO (transaction)");

          throw new TPException(TPException.TPEPROTO,
                                "ERROR: TuxedoConnection transaction has ended but TPNOTRAN is not set");
        }          
        else {
          useXid = myXid;
        }

        // Use the remaining transaction timeout.
        useTimeout = getTransactionTimeout();

        // Remove TPNOTIME, the transaction timeout applies.
        flags = flags & ~0x20;

        if (useTimeout <= 0) {
          // The transaction has already timed out.
          setRollbackOnly(flags, false);

          if (doTraceDebug) 
            TuxedoLogger.logTrace(_module_name, _method_name, "<* return(50) TPException.TPETIME (transaction)");

          throw new TPException(TPException.TPETIME,
                                "ERROR: This transaction has already timed out");
        }
      }

      ArrayList myRoute = getProviderRoute(svc, data, useXid, flags);

      // Grab the session object associated with the selected TCRouteEntry.
      TCRouteEntry myEntry = (TCRouteEntry) myRoute.get(0);
      myAtmi = (gwatmi)myEntry.getSessionGroup();

      Reply ret;
      try {
        // Apply a pending send priority once, then reset it to the default.
        if(tmsndprio != 50) {
          myAtmi.tpsprio(tmsndprio, 0x40);
          tmsndprio = 50;
        }

        pushUser();
        ret = myAtmi.tpcall(myEntry.getRemoteName(), data, flags,
                            useXid, useTimeout, this);
        popUser();
      }
      catch (TPReplyException tre) {
        // A TPReplyException from the service flags the rollback for any transactional call,
        // whatever its error number.
        popUser();

        // A service error always flags a rollback unless TPNOTRAN is set.
        if ((_inTransaction) && ((flags & 8) == 0)) {
          setRollbackOnly(flags, false);
        }

        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name, _method_name, "<* return(60) TPReplyException");

        throw tre;
      }
      catch (TPException te) {
        boolean ignoreTPENOENT = false;

        popUser();

        if (ignore_tpnoent == 1) {
          ignoreTPENOENT = true;
        }

        // see if we need to flag a rollback
        if (_inTransaction) {
          // If the exception was TPETIME, TPENOENT or TPEOTYPE we set the
          // rollback flag if TPNOTRAN is not set. TPENOENT can be suppressed.
          if ((te.gettperrno() == TPException.TPETIME) ||
              ((te.gettperrno() == TPException.TPENOENT) && !ignoreTPENOENT) ||
              (te.gettperrno() == TPException.TPEOTYPE)) {

            // TPEOTYPE flags a rollback for tpcall, in addition to TPETIME and TPENOENT (unless
            // ignored).
            if ((flags & 8) == 0) {
              setRollbackOnly(flags, false);
            }
          }
        }

        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name, _method_name, "<* return(70) TPException");

        throw te;
      }

      if (doTraceDebug) 
        TuxedoLogger.logTrace(_module_name, _method_name, "< return(80) " + ret);

      return(ret);

    } // tpcall

    /** 
     * tpterm marks this connection as terminated; no further calls
     * can be made on it.
     */
    public synchronized void tpterm() {
      boolean doTraceDebug = false;
      if (ntrace.isTraceEnabled(2)) doTraceDebug = true;

      String _method_name = "tpterm";
      
      if (doTraceDebug)
        TuxedoLogger.logTrace(_module_name, _method_name, "> ()");

      // After this every tp* entry point throws TPEPROTO. No session or reply state is released
      // here.
      is_term = true;

      if (doTraceDebug) 
        TuxedoLogger.logTrace(_module_name, _method_name, "< return(10)");

    } 

    /***********************************************************************
     * Method: tpconnect (name, TypedBuffer, flags) 
     *
     *         Attempts to create a Conversation on the server 
     *
     *         Flags
     *         one of TPRECVONLY & TPSENDONLY must be given
     * 
     **************************************************************************/
    public Conversation tpconnect(String svc, TypedBuffer data, int flags)
      throws TPException {
      boolean doTraceDebug = false;
      if (ntrace.isTraceEnabled(2)) doTraceDebug = true;

      String _method_name = "tpconnect";
      
      if (doTraceDebug)
    	  TuxedoLogger.logTrace(_module_name,  _method_name, "> (" + svc + ", " + flags +")");

      gwatmi myAtmi = null;
      Xid useXid = null;
      int useTimeout = 0;
      Conversation internalConversation = null;
      
      if (is_term == true) {
        // Can't do anything after a tpTERM.
        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name, _method_name, "<* return(10) TPException.TPEPROTO");

        throw new TPException(TPException.TPEPROTO, "ERROR: Session terminated");
      }

      //
      // See if service name & flags were passed!
      //
      if ((svc == null) || (svc.equals("")))  { 
        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name, _method_name, "<* return(20) TPException.TPEINVAL");

        throw new TPException(TPException.TPEINVAL);
      }
 
      // At least one of the bits 0x800 or 0x1000 (TPSENDONLY or TPRECVONLY) must be set. Otherwise
      // the conversation direction is undefined.
      if (((flags & 0x800) == 0) && ((flags & 0x1000) == 0)) {
        // Need to have TPSENDONLY or TPRECVONLY sent by the user.

        if (doTraceDebug)
          TuxedoLogger.logTrace(_module_name, _method_name, "<* return(30) TPException.TPEINVAL");

        throw new TPException(TPException.TPEINVAL, "Must specify a flag TPSENDONLY or TPRECVONLY");
      }

      // If we have a transaction then we pass the Xid! TPNOTRAN is not set.
      if ((_inTransaction) && ((flags & 8) == 0))  {
        Xid myXid;

        // Grab an Xid to pass in
        if ((myXid = getXid()) == null) {
          // The transaction has ended but TPNOTRAN was not passed.
          if (doTraceDebug) 
            TuxedoLogger.logTrace(_module_name, _method_name, "<* return(40) TPException.TPEPROTO (transaction)");
	    	    
          throw new TPException(TPException.TPEPROTO,
                                "ERROR: TuxedoConnection transaction has ended but TPNOTRAN is not set");
        }          
        else {
          useXid = myXid;
        }
            
        // Use the remaining transaction timeout.
        useTimeout = getTransactionTimeout();

        // Remove TPNOTIME, the transaction timeout applies.
        flags = flags & ~0x20;

        if (useTimeout <= 0) {
          // The transaction has already timed out.
          setRollbackOnly(flags, false);
		
          if (doTraceDebug) 
            TuxedoLogger.logTrace(_module_name, _method_name, "<* return(50) TPException.TPETIME (transaction)");
	    	    
          throw new TPException(TPException.TPETIME,
                                "ERROR: This transaction has already timed out");
        }
      }
	
      ArrayList myRoute = getProviderRoute(svc, data, useXid, flags);

      // Grab the session object associated with the selected TCRouteEntry.
      TCRouteEntry myEntry = (TCRouteEntry) myRoute.get(0);
      myAtmi = (gwatmi)myEntry.getSessionGroup();

      try {
        pushUser();
        internalConversation = myAtmi.tpconnect(myEntry.getRemoteName(), data, flags,
                                       useXid, useTimeout, this);
        popUser();
      }
      catch (TPException te) {

        boolean ignoreTPENOENT = false;

        popUser();

        if (ignore_tpnoent == 1) {
          ignoreTPENOENT = true;
        }

        // see if we need to flag a rollback
        if (_inTransaction) {
          // If the exception was TPETIME! or TPENOENT we are going
          // to set the rollback flag if TPNOTRAN not set. Someone
          // can suppress this functionality.
          if ((te.gettperrno() == TPException.TPETIME) ||
              ((te.gettperrno() == TPException.TPENOENT) && !ignoreTPENOENT)) {
          
            if ((flags & 8) == 0) {
              setRollbackOnly(flags, false);
            }
          }
        }
        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name, _method_name, "<* return(60) TPException");

        throw te;
      }

      // Only the TPNOTRAN bit (0 or 8) is handed to the conversation, so it knows whether it runs
      // outside the transaction.
      TuxedoConversation externalConversation = new TuxedoConversation(this, internalConversation, null, (flags & 8));

      if (doTraceDebug) 
        TuxedoLogger.logTrace(_module_name, _method_name, "< return(70) " + externalConversation);
      
      return(externalConversation);

    } // tpconnect

    public boolean isTerminated() {
      return is_term;
    }

    public boolean getRollbackOnly() throws TPException {
      // Reports isRolledBack, the flag that also makes transactional calls throw TPEINVAL.
      return isRolledBack;
    }

    /**
     * Record the Id for this connection.
     */
    public void setUserRecord(UserRec id) {
      myId = id;
    }

    /**
     * Retrieve the UserRec object of this connection. The authenticated
     * user, if any and not yet pushed, is pushed onto the security service.
     */
    public UserRec getUserRecord() {

      // Pushes the authenticated user if pushUser has not recorded a push yet.
      if(user != null && pushed == false) {
        TJASecurityService.getInstance().pushUser(user);
      }

      return myId;
    } // getUserRecord

    /**
     * set the user to be the one passed in.  This will be used if
     * the user does a tuxedoFactory.getTuxedoConnection(username)
     *
     * @param us the user name
     */
    public void setUser(String us) {
      // A null name is ignored, and any user set earlier is kept.
      if(us != null) {
        userName = us;
        user = new TJAAuthenticatedUser(us);
      }
    }

    /**
     * Register a view class under the given view name for
     * future VIEW calls.
     *
     */
    public void updateViewMap(String viewname, Class viewclass, int flags)
      throws TPException {

      boolean doTraceDebug = false;
      if (ntrace.isTraceEnabled(2)) doTraceDebug = true;

      String _method_name = "updateViewMap";
      
      if (doTraceDebug)
        TuxedoLogger.logTrace(_module_name,  _method_name, "> (" + viewname + ", " + viewclass +")");

      if (viewname == null) {
        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name, _method_name, "<* return(10) TPException.TPEINVAL");

        throw new TPException(TPException.TPEINVAL,
                              "ViewName argument not specified");
      }

      if (viewclass == null) {
        if (doTraceDebug) 
          TuxedoLogger.logTrace(_module_name, _method_name, "<* return(20) TPException.TPEINVAL");

        throw new TPException(TPException.TPEINVAL,
                              "ViewClass argument not specified");
      }

      // Update the View Table Information...
      ConfigHelper.updateRuntimeViewList(viewname, viewclass, 0);

      if (doTraceDebug) 
        TuxedoLogger.logTrace(_module_name, _method_name, "< return(30)");

      return;
    }

    //------------------------------------------------------------------------
    // Internal Methods.
    //------------------------------------------------------------------------
  
    /**
     * Flag the current transaction for rollback. Nothing is done if
     * TPNOTRAN is set in the flags or if we are not in a transaction.
     * <BR>&nbsp;
     * Note: If the error was a TPENOENT and TPENOENT is configured to be
     * ignored, the rollback is not flagged.
     *
     * @param flags Flags associated with the call that caused the problem.
     * @param tpenoent Whether the problem was a TPENOENT.
     *
     */
    private void setRollbackOnly(int flags, boolean tpenoent) {
  
      boolean doTraceDebug = false;
      if (ntrace.isTraceEnabled(2)) doTraceDebug = true;

      // A routing TPENOENT (tpenoent true) is dropped when the property asked to ignore it. Every
      // other caller passes false and is not affected by the property.
      if (tpenoent && ignore_tpnoent == 1) {
        if (doTraceDebug) {
          ntrace.doTrace("setRollbackOnly() will not be called");
        }
      }
      else if ((_inTransaction) && ((flags & 8) == 0)) {
        // The first non-null transaction object is marked, in the order XA, local, JCA, auto. Only
        // one is ever marked per call.
        if (_xa_resource != null) {
          _xa_resource.setRollbackOnly();
          isRolledBack = true;
        }
        else if (_local_tran != null) {
          _local_tran.setRollbackOnly();
          isRolledBack = true;
        }    
        else if (_jca_tran != null) {
          _jca_tran.setRollbackOnly();
          isRolledBack = true;
        }    
        else if (_autotran != null) {
          // For an auto transaction only the transaction is marked, and isRolledBack stays as it
          // was. Later transactional calls therefore pass the isRolledBack check.
          _autotran.setRollbackOnly();
        }    

        // Set for every kind of transaction, but getRollbackOnly reports isRolledBack, not this
        // field.
        rollbackOnly = true;

        if (doTraceDebug) {
          ntrace.doTrace("setRollbackOnly() called");
        }
      }
      
    } // setRollbackOnly

    /**
     * Method to get the Xid of the current transaction.
     *
     * @return The Xid associated with the transaction we are working against.
     *
     */
    private Xid getXid() {
      // Only one transaction object is expected to be active. The order XA, local, JCA, auto
      // matches setRollbackOnly and getTransactionTimeout.
      if (_xa_resource != null) {
        return _xa_resource.getXid();
      }
      else if (_local_tran != null) {
        return _local_tran.getXid();
      }
      else if (_jca_tran != null) {
        return _jca_tran.getXid();
      }
      else if (_autotran != null) {
        return _autotran.getXid();
      }

      // We had no Xid so we return null;

      return null;

    } // getXid

    /**
     * Method to get the remaining timeout of the current transaction.
     *
     * @return The timeout associated with the xid.
     *
     */
    private int getTransactionTimeout() {
      // With no transaction object the result is 0. Callers ask for it only while in a
      // transaction, where 0 or less means the transaction has timed out.
      if (_xa_resource != null) {
        return _xa_resource.getRealTransactionTimeout();
      }
      else if (_local_tran != null) {
        return _local_tran.getRealTransactionTimeout();
      }
      else if (_jca_tran != null) {
        return _jca_tran.getRealTransactionTimeout();
      }
      else if (_autotran != null) {
        return _autotran.getRealTransactionTimeout();
      }

      // We had no Xid so we return a timeout of 0;

      return 0;

    } // getTransactionTimeout

    /** 
     * Function tpsprio.
     *
     * @param prio Preferred priority value.
     * @param flags 0 or TPABSOLUTE.
     *
     * @throws TPException
     */ 
    public void tpsprio(int prio, int flags) throws TPException {

      // Only TPABSOLUTE (0x40) is accepted. Any other bit gives TPEINVAL and the pending priority
      // stays as it was.
      if((flags & ~0x40) != 0) {
        throw new TPException(TPException.TPEINVAL, "Bad flags value");
      }

      // With 0x40, a value outside 1 to 100 falls back to 50. For example, 0 or 150 gives 50, and
      // 75 gives 75.
      if((flags & 0x40) != 0) {
        // Out of range absolute values fall back to the default
        if(prio < 1 || prio > TM_PRIORANGE) 
          tmsndprio = 50;
        else
          tmsndprio = prio;
      } 
      else {
        // Clamp the send priority into range
        if(prio > TM_PRIORANGE) {
          // Without 0x40 the value is clamped rather than reset: 150 gives 100, and 0 or -5 gives
          // 1. It is not added to the current priority.
          tmsndprio = TM_PRIORANGE;
        }
        else if(prio < 1) {
          tmsndprio = 1;
        }
        else {
          tmsndprio = prio;
        }
      }

    } // tpsprio
  
    /**
     * This function set the XA end flag.
     */
    public void xaEndCalled() {
      boolean doTraceDebug = false;
      if (ntrace.isTraceEnabled(2)) doTraceDebug = true;

      String _method_name = "xaEndCalled";

      if (doTraceDebug)
        TuxedoLogger.logTrace(_module_name, _method_name, "> ()");

      if (_xa_resource != null) {
        _xa_resource = null;
      }

      if (_local_tran != null) {
        _local_tran = null;
      }

      // The XA and local transaction objects are dropped. After this, calls run without an Xid
      // until a new xaStartCalled or setAutotran.
      _inTransaction = false;

      if (doTraceDebug) 
        TuxedoLogger.logTrace(_module_name, _method_name, "< (10)");

    } // xaEndCalled

    /**
     * This function tells us that we are in a transaction.
     */
    public void xaStartCalled(TuxedoJCAResource res) {
      boolean doTraceDebug = false;
      if (ntrace.isTraceEnabled(2)) doTraceDebug = true;

      String _method_name = "xaStartCalled";

      if (doTraceDebug)
        TuxedoLogger.logTrace(_module_name, _method_name, "> (" + res + ")");

      // Calls after this that do not pass TPNOTRAN carry this resource's Xid and remaining
      // timeout.
      _xa_resource = res;
      _inTransaction = true;
      isRolledBack = false;

      if (doTraceDebug) 
        TuxedoLogger.logTrace(_module_name, _method_name, "< (10)");

    } // xaStartCalled

    /**
     * This function tells us that we are in a local transaction.
     */
    public void xaStartCalled(TuxedoLocalTransaction ltx) {
      boolean doTraceDebug = false;
      if (ntrace.isTraceEnabled(2)) doTraceDebug = true;

      String _method_name = "xaStartCalled";

      if (doTraceDebug)
        TuxedoLogger.logTrace(_module_name, _method_name, "> (" + ltx + ")");

      _local_tran = ltx;
      _inTransaction = true;
      isRolledBack = false;

      if (doTraceDebug) 
        TuxedoLogger.logTrace(_module_name, _method_name, "< (10)");

    } // xaStartCalled

    /**
     * This function tells us that we are in a JCA local transaction.
     */
    public void xaStartCalled(TuxedoJCALocalTransaction tx) {
      boolean doTraceDebug = false;
      if (ntrace.isTraceEnabled(2)) doTraceDebug = true;

      String _method_name = "xaStartCalled";

      if (doTraceDebug)
        TuxedoLogger.logTrace(_module_name, _method_name, "> (" + tx + ")");

      _jca_tran = tx;
      _inTransaction = true;
      isRolledBack = false;

      if (doTraceDebug) 
        TuxedoLogger.logTrace(_module_name, _method_name, "< (10)");

    } // xaStartCalled

    /**
     * pushUser pushes the user credentials on the security stack
     * for one call.
     *
     */
    private void pushUser() {
      // The pushed flag keeps the same user from being pushed twice onto the security stack by
      // this connection.
      if (user != null && pushed == false) {
  	    TJASecurityService.getInstance().pushUser(user);
  	    pushed = true;
  	  }
    }

    /**
     * popUser pops the user credentials.
     *
     */
    private void popUser() {
      // Pops only when a user is set and a push has been recorded.
      if(user != null && pushed) {
        TJASecurityService.getInstance().popUser();
        pushed = false;
      }
    }

} // class TuxedoConnectionImpl
