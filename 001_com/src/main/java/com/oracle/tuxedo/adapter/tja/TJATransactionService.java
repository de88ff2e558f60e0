/*
 * Keeps two static wait-reply indexes for transactional asynchronous calls: one maps each Xid to
 * the list of its pending call entries, the other maps each call descriptor to its entry, and one
 * shared lock object guards both. The constructor builds the maps and lock; until then every
 * static helper returns early with no effect. addTxCallToWaitReplyList registers an entry in both
 * maps, deleteTxCallFromWaitReplyList removes one entry from both, retrieveTxCallFromWaitReplyList
 * looks an entry up by descriptor, and removeTxCallList detaches every call of an Xid at once. The
 * transaction-service interface methods mostly return null, -1 or a fixed format id, and resource
 * registration is only traced.
 */
package com.oracle.tuxedo.adapter.tja;

import com.bea.core.jatmi.common.ntrace;
import com.bea.core.jatmi.intf.TCTransactionService;
import com.bea.core.jatmi.intf.TuxedoLoggable;
import com.oracle.tuxedo.adapter.tdom.TxCallEntry;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import weblogic.wtc.jatmi.SessionAcallDescriptor;

public final class TJATransactionService implements TCTransactionService, Serializable {
    /**
     * Per-Xid lists of pending call entries; an Xid key stays only while its list holds entries,
     * because delete and removeTxCallList drop it once emptied.
     */
    private static HashMap<Xid, ArrayList<TxCallEntry>> txCallWRL = null;
    /**
     * Reverse index from call descriptor to entry, kept in step with txCallWRL so an entry can be
     * found from its descriptor alone.
     */
    private static HashMap<SessionAcallDescriptor, TxCallEntry> txCdWRL = null;
    /**
     * Monitor for every read and write of both maps inside the static helpers.
     */
    private static Object lock = null;
    private static boolean trace = false;

    private static String _module = "TJATransactionService";

    /**
     * Each construction replaces both maps and the lock with fresh empty ones, so entries added
     * before a later construction are no longer reachable.
     */
    public TJATransactionService() {
        // Trace mask 512 decides whether the static helpers log entry and exit, since they read
        // this field instead of querying ntrace.
        trace = ntrace.isTraceEnabled(512);

        if (trace) {
            TuxedoLogger.logTrace(_module, "TJATransactionService", "> ()");
            txCallWRL = new HashMap<Xid, ArrayList<TxCallEntry>>();
            txCdWRL = new HashMap<SessionAcallDescriptor, TxCallEntry>();
            lock = new Object();
            TuxedoLogger.logTrace(_module, "TJATransactionService", "< return(10)");
        } else {
            txCallWRL = new HashMap<Xid, ArrayList<TxCallEntry>>();
            txCdWRL = new HashMap<SessionAcallDescriptor, TxCallEntry>();
            lock = new Object();
        }
    }

    public void shutdown(int type) {
    }

    public int getRealTransactionTimeout() {
        return -1;
    }

    public void registerResource(String name, XAResource res)
            throws SystemException {
        if (ntrace.isTraceEnabled(4)) {
            TuxedoLogger.logTrace(_module, "registerResource", "> (name = " + name + 
                    ", resource = " + res + ")");	
            TuxedoLogger.logTrace(_module, "registerResource", "< return(10)");
        }
    }

    public void unregisterResource(String name) {
        if (ntrace.isTraceEnabled(4)) {
            TuxedoLogger.logTrace(_module, "unregisterResource", "> (name = " + name + ")");
            TuxedoLogger.logTrace(_module, "unregisterResource", "< return(10)");
        }
    }

    public TuxedoLoggable createTuxedoLoggable() {
        return new TJATuxedoLoggable();
    }

    public TuxedoLoggable createTuxedoLoggable(Xid xid, int type) {
        return new TJATuxedoLoggable(xid, type);
    }

    /**
     * No XAResource, Transaction or Xid is produced by this service; these lookups all return
     * null.
     */
    public XAResource getXAResource() {
        return null;
    }

    public Transaction getTransaction() {
        return null;
    }

    public Transaction getTransaction(Xid xid) {
        return null;
    }

    public Xid getXidFromTransaction(Transaction tran) {
        return null;
    }

    public Xid getXidFromThread() {
        return null;
    }

    /**
     * Xids handled here report this fixed format id.
     */
    public int getXidFormatId() {
        return 0xBEA2;
    }

    public void resumeTransaction(Transaction tran) throws Exception {
    }

