package com.oracle.tuxedo.adapter;

import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.adapter.cci.TuxedoJCALocalTransaction;
import com.oracle.tuxedo.adapter.config.DMImport;
import com.oracle.tuxedo.adapter.spi.TuxedoLocalTransaction;
import com.oracle.tuxedo.adapter.tdom.TuxedoAutoTransaction;
import com.oracle.tuxedo.adapter.tdom.TuxedoConnectionImpl;
import com.oracle.tuxedo.adapter.tdom.TuxedoJCAResource;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import weblogic.wtc.jatmi.ApplicationToMonitorInterface;
import weblogic.wtc.jatmi.CallDescriptor;
import weblogic.wtc.jatmi.Conversation;
import weblogic.wtc.jatmi.DequeueReply;
import weblogic.wtc.jatmi.EnqueueRequest;
import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPReplyException;
import weblogic.wtc.jatmi.TpacallAsyncReply;
import weblogic.wtc.jatmi.TypedBuffer;

/**
 * Every forwarded call follows the same bracket: it increments concurrenceCount under the write
 * lock and sets ACTIVE on the first entry. On exit it decrements the counter, and the call that
 * brings it back to zero sets IDLE, or TERM if tpterm ran while calls were in flight. Each exit
 * path, including every exception path, must release the counter exactly once, or the state never
 * returns to IDLE.
 */
public class TDomainContext implements ApplicationToMonitorInterface {
	/**
	 * In this class the state moves UNKNOWN to NEW in initCommon, to INIT in the constructors,
	 * between ACTIVE and IDLE per call, and finally to TERM; SHUTDOWN is only tested, never
	 * assigned.
	 */
	public final static int CTX_STATE_UNKNOWN = -1; public final static int CTX_STATE_NEW  = 0;
	public final static int CTX_STATE_INIT    = 1;  public final static int CTX_STATE_IDLE = 2;
	public final static int CTX_STATE_ACTIVE  = 3;  public final static int CTX_STATE_TERM = 4;
    public final static int CTX_STATE_SHUTDOWN = 5;
    public final static int CTX_STYLE_CCI = 0;  public final static int CTX_STYLE_JATMI = 1;
    public final static int CTX_STYLE_BOTH= 2;
    
    /**
     * -1 means not computed yet. initCommon fills _use_default and _global_autotran once, and all
     * later contexts reuse the values, while _global_autotran_timeout is re-read from the
     * supervisor on every construction and shared by every instance.
     */
    private static int _use_default = -1;
    private static int _global_autotran = -1;
    private static int _global_autotran_timeout = -1;

    /**
     * Call entry reads this field without taking the lock, but in the call paths it is written
     * only while the write lock is held; tpterm writes it directly.
     */
    private int state = CTX_STATE_UNKNOWN; 
    private long mySerial;
    private int myStyle = TDomainContext.CTX_STYLE_CCI;
    /**
     * Number of calls currently inside this context. tpterm reads it to decide whether running
     * calls must finish the move to TERM.
     */
    private int concurrenceCount = 0;
    private String myName;
    private TuxedoConnectionImpl tux = null;
    /**
     * Set only by tpterm when calls are still running, so that the last of them to exit sets TERM
     * instead of overwriting tpterm's TERM with IDLE.
     */
    private boolean shutdownInProgress = false;
    /**
     * True when the context was built around a transaction object or after xaStartCalled. While
     * true, no AUTOTRAN is started and isCdInAutotran reports false.
     */
    private boolean in_tran = false;
    private boolean _autotran = false;
    private int _autotran_timeout = -1;
    /**
     * Maps an asynchronous call descriptor to the AUTOTRAN still waiting for its reply. tpacall
     * adds entries, the descriptor-based commit and rollback remove them, and tpterm clears the
     * map. Reads take r and writes take w.
     */
    private HashMap<CallDescriptor, TuxedoAutoTransaction> _cd_in_autotran = null;
    /**
     * A single lock guards both the counter/state pair and the autotran map; w is taken for
     * counter changes and map writes, r for map lookups.
     */
    private ReentrantReadWriteLock myLock	= new ReentrantReadWriteLock();
    private Lock r = myLock.readLock();
    private Lock w = myLock.writeLock();
    /**
     * The true default is replaced in initCommon, which every constructor calls first, by the
     * trace flag 512 from ntrace.
     */
    private boolean traceEnabled = true;
    /**
     * Passed to ConfigurationManager.getImportByName, so import-level AUTOTRAN settings are looked
     * up per factory.
     */
    private String _factory = null;

    /**
     * Builds a context with no enclosing transaction, so calls made through it may start AUTOTRAN.
     * initCommon runs before the connection is created, so the name and trace flag are ready for
     * the connection's use and for the exit trace.
     */
    public TDomainContext (String factory) throws TPException {
    	String _method = "TDomainContext#1";
    	
        initCommon();

        tux = new TuxedoConnectionImpl(factory);

        state = CTX_STATE_INIT;
        _factory = factory;
        if (traceEnabled) {
        	TuxedoLogger.logTrace(_module, _method, "< return(10) " + this);
        }
        return;
    }

    /**
     * in_tran is true from the start, so no AUTOTRAN is started for calls on this context until
     * xaEndCalled clears it.
     */
    public TDomainContext (TuxedoLocalTransaction lt, String factory) throws TPException {
    	String _method = "TDomainContext#2";

    	initCommon();
        in_tran = true;
        tux = new TuxedoConnectionImpl(lt, factory);
        state = CTX_STATE_INIT;
        _factory = factory;

        if (traceEnabled) {
        	TuxedoLogger.logTrace(_module, _method, "< return(10)" + this);
        }
        return;
    }
    
    /**
     * Same as the local-transaction constructor but for the JCA local transaction type; AUTOTRAN
     * stays off until xaEndCalled.
     */
    public TDomainContext (TuxedoJCALocalTransaction lt, String factory) throws TPException {
    	String _method = "TDomainContext#3";
    	
        initCommon();
        in_tran = true;
        tux = new TuxedoConnectionImpl(lt, factory);
        state = CTX_STATE_INIT;
        _factory = factory;

        if (traceEnabled) {
        	TuxedoLogger.logTrace(_module, _method, "< return(10)" + this);
        }
        return;
    }
    
    /**
     * Context bound to a JCA resource; like the other transactional constructors it starts with
     * in_tran set, which suppresses AUTOTRAN.
     */
    public TDomainContext (TuxedoJCAResource res, String factory) throws TPException {
    	String _method = "TDomainContext#4";
    	
        initCommon();
        in_tran = true;
        tux = new TuxedoConnectionImpl(res, factory);
        state = CTX_STATE_INIT;
        _factory = factory;

        if (traceEnabled) {
        	TuxedoLogger.logTrace(_module, _method, "< return(10)" + this);
        }
        return;
    }
    
