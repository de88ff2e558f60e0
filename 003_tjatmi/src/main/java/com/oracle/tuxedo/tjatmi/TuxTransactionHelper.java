/*
 * Implements TuxTransactionAction by calling native TuxATMItmtran functions. A negative return, or
 * null from suspend, becomes a TuxTransactionException with tperrno, its text from tpstrerror0,
 * and XA code 0. Several methods ignore their flags argument and pass 0L. doTxResume, getTxStatus,
 * getTransactionIdentifier and setTransactionTimeLeft forward it.
 */
package com.oracle.tuxedo.tjatmi;

/**
 * Internal class delegating transaction operations to the native
 * ATMI transaction calls.
 * 
 **/

public class TuxTransactionHelper implements TuxTransactionAction, TuxATMIExceptionCode{
	
	//For implementing interface TuxTransactionAction
	@Override
	public int doTxBegin(long timeout, long flags)
			throws TuxTransactionException {
		  // The timeout is passed through, but the caller's flags are replaced by 0L.
		  int ret = TuxATMItmtran.tpbegin0( timeout, 0L );
		  if ( 0 > ret ) {
			  // tperrno is read right after the failed call, before another native call can change
			  // it.
			  int tperrno = TuxATMItmutil.tperrno0();
			  String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);			  
			  throw new TuxTransactionException( 0, tperrno, tperrstr);
		  }
		  return ret;
	}

	//For implementing interface TuxTransactionAction
	@Override
	public int doTxCommit(long flags) throws TuxTransactionException {
		int ret = TuxATMItmtran.tpcommit0( 0L );
		if ( 0 > ret ) {
			  int tperrno = TuxATMItmutil.tperrno0();
			  String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);			  
			  throw new TuxTransactionException( 0, tperrno, tperrstr);
		  }
		return ret;
	}

	//For implementing interface TuxTransactionAction
	@Override
	public int doTxRollback(long flags) throws TuxTransactionException {
		int ret = TuxATMItmtran.tpabort0( 0L );
		if ( 0 > ret ) {
			  int tperrno = TuxATMItmutil.tperrno0();
			  String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);			  
			  throw new TuxTransactionException( 0, tperrno, tperrstr);
		  }
		return ret;
	}

	//For implementing interface TuxTransactionAction
	@Override
	public TPTRANID doTxSuspend(long flags) throws TuxTransactionException {
		// Overrides with a TPTRANID return type. A null result from the native suspend signals
		// failure.
		TPTRANID trnID = TuxATMItmtran.tpsuspend0( 0L );
		if ( null == trnID ) {
			  int tperrno = TuxATMItmutil.tperrno0();
			  String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);			  
			  throw new TuxTransactionException( 0, tperrno, tperrstr);
		  }
		
		return trnID;
	}

	//For implementing interface TuxTransactionAction
	@Override
	public int doTxResume(Object tranId, long flags) throws TuxTransactionException {
		// instanceof is false for null as well, so a null or foreign identifier fails with
		// TPEINVAL before any native call.
		if ( !(tranId instanceof TPTRANID) ) {
			throw new TuxTransactionException( 0, TPEINVAL, "Invalid transaction identifier object" );
		}
		
		int ret = TuxATMItmtran.tpresume0( (TPTRANID)tranId, flags );
		if ( 0 > ret ) {
			  int tperrno = TuxATMItmutil.tperrno0();
			  String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);			  
			  throw new TuxTransactionException( 0, tperrno, tperrstr);
		  }
		
		// Returns 0 on success, discarding any non-negative value the native call gave.
		return 0;
	}

	//For implementing interface TuxTransactionAction
	@Override
	public int getTxStatus(long flags) {
		// The native result is returned directly, without the tperrno check the other calls use.
		return TuxATMItmtran.isTransactionAlive0( flags );
	}

	public int getTxLevel( long flags ) throws TuxTransactionException {
		return TuxATMItmtran.tpgetlev0();
	}

	//For implementing interface TuxTransactionAction
	@Override
	public Object getTransactionIdentifier(long flags) throws TuxTransactionException {
		return TuxATMItmtran.getTPTRANID0( flags );
	}

	//For implementing interface TuxTransactionAction
	@Override
	public int setRollbackOnly(long flags) throws TuxTransactionException {
		int ret = TuxATMItmtran.setRollbackOnly0( 0L );
		if ( 0 > ret ) {
			  int tperrno = TuxATMItmutil.tperrno0();
			  String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);			  
			  throw new TuxTransactionException( 0, tperrno, tperrstr);
		  }
		
		return ret;
	}

	
	/**
	 * Not part of TuxTransactionAction. It validates the identifier and handles errors the same
	 * way as doTxResume, but returns the native result.
	 */
	public int setTransactionTimeLeft( Object tranId, int seconds, long flags)  
	throws TuxTransactionException {
		
		if ( !(tranId instanceof TPTRANID) ) {
			throw new TuxTransactionException( 0, TPEINVAL, "Invalid transaction identifier object" );
		}
		
		//Do invocation
		int ret = TuxATMItmtran.setTransactionTimeLeft0( (TPTRANID)tranId, seconds, flags );
		if ( 0 > ret ) {
			  int tperrno = TuxATMItmutil.tperrno0();
			  String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);			  
			  throw new TuxTransactionException( 0, tperrno, tperrstr);
		  }
						
		return ret;
	}
		
}
