/*
 * Contract for one transaction: it commits or rolls back, can be marked rollback-only, reports a
 * status, enlists or delists XAResource objects and registers Synchronization objects.
 */
package javax.transaction;

import javax.transaction.xa.XAResource;

public interface Transaction {

	void commit()
            throws IllegalStateException, SystemException, SecurityException;

	boolean delistResource(XAResource xaRes, int flags)
            throws IllegalStateException, SystemException;

	boolean enlistResource(XAResource xaRes)
            throws IllegalStateException, SystemException;

	/**
	 * The status is a bare int whose coding implementations define.
	 */
	int getStatus()
            throws SystemException;

	void registerSynchronization(Synchronization sync)
            throws IllegalStateException, SystemException;

	void rollback()
            throws IllegalStateException, SystemException;

	void setRollbackOnly()
            throws IllegalStateException, SystemException;
}