    /**
     * Assigns the serial and name, reads trace flags, and resolves the AUTOTRAN defaults. The
     * serial is taken and advanced under the static lock so two contexts built at the same time
     * get distinct names. For example, the first context gets serial 0 and the name
     * TDomainContext#0, and the next gets #1.
     */
    private void initCommon() {
        synchronized (lock) {
            mySerial = serial;
            // After Long.MAX_VALUE the counter wraps to 0 instead of overflowing to a negative
            // value, so names repeat only after a full cycle.
            if (serial == Long.MAX_VALUE) {
                serial = 0;
            } else {
                serial ++;
            }
        }
        StringBuilder sb = new StringBuilder("TDomainContext#");
        sb.append(mySerial);
        myName = sb.toString();
        traceEnabled = ntrace.isTraceEnabled(512);
        // The static debugPerf flag is sampled only by the context holding serial 0, which is the
        // first one or the first after a wrap. Later changes to trace flag 0x4000 are not picked
        // up by other contexts.
        if (mySerial == 0) {
        	debugPerf = ntrace.isTraceEnabled(0x4000);
        }
        state = CTX_STATE_NEW;
        myStyle = CTX_STYLE_BOTH;
        
        // Computed once for all instances: 1 when the supervisor reports a default import. While
        // it is 1, isResourceAutotranEnabled ignores per-import settings.
        if(_use_default == -1)
        	if(TuxedoAdapterSupervisor.hasDefaultImport())
        		_use_default = 1;
        	else
        		_use_default = 0;
        
        if(traceEnabled)
        	TuxedoLogger.logTrace(_module, "initCommon", "_use_default = " + _use_default);
        
        if(_global_autotran == -1)
        	if(TuxedoAdapterSupervisor.isGlobalAutotranEnabled())
        		_global_autotran = 1;
            else
        	    _global_autotran = 0;
        
        if(traceEnabled)
        	TuxedoLogger.logTrace(_module, "initCommon", "_global_autotran = " + _global_autotran);
        
        // Refreshed on each construction; because the field is static, the value read by the
        // latest constructed context applies to calls on every context.
        _global_autotran_timeout = TuxedoAdapterSupervisor.getTransactionTimeout();
        
        // _autotran is set only when both the default import and global AUTOTRAN are on; the
        // per-call decision is made separately by isResourceAutotranEnabled.
        if(_global_autotran == 1 && _use_default == 1) {
        	_autotran = true;
        	_autotran_timeout = _global_autotran_timeout;
        }
        
        if(traceEnabled)
        	TuxedoLogger.logTrace(_module, "initCommon", "_global_autotran_timeout = " + _global_autotran_timeout);
        
        // Each context gets its own map, so a descriptor parked by one context is never settled by
        // another.
        _cd_in_autotran = new HashMap<CallDescriptor, TuxedoAutoTransaction>();
    }

    //========================
    // Performance calculation
    //========================
    private static long serial = 0;
    private static String _module = "TDomainContext";
    private static boolean debugPerf = false;
    private static long reqseq = 0;
    /**
     * Guards both serial and reqseq, which are shared by all contexts.
     */
    private static Object lock = new Object();
    private long getCurrentRequestSequenceNumber() {
        long ret = 0;
        synchronized (lock) {
            ret = reqseq;
        }
        return ret;
    }
    /**
     * Returns the value before incrementing, so the first perf-logged request across all contexts
     * is number 0; the start and end log lines of one call share that number.
     */
    private long getAndIncreaseCurrentRequestSequenceNumber() {
        long ret = 0;
        synchronized (lock) {
            ret = reqseq ++;
        }
        return ret;
    }

    /**
     * The outcome decides the AUTOTRAN as follows. With a descriptor and a reply expected, the
     * transaction is parked for tpgetrply. With a descriptor and TPNOREPLY, it is committed now.
     * With no descriptor and a reply expected, it is rolled back. With no descriptor and
     * TPNOREPLY, it is committed. The end flag marks that commit or rollback has been tried, so
     * the outer catch neither rolls back again nor releases the counter a second time.
     */
    public CallDescriptor tpacall(String svc, TypedBuffer data, int flags) 
                                                        throws TPException {
        int timeout = -1;
		TuxedoAutoTransaction atx = null;
		CallDescriptor rc = null;
		long stime = 0, etime = 0, seq = 0;
		boolean end = false;

        // Without a connection the call answers null. The check precedes the counter increment, so
        // there is nothing to release.
        if (tux == null) return null;
        // Once tpterm or the last exiting call has set TERM, every new call fails with TPEPROTO
        // before touching the counter.
        if (state == CTX_STATE_SHUTDOWN || state == CTX_STATE_TERM) {
            throw new TPException(TPException.TPEPROTO,
                                    "ERROR: TDomain Session already terminated.");
        }

        w.lock();
        // For example, with two overlapping calls the counter goes 1 (ACTIVE), 2, 1, and then 0,
        // which sets IDLE or TERM.
        if (++concurrenceCount == 1) state = CTX_STATE_ACTIVE;
        w.unlock();

		// Only a positive timeout starts AUTOTRAN; -1, and a global timeout of 0 or below, both
		// leave the call without one.
		if(!in_tran && (timeout = isResourceAutotranEnabled(svc)) > 0) {
			try {
				atx = startAutotran(timeout);
			}catch(TPException tpe) {
		        // The forwarded call was never made and the main try is not yet entered, so the
		        // counter must be released here before rethrowing.
		        w.lock();
		        if (--concurrenceCount == 0) {
		            if (shutdownInProgress) state = CTX_STATE_TERM;
		            else state = CTX_STATE_IDLE;
		        }
		        w.unlock();
				throw tpe;
			}
			// Attaches the transaction to the connection for the forwarded call. The commit and
			// rollback helpers later detach it with unsetAutotran.
			if(atx != null)
				tux.setAutotran(atx);
		}
		
		try {
	        if (debugPerf) {
	        	stime = System.currentTimeMillis();
	        	seq = getAndIncreaseCurrentRequestSequenceNumber();
	            logPerfInfo("TDomainContext", "tpacall", "TPACALL", myName, 
	                                                          seq, flags, stime, 0);
	        }

	        rc = tux.tpacall(svc, data, flags);

	        if (debugPerf) {
	        	etime = System.currentTimeMillis();
	            logPerfInfo("TDomainContext", "tpacall", "TPACALL", myName, 
	                                                     seq, flags, stime, etime);
			}
			
			if(rc != null) {
				if(atx != null) {
					// The flag 4 is TPNOREPLY: no reply will follow,
					// so the autotran is ended right away.
					if((flags & 4) == 0) {
						w.lock();
						// The reply will arrive through tpgetrply or be dropped by tpcancel or
						// tpterm, and each of these finds the transaction by this descriptor.
						_cd_in_autotran.put(rc, atx);
						w.unlock();
					}else {
						try {
							// end is set before the commit so that, if it throws, the outer catch
							// skips its own rollback and leaves the counter alone, because the
							// inner catch has already released it.
							end = true;
							commitAutotran(atx);
						}catch(TPException tpe) {
					        w.lock();
					        if (--concurrenceCount == 0) {
					            if (shutdownInProgress) state = CTX_STATE_TERM;
					            else state = CTX_STATE_IDLE;
					        }
					        w.unlock();
					        throw tpe;
						}
					}
				}
			}else {
				// With no descriptor returned and a reply expected, the work cannot finish, so the
				// transaction is rolled back; under TPNOREPLY it is committed instead.
				if(atx != null) {
					if((flags & 4) == 0) {
						try {
							end = true;
							rollbackAutotran(atx);
						}catch(TPException tpe) {
					        w.lock();
					        if (--concurrenceCount == 0) {
					            if (shutdownInProgress) state = CTX_STATE_TERM;
					            else state = CTX_STATE_IDLE;
					        }
					        w.unlock();
					        throw tpe;
						}
					}else {
						try {
							end = true;
							commitAutotran(atx);
						}catch(TPException tpe) {
					        w.lock();
					        if (--concurrenceCount == 0) {
					            if (shutdownInProgress) state = CTX_STATE_TERM;
					            else state = CTX_STATE_IDLE;
					        }
					        w.unlock();
					        throw tpe;
						}
					}
				}
			}
			
		}catch(TPException e) {
	        // etime still 0 means the forwarded call itself threw before its end time was taken,
	        // so the missing end line is written here. A failure after that point, such as a
	        // failed commit, already has its end line.
	        if (debugPerf && etime == 0) {
	        	etime = System.currentTimeMillis();
	            logPerfInfo("TDomainContext", "tpacall", "TPACALL", myName,
	                                                     seq, flags, stime, etime);
			}
			if(atx != null && !end) {
				try {
					rollbackAutotran(atx);
				}catch(TPException tpe) {
					// ignored, the original error is rethrown below
				}
			}
			// When end is set, the inner catch has already released the counter.
			w.lock();
	        if (!end && --concurrenceCount == 0) {
	            if (shutdownInProgress) state = CTX_STATE_TERM;
	            else state = CTX_STATE_IDLE;
	        }
	        w.unlock();

			throw e;
		}

        // Success path: the single release of the counter for a normal return.
        w.lock();
        if (--concurrenceCount == 0) {
            if (shutdownInProgress) state = CTX_STATE_TERM;
            else state = CTX_STATE_IDLE;
        }
        w.unlock();

        return rc;
    }