    public static void addTxCallToWaitReplyList(Xid xid, TxCallEntry cd) {
        final String _method = "addTxCallToWaitReplyList";
        boolean added = false;

        if (trace) {
            TuxedoLogger.logTrace(_module, _method, "> addTxCallToWaitReplyList(xid "
                    + xid + ", TxCallEntry " + cd);
        }

        // A null Xid or entry, or maps not yet built by the constructor, makes the call a no-op.
        if (txCallWRL == null || xid == null || cd == null) {
            if (trace) {
                TuxedoLogger.logTrace(_module, _method, "< return(10) added = " + added);
            }
            return;
        }

        synchronized(lock) {
            // The first entry for an Xid creates its list and later ones append, so one Xid can
            // hold several outstanding calls; two adds give a list of size 2.
            ArrayList<TxCallEntry> l = txCallWRL.get(xid);
            if (l == null) {
                l = new ArrayList<TxCallEntry>();
                l.add(cd);
                txCallWRL.put(xid, l);
            } else {
                l.add(cd);
            }
            // Indexing by descriptor replaces any earlier entry with an equal descriptor here,
            // while that older entry stays in its Xid list.
            TxCallEntry tce = txCdWRL.put(cd.getCallDescriptor(), cd);
            added = true;
        }

        if (trace) {
            TuxedoLogger.logTrace(_module, _method, "< return(10) added = " + added);
        }

        return;
    }

    public static void deleteTxCallFromWaitReplyList(Xid xid, TxCallEntry cd) {
        final String _method = "deleteTxCallFromWaitReplyList";
        boolean removed = false;

        if (trace) {
            TuxedoLogger.logTrace(_module, _method, "> (xid " + xid +
                    ", TxCallEntry " + cd);
        }

        // With an empty Xid map the method returns before touching the descriptor map.
        if (txCallWRL == null || xid == null || cd == null || txCallWRL.isEmpty()) {
            if (trace) {
                TuxedoLogger.logTrace(_module, _method, "< return(10) removed = " + removed);
            }
            return;
        }

        synchronized(lock) {
            ArrayList<TxCallEntry> l = txCallWRL.get(xid);
            if (l != null && !l.isEmpty()) {
                // ArrayList.remove(Object) drops the first element equal to cd; removed is set
                // whenever the list had entries.
                l.remove(cd);
                removed = true;
            }
            // The descriptor mapping is removed even when the Xid has no list.
            txCdWRL.remove(cd.getCallDescriptor());
            // Dropping an emptied list keeps every Xid key backed by at least one entry; deleting
            // the only call of an Xid removes the key.
            if (l != null && l.isEmpty()) {
                txCallWRL.remove(xid);
            }
        }

        if (trace) {
            TuxedoLogger.logTrace(_module, _method, "< return(10) removed = " + removed);
        }

        return;
    }

    /**
     * Lookup only: the entry stays in both maps until deleted or its Xid's list is removed.
     */
    public static TxCallEntry retrieveTxCallFromWaitReplyList(SessionAcallDescriptor cd) {
        final String _method = "retrieveTxCallFromWaitReplyList";
        boolean removed = false;
        TxCallEntry l = null;

        if (trace) {
            TuxedoLogger.logTrace(_module, _method, "> (cd " + cd);
        }

        if (txCdWRL == null || cd == null) {
            if (trace) {
                TuxedoLogger.logTrace(_module, _method, "< return(10) retrieve = " + l);
            }

            return null;
        }

        synchronized(lock) {
            if (!txCdWRL.isEmpty()) {
                l = txCdWRL.get(cd);
            }
        }

        if (trace) {
            TuxedoLogger.logTrace(_module, _method, "< return(10) retrieve = " + l);
        }

        return l;
    }

    /**
     * Returns the detached list for the Xid so the caller can handle its calls, or null when the
     * Xid is absent or the map is empty.
     */
    public static ArrayList<TxCallEntry> removeTxCallList(Xid xid) {
        final String _method = "removeTxCallList";
        ArrayList<TxCallEntry> l;
        if (trace) {
            TuxedoLogger.logTrace(_module, _method, "> (xid " + xid);
        }

        if (txCallWRL == null || xid == null || txCallWRL.isEmpty()) {
            if (trace) {
                TuxedoLogger.logTrace(_module, _method, "< return(20) null");
            }
            return null;
        }

        synchronized (lock) {
            l = txCallWRL.get(xid);
            if (l != null) {
                if (!txCdWRL.isEmpty() && !l.isEmpty()) {
                    for (int i = 0; i < l.size(); i++) {
                        TxCallEntry tce = l.get(i);
                        // Each call of the Xid also leaves the descriptor index, so no descriptor
                        // points at an entry whose Xid list is gone.
                        txCdWRL.remove(tce.getCallDescriptor());
                    }
                }
                txCallWRL.remove(xid);
            }

            if (trace) {
                TuxedoLogger.logTrace(_module, _method, "< return(10) " + l);
            }
        }

        return l;
    }
}
