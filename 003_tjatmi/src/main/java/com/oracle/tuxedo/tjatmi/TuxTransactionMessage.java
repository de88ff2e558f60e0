/*
 * Holds the fixed texts for transaction errors, each starting with the same "TJATMITM: " tag so
 * they can be told apart from other messages. The texts fall into program errors, failed
 * transaction operations, and other cases. The interface declares only constants, which are
 * implicitly public static final.
 */
package com.oracle.tuxedo.tjatmi;

/*
 * Error messages for TuxedoTransaction package
 */
interface TuxTransactionMessage {
	// Program Error
	static final String TM_EINACTIVETRX = "TJATMITM: Inactive transaction status";
	static final String TM_ENESTEDTRX = "TJATMITM: Nested transactions are not supported";
	static final String TM_ENOASSOCTRX = "TJATMITM: No transaction associated with current thread";
	static final String TM_EINASSOCTRX = "TJATMITM: A Transaction was already associated with current thread";
	static final String TM_EMARKEDASRB = "TJATMITM: Transaction was marked as rollback only";
	static final String TM_ERBABORTEDTRX = "TJATMITM: Transaction was rolled back for abort/abortonly";
	static final String TM_ERBTIMEOUTTRX = "TJATMITM: Transaction was rolled back for time out";

	// Transaction Error
	static final String TM_EBEGINTRX = "TJATMITM: Failed to begin transaction";
	/**
	 * These five cover a failed begin, commit, rollback, suspend or resume call.
	 */
	static final String TM_ECOMMITTRX = "TJATMITM: Failed to commit transaction";
	static final String TM_EROLLBACKTRX = "TJATMITM: Failed to rollback transaction";
	static final String TM_ESUSPENDTRX = "TJATMITM: Failed to suspend transaction";
	static final String TM_ERESUMETRX = "TJATMITM: Failed to resume transaction";

	static final String TM_ECMTMIXHERUTRX = "TJATMITM: Transaction completed with Heuristic Commit status";	
	static final String TM_EROLLEDBACKONLY = "TJATMITM: Transaction rolled back because it was marked for Rollback Only";
	
	static final String TM_EINVALIDTRX = "TJATMITM: Invalid transaction object";

	// Other (Unknown/Invalid)
	static final String TM_ETRXGET = "TJATMITM: Cannot get current transaction object";
	/**
	 * These cover failures to read or change the current transaction's state.
	 */
	static final String TM_ESTATUSACT = "TJATMITM: Current transaction object state is not active";
	static final String TM_ESETTRXRB = "TJATMITM: Cannot mark transaction for rollback";
	static final String TM_ESETTRXTIMEOUT = "TJATMITM: Cannot mark transaction for timeout";
}