    /**
     * Same flow as the three-argument tpacall, but the connection also receives the reply
     * callback. The descriptor-keyed parking is unchanged, so tpgetrply, tpcancel or tpterm still
     * settle the transaction.
     */
    public CallDescriptor tpacall(String svc, TypedBuffer data, int flags,
                                  TpacallAsyncReply callBack) 
                                                   throws TPException {
        int timeout = -1;
		TuxedoAutoTransaction atx = null;
		CallDescriptor rc = null;
		long stime = 0, etime = 0, seq = 0;
		boolean end = false;

        if (tux == null) return null;
        if (state == CTX_STATE_SHUTDOWN || state == CTX_STATE_TERM) {
            throw new TPException(TPException.TPEPROTO,
                                    "ERROR: TDomain Session already terminated.");
        }

        w.lock();
        if (++concurrenceCount == 1) state = CTX_STATE_ACTIVE;
        w.unlock();

		if(!in_tran && (timeout = isResourceAutotranEnabled(svc)) > 0) {
			try {
				atx = startAutotran(timeout);
			}catch(TPException tpe) {
		        w.lock();
		        if (--concurrenceCount == 0) {
		            if (shutdownInProgress) state = CTX_STATE_TERM;
		            else state = CTX_STATE_IDLE;
		        }
		        w.unlock();

				throw tpe;
			}
			if(atx != null)
				tux.setAutotran(atx);
		}
		
		try {
	        if (debugPerf) {
	        	stime = System.currentTimeMillis();
	        	seq = getAndIncreaseCurrentRequestSequenceNumber();
	        	logPerfInfo("TDomainContext", "tpacall", "TPACALL", myName,
	                                                          seq, flags, stime, 0);
	        }

			// The callback is handed to the connection as is; this class does not wrap it, so a
			// reply delivered through it does not itself commit the parked AUTOTRAN.
			rc = tux.tpacall(svc, data, flags, callBack);
				
	        if (debugPerf) {
	        	etime = System.currentTimeMillis();
	        	logPerfInfo("TDomainContext", "tpacall", "TPACALL", myName,
	                                                 seq, flags, stime, etime);
			}
			
			if(rc != null) {
				if(atx != null) {
					// The flag 4 is TPNOREPLY: no reply will follow,
					// so the autotran is ended right away.
					if((flags & 4) == 0) {
						w.lock();
						_cd_in_autotran.put(rc, atx);
						w.unlock();
					}else {
						try {
							end = true;
							commitAutotran(atx);
						}catch(TPException tpe) {
					        w.lock();
					        if (--concurrenceCount == 0) {
					            if (shutdownInProgress) state = CTX_STATE_TERM;
					            else state = CTX_STATE_IDLE;
					        }
					        w.unlock();
					        throw tpe;
						}
					}
				}
			}else {
				if(atx != null) {
			        if (debugPerf && etime == 0) {
			        	etime = System.currentTimeMillis();
			        	logPerfInfo("TDomainContext", "tpacall", "TPACALL", myName,
			                                           seq, flags, stime, etime);
					}

					if((flags & 4) == 0) {
						try {
							end = true;
							rollbackAutotran(atx);
						}catch(TPException tpe) {
					        w.lock();
					        if (--concurrenceCount == 0) {
					            if (shutdownInProgress) state = CTX_STATE_TERM;
					            else state = CTX_STATE_IDLE;
					        }
					        w.unlock();
					        throw tpe;
						}
					}else {
						try {
							end = true;
							commitAutotran(atx);
						}catch(TPException tpe) {
					        w.lock();
					        if (--concurrenceCount == 0) {
					            if (shutdownInProgress) state = CTX_STATE_TERM;
					            else state = CTX_STATE_IDLE;
					        }
					        w.unlock();
					        throw tpe;
						}
					}
				}
			}
			
		}catch(TPException e) {
			if(atx != null && !end) {
				try {
					rollbackAutotran(atx);
				}catch(TPException tpe) {
					// ignored, the original error is rethrown below
				}
			}
			w.lock();
	        if (!end && --concurrenceCount == 0) {
	            if (shutdownInProgress) state = CTX_STATE_TERM;
	            else state = CTX_STATE_IDLE;
	        }
	        w.unlock();

			throw e;
		}

        w.lock();
        if (--concurrenceCount == 0) {
            if (shutdownInProgress) state = CTX_STATE_TERM;
            else state = CTX_STATE_IDLE;
        }
        w.unlock();

        return rc;
    }

    /**
     * Starts no AUTOTRAN of its own. After a successful cancel it rolls back any transaction
     * parked for the descriptor by tpacall.
     */
    public void tpcancel(CallDescriptor cd, int flags) throws TPException {
        long seq = 0, stime = 0, etime = 0;
        if (tux == null) return;
        if (state == CTX_STATE_SHUTDOWN || state == CTX_STATE_TERM) {
            throw new TPException(TPException.TPEPROTO,
                                    "ERROR: TDomain Session already terminated.");
        }

        w.lock();
        if (++concurrenceCount == 1) state = CTX_STATE_ACTIVE;
        w.unlock();

        if (debugPerf) {
            stime = System.currentTimeMillis();
            seq = getAndIncreaseCurrentRequestSequenceNumber();
            logPerfInfo("TDomainContext", "tpcancel", "TPCANCEL", myName, 
                                                          seq, flags, stime, 0);
        }

        try {
            tux.tpcancel( cd, flags);
        } catch (TPException e) {
            w.lock();
            if (--concurrenceCount == 0) {
                if (shutdownInProgress) state = CTX_STATE_TERM;
                else state = CTX_STATE_IDLE;
            }
            w.unlock();
            throw e;
        }

        if (debugPerf) {
        	etime = System.currentTimeMillis();
            logPerfInfo("TDomainContext", "tpcancel", "TPCANCEL", myName, 
                                                        seq, flags, stime, etime);
        }

        // The counter is released before the rollback, so the rollback runs outside the ACTIVE
        // window and cannot keep the context from reaching IDLE or TERM.
        w.lock();
        if (--concurrenceCount == 0) {
            if (shutdownInProgress) state = CTX_STATE_TERM;
            else state = CTX_STATE_IDLE;
        }
        w.unlock();

		// The descriptor-based rollback also removes the map entry. When in_tran is true or the
		// descriptor was never parked, nothing is rolled back.
		if(isCdInAutotran(cd)) {
			try {
				rollbackAutotran(cd);
			}catch(Exception e) {
				// rollback failure is ignored on cancel
			}
		}

        return;
    }

