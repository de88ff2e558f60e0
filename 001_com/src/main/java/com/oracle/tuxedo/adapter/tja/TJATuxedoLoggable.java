package com.oracle.tuxedo.adapter.tja;

import com.bea.core.jatmi.common.ntrace;
import com.bea.core.jatmi.intf.TuxedoLoggable;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.transaction.xa.Xid;

import weblogic.wtc.jatmi.Txid;

/**
 * Log record for one Xid with a type from 0 to 4; onDisk and waitForDisk hand off between the
 * store's thread and a waiting thread through onDiskReply.
 */
public class TJATuxedoLoggable implements TuxedoLoggable {

	private static final int VERSION = 1;
	
	private Txid myTxid;
	private Xid myXid;
	private int myType;
	private Object onDiskReply;
	private boolean gotDiskReply = false;
	private String remoteDomains[];

	public TJATuxedoLoggable() {
		myType = 0;
		// Every instance needs this monitor, since onDisk and waitForDisk synchronize on it.
		onDiskReply = new Object();
	}
	
	public TJATuxedoLoggable(Xid xid, int type) {
		myXid = xid;
		// xid must not be null here.
		myTxid = new Txid(xid.getGlobalTransactionId());
		
		// types outside 0..4 fall back to none
		if(type < 0 || type > 4)
			myType = 0;
		else
			myType = type;
		
		onDiskReply = new Object();
	}
	
	public int getType() {
		return myType;
	}
	
	/**
	 * Nothing is read back; the call is only traced.
	 */
	public void readExternal(DataInput in) throws IOException {
		
		final boolean traceEnabled = (ntrace.isTraceEnabled(2));
	    
		if(traceEnabled)
		    TuxedoLogger.logTrace("TJATuxedoLoggable","readExternal", 
		    		"> (in = " + in + ")");

		
		if(traceEnabled)
		    TuxedoLogger.logTrace("TJATuxedoLoggable","readExternal", 
		    		"< return(50)");
	}


	/**
	 * Nothing is written; the call is only traced.
	 */
	public void writeExternal(DataOutput out) throws IOException {
		
		final boolean traceEnabled = (ntrace.isTraceEnabled(2));
	    
		if(traceEnabled)
		    TuxedoLogger.logTrace("TJATuxedoLoggable","writeExternal", 
		    		"> (out = " + out + ")");
		
		if(traceEnabled)
		    TuxedoLogger.logTrace("TJATuxedoLoggable","writeExternal", 
		    		"< return(20)");
		return;
	}

	/**
	 * We are now stored safely on disk. Let the waiting transaction thread continue.
	 */
	public void onDisk() {

        final boolean traceEnabled = (ntrace.isTraceEnabled(2));
        
        if(traceEnabled)
            TuxedoLogger.logTrace("TJATuxedoLoggable","onDisk", "> ()");

        /*
         * If this is a commit decision then we can forget() it right away.
         */
        if (myType == 4) {
            // A type 4 record builds a type 3 record for the same Xid and forgets it before the
            // waiting thread is released.
            TJATuxedoLoggable tl = new TJATuxedoLoggable(myXid, 3);
            
            /*
             * At this special trace level stall for a long time.
             */
            if (ntrace.getTraceLevel() == 1000372) {
                
                if(traceEnabled) {
                    TuxedoLogger.logTrace("TJATuxedoLoggable","writeExternal", 
                            "commiting on disk");
                }

                try {
                    // The waiting thread stays blocked for these 30 seconds; an interrupt ends the
                    // sleep early and is swallowed.
                    Thread.sleep(30000);
                } catch (InterruptedException ie) { }

                if(traceEnabled) {
                    TuxedoLogger.logTrace("TJATuxedoLoggable","writeExternal", 
                            "finished sleeping");
                }
            }

            tl.forget();
        }
        
		// Setting the flag under the monitor means a thread that has not yet reached wait still
		// sees the reply, and notify wakes only one waiter.
		synchronized(onDiskReply) {
			gotDiskReply = true;
			onDiskReply.notify();
		}		
		if(traceEnabled)
			TuxedoLogger.logTrace("TJATuxedoLoggable", "writeExternal", 	
				"< return(10)");
	}

