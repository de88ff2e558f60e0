/*
 * Runs a JCA local transaction across Tuxedo remote domains. begin creates a gtrid and XID, queues
 * the transaction in a shared list and registers it with the timer; commit or rollback then sends
 * prepare and commit or rollback requests to every outbound domain recorded for that XID. Each
 * public call first posts an event to a synchronized state machine. Its boolean answer decides
 * whether the work runs, is skipped or becomes a rollback, and its exceptions reject calls made
 * out of order. Failed replies become ResourceExceptions carrying XA error codes.
 */
package com.oracle.tuxedo.adapter.cci;

import com.bea.core.jatmi.common.Utilities;
import com.bea.core.jatmi.common.ntrace;
import com.bea.core.jatmi.config.TuxedoConnectorRAP;
import com.bea.core.jatmi.internal.ConfigHelper;
import com.bea.core.jatmi.internal.TuxedoXid;
import com.oracle.tuxedo.adapter.TimerEventManager;
import com.oracle.tuxedo.adapter.TuxedoAdapterSupervisor;
import com.oracle.tuxedo.adapter.spi.TuxedoManagedConnection;
import com.oracle.tuxedo.adapter.tdom.TxCallEntry;
import com.oracle.tuxedo.adapter.tdom.rdsession;
import com.oracle.tuxedo.adapter.tja.TJATransactionService;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.resource.ResourceException;
import javax.resource.cci.LocalTransaction;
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

/**
 * Local Transaction implementation to conform to JCA contracts. All
 * Tuxedo transactions have associated XIDs. This class creates that XID
 * with a branch qualifier of "TuxedoJcaAdapter".
 */
public class TuxedoJCALocalTransaction implements LocalTransaction {
    /**
     * Events fed to finiteStateMachine, which returns false without any state change for a value
     * outside NEW..DONE (0..7); TX_EVENT_MAX equals the highest accepted event.
     */
    public static final int TX_EVENT_NEW = 0;
    public static final int TX_EVENT_BEGIN = 1;
    public static final int TX_EVENT_RBONLY = 2;
    public static final int TX_EVENT_COMMIT = 3;
    public static final int TX_EVENT_ROLLBACK = 4;
    public static final int TX_EVENT_PREPARE_FAILURE = 5;
    public static final int TX_EVENT_TIMEOUT = 6;
    public static final int TX_EVENT_DONE = 7;
    public static final int TX_EVENT_MAX = 7;

    /**
     * States of the machine; UNKNOWN is held only until the constructor posts NEW, and COMPLETED
     * goes back to NEW only on another NEW event.
     */
    public static final int TX_STATE_UNKNOWN = -1;
    public static final int TX_STATE_NEW = 0;
    public static final int TX_STATE_BEGIN = 1;
    public static final int TX_STATE_RBONLY = 2;
    public static final int TX_STATE_RB = 3;
    public static final int TX_STATE_COMMIT = 4;
    /**
     * COMMIT_RBONLY and COMMIT_RB mean commit was asked for but the transaction is being rolled
     * back; posting DONE from either throws TPEABORT.
     */
    public static final int TX_STATE_COMMIT_RBONLY = 5;
    public static final int TX_STATE_COMMIT_RB = 6;
    public static final int TX_STATE_COMPLETED = 7;

    /**
     * Connection told of the start through beginJCALocalTx and of the end through
     * jcaLocalTxCompleted, on success and on failure alike.
     */
    private TuxedoJCAConnection _owner;
    private TuxedoManagedConnection _mc;
    /**
     * Changed only inside the fsm* methods, which run under the synchronized finiteStateMachine;
     * the trace lines elsewhere read it without the lock.
     */
    private int _state = TX_STATE_UNKNOWN;
    /**
     * _gtrid, _txid and _xid are all built from the same gtrid in begin and stay null until begin
     * gets that far; _xid keys the domain lists in _tos and the timed-out call list.
     */
    private Txid _txid;
    private TuxedoXid _xid;
    private byte[] _gtrid;
    /**
     * Gateway services that hold the list of outbound remote domains joined to the XID; prepare
     * and commit read it and remove domains from it as replies arrive.
     */
    private OatmialServices _tos;
    /**
     * One reply object used for every tpprepare and tpcommit; each reply is fetched by the
     * ReqXidOid its send produced, so several outstanding requests can share it.
     */
    private TuxXidRply _rplyObj;
    /**
     * Set by timeOut and cleared by the next rollback, which then posts TX_EVENT_TIMEOUT instead
     * of TX_EVENT_ROLLBACK.
     */
    private boolean _timedOut = false;
    /**
     * True while registered with TimerEventManager; commit and rollback unregister only when it is
     * set, and timeOut acts only when it is set, clearing it in each case.
     */
    private boolean _registered = false;

    /**
     * Static queue shared by every instance: begin appends, commit and rollback remove, and
     * getJCALocalTran polls the oldest entry; the concurrent queue lets these run on different
     * threads.
     */
    private static ConcurrentLinkedQueue<TuxedoJCALocalTransaction> _begun = new ConcurrentLinkedQueue<TuxedoJCALocalTransaction>();

    private static final String _module_name = "TuxedoJCALocalTransaction";

    /**
     * Sent with every prepare and commit request and added to the start tick to get the deadline;
     * begin replaces this default.
     */
    private int _local_tran_timeout = TuxedoAdapterSupervisor.GTRID_DEFAULT_TIMEOUT;
    /**
     * Ticks from TimerEventManager.getClockTick; both stay -1 until begin, so getTxEndTime returns
     * -1 for a transaction not yet begun.
     */
    private long _local_tran_start = -1;
    private long _local_tran_end = -1;