    /**
     * Settles the AUTOTRAN that tpacall parked for this descriptor: a non-null reply commits it, a
     * null reply rolls it back, and an exception from the connection rolls it back. No new
     * transaction is started here.
     */
    public Reply tpgetrply(CallDescriptor cd, int flags)
                                 throws TPException, TPReplyException {
        Reply rc = null;
        long seq = 0, stime = 0, etime = 0;
		boolean end = false;

        if (tux == null) return null;
        if (state == CTX_STATE_SHUTDOWN || state == CTX_STATE_TERM) {
            throw new TPException(TPException.TPEPROTO,
                                    "ERROR: TDomain Session already terminated.");
        }

        w.lock();
        if (++concurrenceCount == 1) state = CTX_STATE_ACTIVE;
        w.unlock();
        
		try {
	        if (debugPerf) {
	        	stime = System.currentTimeMillis();
	        	seq = getAndIncreaseCurrentRequestSequenceNumber();
	            logPerfInfo("TDomainContext", "tpgetrply", "TPGETRPLY", myName, 
	                                                          seq, flags, stime, 0);
	        }
	
	        rc = tux.tpgetrply(cd, flags);
			
	        if (debugPerf) {
	        	etime = System.currentTimeMillis();
	            logPerfInfo("TDomainContext", "tpacall", "TPCANCEL", myName, 
	                                                        seq, flags, stime, etime);
			}
	        
			if(rc != null) {
				// While in_tran is true, isCdInAutotran reports false, so a parked entry is left
				// in the map for a later call or for tpterm.
				if(isCdInAutotran(cd)) {
					try {
						end = true;
						commitAutotran(cd);
					}catch(TPException tpe) {
				        w.lock();
				        if (--concurrenceCount == 0) {
				            if (shutdownInProgress) state = CTX_STATE_TERM;
				            else state = CTX_STATE_IDLE;
				        }
				        w.unlock();

						throw tpe;
					}
				}
			}else {
				if(isCdInAutotran(cd)) {
					try {
						end = true;
						rollbackAutotran(cd);
					}catch(TPException tpe) {
				        w.lock();
				        if (--concurrenceCount == 0) {
				            if (shutdownInProgress) state = CTX_STATE_TERM;
				            else state = CTX_STATE_IDLE;
				        }
				        w.unlock();

						throw tpe;
					}
				}
			}
		}catch(TPException e) {
	        if (debugPerf && etime == 0) {
	        	etime = System.currentTimeMillis();
	            logPerfInfo("TDomainContext", "tpacall", "TPACALL", myName,
	                                                     seq, flags, stime, etime);
			}
			// When end is already set, the inner catch has released the counter.
			boolean released = end;
			if(isCdInAutotran(cd) && !end) {
				try {
					end = true;
					rollbackAutotran(cd);
				}catch(TPException tpe) {
				}
			}
			w.lock();
	        if (!released && --concurrenceCount == 0) {
	            if (shutdownInProgress) state = CTX_STATE_TERM;
	            else state = CTX_STATE_IDLE;
	        }
	        w.unlock();

			throw e;
		}
		
        w.lock();
        if (--concurrenceCount == 0) {
            if (shutdownInProgress) state = CTX_STATE_TERM;
            else state = CTX_STATE_IDLE;
        }
        w.unlock();

        return rc;
    }

    /**
     * The AUTOTRAN is chosen by the queue space name, not the queue name. A non-null message id
     * commits it and null rolls it back. A failed commit is thrown to the caller, while a failed
     * rollback does not change what is returned.
     */
    public byte[] tpenqueue(String qspace, String qname, EnqueueRequest ctl,
                            TypedBuffer data, int flags) throws TPException {
        int timeout = -1;
		TuxedoAutoTransaction atx = null;
		byte[] rc = null;
		long seq = 0, stime = 0, etime = 0;
		boolean end = false;

        if (tux == null) return null;
        if (state == CTX_STATE_SHUTDOWN || state == CTX_STATE_TERM) {
            throw new TPException(TPException.TPEPROTO,
                                    "ERROR: TDomain Session already terminated.");
        }
        
        w.lock();
        if (++concurrenceCount == 1) state = CTX_STATE_ACTIVE;
        w.unlock();
        
		// The AUTOTRAN setting is looked up by queue space, so every queue in one space shares it.
		if(!in_tran && (timeout = isResourceAutotranEnabled(qspace)) > 0) {
			try {
				atx = startAutotran(timeout);
			}catch(TPException tpe) {
		        w.lock();
		        if (--concurrenceCount == 0) {
		            if (shutdownInProgress) state = CTX_STATE_TERM;
		            else state = CTX_STATE_IDLE;
		        }
		        w.unlock();

				throw tpe;
			}
			if(atx != null)
				tux.setAutotran(atx);
		}
		
		try {
			if (debugPerf) {
				stime = System.currentTimeMillis();
				seq = getAndIncreaseCurrentRequestSequenceNumber();
				logPerfInfo("TDomainContext", "tpenqueue", "TPENQUEUE", myName, 
																  seq, flags, stime, 0);
			}
	
			rc = tux.tpenqueue(qspace, qname, ctl, data, flags);
	
			if (debugPerf) {
				etime = System.currentTimeMillis();
				logPerfInfo("TDomainContext", "tpenqueue", "TPENQUE", myName, 
																seq, flags, stime, etime);
			}
			
			// Unlike tpacall, the inner catches here do not touch the counter. A failed commit
			// reaches the outer catch, which skips the rollback because end is set and releases
			// the counter once.
			if(rc != null) {
				if(atx != null) {
					try {
						end = true;
						commitAutotran(atx);
					}catch(TPException tpe) {
						throw tpe;
					}
				}
			}else {
				if(atx != null) {
					try {
						end = true;
						rollbackAutotran(atx);
					}catch(TPException tpe) {
					}
				}
			}
			
		}catch(TPException e) {
	        if (debugPerf && etime == 0) {
	        	etime = System.currentTimeMillis();
	            logPerfInfo("TDomainContext", "tpenqueue", "TPENQUE", myName,
	                                                     seq, flags, stime, etime);
			}
			if(atx != null && !end) {
				try {
					rollbackAutotran(atx);
				}catch(TPException tpe) {
					// ignored, the original error is rethrown below
				}
			}
			w.lock();
	        // This decrement has no end guard because none of this method's inner catches releases
	        // the counter.
	        if (--concurrenceCount == 0) {
	            if (shutdownInProgress) state = CTX_STATE_TERM;
	            else state = CTX_STATE_IDLE;
	        }
	        w.unlock();

			throw e;
		}
		
        w.lock();
        if (--concurrenceCount == 0) {
            if (shutdownInProgress) state = CTX_STATE_TERM;
            else state = CTX_STATE_IDLE;
        }
        w.unlock();

        return rc;
    }

