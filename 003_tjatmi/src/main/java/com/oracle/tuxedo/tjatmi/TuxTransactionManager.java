/*
 * Implements the JTA TransactionManager and UserTransaction interfaces by keeping each thread's
 * transaction in TuxTransactionContext and handing the real begin, commit, rollback, suspend,
 * resume and rollback-only work to one TuxTransactionHelper. Each operation reads the thread's
 * context, checks the status cached on the TuxTransaction, calls the helper, and only after that
 * updates the cached status and attaches or detaches the transaction on the thread. The two
 * synchronized factories lazily create one shared instance, and that instance is stored into every
 * transaction that begin() or the import helper creates. Package-level static methods attach or
 * clear transactions imported from a requester, and debugLog prefixes log lines with the current
 * transaction identifier while one is attached.
 */
package com.oracle.tuxedo.tjatmi;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

/**
 * Lazily created shared manager; callers obtain it through getTransactionManager() or
 * getUserTransaction(), which return the same object, so both interfaces act on the same helper
 * and default timeout.
 */
public class TuxTransactionManager
        implements TransactionManager, UserTransaction, Referenceable {
    /**
     * Shared instance set by the factories; it is also copied into each TuxTransaction that
     * begin() or setImportedPropagatedTransaction() builds.
     */
    private static TuxTransactionManager tuxTranMgmr = null;
    /**
     * Default timeout in seconds, read once at construction; begin() uses it whenever the thread
     * context reports a timeout of 0.
     */
    private int dfltTimeout;
    /**
     * Performs every helper call in this class; it is only assigned in the constructor's
     * first-instance branch.
     */
    private TuxTransactionHelper tuxTranHelper = null;
    /**
     * Construction time in milliseconds from System.currentTimeMillis(), used only by toString().
     */
    private long birthTime;

    /**
     * Package-private so the factories control creation; the factories call it while tuxTranMgmr
     * is still null, so the first instance gets its birth time, helper and default timeout,
     * whereas an instance built after the shared one exists keeps these at their Java defaults.
     */
    TuxTransactionManager() {
        if (null == tuxTranMgmr) {
            // initialization of OracleTuxATM's Transaction Manager
            this.birthTime = System.currentTimeMillis();
            this.tuxTranHelper = new TuxTransactionHelper();
            this.dfltTimeout = TuxATMIEnvironment.getDefaultTransactionTimeout();
            TuxJDebug.debug(51,
                    "Default transaction timeout is set to " + this.dfltTimeout);
        }
        TuxJDebug.debug(51,
                "transaction manager: Instance of " + this.getClass().getName() + " created");
    }

    /**
     * Starts a new transaction for the calling thread and attaches it to the thread context; the
     * TuxTransaction is filled in and attached only after the helper has begun the transaction and
     * returned its identifier, so a failed begin leaves the thread with no transaction.
     */
    public void begin() throws NotSupportedException, SystemException {
        TuxJDebug.debug(51,
                "> TuxTransactionManager.begin(): Start transaction from thread [" + Thread
                        .currentThread().getName() + "]...");

        //Get current transaction object from thread context
        TuxTransactionContext currentTrnCtxt = TuxTransactionContext.getTransactionContext();
        // A non-null transaction here means the thread already has one, either begun here,
        // resumed, or imported by setImportedPropagatedTransaction().
        TuxTransaction currentTrn = currentTrnCtxt.getTransaction();

        //Oracle Tuxedo ATM does not support nested transaction
        if (null != currentTrn) {
            debugLog("begin()", "Exists a active transaction");
            debugLog("begin()",
                    "Throw NotSupportedException(TJATMITM: Nested transactions are not supported)");
            TuxJDebug.debug(51,
                    "< TuxTransactionManager.begin(): throws NotSupportedException.");
            throw new NotSupportedException("TJATMITM: Nested transactions are not supported");
        }

        //Create a empty transaction object
        currentTrn = new TuxTransaction();

        //Get current timeout value from thread context
        int currentTrnTimeout = currentTrnCtxt.getTransactionTimeout();

        // Example: a context timeout of 30 starts the transaction with 30 seconds; a context
        // timeout of 0, such as after setTransactionTimeout(0), falls back to dfltTimeout, e.g.
        // 300 if that is the configured default.
        if (0 == currentTrnTimeout) { //No timeout value was specified, use default timeout
            currentTrnTimeout = this.dfltTimeout;
        }

        // Assigned inside the try; the catch always throws, so it is definitely set when used
        // after the block.
        TPTRANID currentTrnID;

        try { //Start a transaction with specified timeout value
            debugLog("begin()", "Start a transaction with timeout value " + currentTrnTimeout);
            // The helper begins the transaction first; the identifier is only read back once the
            // begin has succeeded.
            tuxTranHelper.doTxBegin(currentTrnTimeout, 0L);
            currentTrnID = (TPTRANID) tuxTranHelper.getTransactionIdentifier(0L);

            debugLog("begin()", "Transaction identifier is " + currentTrnID);
        } catch (TuxTransactionException ex) {
            debugLog("begin()", "Throw SystemException", ex);
            TuxJDebug.debug(51,
                    "< TuxTransactionManager.begin(): throws SystemException.");

            throw new SystemException("TJATMITM: Failed to begin transaction(" + ex.getMessage()
                    + ")");
        }

        //Set current transaction manager to transaction object
        currentTrn.setTransactionManager(tuxTranMgmr);

        //Set transaction identifier to transaction object
        currentTrn.setTransactionIdentifier(currentTrnID);

        //Set transaction timeout value to transaction object
        currentTrn.setTransactionTimeout(currentTrnTimeout);

        //Set transaction status to transaction object
        currentTrn.setTransactionStatus(javax.transaction.Status.STATUS_ACTIVE);

        //Set transaction type to LOCAL
        currentTrn.setTransactionType(TuxTransaction.TRN_GEN_FROM_INITIATOR);

        //Add transaction object to thread context
        currentTrnCtxt.setTransaction(currentTrn);

        // Logged after setTransaction, so debugLog now prefixes the message with the new
        // transaction identifier.
        debugLog("begin()",
                "Start transaction from thread [" + Thread.currentThread().getName() + "] finished.");
        TuxJDebug.debug(51,
                "< TuxTransactionManager.begin(): completed.");
    }

    /**
     * Commits the thread's transaction: a rollback-only transaction is rolled back and reported
     * with RollbackException, any status other than ACTIVE is refused, and helper failures are
     * mapped by error code to RollbackException, HeuristicMixedException or SystemException.
     */
    @Override
    public void commit()
            throws RollbackException, HeuristicRollbackException, HeuristicMixedException,
            SecurityException, IllegalStateException, SystemException {
        TuxJDebug.debug(51,
                "> TuxTransactionManager.commit(): Commit transaction...");

        //Get current transaction object from thread context
        TuxTransactionContext currentTrnCtxt = TuxTransactionContext.getTransactionContext();
        // Status checks below use the value cached on this object; it is not re-read from the
        // helper before committing.
        TuxTransaction currentTrn = currentTrnCtxt.getTransaction();

        //Is there an active transaction exist for current thread ?
        if (null == currentTrn) {
            debugLog("commit()",
                    "Throw IllegalStateException (TJATMITM: No transaction associated with current thread)");
            TuxJDebug.debug(51,
                    "< TuxTransactionManager.commit(): throw IllegalStateException.");

            throw new IllegalStateException(
                    "TJATMITM: No transaction associated with current thread");
        }

        //Get current transaction status
        debugLog("commit()",
                "Transaction status is " + TuxTransactionUtils
                        .getStatusDescription(currentTrn.getStatus()));

        //Check rollback-only
        if (javax.transaction.Status.STATUS_MARKED_ROLLBACK == currentTrn.getStatus()) {
            // rollback() detaches the transaction from the thread, so the RollbackException that
            // follows leaves the thread free for a new begin().
            debugLog("commit()", "Will rollback transaction of RollbackOnly type of status...");
            //Rollback transaction
            rollback();

            debugLog("commit()", "Finished to invoke rollback().");
            debugLog("commit()",
                    "Throw RollbackException TJATMITM: Transaction rolled back because it was marked for Rollback Only");
            TuxJDebug.debug(51,
                    "< TuxTransactionManager.commit(): throw RollbackException.");

            throw new RollbackException(
                    "TJATMITM: Transaction rolled back because it was marked for Rollback Only");
        } else { //Only an active transaction can be committed
            // Statuses such as COMMITTING, ROLLING_BACK or COMMITTED end here, so a second commit
            // on the same attached transaction is refused rather than passed to the helper.
            if (javax.transaction.Status.STATUS_ACTIVE != currentTrn.getStatus()) {
                debugLog("commit()", "Throw IllegalStateException TJATMITM: Inactive transaction status");
                TuxJDebug.debug(51,
                        "< TuxTransactionManager.commit(): throw IllegalStateException.");

                throw new IllegalStateException("TJATMITM: Inactive transaction status");
            }
        }

        //Mark the transaction as being committed
        currentTrn.setTransactionStatus(javax.transaction.Status.STATUS_COMMITTING);

        //Get current transaction status
        debugLog("commit()",
                "Transaction status is " + TuxTransactionUtils
                        .getStatusDescription(currentTrn.getStatus()));

        //Commit the current transaction by means of the transaction helper
        try {
            debugLog("commit()", "Perform commit operation on current transaction...");
            // The status is already COMMITTING at this point, so if the helper fails the
            // transaction is no longer ACTIVE for any later commit() or setRollbackOnly() on this
            // thread.
            tuxTranHelper.doTxCommit(0L);
        } catch (TuxTransactionException ex) {
            debugLog("commit()",
                    "Failed to commit transaction (" + ex.getMessage() + ")",
                    ex);

            //Get current transaction state
            int txState = tuxTranHelper.getTxStatus(0L);

            // Each error code below is checked in order against ex.getErrCode(); the four named
            // codes get their own exception type and the remaining codes fall through to a
            // rollback attempt.
            if (TuxATMIExceptionCode.TPEABORT == ex.getErrCode()) {
                //Clear current transaction

                if (0 == txState) {
                    // Only when getTxStatus returns 0 is the transaction detached; otherwise it
                    // stays attached with status COMMITTING, and a later rollback() would still
                    // call the helper because COMMITTING is not among its skip statuses.
                    currentTrnCtxt.clearTransaction();
                }

                debugLog("commit()",
                        "Throw RollbackException (TJATMITM: Transaction was rolled back for abort/abortonly)");
                TuxJDebug.debug(51,
                        "< TuxTransactionManager.commit(): throw RollbackException.");

                //Transaction has been rolled-back
                throw new RollbackException(
                        "TJATMITM: Transaction was rolled back for abort/abortonly (" + ex
                                .getMessage() + ")");
            } else if (TuxATMIExceptionCode.TPETIME == ex.getErrCode()) {
                // Same rule as the abort case: the thread context is cleared only when the helper
                // reports a state of 0.
                if (0 == txState) {
                    currentTrnCtxt.clearTransaction();
                }

                debugLog("commit()",
                        "Throw RollbackException (TJATMITM: Transaction was rolled back for time out)");
                TuxJDebug.debug(51,
                        "< TuxTransactionManager.commit(): throw RollbackException.");

                //Transaction has been rolled-back for timeout
                throw new RollbackException(
                        "TJATMITM: Transaction was rolled back for time out (" + ex.getMessage()
                                + ")");
            } else if (TuxATMIExceptionCode.TPEHEURISTIC == ex.getErrCode()) {
                // Mixed heuristic outcome; the transaction is detached under the same state-0 rule
                // before HeuristicMixedException is thrown.
                debugLog("commit()", "Committed current transaction (Mixed Heuristic).");

                if (0 == txState) {
                    currentTrnCtxt.clearTransaction();
                }

                debugLog("commit()", "Throw HeuristicMixedException (" + ex.getMessage() + ")");
                TuxJDebug.debug(51,
                        "< TuxTransactionManager.commit(): throw HeuristicMixedException.");

                //Mixed heuristic outcome
                throw new HeuristicMixedException(
                        "TJATMITM: Transaction completed with Heuristic Commit status (" + ex
                                .getMessage() + ")");
            } else if (TuxATMIExceptionCode.TPEHAZARD == ex.getErrCode()) //The transaction has been heuristically committed
            {
                // Unlike the three cases above, this code clears the transaction without
                // consulting txState and reports the outcome as SystemException.
                debugLog("commit()", "Committed current transaction (Heuristic status).");
                currentTrnCtxt.clearTransaction();

                debugLog("commit()", "Throw SystemException (" + ex.getMessage() + ")");
                TuxJDebug.debug(51,
                        "< TuxTransactionManager.commit(): throw SystemException.");

                throw new SystemException(
                        "TJATMITM: Transaction completed with Heuristic Commit status (" + ex
                                .getMessage() + ")");
            } else { //Any other failure: roll back the transaction
                debugLog("commit()", "Trying to rollback transaction...");
                // The cached status is COMMITTING, so rollback() calls the helper; if that
                // rollback itself fails, rollback() clears the context and throws its own
                // SystemException, and the clear and throw below are not reached.
                rollback();

                //Clear current transaction
                currentTrnCtxt.clearTransaction();

                debugLog("commit()", "Finished to invoke rollback()");
                debugLog("commit()", "Throw SystemException (" + ex.getMessage() + ")");
                TuxJDebug.debug(51,
                        "< TuxTransactionManager.commit(): throw SystemException.");

                //Failed to commit updates
                throw new SystemException("TJATMITM: Failed to commit transaction (" + ex
                        .getMessage() + ")");
            }
        }

        //Update the state to committed
        currentTrn.setTransactionStatus(javax.transaction.Status.STATUS_COMMITTED);

        //Clear current transaction
        currentTrnCtxt.clearTransaction();

        // Logged after clearTransaction, so the line carries no transaction identifier, e.g.
        // "commit(): Commit transaction finished."
        debugLog("commit()", "Commit transaction finished.");
        TuxJDebug.debug(51,
                "< TuxTransactionManager.commit(): completed.");
    }

    /**
     * Rolls back the thread's transaction and detaches it; it is also called from commit() for
     * rollback-only and unmapped failure cases, so changes here affect both paths.
     */
    @Override
    public void rollback() throws IllegalStateException, SecurityException, SystemException {
        TuxJDebug.debug(51,
                "> TuxTransactionManager.rollback(): Rollback transaction...");

        //Get current transaction object from thread context
        TuxTransactionContext currentTrnCtxt = TuxTransactionContext.getTransactionContext();
        TuxTransaction currentTrn = currentTrnCtxt.getTransaction();

        //Is there an active transaction exist for current thread ?
        if (null == currentTrn) {
            debugLog("rollback()",
                    "Throw IllegalStateException (TJATMITM: No transaction associated with current thread)");
            TuxJDebug.debug(51,
                    "< TuxTransactionManager.rollback(): throw IllegalStateException.");

            throw new IllegalStateException(
                    "TJATMITM: No transaction associated with current thread");
        }

        //Get current transaction status
        debugLog("rollback()",
                "Transaction status is " + TuxTransactionUtils
                        .getStatusDescription(currentTrn.getStatus()));

        //Nothing to roll back in these states
        int currentTrnStatus = currentTrn.getStatus();

        // These statuses return without calling the helper and without detaching, so a transaction
        // left attached in one of them stays on the thread after this call.
        if ((javax.transaction.Status.STATUS_ROLLEDBACK == currentTrnStatus)
                || (javax.transaction.Status.STATUS_COMMITTED == currentTrnStatus)
                || (javax.transaction.Status.STATUS_UNKNOWN == currentTrnStatus)
                || (javax.transaction.Status.STATUS_NO_TRANSACTION == currentTrnStatus)) {
            debugLog("rollback()",
                    "Transaction status is " + TuxTransactionUtils
                            .getStatusDescription(currentTrn.getStatus()) + ", return");

            return;
        }

        //Set transaction status to rollbacking
        currentTrn.setTransactionStatus(javax.transaction.Status.STATUS_ROLLING_BACK);

        //Get current transaction status
        debugLog("rollback()",
                "Transaction status is " + TuxTransactionUtils
                        .getStatusDescription(currentTrn.getStatus()));

        //Rollback the current transaction by means of the transaction helper
        try {
            debugLog("rollback()", "Perform rollback operation on current transaction...");
            // The status is set to ROLLEDBACK and the transaction detached whether or not this
            // call fails, so the thread never keeps a transaction after a rollback attempt reaches
            // the helper.
            tuxTranHelper.doTxRollback(0L);
        } catch (TuxTransactionException ex) {
            debugLog("rollback()", "Caught TuxTransactionException", ex);

            //Update the state to rolledback
            currentTrn.setTransactionStatus(javax.transaction.Status.STATUS_ROLLEDBACK);

            //Clear current transaction
            debugLog("rollback()", "Clear transaction: " + currentTrn);
            // Clearing before the throw lets the caller begin a new transaction even though the
            // rollback reported failure.
            currentTrnCtxt.clearTransaction();

            debugLog("rollback()", "Throw SystemException (TJATMITM: Failed to rollback transaction)");
            TuxJDebug.debug(51,
                    "< TuxTransactionManager.rollback(): throw SystemException.");

            //Failed to rollback transaction
            throw new SystemException("TJATMITM: Failed to rollback transaction (" + ex
                    .getMessage() + ")");
        }

        //Update the state to rolledback
        currentTrn.setTransactionStatus(javax.transaction.Status.STATUS_ROLLEDBACK);

        //Clear current transaction
        currentTrnCtxt.clearTransaction();

        debugLog("rollback()", "Rollback transaction finished.");
        TuxJDebug.debug(51,
                "< TuxTransactionManager.rollback(): completed.");
    }

    /**
     * Detaches the thread's transaction after the helper suspends it and returns the same
     * TuxTransaction object, with its identifier and cached status, for a later resume().
     */
    public Transaction suspend() throws SystemException {
        TuxJDebug.debug(51,
                "> TuxTransactionManager.suspend(): Suspend transaction...");

        //Get current transaction object from thread context
        TuxTransactionContext currentTrnCtxt = TuxTransactionContext.getTransactionContext();
        // With no transaction attached this method reports SystemException, where commit() and
        // rollback() use IllegalStateException for the same case.
        TuxTransaction currentTrn = currentTrnCtxt.getTransaction();

        //Is there an active transaction exist for current thread ?
        if (null == currentTrn) {
            debugLog("suspend()",
                    "Throw SystemException (TJATMITM: No transaction associated with current thread)");
            TuxJDebug.debug(51,
                    "< TuxTransactionManager.suspend(): throw SystemException.");

            throw new SystemException("TJATMITM: No transaction associated with current thread");
        }

        //Get current transaction status
        debugLog("suspend()",
                "Transaction status is " + TuxTransactionUtils
                        .getStatusDescription(currentTrn.getStatus()));

        //Suspend the current transaction by means of the transaction helper
        try {
            debugLog("suspend()", "Perform suspend operation on current transaction...");
            // On failure the transaction stays attached, so the caller can still commit or roll it
            // back on this thread.
            tuxTranHelper.doTxSuspend(0L);
        } catch (TuxTransactionException ex) {
            debugLog("suspend()",
                    "Throw SystemException (TJATMITM: Failed to suspend transaction)",
                    ex);
            TuxJDebug.debug(51,
                    "< TuxTransactionManager.suspend(): throw SystemException.");

            throw new SystemException("TJATMITM: Failed to suspend transaction (" + ex.getMessage()
                    + ")");
        }

        //Clear current transaction as it has been suspended successfully
        currentTrnCtxt.clearTransaction();

        debugLog("suspend()", "Suspend transaction finished");
        TuxJDebug.debug(51,
                "< TuxTransactionManager.suspend(): return { " + currentTrn + " }.");

        // The returned object is the one resume() expects; it must be a TuxTransaction because
        // resume() rejects any other Transaction type.
        return currentTrn;
    }

    /**
     * Re-attaches a transaction previously returned by suspend(): the thread must have no
     * transaction, the argument must be a TuxTransaction, and the helper must resume its
     * identifier before it is attached.
     */
    public void resume(Transaction tobj)
            throws InvalidTransactionException, IllegalStateException, SystemException {
        TuxJDebug.debug(51,
                "> TuxTransactionManager.resume(" + tobj + ")...");

        //Get current transaction object from thread context
        TuxTransactionContext currentTrnCtxt = TuxTransactionContext.getTransactionContext();
        TuxTransaction currentTrn = currentTrnCtxt.getTransaction();

        // Resuming onto a thread that already has a transaction is refused, which keeps the
        // one-transaction-per-thread rule begin() also enforces.
        if (null != currentTrn) {
            debugLog("resume()",
                    "Throw IllegalStateException (TJATMITM: A Transaction was already associated with current thread)");
            TuxJDebug.debug(51,
                    "< TuxTransactionManager.resume(): throw IllegalStateException.");

            throw new IllegalStateException(
                    "TJATMITM: A Transaction was already associated with current thread");
        }

        //Is the transaction object an instance of TuxTransaction or not ?
        if (!(tobj instanceof TuxTransaction)) {
            debugLog("resume()", "Throw InvalidTransactionException (TJATMITM: Invalid transaction object)");
            TuxJDebug.debug(51,
                    "< TuxTransactionManager.resume(): throw InvalidTransactionException.");

            throw new InvalidTransactionException("TJATMITM: Invalid transaction object");
        }

        currentTrn = (TuxTransaction)tobj;

        debugLog("resume()", "Will resume transaction " + currentTrn + " ...");

        try { //Resume the specified transaction
            debugLog("resume()",
                    "Perform resume operation on specified transaction " + currentTrn + " ...");
            // Uses the identifier stored at begin or import time; the cached status of the object
            // is not checked before resuming.
            tuxTranHelper.doTxResume(currentTrn.getTransactionIdentifier(), 0L);
        } catch (TuxTransactionException ex) {
            debugLog("resume()",
                    "Throw SystemException (TJATMITM: Failed to resume transaction)",
                    ex);
            TuxJDebug.debug(51,
                    "< TuxTransactionManager.resume(): throw SystemException.");

            throw new SystemException("TJATMITM: Failed to resume transaction (" + ex.getMessage()
                    + ")");
        }

        //Set the specified transaction to current transaction context
        currentTrnCtxt.setTransaction(currentTrn);

        debugLog("resume()", "Resume transaction finished.");
        TuxJDebug.debug(51,
                "< TuxTransactionManager.resume() completed.");
    }

    /**
     * Marks the thread's ACTIVE transaction so that the next commit() rolls it back and throws
     * RollbackException; with no transaction attached it returns silently instead of throwing.
     */
    @Override
    public void setRollbackOnly() throws IllegalStateException, SystemException {
        TuxJDebug.debug(51,
                "> TuxTransactionManager.setRollbackOnly()...");

        //Get current transaction object from thread context
        TuxTransactionContext currentTrnCtxt = TuxTransactionContext.getTransactionContext();
        TuxTransaction currentTrn = currentTrnCtxt.getTransaction();

        //Is there an active transaction exist for current thread ?
        if (null == currentTrn) {
            debugLog("setRollbackOnly()",
                    "No transaction is assoicated with current thread, return.");
            TuxJDebug.debug(51,
                    "< TuxTransactionManager.setRollbackOnly(): NULL. return.");

            return;
        }

        //Get current transaction status
        debugLog("setRollbackOnly()",
                "Transaction status is " + TuxTransactionUtils
                        .getStatusDescription(currentTrn.getStatus()));

        // Only ACTIVE can move to MARKED_ROLLBACK; calling this twice throws on the second call
        // because the status is no longer ACTIVE.
        if (javax.transaction.Status.STATUS_ACTIVE != currentTrn.getStatus()) {
            debugLog("setRollbackOnly()",
                    "Throw IllegalStateException (TJATMITM: Current transaction object state is not active)");
            TuxJDebug.debug(51,
                    "< TuxTransactionManager.setRollbackOnly(): throw IllegalStateException.");

            throw new IllegalStateException(
                    "TJATMITM: Current transaction object state is not active");
        }

        //Set current thread's transaction to rollback only
        try {
            // The helper is marked first; the cached status changes only if this call succeeds, so
            // the two never disagree after a failure reported here.
            tuxTranHelper.setRollbackOnly(0L);
        } catch (TuxTransactionException ex) //Failed to mark
        {
            debugLog("setRollbackOnly()",
                    "Throw SystemException (TJATMITM: Cannot mark transaction for rollback)",
                    ex);
            TuxJDebug.debug(51,
                    "< TuxTransactionManager.setRollbackOnly(): throw SystemException.");

            throw new SystemException("TJATMITM: Cannot mark transaction for rollback (" + ex
                    .getMessage() + ")");
        }

        //Set transaction status to marked rollback
        currentTrn.setTransactionStatus(javax.transaction.Status.STATUS_MARKED_ROLLBACK);

        //Get current transaction status
        debugLog("setRollbackOnly()",
                "Transaction status is " + TuxTransactionUtils
                        .getStatusDescription(currentTrn.getStatus()));

        debugLog("setRollbackOnly()", "Set transaction to rollback only finished.");
        TuxJDebug.debug(51,
                "< TuxTransactionManager.setRollbackOnly(): completed.");
    }

    /**
     * Stores the timeout on the thread context only; it does not change a transaction already
     * running and is read by the next begin() on this thread, where 0 selects dfltTimeout.
     */
    public void setTransactionTimeout(int seconds) throws SystemException {
        TuxJDebug.debug(51,
                "> TuxTransactionManager.setTransactionTimeout(" + seconds + ")...");

        //Get current transaction context of this thread
        TuxTransactionContext currentTrnCtxt = TuxTransactionContext.getTransactionContext();

        currentTrnCtxt.setTransactionTimeout(seconds);

        debugLog("setTransactionTimeout()", "Set transaction timeout finished.");
        TuxJDebug.debug(51,
                "< TuxTransactionManager.setTransactionTimeout() returns");
    }

    /**
     * Returns the status cached on the thread's TuxTransaction, or STATUS_NO_TRANSACTION when none
     * is attached; the helper is not queried.
     */
    public int getStatus() throws SystemException {
        TuxJDebug.debug(51,
                "> TuxTransactionManager.getStatus()...");

        //Get current transaction object from thread context
        TuxTransactionContext currentTrnCtxt = TuxTransactionContext.getTransactionContext();
        TuxTransaction currentTrn = currentTrnCtxt.getTransaction();

        //Is there an active transaction exist for current thread ?
        if (null == currentTrn) //Not active
        {
            debugLog("getStatus()",
                    "Transaction status is " + TuxTransactionUtils
                            .getStatusDescription(javax.transaction.Status.STATUS_NO_TRANSACTION));
            TuxJDebug.debug(51,
                    "> TuxTransactionManager.getStatus(): NULL. return.");

            return javax.transaction.Status.STATUS_NO_TRANSACTION;
        }

        //Get current transaction status
        debugLog("getStatus()",
                "Transaction status is " + TuxTransactionUtils
                        .getStatusDescription(currentTrn.getStatus()));

        int currentStatus = currentTrn.getStatus();

        TuxJDebug.debug(51,
                "< TuxTransactionManager.getStatus(): return { " + currentStatus + " }.");

        return currentStatus;
    }

    /**
     * Returns the thread's transaction or null; unlike getStatus() it does no status checks.
     */
    public Transaction getTransaction() throws SystemException {
        TuxJDebug.debug(51,
                "> TuxTransactionManager.getTransaction()...");

        TuxTransactionContext currentTrnCtxt = TuxTransactionContext.getTransactionContext();
        TuxTransaction currentTrn = currentTrnCtxt.getTransaction();

        debugLog("getTransaction()",
                "getTransaction(): return " + ((null == currentTrn) ? "null" : ("" + currentTrn)));
        TuxJDebug.debug(51,
                "< TuxTransactionManager.getTransaction(): return { " + currentTrn + " }.");

        return currentTrn;
    }

    /**
     * Synchronized on the class so concurrent first calls create only one instance; shares the
     * field with getUserTransaction(), so whichever factory runs first creates the object both
     * return.
     */
    public static synchronized TransactionManager getTransactionManager() {
        if (null != tuxTranMgmr) { // Already constructed
            return tuxTranMgmr;
        }

        // Not yet constructed, so set it
        tuxTranMgmr = new TuxTransactionManager();
        return tuxTranMgmr;
    }

    /**
     * Same lazy creation as getTransactionManager(), returning the shared object through the
     * UserTransaction interface.
     */
    public static synchronized UserTransaction getUserTransaction() {
        if (null != tuxTranMgmr) { // Already constructed
            return tuxTranMgmr;
        }

        // Not yet constructed, so set it
        tuxTranMgmr = new TuxTransactionManager();
        return tuxTranMgmr;
    }

    /**
     * Same lookup as getTransaction() but typed as TuxTransaction and without logging.
     */
    public TuxTransaction getCurrentTransaction() {
        return TuxTransactionContext.getTransactionContext().getTransaction();
    }

    public int getDefaultTransactionTimeout() {
        return this.dfltTimeout;
    }

    /**
     * Reports birth time in epoch milliseconds and the default timeout in seconds, e.g.
     * "TuxTransactionManager: Birth Time 0, defaultTransactionTimeout is 300" for a zero birth
     * time and a 300-second default.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("TuxTransactionManager: Birth Time " + this.birthTime + ", ");
        sb.append("defaultTransactionTimeout is " + this.dfltTimeout);
        return sb.toString();
    }

    /**
     * Builds an ACTIVE transaction typed TRN_GEN_FROM_REQUESTER around the identifier returned by
     * TuxATMItmtran.getTPTRANID0 and attaches it to the calling thread; it makes no
     * nested-transaction check, so it replaces whatever the context held.
     */
    static void setImportedPropagatedTransaction() {
        TPTRANID currentTrnID = null;

        debugLog("setImportedPropagatedTransaction()", "Importing propagated transaction...");

        //Read the imported transaction identifier
        currentTrnID = TuxATMItmtran.getTPTRANID0(0L);

        //Create transaction object for the imported transaction
        TuxTransaction currentTrn = new TuxTransaction();

        //Set current transaction manager to transaction object
        currentTrn.setTransactionManager(tuxTranMgmr);

        //Set transaction identifier to current transaction object
        currentTrn.setTransactionIdentifier(currentTrnID);

        //Set transaction status to current transaction object
        currentTrn.setTransactionStatus(javax.transaction.Status.STATUS_ACTIVE);

        //Set transaction type to imported transaction
        currentTrn.setTransactionType(TuxTransaction.TRN_GEN_FROM_REQUESTER);

        //Add transaction object to thread context
        TuxTransactionContext currentTrnCtxt = TuxTransactionContext.getTransactionContext();

        currentTrnCtxt.setTransaction(currentTrn);

        debugLog("setImportedPropagatedTransaction()",
                "Imported propagated transaction " + currentTrn);
    }

    /**
     * Detaches the thread's transaction only if it was imported; a transaction begun by begin() is
     * left attached, and a thread with no transaction is a no-op.
     */
    static void clrImportedPropagatedTransaction() {
        TuxTransactionContext currentTrnCtxt = TuxTransactionContext.getTransactionContext();
        TuxTransaction currentTrn = currentTrnCtxt.getTransaction();

        debugLog("clrImportedPropagatedTransaction()",
                "Current transaction is " + ((null == currentTrn) ? "Null_Transaction" : ("" + currentTrn)));

        if ((null != currentTrn) && (TuxTransaction.TRN_GEN_FROM_REQUESTER == currentTrn
                .getTransactionType())) //Only an imported transaction is cleared
        {
            debugLog("clrImportedPropagatedTransaction()", "Clear imported transaction." );
            currentTrnCtxt.clearTransaction();
        }

        debugLog("clrImportedPropagatedTransaction()", "End of clearing transaction operation.");
    }

    /**
     * Counterpart of clrImportedPropagatedTransaction(): detaches the thread's transaction only if
     * begin() created it, leaving imported ones and an empty context untouched.
     */
    static void clrInitiatedTransaction() {
        //Get current transaction from thread context
        TuxTransactionContext currentTrnCtxt = TuxTransactionContext.getTransactionContext();
        TuxTransaction currentTrn = currentTrnCtxt.getTransaction();

        debugLog("checkInitiatedTransaction()",
                "Current transaction is " + ((null == currentTrn) ? "Null_Transaction"
                        : ("" + currentTrn)));

        //Is there a transaction existing?
        if (null == currentTrn) {
            debugLog("checkInitiatedTransaction()", "No active transaction is existing");
            return;
        }

        // Only the type is checked; the transaction is cleared whatever its cached status and
        // without any helper call.
        if (TuxTransaction.TRN_GEN_FROM_INITIATOR == currentTrn.getTransactionType()) //This transaction was created by invoking begin() method
        {
            debugLog("checkInitiatedTransaction()", "Exists a Initiated transaction, clear it");
            currentTrnCtxt.clearTransaction();
            return;
        }

        debugLog("checkInitiatedTransaction()", "Not a Initiated transaction, return");
    }

    /**
     * Prefixes the message with the attached transaction's identifier, e.g. "begin(): <id>: ..."
     * once begin() has attached one, otherwise just "begin(): ..."; so messages logged after
     * clearTransaction() lose the identifier.
     */
    static void debugLog(String oper, String mesg) {
        TuxTransactionContext currentTrnCtxt = TuxTransactionContext.getTransactionContext();
        TuxTransaction currentTrn = currentTrnCtxt.getTransaction();

        if (null == currentTrn) {
            TuxJDebug.debug(51, oper + ": " + mesg);
        }
        else {
            TuxJDebug.debug(51,
                    oper + ": " + currentTrn.getTransactionIdentifier() + ": " + mesg);
        }
    }

    /**
     * Same prefix rule as the two-argument form, also passing the throwable to TuxJDebug.
     */
    static void debugLog(String oper, String mesg, Throwable ex) {
        TuxTransactionContext currentTrnCtxt = TuxTransactionContext.getTransactionContext();
        TuxTransaction currentTrn = currentTrnCtxt.getTransaction();

        if (null == currentTrn) {
            TuxJDebug.debug(51, oper + ": " + mesg, ex);
        }
        else {
            TuxJDebug.debug(51,
                    oper + ": " + currentTrn.getTransactionIdentifier() + ": " + mesg, ex);
        }
    }

    /**
     * Asks the helper to set the remaining time of the thread's current transaction by identifier,
     * unlike setTransactionTimeout(), which only affects the next begin(); with no transaction
     * attached it returns silently.
     */
    void setTransactionTimeLeft(int seconds) throws SystemException {
        debugLog("setTransactionTimeLeft()",
                "Set transaction timeout left value to " + seconds + "...");
        TuxTransactionContext currentTrnCtxt = TuxTransactionContext.getTransactionContext();
        TuxTransaction currentTrn = currentTrnCtxt.getTransaction();

        if (null == currentTrn) {
            debugLog("setTransactionTimeLeft()", "Not associated transaction in current thread.");
            return;
        }

        debugLog("setTransactionTimeLeft()",
                "Transaction status is " + TuxTransactionUtils
                        .getStatusDescription(currentTrn.getStatus()));

        // A transaction that is attached but not ACTIVE, e.g. MARKED_ROLLBACK or COMMITTING, is
        // refused here before the helper is called.
        if (javax.transaction.Status.STATUS_ACTIVE != currentTrn.getStatus()) {
            debugLog("setTransactionTimeLeft()",
                    "Throw IllegalStateException (TJATMITM: No transaction associated with current thread)");
            throw new IllegalStateException(
                    "TJATMITM: No transaction associated with current thread");
        }

        //set transaction time left for current transaction
        try {
            // Failure here leaves the cached status unchanged, as no local state is updated by
            // this method.
            tuxTranHelper
                    .setTransactionTimeLeft(currentTrn.getTransactionIdentifier(), seconds, 0L);
        } catch (TuxTransactionException ex) {
            debugLog("setTransactionTimeLeft()",
                    "Throw SystemException (TJATMITM: Cannot mark transaction for timeout)",
                    ex);
            throw new SystemException("TJATMITM: Cannot mark transaction for timeout (" + ex
                    .getMessage() + ")");
        }

        debugLog("setTransactionTimeLeft()", "Finished to set current transaction timeout left.");
    }

    /*************** Implement javax.naming.Referenceable interface ******************/
    @Override
    public Reference getReference() throws NamingException {
        return null;
    }

}
