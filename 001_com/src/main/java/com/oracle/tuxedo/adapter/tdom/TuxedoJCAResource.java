package com.oracle.tuxedo.adapter.tdom;

import com.bea.core.jatmi.common.ntrace;
import com.bea.core.jatmi.config.TuxedoConnectorRAP;
import com.bea.core.jatmi.internal.ConfigHelper;
import com.bea.core.jatmi.internal.TCTransactionHelper;
import com.bea.core.jatmi.intf.TuxedoLoggable;
import com.oracle.tuxedo.adapter.cci.TuxedoJCAConnection;
import com.oracle.tuxedo.adapter.spi.TuxedoManagedConnection;
import com.oracle.tuxedo.adapter.tja.TJATransactionService;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import weblogic.wtc.gwt.OatmialServices;
import weblogic.wtc.gwt.TxEnd;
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
 * Tuxedo Native Adapter General XAResource Wrapper.
 *
 */
public final class TuxedoJCAResource implements XAResource {
    // Default transaction timeout in seconds
    private static final int DEFAULT_TIMEOUT = 600;
    // Class instance variables
    private boolean rollbackOnly = false;

    /**
     * Set by start and cleared by end. While it is set, getRealTransactionTimeout asks
     * TCTransactionHelper first.
     */
    private Xid myXid;
    private OatmialServices tos;
    /**
     * One reply object per resource carries the replies to every prepare, commit and rollback
     * request it sends, and each reply is picked out by its ReqXidOid.
     */
    private TuxXidRply myRplyObj;
    private TxEnd myTxEndObj;
    /**
     * Sent with every prepare and commit request. Changed only through setTransactionTimeout.
     */
    private int myTimeout = DEFAULT_TIMEOUT;

    private TuxedoManagedConnection _owner;
    private static final ConcurrentLinkedQueue<TuxedoJCAResource> _started = new ConcurrentLinkedQueue<TuxedoJCAResource>(); // Collection holds xaStart() invoked resources

    private TuxedoJCAConnection myConnection = null;

    private boolean timeoutSet = false;

    private static final String _module_name = "TuxedoJCAResource";

    /**
     * Only this constructor takes an owner. Instances built by the others never send xaStart or
     * xaEnd notices to a managed connection.
     */
    public TuxedoJCAResource(TuxedoManagedConnection owner){
        tos = ConfigHelper.getTuxedoServices();
        myRplyObj = new TuxXidRply();
        _owner = owner;
    }

    public TuxedoJCAResource(OatmialServices aTos) {
        tos = aTos;
        myRplyObj = new TuxXidRply();
    }

    /**
     * Only this constructor supplies a TxEnd, so only its instances forward end to one.
     */
    public TuxedoJCAResource(OatmialServices aTos, TxEnd aTxEnd) {
        tos = aTos;
        myRplyObj = new TuxXidRply();
        myTxEndObj = aTxEnd;
    }

    /*
     * this will send the COMMIT (or ROLLBACK) call to the attached Tuxedo
     * domains and loop until all of them have given a definitive answer.
     */
    private void internalCommit(Xid xid, boolean doCommit, boolean onePhase,
        boolean isRecovery, boolean optimized)
        throws XAException {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "internalCommit";

        if (traceEnabled)
        TuxedoLogger.logTrace(_module_name, _method_name,  
                "> (xid = " + xid + ", doCommit = " + doCommit +
                ", onePhase = " + onePhase + ", isRecovery = " + isRecovery +
                ", optimized = " + optimized + ")");
                    
        TuxedoConnectorRAP[] thoseInvolved = null;

        boolean gotHeuristicMix = false;
        boolean gotHeuristicHazard = false;
        boolean needRelease = false;
        TuxedoLoggable tl = null;
        boolean gotRollback = false;

        // get a list of all the Tuxedo domains associated with the Xid
        if ((thoseInvolved = tos.getOutboundRdomsAssociatedWithXid(xid)) == null) {
            // no such Xid
            // this is OK for P-C-V optimization
            if (traceEnabled)
                TuxedoLogger.logTrace(_module_name, _method_name, "< return(10)");

            // An Xid with no outbound domains returns without error for both commit and rollback.
            return;
        }

        if (doCommit) {
            if (onePhase) {
                if (!optimized) {
                    // analogous to a P-C--V transaction
                    if (traceEnabled)
                        TuxedoLogger.logDebug(_module_name, _method_name,
                            "needRelease, log.write(IS_COMMIT)");
                    
                    // needRelease is set only for a non-optimized one-phase commit. It governs
                    // only the forget step once all domains have answered.
                    needRelease = true;

                    // debugging code for integration
                    if (ntrace.getTraceLevel() == 1000372) {
                        if (traceEnabled)
                            TuxedoLogger.logDebug(_module_name, _method_name,
                                "After commit log, sleeping 30 seconds");
                        try {
                            // Only that exact trace level enables the 30-second pause. An
                            // interrupt ends the pause early and the commit continues.
                            Thread.sleep(30000);
                        } catch (InterruptedException ie) {
                        }
                        if (traceEnabled)
                            TuxedoLogger.logDebug(_module_name, _method_name,
                                "Finished sleeping");
                    }
                } // end if optimized
            } else {
                // debugging code for integration
                if (ntrace.getTraceLevel() == 1000372) {
                    if (traceEnabled)
                        TuxedoLogger.logDebug(_module_name, _method_name,
                            "After two-phase commmit log, sleeping 30 " +
                            "seconds");
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException ie) {
                    }
                    if (traceEnabled)
                        TuxedoLogger.logDebug(_module_name, _method_name,
                            "Finished sleeping");
                }

                if (traceEnabled)
                    TuxedoLogger.logDebug(_module_name, _method_name,
                        "removeXidTLogMap(IS_READY)");
            } // ! onePhase
        } // end if doCommit