    /**
     * Same settlement as tpenqueue: a non-null reply commits, a null reply rolls back with
     * failures swallowed, and a failed commit is rethrown through the outer catch, which releases
     * the counter once.
     */
    public DequeueReply tpdequeue(String qspace, String qname,
                                  byte[] msgid, byte[] corrid,
                                  boolean doWait, boolean doPeek,
                                  int flags) throws TPException {
        DequeueReply rc = null;
        TuxedoAutoTransaction atx = null;
        int timeout = -1;
        long seq = 0, stime = 0, etime = 0;
		boolean end = false;

        if (tux == null) return null;
        if (state == CTX_STATE_SHUTDOWN || state == CTX_STATE_TERM) {
            throw new TPException(TPException.TPEPROTO,
                                    "ERROR: TDomain Session already terminated.");
        }
        
        w.lock();
        if (++concurrenceCount == 1) state = CTX_STATE_ACTIVE;
        w.unlock();

		if(!in_tran && (timeout = isResourceAutotranEnabled(qspace)) > 0) {
			try {
				atx = startAutotran(timeout);
			}catch(TPException tpe) {
		        w.lock();
		        if (--concurrenceCount == 0) {
		            if (shutdownInProgress) state = CTX_STATE_TERM;
		            else state = CTX_STATE_IDLE;
		        }
		        w.unlock();

				throw tpe;
			}
			if(atx != null)
				tux.setAutotran(atx);
		}


		try {		
	        if (debugPerf) {
	        	stime = System.currentTimeMillis();
	        	seq = getAndIncreaseCurrentRequestSequenceNumber();
	            logPerfInfo("TDomainContext", "tpdequeue", "TPDEQUE", myName, 
	                                                          seq, flags, stime, 0);
	        }
	
	        rc = tux.tpdequeue(qspace, qname, msgid, corrid, doWait, doPeek, flags);
	        if (debugPerf) {
	        	etime = System.currentTimeMillis();
	        	logPerfInfo("TDomainContext", "tpdequeue", "TPDEQUE", myName,
	                                                     seq, flags, stime, etime);
			}
			
			// A dequeue under AUTOTRAN is always settled before return, since its result is
			// complete; nothing is parked in the map.
			if(atx != null) {
				if(rc != null) {
					try {
						end = true;
						commitAutotran(atx);
					}catch(TPException tpe) {
						throw tpe;
					}
				}else {
					try {
						end = true;
						rollbackAutotran(atx);
					}catch(TPException tpe) {
					}
				}
			}
        }catch(TPException e) {
			if(atx != null && !end) {
				try {
					rollbackAutotran(atx);
				}catch(TPException tpe) {
					// ignored, the original error is rethrown below
				}
			}
			w.lock();
	        if (--concurrenceCount == 0) {
	            if (shutdownInProgress) state = CTX_STATE_TERM;
	            else state = CTX_STATE_IDLE;
	        }
	        w.unlock();
			throw e;
        }

        w.lock();
        if (--concurrenceCount == 0) {
            if (shutdownInProgress) state = CTX_STATE_TERM;
            else state = CTX_STATE_IDLE;
        }
        w.unlock();

        return rc;
    }

    /**
     * Short form of tpdequeue, with the same AUTOTRAN and counter handling keyed on the queue
     * space.
     */
    public DequeueReply tpdequeue(String qspace, String qname, int flags)
          throws TPException {
        DequeueReply rc = null;
        int timeout = -1;
		TuxedoAutoTransaction atx = null;

        long seq = 0, stime = 0, etime = 0;
		boolean end = false;

        if (tux == null) return null;
        if (state == CTX_STATE_SHUTDOWN || state == CTX_STATE_TERM) {
            throw new TPException(TPException.TPEPROTO,
                                    "ERROR: TDomain Session already terminated.");
        }

        w.lock();
        if (++concurrenceCount == 1) state = CTX_STATE_ACTIVE;
        w.unlock();
        
		if(!in_tran && (timeout = isResourceAutotranEnabled(qspace)) > 0) {
			try {
				atx = startAutotran(timeout);
			}catch(TPException tpe) {
		        w.lock();
		        if (--concurrenceCount == 0) {
		            if (shutdownInProgress) state = CTX_STATE_TERM;
		            else state = CTX_STATE_IDLE;
		        }
		        w.unlock();

				throw tpe;
			}
			if(atx != null)
				tux.setAutotran(atx);
		}

		try {
			if (debugPerf) {
				stime = System.currentTimeMillis();
				seq = getAndIncreaseCurrentRequestSequenceNumber();
				logPerfInfo("TDomainContext", "tpdequeue", "TPDEQUE", myName, 
																  seq, flags, stime, 0);
			}
			rc = tux.tpdequeue(qspace, qname, flags);
	
			if (debugPerf) {
				etime = System.currentTimeMillis();
				logPerfInfo("TDomainContext", "tpdeque", "TPDEQUE", myName,
																 seq, flags, stime, etime);
			}
			
			if(atx != null) {
				if(rc != null) {
					try {
						end = true;
						commitAutotran(atx);
					}catch(TPException tpe) {
						throw tpe;
					}
				}else {
					try {
						end = true;
						rollbackAutotran(atx);
					}catch(TPException tpe) {
					}
				}
			}
		}catch(TPException e) {
	        if (debugPerf && etime == 0) {
	        	etime = System.currentTimeMillis();
	            logPerfInfo("TDomainContext", "tpdequeue", "TPDEQUE", myName,
	                                                     seq, flags, stime, etime);
			}
			if(atx != null && !end) {
				try {
					rollbackAutotran(atx);
				}catch(TPException tpe) {
					// ignored, the original error is rethrown below
				}
			}
			w.lock();
	        if (--concurrenceCount == 0) {
	            if (shutdownInProgress) state = CTX_STATE_TERM;
	            else state = CTX_STATE_IDLE;
	        }
	        w.unlock();

			throw e;
		}
		
        w.lock();
        if (--concurrenceCount == 0) {
            if (shutdownInProgress) state = CTX_STATE_TERM;
            else state = CTX_STATE_IDLE;
        }
        w.unlock();

        return rc;
    }

