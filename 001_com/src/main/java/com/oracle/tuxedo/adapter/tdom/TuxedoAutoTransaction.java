/*
 * Drives a Tuxedo domain transaction through the JCA LocalTransaction interface. begin builds a
 * new global id carrying the timeout, queues the object on a queue shared by every instance, and
 * registers it with the timer. commit runs a one- or two-phase commit against the remote domains
 * that the services object lists for the xid, while rollback and timeOut send a rollback instead.
 * Each state-changing method first passes an event to the synchronized finiteStateMachine, whose
 * per-state handler either approves the work (true), skips it (false) or refuses it with a
 * ResourceException. The expected order is construction (NEW), begin, optionally setRollbackOnly,
 * then commit or rollback, which both finish by sending DONE to reach COMPLETED. Prepare and
 * commit send requests to every participant first, then block for each reply through one reply
 * object, and drop each finished participant from the per-xid list.
 */
package com.oracle.tuxedo.adapter.tdom;

import com.bea.core.jatmi.common.Utilities;
import com.bea.core.jatmi.common.ntrace;
import com.bea.core.jatmi.config.TuxedoConnectorRAP;
import com.bea.core.jatmi.internal.ConfigHelper;
import com.bea.core.jatmi.internal.TuxedoXid;
import com.oracle.tuxedo.adapter.TimerEventManager;
import com.oracle.tuxedo.adapter.TuxedoAdapterSupervisor;
import com.oracle.tuxedo.adapter.tja.TJATransactionService;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.resource.ResourceException;
import javax.resource.cci.LocalTransaction;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import weblogic.wtc.gwt.OatmialServices;
import weblogic.wtc.jatmi.ReplyQueue;
import weblogic.wtc.jatmi.ReqXidOid;
import weblogic.wtc.jatmi.SessionAcallDescriptor;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TdomTcb;
import weblogic.wtc.jatmi.TuxXidRply;
import weblogic.wtc.jatmi.Txid;
import weblogic.wtc.jatmi.gwatmi;
import weblogic.wtc.jatmi.tfmh;

public class TuxedoAutoTransaction implements LocalTransaction {
  /**
   * Event codes fed to finiteStateMachine. Values outside TX_EVENT_NEW..TX_EVENT_MAX are rejected
   * there with false, so a new event must stay inside that range or move TX_EVENT_MAX.
   */
  public static final int TX_EVENT_NEW = 0;
  public static final int TX_EVENT_BEGIN = 1;
  public static final int TX_EVENT_RBONLY = 2;
  public static final int TX_EVENT_COMMIT = 3;
  public static final int TX_EVENT_ROLLBACK = 4;
  public static final int TX_EVENT_PREPARE_FAILURE = 5;
  public static final int TX_EVENT_TIMEOUT = 6;
  public static final int TX_EVENT_DONE = 7;
  public static final int TX_EVENT_MAX = TX_EVENT_DONE;

  /**
   * States kept in _state. UNKNOWN lasts only until the constructor's NEW event. RB and COMMIT end
   * quietly in COMPLETED, while COMMIT_RBONLY and COMMIT_RB reach COMPLETED by throwing TPEABORT
   * when DONE arrives.
   */
  public static final int TX_STATE_UNKNOWN = -1;
  public static final int TX_STATE_NEW = 0;
  public static final int TX_STATE_BEGIN = 1;
  public static final int TX_STATE_RBONLY = 2;
  public static final int TX_STATE_RB = 3;
  public static final int TX_STATE_COMMIT = 4;
  public static final int TX_STATE_COMMIT_RBONLY = 5;
  public static final int TX_STATE_COMMIT_RB = 6;
  public static final int TX_STATE_COMPLETED = 7;

  /**
   * After construction this is written only by the fsm* handlers, which all run under
   * finiteStateMachine's instance lock.
   */
  private int _state;
  /**
   * Built in begin from the same gtrid as _xid.
   */
  private Txid   		_txid;
  /**
   * Names the transaction in every prepare and commit request, in the services object's
   * participant list and in the timed-out call lookup; null until begin has built it.
   */
  private TuxedoXid     _xid;
  private byte[]		_gtrid;
  /**
   * Holds the list of outbound remote domains per xid. Prepare and commit read this list and
   * shrink it as replies arrive.
   */
  private OatmialServices	_tos;
  /**
   * One reply object per transaction. Each tpprepare and tpcommit is sent with it, and each reply
   * is later fetched from it by the ReqXidOid built from that send's result.
   */
  private TuxXidRply            _rplyObj;
  /**
   * Set only by timeOut and cleared by rollback, which turns it into a TIMEOUT event instead of
   * ROLLBACK.
   */
  private boolean               _timedOut = false;	// Transaction timed out.
  /**
   * Set by begin and cleared by commit, rollback or timeOut. timeOut acts only while it is true,
   * so a finished transaction is not timed out again.
   */
  private boolean               _registered = false;	// Transaction registered with time event manager.
  /**
   * Shared by all instances. The first constructor call creates it.
   */
  private static volatile ConcurrentLinkedQueue<TuxedoAutoTransaction> _begun = null;

  private static final String _module_name = "TuxedoAutoTransaction";
  /**
   * Each transaction's own timeout, start and deadline, set by its begin.
   */
  private int _local_tran_timeout = 300;
  /**
   * Both stay -1 until begin. The deadline is start plus timeout in TimerEventManager ticks: start
   * 1000 with timeout 300 gives 1300.
   */
  private long _local_tran_start  = -1;
  private long _local_tran_end    = -1;

