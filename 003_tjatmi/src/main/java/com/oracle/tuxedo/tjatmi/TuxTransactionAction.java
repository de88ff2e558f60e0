package com.oracle.tuxedo.tjatmi;

/**
 * Abstract interface provides the basic XATMI transaction related operations,
 * like: tpbegin, tpcommit, tpabort, tpsuspend, tpresume, setRollbackOnly,
 * and so on
 * 
 */

public interface TuxTransactionAction {
	
	/**
	 * doTxSuspend returns the handle that doTxResume later takes back. The int results come from
	 * the native ATMI calls.
	 */
	abstract int doTxBegin( long timeout, long flags ) throws TuxTransactionException;		
	abstract int doTxCommit( long flags ) throws TuxTransactionException;		
	abstract int doTxRollback( long flags ) throws TuxTransactionException;			
	abstract Object doTxSuspend( long flags ) throws TuxTransactionException;	
	abstract int doTxResume( Object tpTranId, long flags ) throws TuxTransactionException;	
	abstract int setRollbackOnly( long flags ) throws TuxTransactionException;
	
	abstract int getTxStatus( long flags );
	abstract Object getTransactionIdentifier( long flags ) throws TuxTransactionException;
	
}
