/*
 * Implements a javax.transaction Transaction whose commit, rollback and setRollbackOnly go to an
 * attached TransactionManager. It also holds Tuxedo-side state (identifier, timeout, status, type)
 * that package code sets. Status starts as STATUS_NO_TRANSACTION and changes only through
 * setTransactionStatus. enlistResource checks the status but does not keep the resource,
 * delistResource returns true, and registerSynchronization throws. The manager must be supplied by
 * constructor or setter first, or the three delegating methods throw SystemException. The state
 * fields are volatile, so a value written by one thread is seen by others.
 */
package com.oracle.tuxedo.tjatmi;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

public class TuxTransaction implements Transaction, Status {
	
	/**
	 * Values for trnType, stored through setTransactionType and shown by
	 * TuxTransactionUtils.getTransactionType in toString.
	 */
	final static int TRN_GEN_FROM_INITIATOR = 0x01;
	final static int TRN_GEN_FROM_REQUESTER = 0x02;
		
	TransactionManager trnMgmr;
	
	private volatile long startDate;	
	volatile int trnStatus = Status.STATUS_NO_TRANSACTION;
	volatile int trnTimeout;
	volatile int trnType;
	volatile TPTRANID trnId;
	
		
	public TuxTransaction() {		
		startDate = System.currentTimeMillis();
	}
	
	/**
	 * Unlike the no-argument constructor, this one leaves startDate at 0, so toString reports
	 * StartTime: 0.
	 */
	public TuxTransaction(TransactionManager trnMgmr) {
		TuxJDebug.debug(51, 
				"ctor(): Set transaction manager: " + trnMgmr);
		this.trnMgmr = trnMgmr;
	}
	
	//For implementing the Transaction interface
	@Override
	public void commit() throws RollbackException, HeuristicMixedException,
			HeuristicRollbackException, IllegalStateException,
			SecurityException, SystemException {		
		TuxJDebug.debug(51, 
				"> TuxTransaction.commit(): commit transaction " + this );
		
		if ( null == trnMgmr ) {
			TuxJDebug.debug(
					51,
					"< TuxTransaction.commit(): " +
					"Transaction manager is null. throw SystemException");
			throw new SystemException("Transaction manager is null");
		}
		// Under JTA, TransactionManager.commit acts on the transaction bound to the calling
		// thread, so this object's own fields are not passed along.
		trnMgmr.commit();
		TuxJDebug.debug(
				51,
				"< TuxTransaction.commit(): completed.");
		return;
	}
	
	//For implementing the Transaction interface
	@Override
	public void rollback() throws IllegalStateException, SystemException {
		TuxJDebug.debug(
				51,
				"> TuxTransaction.rollback(): rollback transaction " + this);
		if ( null == trnMgmr ) {
			TuxJDebug.debug(
					51,
					"< TuxTransaction.rollback(): Transaction manager is null. " +
					"throws SystemException.");
			throw new SystemException("Transaction manager is null");
		}
		
		trnMgmr.rollback();
		TuxJDebug.debug(
				51,
				"< TuxTransaction.rollback(): completed");
		
		return;		
	}
	
	//For implementing the Transaction interface
	@Override
	public boolean enlistResource(XAResource xaRes)
			throws IllegalStateException, RollbackException, SystemException {
		TuxJDebug.debug(
				51, 
				"> TuxTransaction.enlistResource(): enlist resource");
		
		// Checks run in order: no transaction gives IllegalStateException, then rollback-only
		// gives RollbackException. Any other status returns true without recording xaRes.
		if ( Status.STATUS_NO_TRANSACTION == trnStatus ) {
			throw new IllegalStateException("No transaction was started.");
		}
		
		if ( Status.STATUS_MARKED_ROLLBACK == trnStatus ) {
			TuxJDebug.debug(
					51, 
					"< TuxTransaction.enlistResource(): throw RollbackException.");
			throw new RollbackException("Transaction has been marked as rollback only");
		}
		
		TuxJDebug.debug(
				51, 
				"< TuxTransaction.enlistResource(): completed. return true");
		return true;
	}

	//For implementing the Transaction interface
	@Override
	public boolean delistResource(XAResource xaRes, int flags)
			throws IllegalStateException, SystemException {
		TuxJDebug.debug(
				51, 
				"> TuxTransaction.delistResource(): delist resource");
		
		TuxJDebug.debug(
				51, 
				"< TuxTransaction.delistResource(): return true.");
		return true;
	}

	//For implementing the Transaction interface
	@Override
	public synchronized int getStatus() throws SystemException {
		return trnStatus;
	}

	//For implementing the Transaction interface
	@Override
	public void registerSynchronization(Synchronization sync)
			throws RollbackException, IllegalStateException, SystemException {
		throw new SystemException("Not supported");
	}

	//For implementing the Transaction interface
	@Override
	public void setRollbackOnly() throws IllegalStateException,
			SystemException {
		TuxJDebug.debug(
				51,
				"> TuxTransaction.setRollbackOnly(): set transaction to rollback only" + this );
		if ( null == trnMgmr ) {
			throw new SystemException("Transaction manager is null");
		}
		trnMgmr.setRollbackOnly();
		TuxJDebug.debug(
				51, 
				"< TuxTransaction.setRollbackOnly().");
		return;
	}
		
	void setTransactionManager( TransactionManager trnMgmr ) {
		this.trnMgmr = trnMgmr;
	}
	
	void setTransactionIdentifier( TPTRANID trnId ) {
		this.trnId = trnId;
	}
	
	void setTransactionTimeout( int trnTimeout ) {
		this.trnTimeout = trnTimeout;
	}
	
	/**
	 * This is the only writer of trnStatus, so enlistResource and getStatus see whatever status
	 * package code last set here.
	 */
	void setTransactionStatus( int status ) {
		this.trnStatus = status;
	}
	
	void setTransactionType( int type ) {
		this.trnType = type;
	}
	
	TPTRANID getTransactionIdentifier() {
		return trnId;
	}
	
	int getTransactionTimeout() {
		return this.trnTimeout;
	}
	
	int getTransactionType() {
		return this.trnType;
	}
	
	@Override	
	public String toString() {
		// With the manager constructor and nothing else set, the output starts "Tuxedo Transaction
		// { StartTime: 0, Transaction ID: null, Timeout: 0, Status: ". The rest is the text
		// TuxTransactionUtils gives for the status and type codes.
		StringBuffer sb = new StringBuffer();
		sb.append("Tuxedo Transaction { ");
		sb.append( "StartTime: " + startDate );
		if ( null != trnId ) {
			sb.append( ", Transaction ID: " + trnId );
		}
		else {
			sb.append( ", Transaction ID: null");
		}
		sb.append( ", Timeout: " + trnTimeout );
		sb.append( ", Status: " + TuxTransactionUtils.getStatusDescription(trnStatus) );
		sb.append( ", Type: " + TuxTransactionUtils.getTransactionType(trnType) );
		sb.append(" }");
		
		return sb.toString();
	}
}