  /**
   * Creates the shared queue under the class lock so that racing first constructions build it
   * once. The NEW event then moves UNKNOWN to NEW; a failure there is only logged.
   */
  public TuxedoAutoTransaction() {
    _state = TX_STATE_UNKNOWN;
    synchronized (TuxedoAutoTransaction.class) {
      if (_begun == null) {
        _begun = new ConcurrentLinkedQueue<TuxedoAutoTransaction>();
      }
    }
    String _method_name = "TuxedoAutoTransaction";
    boolean isTraceEnabled = ntrace.isTraceEnabled(512);

    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "> ()");
    }

    _tos = ConfigHelper.getTuxedoServices();
    _rplyObj = new TuxXidRply();

    try {
      finiteStateMachine(TX_EVENT_NEW);
    }
    catch(ResourceException re) {
      logWarning0219(_method_name, re);
    }

    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "< return(10)");
    }
  }

  /**
   * Only marks the state. From BEGIN it moves to RBONLY, so a later commit() rolls back instead;
   * in NEW, RBONLY, RB or any commit state the event is ignored. Errors are logged, never thrown.
   */
  public void setRollbackOnly() {
    boolean isTraceEnabled = ntrace.isTraceEnabled(512);
    String _method_name = "setRollbackOnly";

    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "> () " + this);
      TuxedoLogger.logDebug(_module_name, _method_name, "_state = " + _state);
    }

    try {
      // If in RollBack only, return just as before.
      finiteStateMachine(TX_EVENT_RBONLY);
    }
    catch(ResourceException re) {
      logWarning0219(_method_name, re);
    }

    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "< return(10)");
    }
  }

  /**
   * Returns the deadline tick set by begin, or -1 before any begin.
   */
  public long getTxEndTime() {
    return _local_tran_end;
  }

  /**
   * Records the timeout, and does the rest only while the transaction is still registered with the
   * timer.
   */
  public void timeOut() {
    _timedOut = true;
    if (_registered == true) {
      // Takes the xid's outstanding transactional calls out of the service's list. Each entry
      // whose receiving session, call descriptor, reply queue and gwatmi are all present is told
      // its call timed out; entries missing any of these are skipped.
      ArrayList<TxCallEntry> l = TJATransactionService.removeTxCallList(_xid);
      if ((l != null) && (l.isEmpty() == false)) {
        for(int i = 0; i < l.size(); i++) {
          TxCallEntry tce = l.get(i);
	  if (tce != null) {
	    rdsession rcv = tce.getReceivingSession();
	    if (rcv != null) {
	      SessionAcallDescriptor cd = tce.getCallDescriptor();
	      if (cd != null) {
		ReplyQueue rp = tce.getReplyObject();
		if (rp != null) {
		  gwatmi atmi = tce.getGwatmi();
		  if (atmi != null) {
	            rcv.transactionalCallTimeout(atmi, rp, cd);
		  }
		}
	      }
	    }
	  }
        }
      }
      Object[] objs = new Object[1];
      objs[0] = _xid;
      TuxedoLogger.logWarning(_module_name, "timeOut", "TJA_0218", objs);
      // Cleared before rollback, so rollback skips unregisterAutotran and a second timeOut does
      // nothing.
      _registered = false;
      // rollback sees _timedOut and sends TIMEOUT. In the COMMIT state that returns without
      // rolling back, so a running commit is left alone. Failures are dropped here.
      try {
        rollback();
      } catch(ResourceException re) {
        // Ignored.
      }
    }
  }

  /**
   * Only the COMMIT state reacts, moving to COMMIT_RB so that the DONE ending the commit reports a
   * rollback. Every other state ignores the event, except UNKNOWN, whose exception is logged.
   */
  public void setPrepareFailure() {
    boolean isTraceEnabled = ntrace.isTraceEnabled(512);
    String _method_name = "setPrepareFailure";

    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "> () " + this);
      TuxedoLogger.logDebug(_module_name, _method_name, "_state = " + _state);
    }

    try {
      finiteStateMachine(TX_EVENT_PREPARE_FAILURE);
    }
    catch(ResourceException re) {
      logWarning0219(_method_name, re);
    }


    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "< return(10)");
    }
  }

  /**
   * Starts the transaction with a caller-given timeout, which must be positive; 0 or less throws
   * TPEINVAL before any state change. The BEGIN event returns true only from NEW. A second begin
   * in BEGIN returns quietly, while begin after a rollback-only mark, a rollback, a commit or
   * completion throws.
   */
  public void begin(int timeout)
      throws ResourceException {
    boolean isTraceEnabled = ntrace.isTraceEnabled(512);
    String _method_name = "begin";

    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "> (" + timeout + ")" + this);
      TuxedoLogger.logDebug(_module_name, _method_name, "_state = " + _state);
    }

    if (timeout <= 0) {
      if (isTraceEnabled) {
        TuxedoLogger.logTrace(_module_name, _method_name, "<* return(5) invalid input, ResourceException");
      }
      throw new ResourceException("Invalid timeout value: " + timeout, "TPException.TPEINVAL");
    }

    try {
      if (finiteStateMachine(TX_EVENT_BEGIN) == false) {
        // No need to go any further.
        if (isTraceEnabled) {
          TuxedoLogger.logTrace(_module_name, _method_name, "< return(10)");
        }
        return;
      }
    }
    catch(ResourceException re) {
      logWarning0219(_method_name, re);
      if (isTraceEnabled) {
        TuxedoLogger.logTrace(_module_name, _method_name, "<* return(20) ResourceException");
      }
      throw re;
    }

    try {
      _gtrid = TuxedoAdapterSupervisor.getNewGtrid();
      // Stamps the timeout into the new gtrid at byte offset 28, the same offset begin() reads its
      // timeout from, before both ids are built from the gtrid.
      Utilities.baWriteInt(timeout, _gtrid, 28);
      // Create Txid from gtrid.
      _txid = new Txid(_gtrid);
      // Create Xid from gtrid and TuxedoJcaAdapter
      _xid = new TuxedoXid(_gtrid, "TuxedoJcaAdapter".getBytes());
      _local_tran_timeout = timeout;
      if (isTraceEnabled) {
        TuxedoLogger.logDebug(_module_name, _method_name, "XID:" + _xid);
      }
    }
    catch(TPException tpe) {
      if (isTraceEnabled) {
        TuxedoLogger.logTrace(_module_name, _method_name, "<* return(30) ResourceException");
      }
      throw new ResourceException(tpe);
    }

    // Reached only once both ids exist. The object is queued for getAutoTransaction, and
    // _registered is set before registerAutotran so that timeOut can act as soon as the timer
    // calls it.
    _begun.add(this);
    _local_tran_start = TimerEventManager.getClockTick();
    _local_tran_end = _local_tran_timeout + _local_tran_start;
    _registered = true;
    TimerEventManager.registerAutotran(this);
    // postEvent changes no state; it only traces.
    postEvent(TX_EVENT_RBONLY);
    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "< return(40)");
    }
  }

  /**
   * Same steps and same state rules as begin(int), except that no timeout is supplied: it is read
   * from the new gtrid at byte offset 28.
   */
  public void begin()
      throws ResourceException {
    boolean isTraceEnabled = ntrace.isTraceEnabled(512);
    String _method_name = "begin";

    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + this);
      TuxedoLogger.logDebug(_module_name, _method_name, "_state = " + _state);
    }
    try {
      if (finiteStateMachine(TX_EVENT_BEGIN) == false) {
        // No need to go any further.
        if (isTraceEnabled) {
          TuxedoLogger.logTrace(_module_name, _method_name, "< return(10)");
        }
        return;
      }
    }
    catch(ResourceException re) {
      logWarning0219(_method_name, re);
      if (isTraceEnabled) {
        TuxedoLogger.logTrace(_module_name, _method_name, "<* return(20) ResourceException");
      }
      throw re;
    }

    try {
      _gtrid = TuxedoAdapterSupervisor.getNewGtrid();
      // Create Txid from gtrid.
      _txid = new Txid(_gtrid);
      // Create Xid from gtrid and TuxedoJcaAdapter
      _xid = new TuxedoXid(_gtrid, "TuxedoJcaAdapter".getBytes());
      _local_tran_timeout = Utilities.baReadInt(_gtrid, 28);
      if (isTraceEnabled) {
        TuxedoLogger.logDebug(_module_name, _method_name, "XID:" + _xid);
      }
    }
    catch(TPException tpe) {
      if (isTraceEnabled) {
        TuxedoLogger.logTrace(_module_name, _method_name, "<* return(30) ResourceException");
      }
      throw new ResourceException(tpe);
    }

    _begun.add(this);
    _local_tran_start = TimerEventManager.getClockTick();
    _local_tran_end = _local_tran_timeout + _local_tran_start;
    _registered = true;
    TimerEventManager.registerAutotran(this);
    postEvent(TX_EVENT_RBONLY);
    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "< return(40)");
    }
  }

  /**
   * The COMMIT event picks the path. From BEGIN it returns true and the work goes to outerCommit.
   * From RBONLY it returns false and moves to COMMIT_RBONLY, so participants get
   * internalCommit(false, false) and the final DONE throws TPEABORT to report the rollback. Every
   * other state throws before any work.
   */
  public void commit()
      throws ResourceException {
    boolean isTraceEnabled = ntrace.isTraceEnabled(512);
    String _method_name = "commit";
    boolean doCommit = false;

    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + this);
      TuxedoLogger.logDebug(_module_name, _method_name, "_state = " + _state);
    }

    try {
      // Check with the Finite State Machine to determine if another commit already done.
      doCommit = finiteStateMachine(TX_EVENT_COMMIT);
      // Unregister as being timeoutable.
      if (_registered) {
        _registered = false;
        TimerEventManager.unregisterAutotran(this);
      }
    }
    catch(ResourceException re) {
      logWarning0219(_method_name, re);
      if (isTraceEnabled) {
        TuxedoLogger.logTrace(_module_name, _method_name, "<* return(10) ResourceException");
      }
      throw re;
    }

    try {
      if (doCommit) {
        outerCommit();
        postEvent(TX_EVENT_COMMIT);
      }
      else {
	internalCommit(false, false);
	postEvent(TX_EVENT_ROLLBACK);
      }
      // The transaction must leave the shared queue on both outcomes. false means it was no longer
      // queued, for example because getAutoTransaction had already polled it.
      if (_begun.remove(this) != true) {
	// Not found; continue unaffected.
	if (isTraceEnabled) {
	  TuxedoLogger.logDebug(_module_name, _method_name, this + " never associate with connection.");
	}
      }
    }
    catch(ResourceException re) {
      if (_begun.remove(this) != true) {
	// Not found; continue unaffected.
	if (isTraceEnabled) {
	  TuxedoLogger.logDebug(_module_name, _method_name, this + " never associate with connection.");
	}
      }
      logWarning0219(_method_name, re);
      if (isTraceEnabled) {
        TuxedoLogger.logTrace(_module_name, _method_name, "<* return(20) ResourceException");
      }
      // Complete the FSM.
      finiteStateMachine(TX_EVENT_DONE);
      throw re;
    }

    try {
      // On success DONE completes the state. After the rollback-only path it throws TPEABORT,
      // which is how commit tells its caller the work was rolled back.
      finiteStateMachine(TX_EVENT_DONE);
    }
    catch(ResourceException re) {
      logWarning0219(_method_name, re);
      if (isTraceEnabled) {
        TuxedoLogger.logTrace(_module_name, _method_name, "<* return(30)");
      }
      throw re;
    }
    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "< return(40)");
    }
  }

  /**
   * A pending timeout becomes a TIMEOUT event and the flag is cleared. From BEGIN or RBONLY either
   * event moves to RB and proceeds. A repeat in RB, or a TIMEOUT during COMMIT or in NEW, returns
   * without work. ROLLBACK in NEW, in any commit state or after completion throws.
   */
  public void rollback()
      throws ResourceException {
    boolean isTraceEnabled = ntrace.isTraceEnabled(512);
    String _method_name = "rollback";

    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + this);
      TuxedoLogger.logDebug(_module_name, _method_name, "_state = " + _state);
    }

    try {
      int event;
      if (_timedOut == true) {
	event = TX_EVENT_TIMEOUT;
	_timedOut = false; // Reset it because previous timeout taken care of.
      }
      else {
        event = TX_EVENT_ROLLBACK;
      }

      // Check for a previous rollback done.
      if (finiteStateMachine(event) == false) {
        // No need to go any further.
        if (isTraceEnabled) {
          TuxedoLogger.logTrace(_module_name, _method_name, "< return(10)");
        }
        return;
      }
      if (_registered) {
        _registered = false;
        TimerEventManager.unregisterAutotran(this);
      }
    }
    catch (ResourceException re) {
      logWarning0219(_method_name, re);
      if (isTraceEnabled) {
        TuxedoLogger.logTrace(_module_name, _method_name, "<* return(20) ResourceException");
      }
      throw re;
    }
    rollbackInternal();
    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "< return(30)");
    }
  }

  /**
   * Shared by rollback and rollbackAfterFailedPrepare. It sends rollback to the remaining
   * participants through internalCommit with doCommit false, dequeues, then sends DONE: from RB
   * this gives COMPLETED, from COMMIT_RB it throws TPEABORT. On failure DONE is still sent before
   * rethrowing, and if DONE itself throws, that exception is the one propagated.
   */
  private void rollbackInternal()
      throws ResourceException {
    boolean isTraceEnabled = ntrace.isTraceEnabled(512);
    String _method_name = "rollbackInternal";

    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + this);
      TuxedoLogger.logDebug(_module_name, _method_name, "_state = " + _state);
    }

    try {
      internalCommit(false, false);
      postEvent(TX_EVENT_ROLLBACK);
      if (_begun.remove(this) != true) {
	// Not found; continue unaffected.
	if (isTraceEnabled) {
	  TuxedoLogger.logDebug(_module_name, _method_name, this + " never associate with connection.");
	}
      }
    }
    catch(ResourceException re) {
      if (_begun.remove(this) != true) {
	// Not found; continue unaffected.
	if (isTraceEnabled) {
	  TuxedoLogger.logDebug(_module_name, _method_name, this + " never associate with connection.");
	}
      }
      if (isTraceEnabled) {
        TuxedoLogger.logTrace(_module_name, _method_name, "<* return(30) ResourceException");
      }
      // Complete the FSM.
      finiteStateMachine(TX_EVENT_DONE);
      throw re;
    }

    try {
      finiteStateMachine(TX_EVENT_DONE);
    }
    catch(ResourceException re) {
      logWarning0219(_method_name, re);
      if (isTraceEnabled) {
        TuxedoLogger.logTrace(_module_name, _method_name, "<* return(30)");
      }
      throw re;
    }
    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "< return(40)");
    }
  }
  
  /**
   * null until begin has built the id.
   */
  public Xid getXid() {
    boolean isTraceEnabled = ntrace.isTraceEnabled(512);
    String _method_name = "getXid";

    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + this);
      TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) " + _xid);
    }

    return _xid;
  }

  /**
   * Remaining ticks to the deadline, clamped at 0. With a deadline of 1300, tick 1250 gives 50 and
   * tick 1400 gives 0. The long difference is cast to int only after the zero check.
   */
  public int  getRealTransactionTimeout() {
    boolean isTraceEnabled = ntrace.isTraceEnabled(512);
    String _method = "getRealTransactionTimeout";

    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method, "> ()");
    }

    long remaining = _local_tran_end - TimerEventManager.getClockTick();
    if (remaining <= 0) {
      if (isTraceEnabled) {
	TuxedoLogger.logTrace(_module_name, _method, "< return(10) " + remaining);
      }
      return 0;
    }
    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method, "< return(20) " + remaining);
    }
    return (int) remaining;
  }

  /**
   * RBONLY, ROLLBACK and COMMIT are accepted and anything else is reported as unsupported; in both
   * cases only a trace is written and no state changes.
   */
  private void postEvent(int evt_id) {
    boolean isTraceEnabled = ntrace.isTraceEnabled(512);
    String _method_name = "postEvent";

    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "> (" + evt_id + ")" + this);
    }

    // Only these events are accepted; no further work is done for them.
    if ((evt_id == TX_EVENT_RBONLY) ||
	(evt_id == TX_EVENT_ROLLBACK) ||
	(evt_id == TX_EVENT_COMMIT)) {
      if (isTraceEnabled) {
  	TuxedoLogger.logTrace(_module_name, _method_name, "< return(20) done");
      }
      return;
    }

    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) unsupported event");
    }
  }

  // Used by commit only.
  private void outerCommit()
     throws ResourceException {
    // Picks the protocol from the xid's participant list. An absent or empty list means nothing to
    // commit. Exactly one participant whose session has feature bit 8 skips prepare and commits in
    // one phase. Otherwise every participant is prepared and then committed; a null session for
    // the single participant just falls back to two phases.
    boolean isTraceEnabled = ntrace.isTraceEnabled(512);
    String _method_name = "outerCommit";
    boolean rc = false;

    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + this);
    }

    boolean onePhaseOptimization = false;
    TuxedoConnectorRAP[] thoseInvolved = _tos.getOutboundRdomsAssociatedWithXid(_xid);
    if ((thoseInvolved == null) || (thoseInvolved.length == 0)) {
      if (isTraceEnabled) {
        TuxedoLogger.logTrace(_module_name, _method_name, "< return(10)");
      }
      return;
    }
    else {
      // Check for performing one phase optimization.
      if ((thoseInvolved != null) && (thoseInvolved.length == 1)) {
	// Yes, looks possible. Check the RAP.
	gwatmi target = ConfigHelper.getRAPSession(thoseInvolved[0], false); 
	if (target != null) {
	  // Session feature bit 8: one phase commit optimization.
	  rc = ((target.getSessionFeatures() & 8) != 0);
	  if (rc == true) {
            if (isTraceEnabled) {
              TuxedoLogger.logDebug(_module_name, _method_name, "1PC optimization enabled");
            }
	    onePhaseOptimization = true;
          }
	}
      }
      /* Perform prepare if we are not using the one phase optimization. */
      if (onePhaseOptimization == false) {
	// internalPrepare either returns XA_OK, or throws after rolling the participants back and
	// moving the state to COMMIT_RB.
	int prepare_reply = 0;
	try {
	  prepare_reply = internalPrepare(thoseInvolved);
	} catch(ResourceException re) {
	  if (isTraceEnabled) {
	    TuxedoLogger.logTrace(_module_name, _method_name, "<* return(20) ResourceException");
	  }
	  throw re;
	}

        // Read-only, so no further work to do.
        if (prepare_reply == XAResource.XA_RDONLY) {
          if (isTraceEnabled) {
	      TuxedoLogger.logTrace(_module_name, _method_name, "< return(30) ");
          }
          return;
        }
      }
      if (isTraceEnabled) {
	  TuxedoLogger.logDebug(_module_name, _method_name, "start COMMIT.");
      }

      // Now, commit.
      try {
	// With doCommit true, internalCommit resends COMMIT to a participant whose send returned null,
	// and keeps unexpected repliers listed for another round.
	internalCommit(onePhaseOptimization, true);
      } catch(ResourceException re) {
	if (isTraceEnabled) {
	  TuxedoLogger.logTrace(_module_name, _method_name, "<* return(40) ResourceException");
	}
	throw re;
      }
    }
    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "< return(50)");
    }
  }

  /**
   * Two-phase prepare. All participants are sent PREPARE, then their replies are read in the same
   * order. Any failure rolls back through rollbackAfterFailedPrepare, clears the xid's participant
   * list and throws with an XAException code. On success, read-only participants have already left
   * the list, so internalCommit skips them.
   */
  private int internalPrepare(final TuxedoConnectorRAP[] thoseInvolved)
     throws ResourceException {
    boolean isTraceEnabled = ntrace.isTraceEnabled(512);
    String _method_name = "internalPrepare";

    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + this);
    }

    // Prepare pass
    int howManyInvolved = thoseInvolved.length;
    gwatmi[] agents = new gwatmi[howManyInvolved];
    ReqXidOid[] roids = new ReqXidOid[howManyInvolved];

    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "HowManyInvolved: " + howManyInvolved);
    }

    int lcv=0;
    Txid aRply;
    // The first pass sends PREPARE to every participant before any reply is read. A missing
    // session or a send failure rolls back the participants reached so far, then drops the whole
    // participant list for the xid and fails with XA_RBCOMMFAIL.
    while(lcv < howManyInvolved) {
      if ((agents[lcv] = ConfigHelper.getRAPSession(thoseInvolved[lcv], true)) == null) {
        _tos.removeOutboundRdomFromXid(thoseInvolved[lcv], _xid);
        rollbackAfterFailedPrepare();
        _tos.deleteOutboundRdomsAssociatedWithXid(_xid);
        if (isTraceEnabled) {
	  TuxedoLogger.logTrace(_module_name, _method_name, "<* return(10) XAException.XA_RBCOMMFAIL");
        }
	throw new ResourceException("Failed to get TDomain Session", "XAException.XA_RBCOMMFAIL");
      }

      try {
        aRply = agents[lcv].tpprepare(_rplyObj, _xid, _local_tran_timeout);
        roids[lcv] = new ReqXidOid(aRply, agents[lcv]);
      } catch(TPException tpe) {
        rollbackAfterFailedPrepare();
        _tos.deleteOutboundRdomsAssociatedWithXid(_xid);
        if (isTraceEnabled) {
	  TuxedoLogger.logTrace(_module_name, _method_name, "<* return(20) XAException.XA_RBCOMMFAIL");
        }
        throw new ResourceException("Failed to send PREPARE", "XAException.XA_RBCOMMFAIL");
      }
      lcv++;
    }

    boolean do_rollback = false;
    boolean timeout = false;
    int opcode = -1;
    TdomTcb tdom = null;
    tfmh tmmsg = null;

    for(lcv=0; lcv < howManyInvolved; lcv++) {
      // Blocks for this participant's own reply, matched by the ReqXidOid from the send pass.
      tmmsg = _rplyObj.get_specific_reply(roids[lcv], true);
      tdom = (TdomTcb)tmmsg.tdom.body;
      opcode = tdom.get_opcode();
      switch(opcode) {
        case dsession.OP_READY: // XATMI_READY
	  if (isTraceEnabled)
	    TuxedoLogger.logDebug(_module_name, _method_name, "opcode = XATMI_READY");
	  break;
	case dsession.OP_ROLLEDBACK: // XATMI_ROLLBACK
	  if (isTraceEnabled)
	    TuxedoLogger.logDebug(_module_name, _method_name, "opcode = XATMI_ROLLBACK");
	  // Set guard clause...rollback everything after the response pass.
          if (tdom.get_diagnostic() == TPException.TPETIME)
	    timeout = true;
	  do_rollback = true;
	  break;
	case dsession.OP_RDONLY: // XATMI_RDONLY
	  if (isTraceEnabled)
	    TuxedoLogger.logDebug(_module_name, _method_name, "opcode = XATMI_RDONLY");
	  // A read-only participant leaves the xid's list here, so the commit phase sends it nothing.
	  _tos.removeOutboundRdomFromXid(thoseInvolved[lcv], _xid);
	  break;
	default:
	  // set pending error...unknown opcode
	  // Rollback everything before exception dispatched.
	  rollbackAfterFailedPrepare();
	  _tos.deleteOutboundRdomsAssociatedWithXid(_xid);
	  if (isTraceEnabled)
	    TuxedoLogger.logTrace(_module_name, _method_name, "<* return(50) XAException.XA_RBPROTO");
	  // Thrown immediately, so the replies of later participants are left unread.
	  throw new ResourceException("Unsupported opcode: " + opcode, "XAException.XA_RBPROTO");
      }
    }
    // Rollback waits until every reply has been read, and a timeout diagnostic from any
    // participant decides the code: replies READY, ROLLEDBACK with TPETIME, ROLLEDBACK give
    // XA_RBTIMEOUT.
    if (do_rollback) {
      // Set up the pending error state for PREPARE failure, and rollback everything.
      rollbackAfterFailedPrepare();

      _tos.deleteOutboundRdomsAssociatedWithXid(_xid);

      // Now, report the appropriate error.
      if (timeout) {
	  if (isTraceEnabled)
	    TuxedoLogger.logTrace(_module_name, _method_name, "<* return(30) XAException.XA_RBTIMEOUT");
	throw new ResourceException("Tuxedo transaction timeout", "XAException.XA_RBTIMEOUT");
      }
      else {
	if (isTraceEnabled)
	  TuxedoLogger.logTrace(_module_name, _method_name, "<* return(40) XAException.XA_RBROLLBACK");
	throw new ResourceException("Tuxedo transaction rolled back", "XAException.XA_RBROLLBACK");
      }
    }
    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "< return(60)");
    }
    return XAResource.XA_OK;
  }

  /**
   * setPrepareFailure comes first so that COMMIT becomes COMMIT_RB, and the DONE inside
   * rollbackInternal ends the state as a rollback rather than through COMMIT to COMPLETED. Every
   * exception from the rollback, including the TPEABORT that DONE throws from COMMIT_RB, is
   * swallowed, because the caller throws its own prepare error next.
   */
  private void rollbackAfterFailedPrepare() {
    setPrepareFailure();
    try {
      rollbackInternal();
    }
    catch(Exception e) {
      if (ntrace.isTraceEnabled(512))
        TuxedoLogger.logDebug(_module_name, "internalPrepare", "Exception, ignore it");
    }
  }

  /**
   * Second phase, also used for rollback when doCommit is false. It keeps re-reading the xid's
   * participant list and resending until the services object returns null for it; each reply that
   * ends a participant removes it from the list. Outcomes are gathered over all rounds and
   * reported after the loop: rollback first, then heuristic mix, then heuristic hazard.
   */
  private void internalCommit(boolean optimized, boolean doCommit)
     throws ResourceException {
    boolean isTraceEnabled = ntrace.isTraceEnabled(512);
    String _method_name = "internalCommit";
    boolean gotRollback = false;
    boolean gotHeuristicMix = false;
    boolean gotHeuristicHazard = false;

    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + this);
    }

    while(true) {
      // second phase of commit.
      TuxedoConnectorRAP[] thoseInvolved;
      if ((thoseInvolved = _tos.getOutboundRdomsAssociatedWithXid(_xid)) == null) {
	break;
      }

      int howManyInvolved = thoseInvolved.length;
      gwatmi[] agents = new gwatmi[howManyInvolved];
      ReqXidOid[] roids = new ReqXidOid[howManyInvolved];

      if (isTraceEnabled) {
        TuxedoLogger.logDebug(_module_name, _method_name, "howManyInvolved: " + howManyInvolved);
      }

      Txid aRply;

      int lcv = 0;
      while(lcv < howManyInvolved) {
        // A missing session stops the whole phase. The xid is flagged for commit retry and
        // XAER_RMERR is thrown, leaving the remaining participants in the list.
        if ((agents[lcv] = ConfigHelper.getRAPSession(thoseInvolved[lcv], false)) == null) {
	  _tos.setCommitRetry(_xid, true); // Set the commit retry throw the adapter, too.
          if (isTraceEnabled) {
	    TuxedoLogger.logTrace(_module_name, _method_name, "<* return(60) ResourceException");
          }
	  throw new ResourceException("Set Transaction retry","XAException.XAER_RMERR");
        }

	try {
          if (isTraceEnabled) {
	    TuxedoLogger.logDebug(_module_name, _method_name, "COMMIT for " + agents[lcv]);
          }
	  // In commit mode a null send result retries the same participant, since lcv is not advanced
	  // and its session is fetched again. In rollback mode the participant is marked as owing no
	  // reply.
	  if ((aRply = agents[lcv].tpcommit(_rplyObj, _xid, _local_tran_timeout, doCommit)) == null) {
            if (doCommit) {
              continue; // Retry this participant.
            }
            roids[lcv] = null;
          }
          else {
	    roids[lcv] = new ReqXidOid(aRply, agents[lcv]);
          }
        } catch(TPException te) {
	  // A send failure drops every participant for the xid before the exception leaves the method.
	  _tos.deleteOutboundRdomsAssociatedWithXid(_xid);
          if (isTraceEnabled) {
	    TuxedoLogger.logTrace(_module_name, _method_name, "<* return(50) ResourceException.XA_RMERR");
          }
	  throw new ResourceException("Tuxedo commit exception", "XAException.XAER_RMERR");
	}
	lcv++;
      }
      if (isTraceEnabled) {
        TuxedoLogger.logDebug(_module_name, _method_name, "looking for TX response");
      }

      tfmh tmmsg;
      TdomTcb tdom;
      int opcode = -1;
      for(lcv=0; lcv < howManyInvolved; lcv++) {
        // Only rollback mode can leave a slot empty; such participants are removed without waiting
        // for a reply.
        if (roids[lcv] == null) {
	  // No reply expected from this participant.

          if (doCommit == false) {
	    // Not in outerCommit(). Pull it out from the list.
	    _tos.removeOutboundRdomFromXid(thoseInvolved[lcv], _xid);
	  }
	  continue;
	}

	// Blocks for this participant's reply to the request just sent.
	tmmsg = _rplyObj.get_specific_reply(roids[lcv], true);
        tdom = (TdomTcb)tmmsg.tdom.body;

	opcode = tdom.get_opcode();
	switch(opcode) {
	  case dsession.OP_ROLLEDBACK: // XATMI_ROLLBACK
	    if (isTraceEnabled) {
	      if (opcode == dsession.OP_ROLLEDBACK) {
	        TuxedoLogger.logDebug(_module_name, _method_name, "opcode =  XATMI_ROLLBACK");
	      }
	    }
	    gotRollback = true;
	    _tos.removeOutboundRdomFromXid(thoseInvolved[lcv], _xid);
	    break;
	  case dsession.OP_DONE: // XATMI_DONE
	    if (isTraceEnabled) {
	      if (opcode == dsession.OP_DONE) {
	        TuxedoLogger.logDebug(_module_name, _method_name, "opcode =  XATMI_DONE");
	      }
	    }
	    // Bit 0x8 of the info word sets the heuristic-mix flag and bit 0x10 the hazard flag. Info
	    // 0x18 sets both, and mix is the one reported.
	    int info = tdom.get_info();
	    if ((info & 8) != 0) {
	      gotHeuristicMix = true;
	    }
	    if ((info & 0x10) != 0) {
	      gotHeuristicHazard = true;
	    }
	    _tos.removeOutboundRdomFromXid(thoseInvolved[lcv], _xid);
	    break;
	  case dsession.OP_RDONLY: // XATMI_RDONLY
	    if (isTraceEnabled) {
	      if (opcode == dsession.OP_RDONLY) {
	        TuxedoLogger.logDebug(_module_name, _method_name, "opcode =  XATMI_RDONLY");
	      }
	    }
	    _tos.removeOutboundRdomFromXid(thoseInvolved[lcv], _xid);
	    break;
	  default:
	    if (isTraceEnabled) {
	      TuxedoLogger.logDebug(_module_name, _method_name, "Unexpected opcode = " + opcode);
	    }
	    // In commit mode an unexpected reply leaves the participant listed, so the next round of
	    // the outer loop sends it COMMIT again; in rollback mode it is dropped.
	    if (doCommit == false) {
	      // Not in outerCommit(). Pull it out from the list.
	      _tos.removeOutboundRdomFromXid(thoseInvolved[lcv], _xid);
	    }
	}
      }
    }

    // The flags survive across rounds, so a rollback seen in any round wins over heuristics seen
    // in any other.
    if (gotRollback) {
      if (isTraceEnabled) {
	TuxedoLogger.logTrace(_module_name, _method_name, "<* return(10) ResourceException");
      }
      throw new ResourceException("Tuxedo transaction rolled back","XAException.XA_RBROLLBACK");
    }
    if (gotHeuristicMix) {
      if (isTraceEnabled) {
	TuxedoLogger.logTrace(_module_name, _method_name, "<* return(20) ResourceException");
      }
      throw new ResourceException("Tuxedo transaction became heuristic mix","XAException.XA_HEURMIX");
    }
    if (gotHeuristicHazard) {
      if (isTraceEnabled) {
	TuxedoLogger.logTrace(_module_name, _method_name, "<* return(30) ResourceException");
      }
      throw new ResourceException("Tuxedo transaction became heuristic hazard","XAException.XA_HEURHAZ");
    }

    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "< return(40)");
    }

    return;
  }

  /**
   * Takes the next begun auto transaction from the queue, or null if there is none.
   **/
  public static TuxedoAutoTransaction getAutoTransaction() {
    // poll removes the head, so each queued transaction is handed out at most once. commit and
    // rollback later find it gone, which they only trace.
    boolean isTraceEnabled = ntrace.isTraceEnabled(512);
    String _method_name = "getAutoTransaction";

    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "> ()");
    }

    TuxedoAutoTransaction tlt = null;
    if (_begun != null) {
      tlt = _begun.poll();
    }

    if (isTraceEnabled) {
      TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) " + tlt);
    }

    return tlt;
  }

  /**
   * Builds a label such as "(Begin/Commit)" from the current state and the given event, for the
   * fsm* exception messages.
   */
  private String stateAndEventString(int event) {
    StringBuilder sb; 

    switch(_state) {
      case TX_STATE_NEW:
        sb = new StringBuilder("(New/");
	break;
      case TX_STATE_BEGIN:
        sb = new StringBuilder("(Begin/");
	break;
      case TX_STATE_RBONLY:
        sb = new StringBuilder("(RBOnly/");
	break;
      case TX_STATE_RB:
        sb = new StringBuilder("(RB/");
	break;
      case TX_STATE_COMMIT:
        sb = new StringBuilder("(Commit/");
	break;
      case TX_STATE_COMMIT_RBONLY:
        sb = new StringBuilder("(Com_RBOnly/");
	break;
      case TX_STATE_COMMIT_RB:
        sb = new StringBuilder("(Com_RB/");
	break;
      case TX_STATE_COMPLETED:
        sb = new StringBuilder("(Completed/");
	break;
      default:
        sb = new StringBuilder("Unknown/");
    }

    switch(event) {
      case TX_EVENT_NEW:
        sb.append("New)");
	break;
      case TX_EVENT_BEGIN:
        sb.append("Begin)");
	break;
      case TX_EVENT_RBONLY:
        sb.append("RBOnly)");
	break;
      case TX_EVENT_COMMIT:
        sb.append("Commit)");
	break;
      case TX_EVENT_ROLLBACK:
        sb.append("Rollback)");
	break;
      case TX_EVENT_PREPARE_FAILURE:
        sb.append("Prepare_Failure)");
	break;
      case TX_EVENT_TIMEOUT:
        sb.append("Tx_Timeout)");
	break;
      case TX_EVENT_DONE:
        sb.append("Done)");
	break;
      default:
        sb.append("Unknown)");
    }

    return sb.toString();
  }

  /**
   * Single gate for every state change, synchronized on the instance so that concurrent commit,
   * rollback and timeOut calls see one state at a time. Events outside 0..TX_EVENT_MAX return
   * false with no change. true tells the caller to do the event's work, false that nothing more is
   * needed, and an exception that the event is not allowed in this state.
   */
  synchronized boolean finiteStateMachine(int event)
      throws ResourceException {
    boolean rc = false;

    if ((event < TX_EVENT_NEW) || (event > TX_EVENT_MAX)) {
      return rc;
    }

    switch(_state) {
      case TX_STATE_UNKNOWN:
	rc = fsmUnknown(event);
        break;
      case TX_STATE_NEW:
	rc = fsmNew(event);
        break;
      case TX_STATE_BEGIN:
	rc = fsmBegin(event);
        break;
      case TX_STATE_RBONLY:
	rc = fsmRBOnly(event);
        break;
      case TX_STATE_RB:
	rc = fsmRB(event);
        break;
      case TX_STATE_COMMIT:
	rc = fsmCommit(event);
        break;
      case TX_STATE_COMMIT_RBONLY:
	rc = fsmCommitRBOnly(event);
        break;
      case TX_STATE_COMMIT_RB:
	rc = fsmCommitRB(event);
        break;
      case TX_STATE_COMPLETED:
	rc = fsmCompleted(event);
        break;
      default:
        break;
    }

    return rc;
  }

  /**
   * Before construction finishes, only NEW is legal; anything else throws TPETRAN.
   */
  private boolean fsmUnknown(int event)
      throws ResourceException {
    boolean rc = false;

    switch(event) {
      case TX_EVENT_NEW:
	_state = TX_STATE_NEW;
	rc = true;
	break;
      default:
        throw new ResourceException("Invalid transaction event. " + stateAndEventString(event), "TPETRAN");
    }

    return rc;
  }

  /**
   * BEGIN is the only event that proceeds. A repeated NEW and RBONLY are ignored, COMMIT and
   * ROLLBACK throw, and PREPARE_FAILURE, TIMEOUT and DONE fall to default and return false.
   */
  private boolean fsmNew(int event)
      throws ResourceException {
    boolean rc = false;

    switch(event) {
      case TX_EVENT_NEW:
	// Function already performed. Nothing to do.
	break;
      case TX_EVENT_BEGIN:
	_state = TX_STATE_BEGIN;
	rc = true;
	break;
      case TX_EVENT_RBONLY:
        // Ignore request.
        break;
      case TX_EVENT_COMMIT:
      case TX_EVENT_ROLLBACK:
        throw new ResourceException("Transaction not yet begin." + stateAndEventString(event), "TPETRAN");
      default:
    }

    return rc;
  }

  /**
   * RBONLY, COMMIT, ROLLBACK and TIMEOUT all move on and return true, with ROLLBACK and TIMEOUT
   * both leading to RB. Nothing throws here: NEW, BEGIN, PREPARE_FAILURE and DONE return false.
   */
  private boolean fsmBegin(int event)
      throws ResourceException {
    boolean rc = false;

    switch(event) {
      case TX_EVENT_NEW:
        break;
      case TX_EVENT_BEGIN:
        // Function already performed. Nothing to do.
        break;
      case TX_EVENT_RBONLY:
        _state = TX_STATE_RBONLY;
	rc = true;
	break;
      case TX_EVENT_COMMIT:
        _state = TX_STATE_COMMIT;
	rc = true;
	break;
      case TX_EVENT_ROLLBACK:
      case TX_EVENT_TIMEOUT:
        _state = TX_STATE_RB;
	rc = true;
      default:
    }

    return rc;
  }

  /**
   * After setRollbackOnly, COMMIT returns false, so commit() rolls back, and moves to
   * COMMIT_RBONLY. The rollback is reported when DONE arrives.
   */
  private boolean fsmRBOnly(int event)
      throws ResourceException {
    boolean rc = false;

    switch(event) {
      case TX_EVENT_NEW:
      case TX_EVENT_BEGIN:
        throw new ResourceException("Transaction already started." + stateAndEventString(event), "TPETRAN");
      case TX_EVENT_RBONLY:
	// Function already performed. Nothing to do.
        break;
      // The state changes but rc stays false, which sends commit() down its rollback path.
      case TX_EVENT_COMMIT:
        _state = TX_STATE_COMMIT_RBONLY;
	break;
      case TX_EVENT_ROLLBACK:
      case TX_EVENT_TIMEOUT:
        _state = TX_STATE_RB;
	rc = true;
      default:
    }

    return rc;
  }

  /**
   * While a rollback runs, repeated ROLLBACK or TIMEOUT events return false so the caller does
   * nothing, and COMMIT and restarts throw. Only DONE moves on, to COMPLETED.
   */
  private boolean fsmRB(int event)
      throws ResourceException {
    boolean rc = false;

    switch(event) {
      case TX_EVENT_NEW:
      case TX_EVENT_BEGIN:
        throw new ResourceException("Transaction already started." + stateAndEventString(event), "TPETRAN");
      case TX_EVENT_RBONLY:
        // Nothing to do.
        break;
      case TX_EVENT_COMMIT:
        throw new ResourceException("Transaction rollback in progress." + stateAndEventString(event), "TPETRAN");
      case TX_EVENT_ROLLBACK:
        // Function already performed. Nothing to do.
      case TX_EVENT_TIMEOUT:
        // Function already performed. 
        break;
      case TX_EVENT_DONE:
        _state = TX_STATE_COMPLETED;
	rc = true;
      default:
    }

    return rc;
  }

  /**
   * PREPARE_FAILURE diverts to COMMIT_RB and DONE completes normally. A second COMMIT or a
   * ROLLBACK throws, so nothing can interrupt the protocol.
   */
  private boolean fsmCommit(int event)
      throws ResourceException {
    boolean rc = false;

    switch(event) {
      case TX_EVENT_NEW:
      case TX_EVENT_BEGIN:
        throw new ResourceException("Transaction already started." + stateAndEventString(event), "TPETRAN");
      case TX_EVENT_RBONLY:
        // Nothing to do.
        break;
      case TX_EVENT_COMMIT:
        throw new ResourceException("Commitment protocol already started." + stateAndEventString(event), "TPETRAN");
      case TX_EVENT_ROLLBACK:
        throw new ResourceException("Transaction in two phase commit already." + stateAndEventString(event), "TPETRAN");
      case TX_EVENT_PREPARE_FAILURE:
        _state = TX_STATE_COMMIT_RB;
        rc = true;
	break;
      case TX_EVENT_DONE:
        _state = TX_STATE_COMPLETED;
        rc = true;
	break;
      // Only TIMEOUT reaches here. It returns false with the state left at COMMIT, so a timeout
      // does not roll back a commit in progress.
      default:
        rc = false;
    }

    return rc;
  }

  /**
   * Final step of commit after setRollbackOnly: DONE sets COMPLETED and still throws TPEABORT, so
   * commit() ends with that exception. TIMEOUT and PREPARE_FAILURE are ignored, and the other
   * events throw TPETRAN.
   */
  private boolean fsmCommitRBOnly(int event)
      throws ResourceException {
    boolean rc = false;

    switch(event) {
      case TX_EVENT_NEW:
      case TX_EVENT_BEGIN:
        throw new ResourceException("Transaction rollback in progress." + stateAndEventString(event), "TPETRAN");
      case TX_EVENT_RBONLY:
        // Nothing to do.
        break;
      case TX_EVENT_COMMIT:
        throw new ResourceException("Transaction in rollback in progress state." + stateAndEventString(event), "TPETRAN");
      case TX_EVENT_ROLLBACK:
        throw new ResourceException("Transaction rollback already started." + stateAndEventString(event), "TPETRAN");
      case TX_EVENT_DONE:
        _state = TX_STATE_COMPLETED;
	throw new ResourceException("Transaction rolled back." + stateAndEventString(event), "TPEABORT");
      default:
    }

    return rc;
  }

  /**
   * Same transitions as fsmCommitRBOnly, entered after a failed prepare; DONE also ends here with
   * TPEABORT.
   */
  private boolean fsmCommitRB(int event)
      throws ResourceException {
    boolean rc = false;

    switch(event) {
      case TX_EVENT_NEW:
      case TX_EVENT_BEGIN:
        throw new ResourceException("Transaction rollback in progress." + stateAndEventString(event), "TPETRAN");
      case TX_EVENT_RBONLY:
        // Nothing to do.
        break;
      case TX_EVENT_COMMIT:
        throw new ResourceException("Transaction in rollback in progress state." + stateAndEventString(event), "TPETRAN");
      case TX_EVENT_ROLLBACK:
        throw new ResourceException("Transaction rollback already started." + stateAndEventString(event), "TPETRAN");
      case TX_EVENT_DONE:
        _state = TX_STATE_COMPLETED;
	throw new ResourceException("Transaction rolled back." + stateAndEventString(event), "TPEABORT");
      default:
    }

    return rc;
  }

  /**
   * NEW returns the instance to NEW, the only way out of COMPLETED. begin, commit and rollback
   * throw TPEPROTO. Late RBONLY, TIMEOUT, PREPARE_FAILURE or DONE events are ignored, which lets
   * commit's error path send DONE after a failed prepare has already completed the state.
   */
  private boolean fsmCompleted(int event)
      throws ResourceException {
    boolean rc = false;

    switch(event) {
      case TX_EVENT_NEW:
	_state = TX_STATE_NEW;
	rc = true;
	break;
      case TX_EVENT_BEGIN:
      case TX_EVENT_COMMIT:
      case TX_EVENT_ROLLBACK:
        throw new ResourceException("Transaction already completed." + stateAndEventString(event), "TPEPROTO");
      default:
    }

    return rc;
  }


  /**
   * Logs the exception's message and error code together under message id TJA_0219.
   */
  private void logWarning0219(String name, ResourceException re) {
    Object[] objs = new Object[2];
    objs[0] = re.getMessage();
    objs[1] = re.getErrorCode();
    TuxedoLogger.logWarning(_module_name, name, "TJA_0219", objs);
  }

}