        // LOOPING
        // if there are subordinates involved, loop over the call until
        // we get a definitive answer from the Tuxedo domain "servers"
        boolean getTsessionMode = !isRecovery;

            // Each pass re-reads the domain list, sends to every domain still listed, then reads
            // the replies. A domain drops out only on a definitive reply, so the method leaves
            // this loop only by return or by exception.
            while(true) {
            // the type of session we want will vary depending on the
            // state of the transaction - if we're being called on
            // recovery, we're not in a transactional envelope (so we
            // need to make a non-transactional call); if we're called
            // on the regular method, we're in a transactional envelope
            // (so we need to make a transactional call). Note that this
            // may require us to make a new session each time.
            if ((thoseInvolved =
                tos.getOutboundRdomsAssociatedWithXid(xid)) == null) {
                // all domains have answered
                tos.deleteOutboundRdomsAssociatedWithXid(xid);

                if (needRelease) {
                    // call forget
                    if (traceEnabled)
                        TuxedoLogger.logDebug(_module_name, _method_name,
                            "tlog.forget()");
                }

                // Once all domains have answered, the outcome is chosen in priority order: a
                // rollback reply wins over a heuristic mix, which wins over a hazard. For example,
                // one domain DONE with bit 0x10 and another ROLLBACK gives XA_RBROLLBACK.
                if (gotRollback) {
                    if (traceEnabled)
                TuxedoLogger.logTrace(_module_name, _method_name, 
                    "<* return(20) XAException.XA_RBROLLBACK");
                throw new XAException(XAException.XA_RBROLLBACK);
                } else if (gotHeuristicMix) {
                    if (traceEnabled)
                TuxedoLogger.logTrace(_module_name, _method_name, 
                        "<* return(30) XAException.XA_HEURMIX");
                    throw new XAException(XAException.XA_HEURMIX);
                } else if (gotHeuristicHazard) {
                    if (traceEnabled)
                TuxedoLogger.logTrace(_module_name, _method_name, 
                        "< return(40) XAException.XA_HEURHAZ");
                    throw new XAException(XAException.XA_HEURHAZ);
                } else {
                    if (traceEnabled)
                        TuxedoLogger.logTrace(_module_name, _method_name, "< return(50)");
                }
                return;
            } // else we have got some sessions

            int howManyInvolved = thoseInvolved.length;
            gwatmi[] agents = new gwatmi[howManyInvolved];
            ReqXidOid[] roids = new ReqXidOid[howManyInvolved];
            Txid aRply;

            // send commit
            if (traceEnabled) {
                TuxedoLogger.logDebug(_module_name, _method_name,
                    "number Tuxedo Domain involved: " + howManyInvolved);
                TuxedoLogger.logDebug(_module_name, _method_name,
                    "sending " + ((doCommit) ? "COMMIT" : "ROLLBACK") + 
                    " to subordinates");
            }

            // All requests go out before any reply is read. roids[i] pairs the request to domain i
            // with the session it went on, and the reply loop below reads them back in the same
            // order.
            for (int lcv = 0; lcv < howManyInvolved; lcv++) {
                while (true) {
                    // Sessions are fetched per domain on every pass, transactional unless this is
                    // a recovery call, so a different session may be used between passes.
                    if ((agents[lcv] = ConfigHelper.getRAPSession(
                        thoseInvolved[lcv], getTsessionMode)) == null) {
                        // no session available, mark the xid for a later retry
                        tos.setCommitRetry(xid, true);
                        if (traceEnabled)
                            TuxedoLogger.logTrace(_module_name, _method_name,
                                "<* return(70) XAException.XAERR.RMERR");
                        throw new XAException(XAException.XAER_RMERR);
                    }

                    try {
                        if (traceEnabled)
                            TuxedoLogger.logDebug(_module_name, _method_name,
                                "COMMIT for " + agents[lcv]) ;

                        if ((aRply = agents[lcv].tpcommit(
                            myRplyObj, xid, myTimeout, doCommit)) == null) {
                            // A null reply on commit retries the same domain with a freshly
                            // fetched session. A null reply on rollback is taken as final, and the
                            // domain is removed in the reply phase.
                            if (doCommit) {
                                // null response on commit: get a session
                                // and send the commit again
                                continue;
                            } else {
                                // there is no reply on rollback
                                roids[lcv] = null;
                            }
                        } else {
                            roids[lcv] = new ReqXidOid(aRply, agents[lcv]);
                        }
                    } catch (TPException te)  {
                        // here to catch connection failures

                        // remove the sessions
                        tos.deleteOutboundRdomsAssociatedWithXid(xid);

                        if (traceEnabled)
                            TuxedoLogger.logDebug(_module_name, _method_name,
                                "needRelease = " + needRelease);

                        if (traceEnabled)
                            TuxedoLogger.logTrace(_module_name, _method_name, 
                            "<* return(60) XAException.XA_RMERR");
                        // This path has dropped every domain for the Xid, and unlike the
                        // no-session path it does not flag the Xid for commit retry.
                        throw new XAException(XAException.XAER_RMERR);
                    }
                    break;
                }
            }

            tfmh tmmsg;
            TdomTcb tdom;

            if (traceEnabled)
                TuxedoLogger.logDebug(_module_name, _method_name, 
                "looking for TX response");

            for (int loop = 0; loop < howManyInvolved; loop++) {
                if (roids[loop] == null) {
                    // null response
                    if (doCommit) {
                        // nothing we can do about this
                    } else {
                        // we need to remove this
                        tos.removeOutboundRdomFromXid(thoseInvolved[loop],xid);
                    }
                } else {
                    tmmsg = myRplyObj.get_specific_reply(roids[loop], true);
                    tdom = (TdomTcb)tmmsg.tdom.body;
                    int opcode = tdom.get_opcode();
                    switch (opcode) {
                    case dsession.OP_DONE: // XATMI_DONE
                        // normal commit operation -
                        // okay to remove the transaction
                        if (traceEnabled)
                            TuxedoLogger.logDebug(_module_name, _method_name, 
                            "opcode =  XATMI_DONE");
                        int info = tdom.get_info();

                        // Bit 8 of the info word reports a heuristic mix and bit 0x10 a heuristic
                        // hazard. Both flags are kept across passes and only surface once every
                        // domain has answered.
                        if ((info & 8) != 0)
                            gotHeuristicMix = true;
                        if ((info & 0x10) != 0)
                            gotHeuristicHazard = true;
                        // fall through to remove the domain
                    case dsession.OP_ROLLEDBACK: // XATMI_ROLLBACK
                        // normal rollback operation -
                        // okay to remove the transaction
                    case dsession.OP_RDONLY: // XATMI_RDONLY
                        if (traceEnabled && (opcode == dsession.OP_ROLLEDBACK))
                            TuxedoLogger.logDebug(_module_name, _method_name,
                            "opcode =  XATMI_ROLLBACK");

                        if (opcode == dsession.OP_ROLLEDBACK)
                            gotRollback = true;
                        if (traceEnabled && (opcode == dsession.OP_RDONLY))
                            TuxedoLogger.logDebug(_module_name, _method_name,
                                "opcode =  XATMI_RDONLY");

                        // Removing the domain is what lets the outer loop end, since the loop
                        // stops only when the Xid has no domains left.
                        tos.removeOutboundRdomFromXid(thoseInvolved[loop], xid);
                        break;
                    default:
                        if (traceEnabled)
                            TuxedoLogger.logDebug(_module_name, _method_name, 
                            "Unexpected opcode = " + opcode);

                        // On commit an unexpected opcode leaves the domain listed, so the next
                        // pass sends COMMIT to it again. On rollback the domain is dropped
                        // instead.
                        if (doCommit) {
                            // LOOPING nothing we can do about, loop again!
                        } else {
                            tos.removeOutboundRdomFromXid(
                                thoseInvolved[loop], xid);
                        }
                        break;
                    } // End of case statement
                } // end of not null
            } // this is the end of the loop
        } // this is END of mega while loop!
    }

    /*
     * Commit the work done on behalf of a transaction branch.
     */
    public void commit(Xid xid, boolean onePhase) throws XAException {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "commit";
        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name,_method_name, 
                    "> (" + xid + ", " + onePhase + ")" + this);

        this.outerCommit(xid, onePhase, false);

        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name,_method_name, "< return(10)");
    }

    public void recoveryCommit(Xid xid, boolean onePhase) throws XAException {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "recoveryCommit";

        if (traceEnabled)
        TuxedoLogger.logTrace(_module_name,_method_name,
            "> (" + xid + ", " + onePhase + ")" + this);

        // Recovery commits use non-transactional sessions and never take the one-phase
        // optimization.
        this.outerCommit(xid, onePhase, true);

        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name,_method_name, "< return(10)");
    }

    private void outerCommit(Xid xid, boolean onePhase, boolean isRecovery)
        throws XAException {
        boolean onePhaseOptimization = false;
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "outerCommit";
        int prepare_reply = 0;

        if (traceEnabled)
        TuxedoLogger.logTrace(_module_name,_method_name,
            "> (" + xid + ", " + onePhase + ", " + isRecovery + ")");

        // The one-phase optimization is tried only outside recovery, only when exactly one domain
        // is involved, and only when that session advertises the feature bit. The session is
        // fetched non-transactionally just to read its features.
        if (onePhase && !isRecovery) {
            // check if this is a one-phase commit and we can optimize
            TuxedoConnectorRAP[] thoseInvolved =
                tos.getOutboundRdomsAssociatedWithXid(xid);
            if (thoseInvolved != null && thoseInvolved.length == 1) {
                gwatmi target = ConfigHelper.getRAPSession(
                    thoseInvolved[0], false);
                // session feature bit 8: one-phase commit supported
                if (target != null &&
                    (target.getSessionFeatures() & 8) != 0) {
                    onePhaseOptimization = true;
                    if (traceEnabled)
                        TuxedoLogger.logDebug(_module_name,_method_name,
                            "< return(10)1PC optimization enabled");
                } // end if can do one-phase opt
            } // end if one member
        } // end if single phase

        // Without the optimization, a one-phase request is first prepared. The prepare is skipped
        // when an earlier attempt flagged the Xid for commit retry.
        if (!onePhaseOptimization) {
            prepare_reply = 0;
            if (onePhase && !tos.getCommitRetry(xid)) {
                try {
                    prepare_reply = internalPrepare(xid, onePhase);
                } catch (XAException xae) {
                    // the internalPrepare method will have already done any 
                    // "rollback" activity - so all we have to do is re-pass
                    // the XAException
                    if (traceEnabled)
                        TuxedoLogger.logDebug(_module_name,_method_name,
                            "<* return(10) XAException");
                    throw xae;
                }
            }

            // XA_RDONLY means no domain is left to commit, which includes an Xid that was never
            // registered. prepare_reply stays 0 for two-phase commits, so they always reach
            // internalCommit.
            if (prepare_reply == XAResource.XA_RDONLY) {
                if (traceEnabled)
                TuxedoLogger.logDebug(_module_name,_method_name,
                    "< return(20)");
                return;
            }
        } // end if !1 phase optimization

        try {
            // onePhaseOptimization is passed as optimized, so an optimized single-domain commit
            // does not set needRelease.
            internalCommit(xid, true, onePhase, isRecovery, onePhaseOptimization);
        } catch (XAException xae) {
            if (traceEnabled)
                TuxedoLogger.logTrace(_module_name,_method_name,
                    "<* return(30) XAException");
            throw xae;
        }
        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name,_method_name, "< return(40)");
        return;
    }

    /*
     * Inform the resource manager to dissociate the specified send_data from the
     * transaction branch.
     */
    public void end(Xid xid, int flags) throws XAException {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "end";
        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name,_method_name, 
            "> (" + xid + ", " + flags + ")" + this);

        // The TxEnd is told only when it was supplied at construction and start has set an Xid.
        // myXid is cleared either way, which makes getRealTransactionTimeout fall back to
        // myTimeout.
        if (myTxEndObj != null && myXid != null) {
            myTxEndObj.end(myXid, flags);
        }
        myXid = null;
        // remove returns true only if this resource was still queued, that is, getJCAResource
        // never took it off the queue after start.
        if (_started.remove(this) && traceEnabled)
            TuxedoLogger.logDebug(_module_name,_method_name, 
                this + " never associate with connection.");

        // notify the TuxeoManagedConnection and TuxedoJCAConnection xaEnd
        // has been called
        if (_owner != null) _owner.xaEndCalled();
        if (myConnection != null) myConnection.xaEndCalled();
        
        // If the rollbackOnly flag is set, we want to cause an XAException
        // XA_RBROLLBACK to be thrown.  
        if (rollbackOnly)
        {
            // The flag is cleared before throwing, so the rollback-only state is reported by one
            // end call only.
            rollbackOnly = false; // undo setting
            if (traceEnabled) {
                TuxedoLogger.logDebug(_module_name,_method_name, 
                    "<* return(10) XAException.XAo_RBROLLBACK");
            }
            throw new XAException(XAException.XA_RBROLLBACK);
        }

        if (traceEnabled) {
            TuxedoLogger.logDebug(_module_name,_method_name, "< return(20)");
        }
        return;
    }

    /*
     * Tell the resource manager to forget about a heuristically completed
     * transaction branch.
     */
    public void forget(Xid xid) throws XAException {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "forget";
        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name,_method_name, 
            "> (" + xid + ")" + this);
        // Only the local domain table entry is dropped, and no message goes to the domains.
        tos.deleteOutboundRdomsAssociatedWithXid(xid);
        if (traceEnabled)
            TuxedoLogger.logDebug(_module_name,_method_name, "tlog.forget()");

        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name,_method_name, "< return(10)");
    }

    /* 
     * Obtain the effective transaction timeout, which may well
     * be different than the transaction timeout set on the XAResource.
     * When an XID has been established, the timeout from
     * TCTransactionHelper is used. If that yields -1, or no XID is
     * established, the timeout of this XAResource is returned.
     *
     * @return the current timeout on an internal timer
     */
    public int getRealTransactionTimeout() {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "getRealTransactionTimeout";
        int ret = -1;

        if (traceEnabled) {
            TuxedoLogger.logTrace(_module_name,_method_name, "> ()");
        }

        if (myXid != null) {
            ret = TCTransactionHelper.getRealTransactionTimeout();
        }

        if (ret == -1) {
            ret = myTimeout;
        }

        if (traceEnabled) {
            TuxedoLogger.logTrace(_module_name,_method_name, "< return(10) " + ret);
        }

        return ret;
    }

    /* 
     * Obtain the transaction timeout for this XAResource.
     * For Tuxedo, the current timeout has a default value of 600 (seconds).
     * This method never throws an XAException.
     *
     * @return the current timeout on an internal timer
     */
    public int getTransactionTimeout() throws XAException {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "getTransactionTimeout";

        if (traceEnabled) {
            TuxedoLogger.logTrace(_module_name,_method_name, "> ()");
            TuxedoLogger.logTrace(_module_name,_method_name, "< return(10) "+ myTimeout);
        }
        return myTimeout;
    }

    /*
     * This method is called to determine if the resource manager instance
     * represented by the target object is the same as the resouce manager
     * instance represented by the parameter send_data.
     */
    public boolean isSameRM(XAResource xares) throws XAException {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "isSameRM";
        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name,_method_name, 
                "> (" + xares + ")" + this);

        // Any TuxedoJCAResource counts as the same resource manager, whatever its owner or
        // connection.
        if (xares instanceof TuxedoJCAResource) {
            if (traceEnabled)
                TuxedoLogger.logTrace(_module_name,_method_name, "< return(10) true");
            return true;
        } else {
            if (traceEnabled)
            TuxedoLogger.logTrace(_module_name,_method_name, "< return(20) false");
            return false;
        }
    }

    /*
     * Ask the resource manager to prepare for a transaction commit of the
     * transaction specified in xid.
     */
    public int prepare(Xid xid) throws XAException {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "prepare";
        int ret;
        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name,_method_name, 
                "> (" + xid + ")" + this);

        try
        {
            ret = internalPrepare(xid, false);
        } catch (XAException xae)
        {
            if (traceEnabled)
            TuxedoLogger.logTrace(_module_name,_method_name,
                "<* return(10) XAException");
            throw xae;
        }

        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name,_method_name,
                "< return(20) " + ret);

        return ret;
    }

    private int internalPrepare(Xid xid, boolean onePhase)
                throws XAException {

        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "internalPrepare";
        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name,_method_name,
                "> (" + xid + ", " + onePhase + ")");

        TuxedoConnectorRAP[] thoseInvolved = null;
        TuxedoLoggable tl = null;

        // get a list of all the Tuxedo domains associated with the Xid
        if ((thoseInvolved = tos.getOutboundRdomsAssociatedWithXid(xid)) == null) {
            // no such Xid -- this is not an error condition
            // we return XA_RDONLY so that the transaction manager 
            // removes this XA resource from the transaction tree
            // and express no interest in the commit phase...
            if (traceEnabled)
            TuxedoLogger.logTrace(_module_name,_method_name, 
                    "< return(10) XA_RDONLY");
            return XAResource.XA_RDONLY;
        }

        ReqXidOid[] roids;
        int howManyInvolved = thoseInvolved.length;
        gwatmi[] agents = new gwatmi[howManyInvolved];
        roids = new ReqXidOid[howManyInvolved];

        // Every domain gets a transactional session and a prepare request before any reply is
        // read. A missing session or a send failure rolls back the domains reached so far, then
        // drops the Xid's whole domain table and reports XA_RBCOMMFAIL.
        for (int lcv = 0; lcv < howManyInvolved; lcv++) {
            if ((agents[lcv] = ConfigHelper.getRAPSession(
                    thoseInvolved[lcv], true)) == null) {
                // no session, but must delete our state
                tos.removeOutboundRdomFromXid(thoseInvolved[lcv], xid);
                rollbackAfterFailedPrepare(xid);
                tos.deleteOutboundRdomsAssociatedWithXid(xid);
                if (traceEnabled)
                TuxedoLogger.logTrace(_module_name,_method_name, 
                        "<* return(20) XAException.XA_RBCOMMFAIL");
                throw new XAException(XAException.XA_RBCOMMFAIL);
            }

            try {
                Txid aRply = agents[lcv].tpprepare(
                    myRplyObj, xid, myTimeout);
                roids[lcv] = new ReqXidOid(aRply, agents[lcv]);
            } catch (TPException te) {
                // must delete our state
                rollbackAfterFailedPrepare(xid);
                tos.deleteOutboundRdomsAssociatedWithXid(xid);
                if (traceEnabled)
                TuxedoLogger.logTrace(_module_name,_method_name, 
                    "<* return(30) XAException.XA_RBCOMMFAIL");
                throw new XAException(XAException.XA_RBCOMMFAIL);
            }
        }

        tfmh tmmsg;
        TdomTcb tdom;

        for (int loop = 0; loop < howManyInvolved; loop++) {
            tmmsg = myRplyObj.get_specific_reply(roids[loop], true);
            tdom = (TdomTcb)tmmsg.tdom.body;
            int opcode = tdom.get_opcode();
            switch (opcode) {
            case dsession.OP_READY: // XATMI_READY
                // normal operation - ready to commit, okay to continue
                if (traceEnabled)
                    TuxedoLogger.logDebug(_module_name,_method_name, 
                        "opcode = XATMI_READY");
                break;
            case dsession.OP_RDONLY: // XATMI_RDONLY
                // Read only optimization - we want to remove the
                // transaction from the tables here.
                if (traceEnabled)
                    TuxedoLogger.logDebug(_module_name,_method_name,
                        "opcode = XATMI_RDONLY");
                // A read-only reply removes this domain from the Xid's table entry, so a later
                // commit or rollback for this Xid does not reach it.
                tos.removeOutboundRdomFromXid(thoseInvolved[loop], xid);
                break;
            case dsession.OP_ROLLEDBACK: // XATMI_ROLLBACK
                if (traceEnabled)
                    TuxedoLogger.logDebug(_module_name,_method_name,
                        "opcode = XATMI_ROLLBACK");
                // invoke rollback as appropriate
                // Rollback runs before the table entry is deleted, because it needs the domain
                // list to reach the domains. Its own failure is ignored, so the caller sees
                // the prepare outcome instead.
                rollbackAfterFailedPrepare(xid);
                tos.deleteOutboundRdomsAssociatedWithXid(xid);
                // diagnostic 13: TPETIME
                if (tdom.get_diagnostic() == TPException.TPETIME)
                {
                    // A timeout diagnostic maps to XA_RBTIMEOUT, and any other rollback reason
                    // maps to XA_RBROLLBACK.
                    if (traceEnabled)
                        TuxedoLogger.logTrace(_module_name, _method_name,
                            "<* return(40) XAException.XA_RBTIMEOUT");
                    throw new XAException(XAException.XA_RBTIMEOUT);
                }
                else
                {
                    if (traceEnabled)
                        TuxedoLogger.logTrace(_module_name, _method_name,
                            "<* return(50) XAException.XA_RBROLLBACK");
                    throw new XAException(XAException.XA_RBROLLBACK);
                }
            // Any other opcode rolls the branch back, drops its table entry and reports
            // XA_RBPROTO.
            default:
                rollbackAfterFailedPrepare(xid);
                tos.deleteOutboundRdomsAssociatedWithXid(xid);
                if (traceEnabled)
                TuxedoLogger.logTrace(_module_name,_method_name, 
                    "<* return(60) XAException.XA_RBPROTO");
                throw new XAException(XAException.XA_RBPROTO);
            }
        }

        // only put xid info in TLOG for 2 phase commit
        if (!onePhase) {
            if (traceEnabled)
                TuxedoLogger.logDebug(_module_name,_method_name, 
                    "tlog.write(IS_READY)");
        }

        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name,_method_name, 
                "< return(70) XA_OK");

        // Reached only when every domain answered READY or RDONLY.
        return XAResource.XA_OK;
    }

    private void rollbackAfterFailedPrepare(Xid xid) {
        try
        {
            this.rollback(xid);
        } catch (XAException xae)
        {
            if (ntrace.isTraceEnabled(512))
                TuxedoLogger.logDebug(_module_name, "internalPrepare",
                    "XAException, ignore it");
        }
    }

    /*
     * Obtain a list of prepared transaction branches from a resource manager.
     */
    public Xid[] recover(int flag) throws XAException {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "recover";
        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name,_method_name, 
            "> (" + flag + ")" + this);

        Xid[] ret;
        // TMENDRSCAN, alone or with TMSTARTRSCAN, returns the recovered Xids. A no-flags or
        // start-scan call returns an empty array, and any other value returns null.
        switch (flag) {
        case XAResource.TMNOFLAGS:
        case XAResource.TMSTARTRSCAN:
            if (traceEnabled)
            TuxedoLogger.logTrace(_module_name,_method_name, "< return(10)");
            return new Xid[0];
        case XAResource.TMENDRSCAN:
        case XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN:
            ret = ConfigHelper.getRecoveredXids();
            if (traceEnabled)
            TuxedoLogger.logTrace(_module_name,_method_name, 
                    "< return(20) " + ret.length);
            return ret;
        default:
            if (traceEnabled)
            TuxedoLogger.logTrace(_module_name,_method_name, "< return(30) null");
            return null;
        }
    }

    /*
     * Inform the resource manager to roll back work done on behalf of a
     * transaction branch.
     */
    public void rollback(Xid xid) throws XAException {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "rollback";
        // check tx calls list
        ArrayList<TxCallEntry> l = null;
        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name,_method_name, 
            "> (" + xid + ")" + this);

        // Outstanding transactional calls for the Xid are taken off the list, and each is timed
        // out on its receiving session before the rollback goes out. An entry missing any of its
        // parts is skipped.
        l = TJATransactionService.removeTxCallList(xid);

        if (l != null && !l.isEmpty()) { 
            for (int i=0;i<l.size(); i++) {
                TxCallEntry tce = l.get(i);
                if (tce == null) continue; 
                rdsession rcv = tce.getReceivingSession(); 
                if (rcv == null) continue; 
                SessionAcallDescriptor cd = tce.getCallDescriptor();
                if (cd == null ) continue; 
                ReplyQueue rp = tce.getReplyObject();
                if (rp == null) continue; 
                gwatmi atmi = tce.getGwatmi();
                if (atmi == null) continue; 
                rcv.transactionalCallTimeout(atmi,rp,cd);
            }
        }

        try
        {
            // With doCommit false, internalCommit sends ROLLBACK over transactional sessions. A
            // null or unexpected reply then drops the domain instead of retrying it.
            internalCommit(xid, false, false, false, false);
        } catch (XAException xae)
        {
            // internalCommit performed a rollback as necessary;
            // XAException was thrown, so we propagate it.
            if (traceEnabled)
            TuxedoLogger.logTrace(_module_name,_method_name, 
                    "<* return(10) XAException");
            throw xae;
        }
        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name,_method_name, "< return(20)");
        return;
    }

    /*
     * Set the current transaction timeout value for this XAResource instance.
     * For Tuxedo, this occurs in seconds, and, if set to zero or negative, the
     * value should be the DEFAULT_TIMEOUT (600).
     */
    public boolean setTransactionTimeout(int seconds) throws XAException {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "setTransactionTimeout";
        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name,_method_name, "> (" + seconds + ")");

        boolean ret;
        // Zero or negative restores the 600-second default and reports false. timeoutSet is
        // recorded as true in both cases.
        if (seconds <= 0) {
            myTimeout = DEFAULT_TIMEOUT;
            ret = false;
        } else {
            myTimeout = seconds;
            ret = true;
        }

        // Record the fact that we've actually had a timeout set
        timeoutSet = true;

        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name,_method_name, "< return(10) " + ret);
        return ret;
    }

    /**
     * This method used to indicate that this JCA resource object started.
     * @param xid
     */
    public void start(Xid xid){
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "start";
        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name,_method_name, 
                    "> (" + xid + ")" + this);
        // Same effect as start(Xid, int): records the Xid, queues this resource and notifies the
        // owner and connection.
        myXid = xid;
        _started.add(this);
        // notify the TuxeoManagedConnection and TuxedoJCAConnection xaStart
        // has been called
        if (_owner != null) _owner.xaStartCalled();
        if (myConnection != null) myConnection.xaStartCalled(this);

        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name,_method_name, "< return(10)");
    }

    /*
     * Start associating a specific transction branch with the specified 
     * resource manager.
     */
    public void start(Xid xid, int flags) throws XAException {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "start";
        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name,_method_name, 
            "> (" + xid + ", " + flags + ")" + this);

        // flags are not examined. Every start records the Xid and queues this resource, so a
        // repeated start queues it twice.
        myXid = xid;
        _started.add(this);
        // notify the TuxeoManagedConnection and TuxedoJCAConnection xaStart
        // has been called
        if (_owner != null) _owner.xaStartCalled();
        if (myConnection != null) myConnection.xaStartCalled(this);

        if (traceEnabled)
            TuxedoLogger.logTrace(_module_name,_method_name, "< return(10)");
    }

    /**
     * This method used to fetch the Xid currently associated with this JCA
     * Resource object.
     * @return the Xid currently associated with this JCA Resource
     */
    public Xid getXid() {
        return myXid;
    }

    /**
     * Flags an issue that should make the transaction fail at the
     * end.
     *
     */
    public void setRollbackOnly()
    {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "setRollbackOnly";
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module_name,_method_name, "> () " + this);
        }

        rollbackOnly = true;

        if (traceEnabled) {
            TuxedoLogger.logTrace(_module_name,_method_name, "< return(10)");
        }
    }

    /**
     * This method sets the connection object for future lookup
     * by the application
     * @param con TuxedoJCAConnection for this resource
     */
    public void setConnection(TuxedoJCAConnection con)
    {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "setConnection";

        if (traceEnabled) {
            TuxedoLogger.logTrace(_module_name,_method_name, "> (" + con + ") ");
        }

        myConnection = con;

        if (traceEnabled) {
            TuxedoLogger.logTrace(_module_name,_method_name, "< (10)");
        }
    }

    /**
     * This method takes the next started JCA resource object off the queue.
     * @return the next started JCA resource object, or null if there is none
     */
    public static TuxedoJCAResource getJCAResource() {
        boolean traceEnabled = ntrace.isTraceEnabled(512);
        String _method_name = "getJCAResource";

        if (traceEnabled) {
            TuxedoLogger.logTrace(_module_name,_method_name, "> () ");
        }

        TuxedoJCAResource res = null;
        // _started is created when the class loads. The queue is static, so this
        // hands out resources started on any instance, oldest first, and returns null when the
        // queue is empty.
        if (_started != null)
            res = _started.poll();

        if (traceEnabled) {
            TuxedoLogger.logTrace(_module_name,_method_name, "< return(10)" + res);
        }
        return res;
    }

}