    /**
     * Synchronous call, so its AUTOTRAN is never parked: a non-null reply commits and a null reply
     * rolls back. If either fails, the inner catch releases the counter, and the outer catch,
     * seeing end set, skips its rollback and the second decrement.
     */
    public Reply tpcall(String svc, TypedBuffer data, int flags) 
                                 throws TPException, TPReplyException {
        Reply rc = null;
		TuxedoAutoTransaction atx = null;
        int timeout = -1;
        long seq = 0, stime = 0, etime = 0;
		boolean end = false;

        if (tux == null) return null;
        if (state == CTX_STATE_SHUTDOWN || state == CTX_STATE_TERM) {
            throw new TPException(TPException.TPEPROTO,
                                    "ERROR: TDomain Session already terminated.");
        }

        w.lock();
        if (++concurrenceCount == 1) state = CTX_STATE_ACTIVE;
        w.unlock();

		if(!in_tran && (timeout = isResourceAutotranEnabled(svc)) > 0) {
			try {
				atx = startAutotran(timeout);
			}catch(TPException tpe) {
		        w.lock();
		        if (--concurrenceCount == 0) {
		            if (shutdownInProgress) state = CTX_STATE_TERM;
		            else state = CTX_STATE_IDLE;
		        }
		        w.unlock();

				throw tpe;
			}
			if(atx != null)
				tux.setAutotran(atx);
		}
		
		try {
	        if (debugPerf) {
	        	stime = System.currentTimeMillis();
	        	seq = getAndIncreaseCurrentRequestSequenceNumber();
	            logPerfInfo("TDomainContext", "tpcall", "TPCALL", myName,
	                                                          seq, flags, stime, 0);
	        }
	
	        rc = tux.tpcall(svc, data, flags);
	
	        if (debugPerf) {
	        	etime = System.currentTimeMillis();
	            logPerfInfo("TDomainContext", "tpcall", "TPCALL", myName,
	                                                     seq, flags, stime, etime);
			}
			
			if(atx != null) {
				if(rc != null) {
					try {
						end = true;
						commitAutotran(atx);
					}catch(TPException tpe) {
				        w.lock();
				        if (--concurrenceCount == 0) {
				            if (shutdownInProgress) state = CTX_STATE_TERM;
				            else state = CTX_STATE_IDLE;
				        }
				        w.unlock();
				        throw tpe;
					}
				}else {
					try {
						end = true;
						rollbackAutotran(atx);
					}catch(TPException tpe) {
				        w.lock();
				        if (--concurrenceCount == 0) {
				            if (shutdownInProgress) state = CTX_STATE_TERM;
				            else state = CTX_STATE_IDLE;
				        }
				        w.unlock();

						throw tpe;
					}
				}
			}
		}catch(TPException e) {
			if(atx != null && !end) {
				try {
					rollbackAutotran(atx);
				}catch(TPException tpe) {
					// ignored, the original error is rethrown below
				}
			}
			w.lock();
	        if (!end && --concurrenceCount == 0) {
	            if (shutdownInProgress) state = CTX_STATE_TERM;
	            else state = CTX_STATE_IDLE;
	        }
	        w.unlock();
			throw e;
		}

        w.lock();
        if (--concurrenceCount == 0) {
            if (shutdownInProgress) state = CTX_STATE_TERM;
            else state = CTX_STATE_IDLE;
        }
        w.unlock();

        return rc;
    }

    /**
     * Conversations start no AUTOTRAN. The finally block releases the counter whether tpconnect
     * returns or throws.
     */
    public Conversation tpconnect(String svc, TypedBuffer data, int flags)
                                       throws TPException, TPReplyException {
        Conversation rc = null;
        if (tux == null) return null;
        if (state == CTX_STATE_SHUTDOWN || state == CTX_STATE_TERM) {
            throw new TPException(TPException.TPEPROTO,
                                    "ERROR: TDomain Session already terminated.");
        }

        w.lock();
        if (++concurrenceCount == 1) state = CTX_STATE_ACTIVE;
        w.unlock();

        try {
            rc = tux.tpconnect(svc, data, flags);
        } finally {
            w.lock();
            if (--concurrenceCount == 0) {
                if (shutdownInProgress) state = CTX_STATE_TERM;
                else  state = CTX_STATE_IDLE;
            }
            w.unlock();
        }
        return rc;
    }

    /**
     * Forwards the priority setting with the same counter bracket in a finally block; no AUTOTRAN
     * is involved.
     */
    public void tpsprio(int prio, int flags) throws TPException {
        if (tux == null) return;
        if (state == CTX_STATE_SHUTDOWN || state == CTX_STATE_TERM) {
            throw new TPException(TPException.TPEPROTO,
                                    "ERROR: TDomain Session already terminated.");
        }

        w.lock();
        if (++concurrenceCount == 1) state = CTX_STATE_ACTIVE;
        w.unlock();

        try {
            tux.tpsprio(prio, flags);
        } finally {
            w.lock();
            if (--concurrenceCount == 0) {
                if (shutdownInProgress) state = CTX_STATE_TERM;
                else state = CTX_STATE_IDLE;
            }
            w.unlock();
        }
        return;
    }

	/**
	 * Marks shutdown before terminating so calls still running end in TERM. Open AUTOTRAN entries
	 * are rolled back, ignoring failures, and dropped from the map.
	 */
	public synchronized void tpterm() {
		// Trace: one tpcall is in flight, tpterm sets the flag and later TERM. When that tpcall
		// exits, the counter reaches 0 and it sets TERM, not IDLE. With no call in flight the flag
		// stays false.
		if(concurrenceCount > 0) {
			shutdownInProgress = true;
		}
        tux.tpterm();
        w.lock();
        // The transaction-based rollback is used because it leaves the map untouched; the
        // descriptor-based one removes entries and would change the map while it is being
        // iterated.
        for (TuxedoAutoTransaction atx : _cd_in_autotran.values()) {
            try {
                rollbackAutotran(atx);
            } catch (TPException e) {
                // rollback failure is ignored on tpterm
            }
        }
        _cd_in_autotran.clear();
        w.unlock();
        // From here on every forwarded call is refused with TPEPROTO.
        state = CTX_STATE_TERM;
        return;
    }

    //=====================================
    // Common Methods
    //=====================================
    public boolean equals(Object o) {
        // Contexts compare equal only when their names, and therefore their serials, match, so
        // distinct contexts differ unless the serial has wrapped.
        if (o instanceof TDomainContext) {
            TDomainContext octx = (TDomainContext) o;
            if (octx.toString().equals(myName)) 
                return true;
        }
        return false;
    }

    public String toString() {
        return myName;
    }

    public void setUserName(String username) {
        tux.setUser(username);
    }

	/**
	 * Reports whether a descriptor has a parked AUTOTRAN. It answers false at once under in_tran,
	 * and otherwise checks the map under the read lock. Each branch releases r before tracing and
	 * returning.
	 */
	private boolean isCdInAutotran(CallDescriptor cd) {
		String _method = "isCdInAutotran";
		
		if(traceEnabled) {
			TuxedoLogger.logTrace(_module, _method, "> (" + cd + ")");
		}
		
		boolean ret = false;
		if(in_tran) {
			ret = false;
			if(traceEnabled) {
				TuxedoLogger.logTrace(_module, _method, "< return(10) " + ret);
			}
			return ret;
		}
		r.lock();
		if(_cd_in_autotran == null ||
		   _cd_in_autotran.isEmpty()) {
			r.unlock();
			ret = false;
			if(traceEnabled) {
				TuxedoLogger.logTrace(_module, _method, "< return(20) " + ret);
			}
			return ret;
		}else {
			if(_cd_in_autotran.containsKey(cd)) {
				r.unlock();
				ret = true;
				if(traceEnabled) {
					TuxedoLogger.logTrace(_module, _method, "< return(30) " + ret);
				}
				return ret;
			}else {
				r.unlock();
				ret = false;
				if(traceEnabled) {
					TuxedoLogger.logTrace(_module, _method, "< return(40) " + ret);
				}
				return ret;
			}
		}
	}

