/*
 * Holds the current TuxTransaction and a timeout for each thread, reached through
 * getTransactionContext. Its ThreadLocal creates a fresh, empty context the first time each thread
 * asks.
 */
package com.oracle.tuxedo.tjatmi;

/**
 * Internal class simply to store the active TuxTransaction object.
 * One instance of the TuxTransactionContext class is kept per thread.
 * 
 */
public class TuxTransactionContext {
	private volatile TuxTransaction tuxTransaction;
	private volatile int trnTimeout;
	
	private static ThreadLocal<TuxTransactionContext> transactionContext = new ThreadLocal<TuxTransactionContext>() {		
		@Override
		protected TuxTransactionContext initialValue() {			
			return new TuxTransactionContext();
		}		
	};
	
	/**
	 * Private, so the ThreadLocal initialValue is the only source of instances.
	 */
	private TuxTransactionContext() {
		super();		
	}
	
	static TuxTransactionContext getTransactionContext() {
		return transactionContext.get();
	}
	
	TuxTransaction getTransaction() {
		return tuxTransaction;
	}
	
	void setTransaction( TuxTransaction tuxTrn ) {
		// Null is rejected here, so removing the transaction has to go through clearTransaction.
		if ( null == tuxTrn ) {
			throw new IllegalArgumentException("Parameter cannot be null");
		}
		
		TuxJDebug.debug( 
				51, 
				"assigning transaction (" + tuxTrn + ") to thread (" + this + ")" );
		tuxTransaction = tuxTrn;
	}
	
	int getTransactionTimeout() {
		return trnTimeout;
	}
	
	void setTransactionTimeout( int timeout ) {
		this.trnTimeout = timeout;
	}
	
	void clearTransaction() {
		TuxJDebug.debug(
				51, 
				"clearTransaction(): clear transaction" );
		tuxTransaction = null;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
        // Names the thread calling toString, which is the owning thread only when the context came
        // from getTransactionContext on that same thread.
        sb.append( "Thread:  " + Thread.currentThread().getName() + ", ");
        sb.append( "Transaction: " + this.tuxTransaction + ", ");
        sb.append( "Transaction Timeout: " + this.trnTimeout );
        return sb.toString();
	}
}