    /**
     * Constructor takes initialized JCAConnection object.
     */
    public TuxedoJCALocalTransaction(TuxedoJCAConnection owner, TuxedoManagedConnection mc) {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "TuxedoJCALocalTransaction";
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module_name, _method_name, "> (" + owner + ")");
        }
        _owner = owner;
        _mc = mc;
        // Looked up once here; every domain list read and change for this transaction goes through
        // this reference.
        _tos = ConfigHelper.getTuxedoServices();
        _rplyObj = new TuxXidRply();
        try {
            // A new object is in UNKNOWN, where NEW is the one accepted event, so this moves it to
            // NEW; the catch only logs.
            finiteStateMachine(TX_EVENT_NEW);

        } catch (ResourceException re) {
            logWarning0093(_method_name, re);
        }
        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name, _method_name, "< return(10)");
    }

    /**
     * Mark the local transaction so that it can only be rolled back.
     */
    public void setRollbackOnly() {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "setRollbackOnly";
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module_name, _method_name, "> () " + this);
            TuxedoLogger.logDebug(_module_name, _method_name, "_state = " + _state);
        }
        try {
            // From BEGIN this moves to RBONLY, so a later commit rolls back instead; in NEW,
            // RBONLY, RB, the commit states and COMPLETED the event answers false and changes
            // nothing, and from UNKNOWN the thrown exception is only logged.
            finiteStateMachine(TX_EVENT_RBONLY);

        } catch (ResourceException re) {
            logWarning0093(_method_name, re);
        }
        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name, _method_name, "< return(10)");
    }

    /**
     * The deadline tick set in begin as start plus timeout, or -1 before begin.
     */
    public long getTxEndTime() {
        return _local_tran_end;
    }

    /**
     * Handle a timeout expiration
     */
    public void timeOut() {
        // set the timed out flag
        _timedOut = true;

        // only call rollback if the registration is active,
        // otherwise it has already been rolled back
        if (_registered) {
            // remove this xid from the list of outstanding transactional calls
            ArrayList<TxCallEntry> l = TJATransactionService.removeTxCallList(_xid);

            // notify the receiving sessions of this timeout
            rdsession rcv;
            SessionAcallDescriptor cd;
            ReplyQueue rp;
            gwatmi atmi;
            // _timedOut was set above even when the registration is inactive, so any later
            // rollback posts TIMEOUT. The call list is taken off the transaction service before
            // notification, and an entry is passed to transactionalCallTimeout only when its
            // receiving session, call descriptor, reply queue and gwatmi are all present; entries
            // missing any of these are skipped.
            if (l != null && l.isEmpty() == false) {
                for (int i = 0; i < l.size(); i++) {
                    TxCallEntry tce = l.get(i);
                    if (tce != null) {
                        rcv = tce.getReceivingSession();
                        if (rcv != null) {
                            cd = tce.getCallDescriptor();
                            if (cd != null) {
                                rp = tce.getReplyObject();
                                if (rp != null) {
                                    atmi = tce.getGwatmi();
                                    if (atmi != null) {
                                        rcv.transactionalCallTimeout(atmi, rp, cd);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Logs message TJA_0146 with the XID as its one argument.
            Object[] objs = new Object[1];
            objs[0] = _xid;
            TuxedoLogger.logWarning(_module_name, "timeOut", "TJA_0146", objs);

            // set registered to false and roll this one back
            // to prevent it from getting rolled back more than once
            _registered = false;
            try {
                // Because _registered is already false, rollback skips unregisterAMLocalTran;
                // _timedOut makes it post TIMEOUT, which from BEGIN or RBONLY moves to RB, and
                // from NEW, RB, the COMMIT_* states or COMPLETED answers false so nothing is sent.
                rollback();
            } catch (ResourceException re) {
                // ignored, the timeout has already been logged
            }
        }
    }

    /**
     * Posts PREPARE_FAILURE; only COMMIT changes state, moving to COMMIT_RB so that the DONE
     * posted later throws TPEABORT. Called from rollbackAfterFailedPrepare during commit's prepare
     * phase; in other states the event answers false, or from UNKNOWN throws and is only logged.
     */
    public void setPrepareFailure() {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "setPrepareFailure";
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module_name, _method_name, "> () " + this);
            TuxedoLogger.logDebug(_module_name, _method_name, "_state = " + _state);
        }
        try {
            finiteStateMachine(TX_EVENT_PREPARE_FAILURE);

        } catch (ResourceException re) {
            logWarning0093(_method_name, re);
        }
        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name, _method_name, "< return(10)");
    }

    /**
     * Begin a local transaction.
     * 
     * @param timeout The xa transaction timeout value for this transaction.
     * @exception ResourceException Thrown when the transaction cannot be started.
     */
    public void begin(int timeout) throws ResourceException {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "begin";
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module_name, _method_name, "> (" + timeout + ")" + this);
            TuxedoLogger.logDebug(_module_name, _method_name, "_state = " + _state);
        }
        // Zero or negative values are rejected before the state machine is touched, so the state
        // stays as it was.
        if (timeout <= 0) {
            if (traceEnabled) {
                TuxedoLogger.logTrace(_module_name, _method_name,
                        "<* return(5) invalid input, ResourceException");
            }
            throw new ResourceException("Invalid timeout value: " + timeout, "TPException.TPEINVAL");
        }

        // finiteStateMachine throws ResourceException if
        // it is not legal to begin now

        try {
            // From NEW this moves to BEGIN and answers true. From BEGIN it answers false and the
            // call returns, keeping the existing XID and timer. From RBONLY, RB, the commit states
            // or UNKNOWN it throws TPETRAN, and from COMPLETED TPEPROTO; the exception is logged
            // and rethrown.
            if (!finiteStateMachine(TX_EVENT_BEGIN)) {
                // Transaction already begun so nothing more needs to be done
                if (traceEnabled)
                    TuxedoLogger.logTrace(_module_name, _method_name, "< return(10)");

                return;
            }
        } catch (ResourceException re) {
            logWarning0093(_method_name, re);
            if (traceEnabled) {
                TuxedoLogger.logTrace(_module_name, _method_name,
                        "<* return(20) ResourceException");
            }
            throw re;
        }

        try {
            // The requested timeout is written as an int at byte offset 28 of the new gtrid before
            // the Txid and XID are built, so both carry it; the no-argument begin reads that
            // offset back. For example, begin(30) stores 30 there and puts the deadline 30 ticks
            // after the start tick.
            _gtrid = TuxedoAdapterSupervisor.getNewGtrid();
            Utilities.baWriteInt(timeout, _gtrid, 28);
            _txid = new Txid(_gtrid);
            // only the transaction id should be unique so the adapter prefix is fine
            _xid = new TuxedoXid(_gtrid, "TuxedoJcaAdapter".getBytes());
            _local_tran_timeout = timeout;
            if (traceEnabled) {
                TuxedoLogger.logDebug(_module_name, _method_name, "XID:" + _xid);
            }
        } catch (TPException tpe) {
            if (traceEnabled) {
                TuxedoLogger.logTrace(_module_name, _method_name,
                        "<* return(30) ResourceException");
            }
            throw new ResourceException(tpe);
        }

        // notify the connection that a local transaction has begun
        _owner.beginJCALocalTx();

        // add it to the list of begun transactions
        _begun.add(this);

        // start the timeout timer
        _local_tran_start = TimerEventManager.getClockTick();
        // For example, a start tick of 1000 and a timeout of 30 give a deadline of 1030, which
        // getTxEndTime and getRealTransactionTimeout read.
        _local_tran_end = _local_tran_start + _local_tran_timeout;

        // register this transaction with the timer manager
        _registered = true;
        // _registered is set before registration, so a timeOut call arriving right after
        // registration already treats the registration as active and rolls back.
        TimerEventManager.registerAMLocalTran(this);

        postEvent(TX_EVENT_RBONLY);

        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name, _method_name, "< return(40)");
    }

    /**
     * Begin a local transaction.
     * 
     * @exception ResourceException Thrown when the transaction cannot be started.
     */
    public void begin() throws ResourceException {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "begin";
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + this);
            TuxedoLogger.logDebug(_module_name, _method_name, "_state = " + _state);
        }
        // finiteStateMachine throws ResourceException if
        // it is not legal to begin now

        try {
            // Same state check as begin(int): NEW moves to BEGIN, BEGIN returns early, and any
            // later state throws.
            if (!finiteStateMachine(TX_EVENT_BEGIN)) {
                // Transaction already begun so nothing more needs to be done
                if (traceEnabled)
                    TuxedoLogger.logTrace(_module_name, _method_name, "< return(10)");

                return;
            }
        } catch (ResourceException re) {
            logWarning0093(_method_name, re);
            if (traceEnabled) {
                TuxedoLogger.logTrace(_module_name, _method_name,
                        "<* return(20) ResourceException");
            }
            throw re;
        }

        try {
            _gtrid = TuxedoAdapterSupervisor.getNewGtrid();
            _txid = new Txid(_gtrid);
            // only the transaction id should be unique so the adapter prefix is fine
            _xid = new TuxedoXid(_gtrid, "TuxedoJcaAdapter".getBytes());
            // Unlike begin(int), no timeout is supplied; it is read from offset 28 of the gtrid
            // just issued by the supervisor, so it is whatever value getNewGtrid placed there.
            _local_tran_timeout = Utilities.baReadInt(_gtrid, 28);
            if (traceEnabled) {
                TuxedoLogger.logDebug(_module_name, _method_name, "XID:" + _xid);
            }
        } catch (TPException tpe) {
            if (traceEnabled) {
                TuxedoLogger.logTrace(_module_name, _method_name,
                        "<* return(30) ResourceException");
            }
            throw new ResourceException(tpe);
        }

        // notify the connection that a local transaction has begun
        _owner.beginJCALocalTx();

        // add it to the list of begun transactions
        _begun.add(this);

        // start the timeout timer
        _local_tran_start = TimerEventManager.getClockTick();
        // The deadline uses the timeout read from the gtrid, so both begin variants produce the
        // same start, end and registration steps.
        _local_tran_end = _local_tran_start + _local_tran_timeout;

        // register this transaction with the timer manager
        _registered = true;
        TimerEventManager.registerAMLocalTran(this);

        postEvent(TX_EVENT_RBONLY);

        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name, _method_name, "< return(40)");
    }

    /**
     * Commit a local transaction.
     * 
     * @exception ResourceException Thrown when the transaction cannot be committed.
     */
    public void commit() throws ResourceException {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "commit";

        // True when the machine allows a real commit; false when the transaction is rollback-only,
        // in which case the domains are rolled back instead.
        boolean doCommit = false;
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + this);
            TuxedoLogger.logDebug(_module_name, _method_name, "_state = " + _state);
        }
        // If the fsm will not allow a commit right now
        // an exception will be thrown

        try {
            // From BEGIN this moves to COMMIT and answers true; from RBONLY it moves to
            // COMMIT_RBONLY and answers false. NEW, RB, COMMIT, the COMMIT_* states, COMPLETED and
            // UNKNOWN throw, so a second commit, or a commit after rollback, fails here before any
            // message is sent.
            doCommit = finiteStateMachine(TX_EVENT_COMMIT);

            // if it worked, get rid of the timeout timer
            if (_registered) {
                _registered = false;
                TimerEventManager.unregisterAMLocalTran(this);
            }
        } catch (ResourceException re) {
            logWarning0093(_method_name, re);
            if (traceEnabled) {
                TuxedoLogger.logTrace(_module_name, _method_name,
                        "<* return(10) ResourceException");
            }
            throw re;
        }

        try {
            if (doCommit) {

                // Commit the local
                // transaction.
                outerCommit();
                // outerCommit returns normally only when the domains committed or none were
                // recorded; on a failed prepare it throws after the domains have been rolled back
                // through rollbackAfterFailedPrepare.
                postEvent(TX_EVENT_COMMIT);

            } else {
                // handled as a rollback
                internalCommit(false, false);
                // internalCommit with doCommit false sends rollback to every recorded domain; the
                // DONE posted afterwards from COMMIT_RBONLY throws TPEABORT, so the caller learns
                // that nothing was committed.
                postEvent(TX_EVENT_ROLLBACK);
            }

            // Remove this transaction from the list
            // of begun transactions.
            if (!_begun.remove(this)) {
                // remove returns false when getJCALocalTran has already polled this transaction,
                // or when a failed prepare's rollback has already removed it; the case is only
                // traced.
                if (traceEnabled)
                    TuxedoLogger.logDebug(_module_name, _method_name, this
                            + " never associate with connection.");
            }

        } catch (ResourceException re) {
            // Remove this transaction from the list
            // of begun transactions even if the commit failed.
            if (!_begun.remove(this)) {
                if (traceEnabled)
                    TuxedoLogger.logDebug(_module_name, _method_name, this
                            + " never associate with connection.");
            }

            // On failure the owner is still notified and DONE is posted before rethrowing. After a
            // failed prepare the state is already COMPLETED and DONE answers false; if DONE itself
            // throws, as TPEABORT from a COMMIT_* state does, that exception propagates in place
            // of re.
            logWarning0093(_method_name, re);
            if (traceEnabled) {
                TuxedoLogger.logTrace(_module_name, _method_name,
                        "<* return(20) ResourceException");
            }
            // notify the conn the completed transactions on the connection
            _owner.jcaLocalTxCompleted();
            // Need to reset the state to TX_EVENT_DONE
            finiteStateMachine(TX_EVENT_DONE);
            throw re;
        }

        // notify the conn the completed transactions on the connection
        _owner.jcaLocalTxCompleted();

        // After a real commit DONE moves COMMIT to COMPLETED; after a rollback-only commit it
        // moves COMMIT_RBONLY to COMPLETED and throws TPEABORT, which is logged and rethrown.
        try {
            // mark the transaction completed
            finiteStateMachine(TX_EVENT_DONE);

        } catch (ResourceException re) {
            logWarning0093(_method_name, re);
            if (traceEnabled) {
                TuxedoLogger.logTrace(_module_name, _method_name, "<* return(30)");
            }
            throw re;
        }

        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name, _method_name, "< return(40)");
    }

    /**
     * Rollback a local transaction.
     * 
     * @exception ResourceException Thrown when the transaction cannot be rolledback.
     */
    public void rollback() throws ResourceException {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "rollback";
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + this);
            TuxedoLogger.logDebug(_module_name, _method_name, "_state = " + _state);
        }
        // finiteStateMachine throws ResourceException if
        // it is not legal to rollback now

        try {
            int event;
            // A pending timeout is used up here: the flag is cleared and the event becomes
            // TIMEOUT, which BEGIN and RBONLY handle exactly like ROLLBACK.
            if (_timedOut) {
                event = TX_EVENT_TIMEOUT;
                _timedOut = false;
            } else
                event = TX_EVENT_ROLLBACK;

            // With ROLLBACK, the states NEW, COMMIT, COMMIT_* and COMPLETED throw and RB answers
            // false. With TIMEOUT, the states NEW, RB, COMMIT_* and COMPLETED answer false, so a
            // late timeout-driven rollback sends nothing.
            if (!finiteStateMachine(event)) {
                // Transaction already rolled back
                if (traceEnabled)
                    TuxedoLogger.logTrace(_module_name, _method_name, "< return(10)");

                return;
            }

            // if it worked, get rid of the timeout timer registration
            if (_registered) {
                _registered = false;
                TimerEventManager.unregisterAMLocalTran(this);
            }

        } catch (ResourceException re) {
            logWarning0093(_method_name, re);
            if (traceEnabled) {
                TuxedoLogger.logTrace(_module_name, _method_name,
                        "<* return(20) ResourceException");
            }
            throw re;
        }

        // Rolls back the local transaction
        rollbackInternal();
        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name, _method_name, "< return(30)");
    }

    /**
     * Shared tail of rollback and of a failed prepare: it sends rollback to every domain recorded
     * for the XID, removes this transaction from the begun queue, notifies the owner and posts
     * DONE. From RB, DONE gives COMPLETED; from COMMIT_RB, reached through setPrepareFailure, DONE
     * gives COMPLETED and throws TPEABORT, which is logged and rethrown to
     * rollbackAfterFailedPrepare.
     */
    private void rollbackInternal() throws ResourceException {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "rollbackInternal";
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + this);
            TuxedoLogger.logDebug(_module_name, _method_name, "_state = " + _state);
        }

        try {
            // With doCommit false, internalCommit drops each domain after its rollback is sent or
            // answered and returns once the domain list lookup yields null.
            internalCommit(false, false);
            postEvent(TX_EVENT_ROLLBACK);
            // Remove this transaction from the list
            // of begun transactions.
            if (!_begun.remove(this)) {
                if (traceEnabled)
                    TuxedoLogger.logDebug(_module_name, _method_name, this
                            + " never associate with connection.");
            }
        } catch (ResourceException re) {
            // Remove this transaction from the list
            // of begun transactions.
            if (!_begun.remove(this)) {
                if (traceEnabled)
                    TuxedoLogger.logDebug(_module_name, _method_name, this
                            + " never associate with connection.");
            }
            // If sending the rollback failed, the owner is still notified and DONE is still posted
            // so the state leaves RB; a TPEABORT thrown by that DONE propagates in place of re.
            if (traceEnabled) {
                TuxedoLogger.logTrace(_module_name, _method_name,
                        "<* return(30) ResourceException");
            }
            // notify the conn the completed transactions on the connection
            _owner.jcaLocalTxCompleted();
            // Need to reset the state to TX_EVENT_DONE
            finiteStateMachine(TX_EVENT_DONE);
            throw re;
        }
        // notify the conn the completed transactions on the connection
        _owner.jcaLocalTxCompleted();
        try {
            // mark the transaction completed
            finiteStateMachine(TX_EVENT_DONE);

        } catch (ResourceException re) {
            logWarning0093(_method_name, re);
            if (traceEnabled) {
                TuxedoLogger.logTrace(_module_name, _method_name, "<* return(30)");
            }
            throw re;
        }
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module_name, _method_name, "< return(40)");
        }
    }

    /**
     * Gets the XID associated with this transaction
     * 
     * @return Xid
     */
    public Xid getXid() {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "getXid";
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + this);
            TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) " + _xid);
        }
        // Null until begin builds it; the same object keys the domain lists in _tos and the call
        // list removed in timeOut.
        return _xid;
    }

    public int getRealTransactionTimeout() {
        // Ticks left before the deadline, floored at 0. With an end of 1030 it returns 20 at tick
        // 1010 and 0 at tick 1040; before begin the end is -1, so any non-negative tick gives 0.
        long remaining = _local_tran_end - TimerEventManager.getClockTick();
        if (remaining <= 0) {
            return 0;
        } else {
            return (int) remaining;
        }
    }

    private void postEvent(int evt_id) {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "postEvent";
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module_name, _method_name, "> (" + evt_id + ")" + this);
        }

        switch (evt_id) {
        case TX_EVENT_RBONLY:
        case TX_EVENT_ROLLBACK:
        case TX_EVENT_COMMIT:
            break;

        default:
            if (traceEnabled) {
                TuxedoLogger.logTrace(_module_name, _method_name,
                        "< return(10) unsupported event");
            }
            return;
        }

        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name, _method_name, "< return(20) done");
    }

    /***************************************************************************/
    /** PRIVATE TUXEDO XATMI METHODS ***/
    /***************************************************************************/

    private void outerCommit() throws ResourceException {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "outerCommit";
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + this);
        }

        // By definition, there's an active transaction. perform the prepare
        // phase of a two phase commit on it. If there's anything to commit
        // (involved in the transaction?), send out the prepare requests,
        // collect the replies, and if all is well from the rdoms perspective,
        // commit.

        boolean onePhaseOptimization = false;
        int prepare_reply;

        // get the outbound destinations that need to get prepared for this xid
        TuxedoConnectorRAP[] thoseInvolved = _tos.getOutboundRdomsAssociatedWithXid(_xid);
        // A null or empty domain list means no remote domain joined the XID, so there is nothing
        // to prepare or commit and commit succeeds without sending anything.
        if (thoseInvolved == null) {
            if (traceEnabled) {
                TuxedoLogger.logTrace(_module_name, _method_name, "< return(10)");
            }
            return;
        } else if (thoseInvolved.length == 0) {
            if (traceEnabled) {
                TuxedoLogger.logTrace(_module_name, _method_name, "< return(10)");
            }
            return;
        }

        // check size for 1pc optimization
        if ((thoseInvolved != null) && (thoseInvolved.length == 1)) {
            // With exactly one domain whose session has feature bit 8 set, the prepare round is
            // skipped and that domain is committed in a single round; a missing session or a clear
            // bit keeps the two-phase path.
            gwatmi target = ConfigHelper.getRAPSession(thoseInvolved[0], false);
            if (target != null) {
                if ((target.getSessionFeatures() & 8) != 0) {
                    if (traceEnabled) {
                        TuxedoLogger.logDebug(_module_name, _method_name,
                                "1PC optimization enabled");
                    }
                    onePhaseOptimization = true;
                }
            }
        }

        if (!onePhaseOptimization) {
            // Send out the prepare messages. If we get a problem, any problem
            // it's a rollback.
            try {
                // internalPrepare returns normally only when every reply was READY or RDONLY; any
                // rollback reply, unknown opcode or send failure has already rolled the domains
                // back before its ResourceException arrives here.
                prepare_reply = internalPrepare(thoseInvolved);
            } catch (ResourceException re) {
                if (traceEnabled) {
                    TuxedoLogger.logTrace(_module_name, _method_name,
                            "<* return(20) ResourceException");
                }
                throw re;
            }

            if (prepare_reply == 3) {
                if (traceEnabled) {
                    TuxedoLogger
                            .logTrace(_module_name, _method_name, "< return(30) ");
                }
                return;
            }
        }

        // we've got prepare replies, so start the commit.
        if (traceEnabled) {
            TuxedoLogger.logDebug(_module_name, _method_name, "start COMMIT.");
        }
        try {
            // Prepare removed the RDONLY domains from the XID's list, so commit goes only to
            // domains that answered READY, or to the single domain under one-phase commit.
            internalCommit(onePhaseOptimization, true);
        } catch (ResourceException re) {
            if (traceEnabled) {
                TuxedoLogger.logTrace(_module_name, _method_name,
                        "<* return(40) ResourceException");
            }
            throw re;
        }

        if (traceEnabled) {
            TuxedoLogger.logTrace(_module_name, _method_name, "< return(50)");
        }
    }

    /**
     * Phase one of the commit. It returns 0 once every domain has voted; on any other outcome it
     * first rolls the domains back through rollbackAfterFailedPrepare and deletes the XID's
     * outbound domain list, then throws. The XA codes are XA_RBCOMMFAIL for a missing session or
     * failed send, XA_RBPROTO for an unknown reply opcode, XA_RBTIMEOUT when a rollback reply
     * carried TPETIME, and XA_RBROLLBACK for other rollback replies.
     */
    private int internalPrepare(TuxedoConnectorRAP[] thoseInvolved) throws ResourceException {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "internalPrepare";
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + this);
        }

        Txid aRply;
        tfmh tmmsg;
        int howManyInvolved = thoseInvolved.length;
        gwatmi[] agents = new gwatmi[howManyInvolved];
        // agents and roids share the indexes of thoseInvolved, so each reply is matched back to
        // the domain it came from when that domain is removed.
        ReqXidOid[] roids = new ReqXidOid[howManyInvolved];
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module_name, _method_name, "HowManyInvolved: " + howManyInvolved);
        }
        // All prepares are sent before any reply is read. Replies are then taken in the same
        // order, each matched by the ReqXidOid kept for its domain. A missing session or a failed
        // send rolls back the domains reached so far, then drops the xid's outbound domain list
        // and fails with XA_RBCOMMFAIL, without reading replies already requested.
        for (int lcv = 0; lcv < howManyInvolved; lcv++) {
            // The unreachable domain is removed from the list first, so the rollback that follows
            // is sent only to the domains still listed.
            agents[lcv] = ConfigHelper.getRAPSession(thoseInvolved[lcv], true);
            if (agents[lcv] == null) {
                // for now just assume that if we can't get a session
                // we won't be able to get any.
                _tos.removeOutboundRdomFromXid(thoseInvolved[lcv], _xid);
                rollbackAfterFailedPrepare();
                _tos.deleteOutboundRdomsAssociatedWithXid(_xid);
                if (traceEnabled) {
                    TuxedoLogger.logTrace(_module_name, _method_name,
                            "<* return(10) XAException.XA_RBCOMMFAIL");
                }
                throw new ResourceException("Failed to get TDomain Session",
                        "XAException.XA_RBCOMMFAIL");
            }

            try {
                // Each send returns a Txid that, paired with its session, identifies the reply to
                // wait for in the second loop.
                aRply = agents[lcv].tpprepare(_rplyObj, _xid, _local_tran_timeout);
                roids[lcv] = new ReqXidOid(aRply, agents[lcv]);

            } catch (TPException tpe) {
                rollbackAfterFailedPrepare();
                _tos.deleteOutboundRdomsAssociatedWithXid(_xid);
                if (traceEnabled) {
                    TuxedoLogger.logTrace(_module_name, _method_name,
                            "<* return(20) XAException.XA_RBCOMMFAIL");
                }
                throw new ResourceException("Failed to send PREPARE",
                        "XAException.XA_RBCOMMFAIL");
            }
        }

        boolean do_rollback = false;
        boolean timeout = false;
        for (int lcv = 0; lcv < howManyInvolved; lcv++) {
            // Replies are read in send order, each blocking for the one matching this domain's
            // request.
            tmmsg = _rplyObj.get_specific_reply(roids[lcv], true);
            TdomTcb tdom = (TdomTcb) tmmsg.tdom.body;
            int opcode = tdom.get_opcode();

            // READY keeps the domain for phase two; RDONLY drops it, since it has nothing to
            // commit; a ROLLBACK from any domain is only remembered here, so the remaining replies
            // are still read before the rollback runs.
            switch (opcode) {
            case 8:
                if (traceEnabled)
                    TuxedoLogger.logDebug(_module_name, _method_name,
                            "opcode = XATMI_READY");
                break;

            case 24:
                if (traceEnabled)
                    TuxedoLogger.logDebug(_module_name, _method_name,
                            "opcode = XATMI_RDONLY");
                _tos.removeOutboundRdomFromXid(thoseInvolved[lcv], _xid);
                break;

            case 12:
                if (traceEnabled)
                    TuxedoLogger.logDebug(_module_name, _method_name,
                            "opcode = XATMI_ROLLBACK");

                // diagnostic 13 marks a rollback caused by a timeout
                if (tdom.get_diagnostic() == TPException.TPETIME) {
                    timeout = true;
                }
                do_rollback = true;
                break;

            default:
                // An unknown opcode aborts at once, and replies from later domains are left
                // unread.
                rollbackAfterFailedPrepare();

                _tos.deleteOutboundRdomsAssociatedWithXid(_xid);

                if (traceEnabled) {
                    TuxedoLogger.logTrace(_module_name, _method_name,
                            "<* return(50) XAException.XA_RBPROTO");
                }
                throw new ResourceException("Unsupported opcode: " + opcode,
                        "XAException.XA_RBPROTO");
            }
        }

        // For example, if domain A answers READY and domain B answers ROLLBACK with diagnostic
        // TPETIME, the loop finishes, both domains are rolled back and XA_RBTIMEOUT is thrown;
        // without TPETIME the code would be XA_RBROLLBACK.
        if (do_rollback) {
            rollbackAfterFailedPrepare();
            _tos.deleteOutboundRdomsAssociatedWithXid(_xid);
            if (timeout) {
                if (traceEnabled) {
                    TuxedoLogger.logTrace(_module_name, _method_name,
                            "<* return(30) XAException.XA_RBTIMEOUT");
                }
                throw new ResourceException("Tuxedo transaction timeout",
                        "XAException.XA_RBTIMEOUT");
            } else {
                if (traceEnabled) {
                    TuxedoLogger.logTrace(_module_name, _method_name,
                            "<* return(40) XAException.XA_RBROLLBACK");
                }
                throw new ResourceException("Tuxedo transaction rolled back",
                        "XAException.XA_RBROLLBACK");
            }
        }

        if (traceEnabled) {
            TuxedoLogger.logTrace(_module_name, _method_name, "< return(60)");
        }
        return 0;
    }

    /**
     * Moves COMMIT to COMMIT_RB, then runs rollbackInternal, which leaves the state COMPLETED.
     * Every exception is swallowed here, including the TPEABORT from posting DONE in COMMIT_RB, so
     * internalPrepare can throw its own XA code.
     */
    private void rollbackAfterFailedPrepare() {
        setPrepareFailure();
        try {
            rollbackInternal();
        } catch (Exception e) {
            if (ntrace.isTraceEnabled(512))
                TuxedoLogger.logDebug(_module_name, "internalPrepare",
                        "Exception, ignore it");
        }
    }

    /**
     * This method controls the second phase of the prepare/commit, or alternately
     * can perform the COMMIT_RETURN phase of a global 1 phase commit.
     * 
     * @param optimized A flag that denotes the call to commit can be completed in
     * a single round because there is only a single
     * resource manager being used by this transaction.
     * @param doCommit true to commit, false to roll back.
     */
    private void internalCommit(boolean optimized, boolean doCommit) throws ResourceException {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "internalCommit";
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + this);
        }
        // Outcome flags gathered over every reply and every pass; they are checked only once the
        // domain list lookup returns null, with rollback taking precedence over heuristic mix and
        // mix over hazard. For example, one DONE with info bit 8 and one ROLLBACK give
        // XA_RBROLLBACK.
        boolean gotRollback = false;
        boolean gotHeuristicMix = false;
        boolean gotHeuristicHazard = false;

        // send out the commit calls...

        while (true) {
            // Each pass reads the XID's domain list again, sends to every domain still in it, then
            // removes those that gave a final reply. The loop exits only through a null list or an
            // exception, so on commit a domain that answers with an unexpected opcode is sent
            // commit again on the next pass.
            TuxedoConnectorRAP[] thoseInvolved = _tos
                    .getOutboundRdomsAssociatedWithXid(_xid);
            if (thoseInvolved == null) {
                if (gotRollback) {
                    if (traceEnabled) {
                        TuxedoLogger.logTrace(_module_name, _method_name,
                                "<* return(10) ResourceException");
                    }
                    throw new ResourceException("Tuxedo transaction rolled back",
                            "XAException.XA_RBROLLBACK");
                } else if (gotHeuristicMix) {
                    if (traceEnabled) {
                        TuxedoLogger.logTrace(_module_name, _method_name,
                                "<* return(20) ResourceException");
                    }
                    throw new ResourceException("Tuxedo transaction became heuristic mix",
                            "XAException.XA_HEURMIX");
                } else if (gotHeuristicHazard) {
                    if (traceEnabled) {
                        TuxedoLogger.logTrace(_module_name, _method_name,
                                "<* return(30) ResourceException");
                    }
                    throw new ResourceException("Tuxedo transaction became heuristic hazard",
                            "XAException.XA_HEURHAZ");
                }
                // else assume all commits went through
                if (traceEnabled) {
                    TuxedoLogger.logTrace(_module_name, _method_name, "< return(40)");
                }
                return;
            } else {
                int howManyInvolved = thoseInvolved.length;
                // roids and agents are rebuilt on each pass and indexed like this pass's
                // thoseInvolved.
                ReqXidOid[] roids = new ReqXidOid[howManyInvolved];
                gwatmi[] agents = new gwatmi[howManyInvolved];

                if (traceEnabled) {
                    TuxedoLogger.logDebug(_module_name, _method_name, "howManyInvolved: "
                            + howManyInvolved);
                }
                for (int lcv = 0; lcv < howManyInvolved; lcv++) {
                    while (true) {
                        agents[lcv] = ConfigHelper.getRAPSession(thoseInvolved[lcv], false);
                        // With no session, the XID is marked for commit retry and the domain list
                        // is left in place; XAER_RMERR is thrown.
                        if (agents[lcv] == null) {
                            _tos.setCommitRetry(_xid, true);
                            if (traceEnabled) {
                                TuxedoLogger.logTrace(_module_name, _method_name,
                                        "<* return(60) ResourceException");
                            }
                            throw new ResourceException("Set Transaction retry",
                                    "XAException.XAER_RMERR");
                        }

                        try {

                            if (traceEnabled) {
                                TuxedoLogger.logDebug(_module_name, _method_name, "COMMIT for "
                                        + agents[lcv]);
                            }
                            // doCommit chooses commit or rollback in the same request. A null
                            // reply on commit restarts the inner loop, which fetches the session
                            // and sends again; on rollback a null reply means no reply will be
                            // read for this domain.
                            Txid aRply = agents[lcv].tpcommit(_rplyObj, _xid,
                                    _local_tran_timeout, doCommit);
                            if (aRply == null) {
                                // a commit needs a reply, so ask this domain again
                                if (doCommit)
                                    continue;
                                roids[lcv] = null;
                            } else {
                                roids[lcv] = new ReqXidOid(aRply, agents[lcv]);
                            }
                        } catch (TPException te) {
                            // A send failure deletes the whole domain list for the XID before
                            // throwing XAER_RMERR, unlike the missing-session case above.
                            _tos.deleteOutboundRdomsAssociatedWithXid(_xid);
                            if (traceEnabled) {
                                TuxedoLogger.logTrace(_module_name, _method_name,
                                        "<* return(50) ResourceException.XA_RMERR");
                            }
                            throw new ResourceException("Tuxedo commit exception",
                                    "XAException.XAER_RMERR");
                        }
                        break;
                    }
                }

                // OK. At this  point, everyone who should should be
                // processing the commit. Collect the replies for this
                // application specific correlator...
                if (traceEnabled) {
                    TuxedoLogger.logDebug(_module_name, _method_name,
                            "looking for TX response");
                }

                for (int lcv = 0; lcv < howManyInvolved; lcv++) {
                    if (roids[lcv] == null) {
                        if (!doCommit) {
                            // for non-completing commits, we can safely remove
                            // successful commits; an empty array means done!
                            _tos.removeOutboundRdomFromXid(thoseInvolved[lcv], _xid);
                        }
                    } else {
                        // Blocks for this domain's reply to the request sent in this pass.
                        tfmh tmmsg = _rplyObj.get_specific_reply(roids[lcv], true);
                        TdomTcb tdom = (TdomTcb) tmmsg.tdom.body;
                        int opcode = tdom.get_opcode();

                        switch (opcode) {
                        case 10:
                            if (traceEnabled)
                                TuxedoLogger.logDebug(_module_name, _method_name,
                                        "opcode =  XATMI_DONE");
                            // A DONE reply with info bit 8 flags heuristic mix and bit 0x10 flags
                            // heuristic hazard; either way the domain is finished and falls
                            // through to the removal below.
                            int info = tdom.get_info();

                            if ((info & 8) != 0) {
                                gotHeuristicMix = true;
                            }

                            if ((info & 0x10) != 0) {
                                gotHeuristicHazard = true;
                            }
                            // intentional fall through

                        case 24:
                            if (traceEnabled && (opcode == 24))
                                TuxedoLogger.logDebug(_module_name, _method_name,
                                        "opcode =  XATMI_RDONLY");
                            _tos.removeOutboundRdomFromXid(thoseInvolved[lcv], _xid);
                            break;

                        // The domain is finished, but once the list is used up the whole
                        // transaction reports XA_RBROLLBACK.
                        case 12:
                            if (traceEnabled && (opcode == 12))
                                TuxedoLogger.logDebug(_module_name, _method_name,
                                        "opcode =  XATMI_ROLLBACK");
                            gotRollback = true;
                            _tos.removeOutboundRdomFromXid(thoseInvolved[lcv], _xid);
                            break;

                        // On rollback the domain is dropped anyway; on commit it stays listed and
                        // gets another commit on the next pass.
                        default:
                            if (traceEnabled) {
                                TuxedoLogger.logDebug(_module_name, _method_name,
                                        "Unexpected opcode = " + opcode);
                            }
                            if (!doCommit) {
                                _tos.removeOutboundRdomFromXid(thoseInvolved[lcv], _xid);
                            }
                            break;
                        } // switch (opcode)
                    } // find specific reply
                } // for ThoseInvolved
            } // thoseInvolved.length
        }
    } // internalCommit

    /**
     * Removes and returns the oldest transaction in the begun queue. It returns null when the
     * queue is empty. A transaction taken here is no longer
     * found by commit or rollback, which then only trace that it was not in the queue.
     */
    static public TuxedoJCALocalTransaction getJCALocalTran() {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "getJCALocalTran";
        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name, _method_name, "> ()");

        TuxedoJCALocalTransaction tlt = null;
        if (_begun != null)
            tlt = _begun.poll();

        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) " + tlt);

        return tlt;
    }

    /***************************************************************************/
    /** FINITE STATE MACHINE METHODS ***/
    /***************************************************************************/

    private String stateAndEventString(int event) {
        // Builds text such as "(Begin/Commit)" for exception messages; an unrecognized state gives
        // "Unknown/" without the opening parenthesis.
        StringBuilder sb;

        switch (_state) {
        case TX_STATE_NEW:
            sb = new StringBuilder("(New/");
            break;
        case TX_STATE_BEGIN:
            sb = new StringBuilder("(Begin/");
            break;
        case TX_STATE_RBONLY:
            sb = new StringBuilder("(RBOnly/");
            break;
        case TX_STATE_COMMIT:
            sb = new StringBuilder("(Commit/");
            break;
        case TX_STATE_RB:
            sb = new StringBuilder("(RB/");
            break;
        case TX_STATE_COMMIT_RB:
            sb = new StringBuilder("(Com_RB/");
            break;
        case TX_STATE_COMMIT_RBONLY:
            sb = new StringBuilder("(Com_RBOnly/");
            break;
        case TX_STATE_COMPLETED:
            sb = new StringBuilder("(Completed/");
            break;
        default:
            sb = new StringBuilder("Unknown/");
            break;
        }

        switch (event) {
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
            break;
        }
        return sb.toString();
    }

    /**
     * Every state change goes through here, synchronized on this instance so that timeOut and
     * caller threads change one state at a time; the work callers do afterwards runs outside the
     * lock. The answer tells the caller whether to do the work for the event: true to proceed,
     * false to skip it or, for commit, to roll back instead. Illegal events throw with TPETRAN,
     * TPEPROTO or TPEABORT as error code, and DONE in a COMMIT_* state changes the state before
     * throwing.
     */
    synchronized boolean finiteStateMachine(int event) throws ResourceException {
        boolean rc = false;
        if (!((event >= TX_EVENT_NEW) && (event <= TX_EVENT_DONE)))
            return rc;

        switch (_state) {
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

        case TX_STATE_COMMIT:
            rc = fsmCommit(event);
            break;

        case TX_STATE_RB:
            rc = fsmRB(event);
            break;

        case TX_STATE_COMMIT_RB:
            rc = fsmCommitRB(event);
            break;

        case TX_STATE_COMMIT_RBONLY:
            rc = fsmCommitRBOnly(event);
            break;

        case TX_STATE_COMPLETED:
            rc = fsmCompleted(event);
            break;

        default:
            break;
        }

        return rc;
    }

    // The initial state -- only the new event is legal now.

    private boolean fsmUnknown(int event) throws ResourceException {
        if (event == TX_EVENT_NEW) {
            _state = TX_STATE_NEW;
            return true;
        } else {
            throw new ResourceException("Invalid transaction event. "
                    + stateAndEventString(event), "TPETRAN");
        }
    }

    // The new/reset state -- only begin moves the transaction on.

    private boolean fsmNew(int event) throws ResourceException {
        // A NEW event returns a COMPLETED object to this state, so the same object can begin
        // again. setRollbackOnly before begin answers false, so the transaction that follows
        // starts without rollback-only.
        switch (event) {
        case TX_EVENT_NEW:
            return false;

        case TX_EVENT_BEGIN:
            _state = TX_STATE_BEGIN;
            return true;

        case TX_EVENT_ROLLBACK:
        case TX_EVENT_COMMIT:
            throw new ResourceException("Transaction not yet begin." + stateAndEventString(event),
                    "TPETRAN");

        case TX_EVENT_RBONLY:
        default:
            return false;
        }
    }

    /**
     * Only commit, rollback, timeout and rollback-only leave BEGIN; a repeated begin answers false
     * so begin returns early, and PREPARE_FAILURE and DONE are ignored.
     */
    private boolean fsmBegin(int event) throws ResourceException {
        switch (event) {
        case TX_EVENT_BEGIN:
        case TX_EVENT_NEW:
            return false;

        case TX_EVENT_RBONLY:
            _state = TX_STATE_RBONLY;
            return true;

        case TX_EVENT_TIMEOUT:
        case TX_EVENT_ROLLBACK:
            _state = TX_STATE_RB;
            return true;

        case TX_EVENT_COMMIT:
            _state = TX_STATE_COMMIT;
            return true;

        default:
            return false;
        }
    }

    /**
     * Rollback-only blocks a new begin; a rollback or timeout moves to RB as it does from BEGIN,
     * and a repeated setRollbackOnly changes nothing.
     */
    private boolean fsmRBOnly(int event) throws ResourceException {
        switch (event) {
        case TX_EVENT_NEW:
        case TX_EVENT_BEGIN:
            throw new ResourceException("Transaction already started." + stateAndEventString(event),
                    "TPETRAN");

        case TX_EVENT_RBONLY:
            return false;

        case TX_EVENT_TIMEOUT:
        case TX_EVENT_ROLLBACK:
            _state = TX_STATE_RB;
            return true;

        // Commit leads to COMMIT_RBONLY and answers false, so commit() rolls the transaction back;
        // DONE then throws TPEABORT.
        case TX_EVENT_COMMIT:
            _state = TX_STATE_COMMIT_RBONLY;
            return false;

        default:
            return false;
        }
    }

    /**
     * Held while rollbackInternal runs. A repeated rollback, rollback-only or prepare failure
     * answers false so no second rollback is sent, commit is refused, and only DONE completes the
     * transaction.
     */
    private boolean fsmRB(int event) throws ResourceException {
        switch (event) {
        case TX_EVENT_NEW:
        case TX_EVENT_BEGIN:
            throw new ResourceException("Transaction already started." + stateAndEventString(event),
                    "TPETRAN");

        case TX_EVENT_PREPARE_FAILURE:
        case TX_EVENT_RBONLY:
        case TX_EVENT_ROLLBACK:
            return false;

        case TX_EVENT_COMMIT:
            throw new ResourceException("Transaction rollback in progress."
                    + stateAndEventString(event), "TPETRAN");

        case TX_EVENT_DONE:
            _state = TX_STATE_COMPLETED;
            return true;

        default:
            return false;
        }

    }

    /**
     * Held while outerCommit runs. Apart from the events that throw and RBONLY, every event
     * answers true, including those that leave the state unchanged; PREPARE_FAILURE diverts to
     * COMMIT_RB and DONE completes the transaction.
     */
    private boolean fsmCommit(int event) throws ResourceException {
        switch (event) {
        case TX_EVENT_NEW:
        case TX_EVENT_BEGIN:
            throw new ResourceException("Transaction already started." + stateAndEventString(event),
                    "TPETRAN");

        case TX_EVENT_RBONLY:
            return false;

        case TX_EVENT_COMMIT:
            throw new ResourceException("Commitment protocol already started."
                    + stateAndEventString(event), "TPETRAN");

        case TX_EVENT_ROLLBACK:
            throw new ResourceException("Transaction in two phase commit already."
                    + stateAndEventString(event), "TPETRAN");

        case TX_EVENT_PREPARE_FAILURE:
            _state = TX_STATE_COMMIT_RB;
            break;

        case TX_EVENT_DONE:
            _state = TX_STATE_COMPLETED;
            break;

        default:
            break;
        }

        return true;
    }

    /**
     * Reached when commit found the transaction rollback-only. Begin, commit and rollback throw
     * TPETRAN, and DONE completes the transaction and throws TPEABORT, so commit's caller gets an
     * abort even when the rollback itself went through.
     */
    private boolean fsmCommitRBOnly(int event) throws ResourceException {
        switch (event) {
        case TX_EVENT_NEW:
        case TX_EVENT_BEGIN:
            throw new ResourceException("Transaction rollback in progress."
                    + stateAndEventString(event), "TPETRAN");

        case TX_EVENT_RBONLY:
            return false;

        case TX_EVENT_COMMIT:
            throw new ResourceException("Transaction in rollback in progress state."
                    + stateAndEventString(event), "TPETRAN");

        case TX_EVENT_ROLLBACK:
            throw new ResourceException("Transaction rollback already started."
                    + stateAndEventString(event), "TPETRAN");

        case TX_EVENT_DONE:
            _state = TX_STATE_COMPLETED;
            throw new ResourceException("Transaction rolled back." + stateAndEventString(event),
                    "TPEABORT");

        default:
            return false;
        }
    }

    /**
     * Reached when prepare failed during commit; same rules as COMMIT_RBONLY, and a further
     * PREPARE_FAILURE or RBONLY is ignored.
     */
    private boolean fsmCommitRB(int event) throws ResourceException {
        switch (event) {
        case TX_EVENT_NEW:
        case TX_EVENT_BEGIN:
            throw new ResourceException("Transaction rollback in progress."
                    + stateAndEventString(event), "TPETRAN");

        case TX_EVENT_COMMIT:
            throw new ResourceException("Transaction in rollback in progress state."
                    + stateAndEventString(event), "TPETRAN");

        case TX_EVENT_ROLLBACK:
            throw new ResourceException("Transaction rollback already started."
                    + stateAndEventString(event), "TPETRAN");

        case TX_EVENT_PREPARE_FAILURE:
        case TX_EVENT_RBONLY:
            return false;

        case TX_EVENT_DONE:
            _state = TX_STATE_COMPLETED;
            throw new ResourceException("Transaction rolled back." + stateAndEventString(event),
                    "TPEABORT");

        default:
            return false;
        }
    }

    /**
     * Stays here until a NEW event resets the object. Begin, commit and rollback throw TPEPROTO,
     * while DONE, RBONLY, TIMEOUT and PREPARE_FAILURE answer false, which lets the second DONE on
     * commit's failure path pass without error.
     */
    private boolean fsmCompleted(int event) throws ResourceException {
        switch (event) {
        case TX_EVENT_NEW:
            _state = TX_STATE_NEW;
            return true;

        case TX_EVENT_BEGIN:
        case TX_EVENT_ROLLBACK:
        case TX_EVENT_COMMIT:
            throw new ResourceException("Transaction already completed." + stateAndEventString(event),
                    "TPEPROTO");

        default:
            return false;
        }
    }

    /**
     * Logs message TJA_0093 with the exception's message and error code as its two arguments.
     */
    private void logWarning0093(String name, ResourceException re) {
        Object[] objs = new Object[2];
        objs[0] = re.getMessage();
        objs[1] = re.getErrorCode();
        TuxedoLogger.logWarning(_module_name, name, "TJA_0093", objs);
    }
}