    /**
     * Returns the AUTOTRAN timeout for a service or queue space name, or -1 for none; callers
     * start a transaction only on a positive value. With _use_default at 1, the global switch
     * alone decides. Otherwise the per-factory import decides: autotran 1 uses its trantime, or
     * the global timeout when trantime is -1 or 0; autotran 0 disables it; any other value follows
     * the global switch, with a set trantime still overriding the timeout. An unknown name returns
     * -1.
     */
    private int isResourceAutotranEnabled(String name) {
		String _method = "isResourceAutotranEnabled";
		
		if(traceEnabled)
			TuxedoLogger.logTrace(_module, _method, "> (" + name + ")");

		int ret = -1;
		if(_use_default == 1) {
			if(_global_autotran == 1) {
				ret = _global_autotran_timeout;
				if(traceEnabled)
					TuxedoLogger.logTrace(_module, _method, "< return(10) " + ret);
				return ret;
			}else {
				ret = -1;
				if(traceEnabled)
					TuxedoLogger.logTrace(_module, _method, "< return(20) " + ret);
				return ret;
			}
		}else {
			ConfigurationManager conf = ConfigurationManager.getInstance();

			DMImport imp = conf.getImportByName(name, _factory);
			if(imp != null) {
				int at = imp.getAutotran();
				if(traceEnabled)
					TuxedoLogger.logTrace(_module, _method, "svc.autotran = " + at);
				int t = imp.getTrantime();
				// Example: an import with autotran 1 and trantime 30 returns 30, so
				// startAutotran(30) runs. With trantime 0 it returns the shared global timeout
				// instead.
				if(at == 1) {
					if(t == -1 || t == 0) {
						ret = _global_autotran_timeout;
						if(traceEnabled)
							TuxedoLogger.logTrace(_module, _method, "< return(30) " + ret);
						return ret;
					}else {
						ret = t;
						if(traceEnabled)
							TuxedoLogger.logTrace(_module, _method, "< return(40) " + ret);
						return ret;
					}
				}else if(at == 0) {
					ret = -1;
					if(traceEnabled)
						TuxedoLogger.logTrace(_module, _method, "< return(50) " + ret);
					return ret;
				}else {
					// Example: autotran 2 with global AUTOTRAN on, trantime 0 and a global timeout
					// of 300 returns 300; with trantime 45 it returns 45.
					if(_global_autotran == 1) {
						ret = _global_autotran_timeout;
						if(traceEnabled)
							TuxedoLogger.logTrace(_module, _method, "< return(60) " + ret);
						if(t == -1 || t == 0)
							ret = _global_autotran_timeout;
						else
							ret = t;
						return ret;
					}else {
						ret = -1;
						if(traceEnabled)
							TuxedoLogger.logTrace(_module, _method, "< return(70) " + ret);
						return ret;
					}
				}
			}else {
				ret = -1;
				if(traceEnabled)
					TuxedoLogger.logTrace(_module, _method, "< return(80) " + ret);
				return ret;
			}
		}
    }

	/**
	 * Creates and begins a transaction with the given timeout. Any exception, checked or runtime,
	 * is logged as TJA_0206 and turned into TPESYSTEM, so on return the transaction is never null.
	 */
	private TuxedoAutoTransaction startAutotran(int timeout) throws TPException {
		String _method = "startAutotran";
	
	    if(traceEnabled)
	    	TuxedoLogger.logTrace(_module, _method, "> (" + timeout + ")");
	    
	    TuxedoAutoTransaction tx;

		try {
			tx = new TuxedoAutoTransaction();
			tx.begin(timeout);
		}catch(Exception e) {
			Object[] objs = new Object[2];
			objs[0] = this;
			objs[1] = e.getMessage();
			TuxedoLogger.logFatal(_module, _method, "TJA_0206", objs);
			if(traceEnabled)
				TuxedoLogger.logTrace(_module, _method, "<* return(10) TPESYSTEM");
			throw new TPException(TPException.TPESYSTEM, "ERROR: Failed to start AUTOTRAN transaction.");
		}

	    if(traceEnabled)
	    	TuxedoLogger.logTrace(_module, _method, "< return(20) " + tx);
	    
		return tx;
    }
    
    /**
     * Commits the transaction parked for the descriptor. A missing entry is only a warning, so a
     * repeated settle is harmless. The finally block removes the entry and detaches it from the
     * connection even when the commit fails, so a failed commit is never retried; the failure
     * surfaces as TPETRAN.
     */
    private void commitAutotran(CallDescriptor cd) throws TPException {
		String _method = "commitAutotran";

		Object[] objs = null; 
		
		if(traceEnabled) {
			TuxedoLogger.logTrace(_module, _method, "> (" + cd + ")");
		}
		
		// The read lock covers only the lookup; the entry cannot be committed twice by this
		// context's own paths because each path settles a descriptor once and removes it.
		r.lock();
		TuxedoAutoTransaction tx = _cd_in_autotran.get(cd);
		r.unlock();
		if(tx == null) {
			objs = new Object[1];
			objs[0] = cd;
			TuxedoLogger.logWarning(_module, _method, "TJA_0208", objs);
			if(traceEnabled) {
				TuxedoLogger.logTrace(_module, _method, "< return(10) nothing to commit.");
			}
			return;
		}

		try {
			tx.commit();
		}catch(Exception e) {
			objs = new Object[2];
			objs[0] = cd;
			objs[1] = e.getMessage();
			TuxedoLogger.logFatal(_module, _method, "TJA_0207", objs);
			if(traceEnabled) {
				TuxedoLogger.logTrace(_module, _method, "<* return(20) TPETRAN");
			}
			throw new TPException(TPException.TPETRAN, "ERROR: Failed to commit AUTOTRAN transaction."+"("+cd+")");
		}finally {
			w.lock();
			_cd_in_autotran.remove(cd);
			w.unlock();
			tux.unsetAutotran(tx);
		}
		
		if(traceEnabled) {
			TuxedoLogger.logTrace(_module, _method, "< return(30) success");
		}
	}

    /**
     * Rolls back the parked transaction for the descriptor, with the same missing-entry warning,
     * TPETRAN on failure, and unconditional removal and detach in finally.
     */
    private void rollbackAutotran(CallDescriptor cd) throws TPException {
		String _method = "rollbackAutotran";

		Object[] objs = null; 
			
		if(traceEnabled) {
			TuxedoLogger.logTrace(_module, _method, "> (" + cd + ")");
		}
		
		r.lock();
		TuxedoAutoTransaction tx = _cd_in_autotran.get(cd);
		r.unlock();
		if(tx == null) {
			objs = new Object[1];
			objs[0] = cd;
			TuxedoLogger.logWarning(_module, _method, "TJA_0209", objs);
			if(traceEnabled) {
				TuxedoLogger.logTrace(_module, _method, "< return(10) nothing to rollback.");
			}	
			return;
		}

		try {
			tx.rollback();
		}catch(Exception e) {
			objs = new Object[2];
			objs[0] = cd;
			objs[1] = e.getMessage();
			TuxedoLogger.logFatal(_module, _method, "TJA_0210", objs);
			if(traceEnabled) {
				TuxedoLogger.logTrace(_module, _method, "<* return(20) TPETRAN");
			}
			throw new TPException(TPException.TPETRAN, "ERROR: Failed to commit AUTOTRAN transaction."+"("+cd+")");
		}finally {
			w.lock();
			_cd_in_autotran.remove(cd);
			w.unlock();

			tux.unsetAutotran(tx);
		}		
	
		if(traceEnabled) {
			TuxedoLogger.logTrace(_module, _method, "< return(30) success");
		}
    }

