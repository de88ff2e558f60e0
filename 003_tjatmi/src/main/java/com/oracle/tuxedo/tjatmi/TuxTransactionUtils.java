/*
 * Translates Tuxedo transaction results into JTA terms and readable text. A
 * TuxTransactionException's tperrcode selects the javax.transaction exception type to return, and
 * JTA Status codes or TuxTransaction origin constants become display strings. The class keeps no
 * state, and every method is static.
 */
package com.oracle.tuxedo.tjatmi;

import javax.transaction.HeuristicMixedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;

/**
 * Implements the error-code interface so that TPEABORT, TPETIME and TPEHEURISTIC can be used
 * without qualification.
 */
public class TuxTransactionUtils implements TuxATMIExceptionCode {

	/**
	 * Abort and timeout both become RollbackException, a heuristic outcome becomes
	 * HeuristicMixedException, and every other code becomes SystemException. The Tuxedo message is
	 * carried over unchanged.
	 */
	static Exception convertTransactionException(TuxTransactionException ex) {
		int type = ex.tperrcode;

		// map Tuxedo error codes to JTA exceptions
		switch (type) {
		case TPEABORT:
			return new RollbackException(ex.getMessage());
		case TPETIME:
			return new RollbackException(ex.getMessage());
		case TPEHEURISTIC:
			return new HeuristicMixedException(ex.getMessage());
		default:
			return new SystemException(ex.getMessage());
		}
	}

	/**
	 * Same mapping, but prefixes the caller's text. For example, "Commit failed" with a Tuxedo
	 * message "timeout" gives "Commit failed(timeout)", with no space before the parenthesis.
	 */
	static Exception convertTransactionException(TuxTransactionException ex,
			String msg) {
		int type = ex.tperrcode;

		switch (type) {
		case TPEABORT:
			return new RollbackException(msg + "(" + ex.getMessage() + ")");
		case TPETIME:
			return new RollbackException(msg + "(" + ex.getMessage() + ")");
		case TPEHEURISTIC:
			return new HeuristicMixedException(msg + "(" + ex.getMessage() + ")");
		default:
			return new SystemException(msg + "(" + ex.getMessage() + ")");
		}
	}

	/**
	 * Never returns null; a code outside the nine listed JTA states gives "STATUS_UNKNOWN".
	 */
	static String getStatusDescription(int status) {
		String desc = null;
		switch (status) {
		case Status.STATUS_ACTIVE:
			desc = new String("STATUS_ACTIVE");
			break;
		case Status.STATUS_COMMITTED:
			desc = new String("STATUS_COMMITTED");
			break;
		case Status.STATUS_COMMITTING:
			desc = new String("STATUS_COMMITTING");
			break;
		case Status.STATUS_MARKED_ROLLBACK:
			desc = new String("STATUS_MARKED_ROLLBACK");
			break;
		case Status.STATUS_NO_TRANSACTION:
			desc = new String("STATUS_NO_TRANSACTION");
			break;
		case Status.STATUS_PREPARED:
			desc = new String("STATUS_PREPARED");
			break;
		case Status.STATUS_PREPARING:
			desc = new String("STATUS_PREPARING");
			break;
		case Status.STATUS_ROLLEDBACK:
			desc = new String("STATUS_ROLLEDBACK");
			break;
		case Status.STATUS_ROLLING_BACK:
			desc = new String("STATUS_ROLLING_BACK");
			break;
		default:
			desc = new String("STATUS_UNKNOWN");
			break;
		}
		return desc;
	}

	/**
	 * Only the initiator and requester constants have names; any other value gives "Unknown
	 * Transaction Type".
	 */
	public static String getTransactionType(int type) {
		String desc = null;
		switch (type) {
		case TuxTransaction.TRN_GEN_FROM_INITIATOR:
			desc = new String("Initiated Transaction");
			break;
		case TuxTransaction.TRN_GEN_FROM_REQUESTER:
			desc = new String("Imported Transaction");
			break;
		default:
			desc = new String("Unknown Transaction Type");
			break;
		}
		return desc;
	}
}