	/**
	 * Wait for the note from the store that our record has now been
	 * safely stored on disk. It's possible that the store has trouble,
	 * however, so also handle InterruptedExceptions.
	 */
	public void waitForDisk() {
		synchronized(onDiskReply) {
			// The loop keeps a spurious wakeup from counting as the disk reply.
			while(!gotDiskReply) {
				try {
					onDiskReply.wait();
				} catch (InterruptedException ie) {
					// An interrupt returns without a reply, and the thread's interrupted status is
					// restored.
					gotDiskReply = false;
					Thread.currentThread().interrupt();
					return;
			}
    	}
			// Consumes the reply so the next waitForDisk blocks until another onDisk.
			gotDiskReply = false;
		}			
	}

	public void onError() {
	}

	public void onRecovery() {
	    final boolean traceEnabled = (ntrace.isTraceEnabled(2));
	    
		if(traceEnabled)
		  TuxedoLogger.logTrace("TJATuxedoLoggable","onRecovery", "> ()");

		// Types 1 and 2 hand over all remote domains, 3 and 4 only the first; each needs a
		// non-null Xid and at least one domain.
		switch(myType) {
			default:
				if(traceEnabled){
					TuxedoLogger.logTrace("TJATuxedoLoggable","onRecovery", 
							"Unknown type: " + myType);
					ntrace.doTrace("Unknown type: " + myType);
			    }
				break;
			case 0:
				if(traceEnabled)
					TuxedoLogger.logTrace("TJATuxedoLoggable", "onRecovery", 
							"IS_NONE");
				break;
			case 1:
				if(traceEnabled)
					TuxedoLogger.logTrace("TJATuxedoLoggable","onRecovery", 
							"IS_READY");			    
				if(myXid != null && remoteDomains != null 
                        && remoteDomains.length != 0)
			        TJAService.addRecoveredXid(myXid, remoteDomains);
				break;
			case 3:
				if(traceEnabled)
					TuxedoLogger.logTrace("TJATuxedoLoggable","onRecovery", 
							"IS_PREPARED");			    
				if(myXid != null && remoteDomains != null 
						           && remoteDomains.length != 0)
			        TJAService.addPreparedXid(myXid, remoteDomains[0], this);
				break;
			case 4:
				if(traceEnabled)
					TuxedoLogger.logTrace("TJATuxedoLoggable","onRecovery", 
							"IS_COMMITTING");			    
				if(myXid != null && remoteDomains != null 
						&& remoteDomains.length != 0)
					TJAService.addCommittingXid(myXid, remoteDomains[0], this);
				break;
			case 2:
				if(traceEnabled)
					TuxedoLogger.logTrace("TJATuxedoLoggable","onRecovery", 
							"IS_COMMIT");
				if(myXid != null && remoteDomains != null 
						&& remoteDomains.length != 0)
					TJAService.addCommittedXid(myXid, remoteDomains);
				break;
		}
		if(traceEnabled)
			TuxedoLogger.logTrace("TJATuxedoLoggable","onRecovery", 
					 "< return(10)");
	}

	public Txid getTxid() {
		return myTxid;
	}
	
    public boolean equals(Object compareTo) {
    	/*
    	 * A TJATuxedoLoggable doesn't match a null.
    	 */
    	if(compareTo == this)
    		return true;
    	if(myTxid == null && compareTo != null)
    		return false;
    	if(myTxid != null && compareTo == null)
    		return false;
    	
    	/*
    	 * If the myTxid is null AND compareTo is null then a myType of
    	 * none implies a match otherwise no.
    	 */
    	if(compareTo == null) {
    		if(myTxid == null && myType == 0)
    			return true;
    		else
    			return false;
    	}
    	
    	/*
    	 * Make sure its a TJATuxedoLoggable object
    	 */
    	if(!(compareTo instanceof TJATuxedoLoggable))
    		return false;
    	
    	/*
    	 * ComparTo is not null, myTxid is not null, compareTo is a TJATuxedoLoggable object.
    	 * So, first make sure the object type matches.
    	 */
    	TJATuxedoLoggable myCompareTo = (TJATuxedoLoggable)compareTo;
    	int compareType = myCompareTo.getType();
    	// Records that differ only in type are unequal, matching hashCode, which adds the type.
    	if(compareType != myType)
    		return false;
    	
    	/*
    	 * The last check is if the two txid are equal.
    	 */
    	Txid cTxid = myCompareTo.getTxid();
    	return myTxid.equals(cTxid);
    }
    
    /**
     * The hash code combines the txid with the type.
     */
    public int hashCode() {
    	if(myTxid == null)
    		return myType;
    	else
    		return myTxid.hashCode() + myType;
    }

	public void write() {
	}

	public void forget() {
	}
}