    /**
     * Rolls back a transaction that was never parked, or one tpterm is draining; unlike the
     * descriptor form it never touches the map, which is what makes it usable during iteration.
     */
    private void rollbackAutotran(TuxedoAutoTransaction tx) throws TPException {
		String _method = "rollbackAutotran";

		Object[] objs = null;

		if(traceEnabled) {
			TuxedoLogger.logTrace(_module, _method, "> (" + tx + ")");
		}
		
		if(tx == null) {
			TuxedoLogger.logWarning(_module, _method, "TJA_0205", null);
			if(traceEnabled) {
				TuxedoLogger.logTrace(_module, _method, "< return(10) nothing to rollback.");
			}	
			return;
		}

		try {
			tx.rollback();
		}catch(Exception e) {
			objs = new Object[2];
			objs[0] = tx;
			objs[1] = e.getMessage();
			TuxedoLogger.logFatal(_module, _method, "TJA_0211", objs);
			if(traceEnabled) {
				TuxedoLogger.logTrace(_module, _method, "<* return(20) TPETRAN");
			}
			throw new TPException(TPException.TPETRAN, "ERROR: Failed to commit AUTOTRAN transaction.(" + tx + ")");
		}finally {
			// Detaching happens even when the rollback throws, so the connection never keeps a
			// finished transaction attached.
			tux.unsetAutotran(tx);
		}
				
		if(traceEnabled) {
			TuxedoLogger.logTrace(_module, _method, "< return(30) success");
		}
	}

    /**
     * Commits a transaction held directly by the caller, as with TPNOREPLY, tpcall and queue
     * calls. A null argument is only a warning, a failure becomes TPETRAN, and the connection is
     * detached in every case.
     */
    private void commitAutotran(TuxedoAutoTransaction tx) throws TPException {
		String _method = "commitAutotran";

		Object[] objs = null;

		if(traceEnabled) {
			TuxedoLogger.logTrace(_module, _method, "> (" + tx + ")");
		}
		
		if(tx == null) {
			objs = new Object[1];
			objs[0] = tx;
			TuxedoLogger.logWarning(_module, _method, "TJA_0212", objs);
			if(traceEnabled) {
				TuxedoLogger.logTrace(_module, _method, "< return(10) nothing to commit.");
			}
			return;
		}
		
		try {
			tx.commit();
		}catch(Exception e) {
			objs = new Object[2];
			objs[0] = tx;
			objs[1] = e.getMessage();
			TuxedoLogger.logFatal(_module, _method, "TJA_0213", objs);
			if(traceEnabled) {
				TuxedoLogger.logTrace(_module, _method, "<* return(20) TPETRAN");
			}
			throw new TPException(TPException.TPETRAN, "ERROR: Failed to commit AUTOTRAN transaction.(" + tx + ")");
		}finally {
			tux.unsetAutotran(tx);
		}
		
		if(traceEnabled) {
			TuxedoLogger.logTrace(_module, _method, "< return(30) success");
		}
    }
	
    /**
     * Forwards the start notice to the connection when there is one and sets in_tran in any case,
     * so later calls start no AUTOTRAN and isCdInAutotran reports false.
     */
    public void xaStartCalled(TuxedoJCAResource obj) {
		String _method = "xaStartCalled";
	
	    if(traceEnabled) {
			TuxedoLogger.logTrace(_module, _method, "> (TuxedoJCAResource)");
		}
		
		if(tux != null) {
			if(traceEnabled) {
				TuxedoLogger.logTrace(_module, _method, "calls xaStartCalled(TuxedoJCAResource)");
			}
	    	tux.xaStartCalled(obj);
	    }
	    in_tran = true;
		
	    if(traceEnabled) {
			TuxedoLogger.logTrace(_module, _method, "< ()");
		}
		
		return;
    }
    
    /**
     * Same as the resource variant, for a local transaction.
     */
    public void xaStartCalled(TuxedoLocalTransaction obj) {
		String _method = "xaStartCalled";
	
	    if(traceEnabled) {
			TuxedoLogger.logTrace(_module, _method, "> (TuxedoLocalTransaction)");
		}
		
		if(tux != null) {
			if(traceEnabled) {
				TuxedoLogger.logTrace(_module, _method, "calls xaStartCalled(TuxedoJCAResource)");
			}
	    	tux.xaStartCalled(obj);
	    }
	    in_tran = true;
		
	    if(traceEnabled) {
			TuxedoLogger.logTrace(_module, _method, "< ()");
		}
        return;
    }
    
    /**
     * Same as the resource variant, for a JCA local transaction.
     */
    public void xaStartCalled(TuxedoJCALocalTransaction obj) {
		String _method = "xaStartCalled";
	
	    if(traceEnabled) {
			TuxedoLogger.logTrace(_module, _method, "> (TuxedoJCALocalTransaction)");
		}
		
		if(tux != null) {
			if(traceEnabled) {
				TuxedoLogger.logTrace(_module, _method, "calls xaStartCalled(TuxedoJCAResource)");
			}
	    	tux.xaStartCalled(obj);
	    }
	    in_tran = true;
		
	    if(traceEnabled) {
			TuxedoLogger.logTrace(_module, _method, "< ()");
		}
		
		return;
    }
    
    /**
     * Clears in_tran even for a context built with a transaction, so AUTOTRAN decisions apply
     * again to calls made after this.
     */
    public void xaEndCalled() {
		String _method = "xaEndCalled";
		
		if(traceEnabled) {
			TuxedoLogger.logTrace(_module, _method, "> ()");
		}
		
		if(tux != null) {
			tux.xaEndCalled();
		}
		
		in_tran = false;
		if(traceEnabled) {
			TuxedoLogger.logTrace(_module, _method, "< ()");
		}
		
	}
    
    /**
     * Writes a start line when etime is 0 and an end line with the duration otherwise. Example:
     * stime 1000 and etime 126500 give d = 125500, then s = 125, m = 2, s = 5 and ms = 500, logged
     * as 2 minutes 5 seconds 500 milliseconds.
     */
    public static void logPerfInfo(String mo,
                                   String me,
                                   String call,
                                   String id,
                                   long n,
                                   int flags,
                                   long stime,
                                   long etime) {
    	StringBuilder sb = null;
    	boolean noreply = false;
    	// etime 0 is the not-yet-ended marker used by every caller for the start line.
    	if(etime == 0) {
    		// The TPNOREPLY label is added only for a call named TPACALL, in any case, when flag
    		// bit 4 is set.
    		if(call.equalsIgnoreCase("TPACALL") && (flags & 4) != 0)
    			noreply = true;
    		if(noreply) {
    			sb = new StringBuilder("====>"+call+" with TPNOREPLY started at ");
			}else
				sb = new StringBuilder("====>"+call+" started at ");
			sb.append(stime);
			sb.append(" for context "+id);
			sb.append(" request "+n);
            TuxedoLogger.logInformation(mo, me, sb.toString());
        }else {
            long d = (etime - stime);
            long s = d/1000;
            long m = s/60;
            s %= 60;
            long ms = (d % 1000);
            sb = new StringBuilder("====>"+call+" ended at ");
            sb.append(etime);
            sb.append(" for context " + id);
            sb.append(" request " + n);
			sb.append(", duration " + m +" minutes ");
			sb.append(s + " seconds " + ms + " milliseconds " );
            TuxedoLogger.logInformation(mo, me, sb.toString());
        }
    }
}
