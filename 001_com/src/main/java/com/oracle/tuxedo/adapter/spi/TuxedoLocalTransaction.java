/*
 * Runs the JCA local-transaction contract for a Tuxedo managed connection as a Tuxedo domain
 * transaction spread across outbound gateway sessions. begin() draws a new gtrid from the
 * supervisor, builds the xid from it, notifies the attached connection and queues the instance in
 * a static FIFO that getJCALocalTran() drains. commit() sends either an abort (rollback-only) or
 * outerCommit(), which goes one-phase for a single capable participant and otherwise runs
 * internalPrepare() then internalCommit(). rollback() cancels outstanding asynchronous calls under
 * the xid, then aborts through internalCommit(false, false). The _state field enforces the order
 * NEW → BEGIN (→ ROLLBACKONLY) → COMMITTED or ROLLBACK, and a finished instance may begin again.
 */
package com.oracle.tuxedo.adapter.spi;

import com.bea.core.jatmi.common.Utilities;
import com.bea.core.jatmi.common.ntrace;
import com.bea.core.jatmi.config.TuxedoConnectorRAP;
import com.bea.core.jatmi.internal.ConfigHelper;
import com.bea.core.jatmi.internal.TuxedoXid;
import com.oracle.tuxedo.adapter.TuxedoAdapterSupervisor;
import com.oracle.tuxedo.adapter.cci.TuxedoJCAConnection;
import com.oracle.tuxedo.adapter.tdom.TxCallEntry;
import com.oracle.tuxedo.adapter.tdom.rdsession;
import com.oracle.tuxedo.adapter.tja.TJATransactionService;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.EISSystemException;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.LocalTransactionException;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.transaction.xa.Xid;

import weblogic.wtc.gwt.OatmialServices;
import weblogic.wtc.jatmi.ReplyQueue;
import weblogic.wtc.jatmi.ReqXidOid;
import weblogic.wtc.jatmi.SessionAcallDescriptor;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TdomTcb;
import weblogic.wtc.jatmi.TuxXidRply;
import weblogic.wtc.jatmi.Txid;
import weblogic.wtc.jatmi.gwatmi;
import weblogic.wtc.jatmi.tfmh;

/**
 * One instance is owned by one managed connection and may be reused for successive transactions;
 * begin() is accepted again after COMMITTED or ROLLBACK.
 */
public class TuxedoLocalTransaction implements LocalTransaction {

	public static final int LOCALTRAN_STATE_NEW = -1;
	public static final int LOCALTRAN_STATE_BEGIN = 0;
	public static final int LOCALTRAN_STATE_COMMITTED = 1;
	public static final int LOCALTRAN_STATE_ROLLBACKONLY = 2;
	public static final int LOCALTRAN_STATE_ROLLBACK = 3;

	private TuxedoManagedConnection _owner;

	/**
	 * Starts at NEW; begin() requires NEW, COMMITTED or ROLLBACK, while commit() and rollback()
	 * require BEGIN or ROLLBACKONLY.
	 */
	private int _state = LOCALTRAN_STATE_NEW;

	private Txid _txid;

	/**
	 * Built from the same gtrid as _txid. It is the key used to look up participants, register
	 * outstanding calls and send prepare/commit, so it must stay unchanged between begin() and the
	 * end of commit() or rollback().
	 */
	private TuxedoXid _xid;

	private byte gtrid[];

	private OatmialServices _tos;

	/**
	 * One reply collector serves every prepare and commit this instance sends; each reply is
	 * fetched by the ReqXidOid made from the request's returned Txid, so replies from several
	 * participants cannot be mixed up.
	 */
	private TuxXidRply _rplyObj;

	/**
	 * Set when internalPrepare() has already rolled the transaction back during a failed commit.
	 * The next rollback() call, usually from the container reacting to the commit failure, then
	 * returns quietly once instead of throwing "already rolled back".
	 */
	private boolean _commit_rollback = false;

	/**
	 * Told about transaction start in begin() and transaction end before commit or rollback work;
	 * stays null until setConnection() is called, in which case those notifications are skipped.
	 */
	private TuxedoJCAConnection myConnection = null;

	/**
	 * Shared by all instances; the first constructor call creates it.
	 */
	private static ConcurrentLinkedQueue<TuxedoLocalTransaction> _begun = null;

	private static final String _module_name = "TuxedoLocalTransaction";

	/**
	 * Static, so every begin() on any instance overwrites the value all instances send with
	 * prepare and commit.
	 */
	private static int _local_tran_timeout = TuxedoAdapterSupervisor.GTRID_DEFAULT_TIMEOUT;


	public TuxedoLocalTransaction(TuxedoManagedConnection owner) {
		// The class lock makes concurrent first constructors create only one queue; the queue
		// itself is thread-safe afterwards.
		synchronized (TuxedoLocalTransaction.class) {
			if (_begun == null) {
				_begun = new ConcurrentLinkedQueue<TuxedoLocalTransaction>();
			}
		}

		boolean traceEnabled = (ntrace.isTraceEnabled(512));
		String _method_name = _module_name;

		if (traceEnabled) {
			TuxedoLogger.logTrace(_module_name, _method_name, "> (" + owner + ")");
		}

		// A null owner leaves _owner null, and postEvent() then delivers nothing.
		if (owner != null) {
			_owner = owner;
		}

		// Gateway services hold the xid-to-participant registry that outerCommit(),
		// internalPrepare() and internalCommit() query and prune.
		_tos = ConfigHelper.getTuxedoServices();
		_rplyObj = new TuxXidRply();

		if (traceEnabled) {
			TuxedoLogger.logTrace(_module_name, _method_name, "< return(10)");
		}
	}

	int getState() {
		return _state;
	}

	public void setRollbackOnly() {
		boolean traceEnabled = (ntrace.isTraceEnabled(512));
		String _method_name = "setRollbackOnly";
		if (traceEnabled) {
			TuxedoLogger.logTrace(_module_name, _method_name, "> () " + this);
			TuxedoLogger.logDebug(_module_name, _method_name, "_state = " + _state);
		}

		// Only a begun transaction can be marked; calls in any other state, including repeats
		// after marking, leave the state unchanged.
		if (_state == LOCALTRAN_STATE_BEGIN) {
			_state = LOCALTRAN_STATE_ROLLBACKONLY;
		}

		if (traceEnabled) {
			TuxedoLogger.logTrace(_module_name, _method_name, "< return(10)");
		}
	}

	public void begin() throws ResourceException, LocalTransactionException, ResourceAdapterInternalException, EISSystemException {
		boolean traceEnabled = ntrace.isTraceEnabled(512);
		String _method_name = "begin";
		if (traceEnabled) {
			TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + this);
			TuxedoLogger.logDebug(_module_name, _method_name, "_state = " + _state);
		}

		// Rejects BEGIN and ROLLBACKONLY, so a second begin() without an intervening commit or
		// rollback fails and the current xid is kept.
		if (_state != LOCALTRAN_STATE_NEW && _state != LOCALTRAN_STATE_COMMITTED && _state != LOCALTRAN_STATE_ROLLBACK) {
			if (traceEnabled) {
				TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) LocalTransactionException");
			}
			throw new LocalTransactionException("Local transaction already started for Tuxedo Managed Connection: " + _owner);

		} else {
			try {
				// A TPException from any of these steps leaves _state unchanged and nothing is
				// queued, so the instance can call begin() again.
				gtrid = TuxedoAdapterSupervisor.getNewGtrid();

				_txid = new Txid(gtrid);

				// Both Txid and TuxedoXid wrap the same gtrid, so the wire transaction id and the
				// XA-style xid name one transaction.
				_xid = new TuxedoXid(gtrid, "TuxedoJcaAdapter".getBytes());

				// timeout is stored at offset 28 of the gtrid
				_local_tran_timeout = Utilities.baReadInt(gtrid, 28);

				if (traceEnabled) {
					TuxedoLogger.logDebug(_module_name, _method_name, "XID:" + _xid);
				}
			} catch (TPException tpe) {
				if (traceEnabled) {
					TuxedoLogger.logTrace(_module_name, _method_name, "<* return(20) LocalTransactionException");
				}
				throw new LocalTransactionException("Failed to create XID", tpe);
			}
			
			// The connection is notified before the instance is queued and marked BEGIN, so it
			// sees the start while the xid is already set.
			if(myConnection != null)
				myConnection.xaStartCalled(this);
			
			// Queued in begin order across all instances; getJCALocalTran() removes from the head.
			_begun.add(this);
			_state = LOCALTRAN_STATE_BEGIN;

			if (traceEnabled) {
				TuxedoLogger.logTrace(_module_name, _method_name, "< return(20)");
			}
		}
	}

	public void commit() throws ResourceException, LocalTransactionException, ResourceAdapterInternalException, EISSystemException {
		boolean traceEnabled = ntrace.isTraceEnabled(512);
		String _method_name = "commit";

		if (traceEnabled) {
			TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + this);
			TuxedoLogger.logDebug(_module_name, _method_name, "_state = " + _state);
		}

		// Only BEGIN and ROLLBACKONLY reach the protocol; every other state ends in one of the
		// three exceptions below.
		if (_state != LOCALTRAN_STATE_BEGIN && _state != LOCALTRAN_STATE_ROLLBACKONLY) {
			// no begin, 2 commits, no commit after rollback
			if (_state == LOCALTRAN_STATE_NEW) {
				if (traceEnabled) {
					TuxedoLogger.logTrace(_module_name, _method_name, "<* return(10) LocalTransactionException");
				}
				throw new LocalTransactionException("Local transaction not yet begin.");
			} else if (_state == LOCALTRAN_STATE_COMMITTED) {
				if (traceEnabled) {
					TuxedoLogger.logTrace(_module_name, _method_name, "<* return(20) LocalTransactionException");
				}
				throw new LocalTransactionException("Local transaction(" + _xid + ") already committed");
			} else if (_state == LOCALTRAN_STATE_ROLLBACK) {
				if (traceEnabled) {
					TuxedoLogger.logTrace(_module_name, _method_name, "<* return(30) LocalTransactionException");
				}
				throw new LocalTransactionException("Local transaction(" + _xid + ") already rolled back");
			}
		}

		
		// End is signalled before any prepare or commit message is sent, and it happens even when
		// the protocol later fails.
		if(myConnection != null)
			myConnection.xaEndCalled();
		    
		try {
			// A rollback-only transaction is aborted here with doCommit=false, and commit reports
			// the rollback with a LocalTransactionException. The state then becomes ROLLBACK.
			if (_state == LOCALTRAN_STATE_ROLLBACKONLY) {
				// Abort sent to every registered participant, without waiting for the replies of
				// an actual commit.
				internalCommit(false, false);
			} else { // transaction outer commit
				outerCommit();
			}
			// A false result means the instance had already left the queue, either polled by
			// getJCALocalTran() or removed by a rollback() run inside internalPrepare(). A thrown
			// exception skips this removal entirely.
			if ( !_begun.remove(this) ) {
				if (traceEnabled) {
						TuxedoLogger.logDebug(_module_name, _method_name, this + " never associate with connection." );
				}
			}
		} catch (LocalTransactionException lte) {
			if (traceEnabled) {
				TuxedoLogger.logTrace(_module_name, _method_name, "<* return(50) LocalTransactionException");
			}
			throw lte;
		}

		// Rollback-only still fails the commit call after the abort succeeds. Example: begin(),
		// setRollbackOnly(), commit() sends aborts, sets ROLLBACK and throws; a later commit()
		// then throws "already rolled back".
		if (_state == LOCALTRAN_STATE_ROLLBACKONLY) {
			_state = LOCALTRAN_STATE_ROLLBACK;
			if (traceEnabled) {
				TuxedoLogger.logTrace(_module_name, _method_name, "<* return(55) LocalTransactionException");
			}
			throw new LocalTransactionException("Local transaction(" + _xid + ") rolled back");
		} else {
			_state = LOCALTRAN_STATE_COMMITTED;
		}

		if (traceEnabled) {
			TuxedoLogger.logTrace(_module_name, _method_name, "< return(60)");
		}
	}

	public void rollback() throws ResourceException, LocalTransactionException, ResourceAdapterInternalException, EISSystemException {
		boolean traceEnabled = ntrace.isTraceEnabled(512);
		String _method_name = "rollback";
		ArrayList<TxCallEntry> l = null;

		if (traceEnabled) {
			TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + this);
			TuxedoLogger.logDebug(_module_name, _method_name, "_state = " + _state);
		}

		// Example: commit() → internalPrepare() receives a rollback reply, calls rollback() (state
		// becomes ROLLBACK) and sets the flag, then throws. The container's following rollback()
		// lands here and returns without error, clearing the flag, so a third call would throw.
		if (_state == LOCALTRAN_STATE_ROLLBACK && _commit_rollback) {
			_commit_rollback = false;
			if (traceEnabled) {
				TuxedoLogger.logTrace(_module_name, _method_name, "< return(10)");
			}
			return;
		}

		// Reached from the public API or re-entrantly from internalPrepare() while commit() is
		// still in progress; in the latter case the state is still BEGIN.
		if (_state != LOCALTRAN_STATE_BEGIN && _state != LOCALTRAN_STATE_ROLLBACKONLY) {
			if (_state == LOCALTRAN_STATE_NEW) {
				if (traceEnabled) {
					TuxedoLogger.logTrace(_module_name, _method_name, "<* return(20) LocalTransactionException");
				}
				throw new LocalTransactionException("Local transaction not yet begin.");
			} else if (_state == LOCALTRAN_STATE_COMMITTED) {
				if (traceEnabled) {
					TuxedoLogger.logTrace(_module_name, _method_name, "<* return(30) LocalTransactionException");
				}
				throw new LocalTransactionException("Local transaction(" + _xid + ") already committed");
			} else {
				if (traceEnabled) {
					TuxedoLogger.logTrace(_module_name, _method_name, "<* return(40) LocalTransactionException");
				}
				throw new LocalTransactionException("Local transaction(" + _xid + ") already rolled back");
			}
		}
		
		if(myConnection != null)
			myConnection.xaEndCalled();		
		
		// cancel outstanding tpacall with xid that is rolling back
		l = TJATransactionService.removeTxCallList(_xid);
		if (l != null && !l.isEmpty()) {
			for (int i = 0; i < l.size(); i++) {
				TxCallEntry tce = l.get(i);
				if (tce != null) {
					rdsession rcv = tce.getReceivingSession();
					// ignore return value here since it doesn't matter
					if (rcv != null) {
						SessionAcallDescriptor cd = tce.getCallDescriptor();
						if (cd != null) {
							ReplyQueue rp = tce.getReplyObject();
							if (rp != null) {
								gwatmi atmi = tce.getGwatmi();
								if (atmi != null) {
									rcv.transactionalCallTimeout(atmi, rp, cd);
								}
							}
						}
					}
				}
			}
		}

		try {
			// Aborts the participants; if it throws, _state stays BEGIN/ROLLBACKONLY and the
			// instance stays queued, so rollback() can be retried.
			internalCommit(false, false);
			if ( !_begun.remove(this) ) {
				if (traceEnabled) {
						TuxedoLogger.logDebug(_module_name, _method_name, this + " never associate with connection." );
				}
			}
		} catch (LocalTransactionException tle) {
			if (traceEnabled) {
				TuxedoLogger.logTrace(_module_name, _method_name, "<* return(50) LocalTransactionException");
			}
			throw tle;
		}

		// Set only after a successful abort, which is what lets a later begin() start a new
		// transaction.
		_state = LOCALTRAN_STATE_ROLLBACK;
		if (traceEnabled) {
			TuxedoLogger.logTrace(_module_name, _method_name, "< return(60)");
		}
	}

	public Xid getXid() {
		boolean traceEnabled = (ntrace.isTraceEnabled(512));
		String _method_name = "getXid";

		if (traceEnabled) {
			TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + this);
			TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) " + _xid);
		}

		return _xid;
	}

	public int getRealTransactionTimeout() {
		return _local_tran_timeout;
	}

	/**
	 * Accepts only the three local-transaction event ids and ignores any other id. It builds one
	 * event with the owner as source and delivers it to each non-null listener in list order. With
	 * a null owner nothing is sent.
	 */
	private void postEvent(int evt_id) {

		boolean traceEnabled = (ntrace.isTraceEnabled(512));
		String _method_name = "postEvent";

		if (traceEnabled) {
			TuxedoLogger.logTrace(_module_name, _method_name, "> (" + evt_id + ")" + this);
		}
		if (evt_id != ConnectionEvent.LOCAL_TRANSACTION_STARTED && evt_id != ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK && evt_id != ConnectionEvent.LOCAL_TRANSACTION_COMMITTED) {
			if (traceEnabled) {
				TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) unsupported event");
			}
			return;
		}

		if (_owner != null) {
			// Listeners are read from the owner at each call, so any change to the owner's list
			// shows up in the next event.
			List list = _owner.getListeners();
			ConnectionEvent ce = new ConnectionEvent(_owner, evt_id);
			ConnectionEventListener cl;
			for (int i = 0; i < list.size(); i++) {
				cl = (ConnectionEventListener) list.get(i);
				if (cl != null) {
					switch (evt_id) {
					case ConnectionEvent.LOCAL_TRANSACTION_STARTED:
						if (traceEnabled) {
							TuxedoLogger.logDebug(_module_name, _method_name, "sending STARTED to " + i + " listener");
						}

						cl.localTransactionStarted(ce);
						break;
					case ConnectionEvent.LOCAL_TRANSACTION_COMMITTED:
						if (traceEnabled) {
							TuxedoLogger.logDebug(_module_name, _method_name, "sending COMMITTED to " + i + " listener");
						}
						cl.localTransactionCommitted(ce);
						break;
					case ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK:
						if (traceEnabled) {
							TuxedoLogger.logDebug(_module_name, _method_name, "sending ROLLEDBACK to " + i + " listener");
						}
						cl.localTransactionRolledback(ce);
						break;
					default:
					}

					if (traceEnabled) {
						TuxedoLogger.logDebug(_module_name, _method_name, "done");
					}
				}
			}
		}
		if (traceEnabled) {
			TuxedoLogger.logTrace(_module_name, _method_name, "< return(20) done");
		}
	}

	private void outerCommit() throws LocalTransactionException {
		boolean traceEnabled = (ntrace.isTraceEnabled(512));
		String _method_name = "outerCommit";

		if (traceEnabled) {
			TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + this);
		}

		TuxedoConnectorRAP[] thoseInvolved;

		// get participants
		boolean onePhaseOptimization = false;

		// Participants are the outbound remote domains the gateway recorded for this xid while
		// calls were made under it.
		thoseInvolved = _tos.getOutboundRdomsAssociatedWithXid(_xid);

		// check for valid participants
		if ((thoseInvolved == null) || (thoseInvolved.length == 0)) {
			if (traceEnabled) {
				TuxedoLogger.logTrace(_module_name, _method_name, "< return(10)");
			}
			return;
		}

		// One-phase is chosen only for exactly one participant whose session has feature bit 8
		// set. Two participants, or one without that bit or without a session, go through prepare
		// first.
		if (thoseInvolved != null && thoseInvolved.length == 1) {
			gwatmi target = ConfigHelper.getRAPSession(thoseInvolved[0], false);
			if ((target != null) && ((target.getSessionFeatures() & 8) != 0)) {
				if (traceEnabled) {
					TuxedoLogger.logDebug(_module_name, _method_name, "1PC optimization enabled");
				}
				onePhaseOptimization = true;
			}
		}

		if (!onePhaseOptimization) {
			int prepare_reply = 0;
			try {
				prepare_reply = internalPrepare(thoseInvolved);
			} catch (LocalTransactionException lte) {
				if (traceEnabled) {
					TuxedoLogger.logTrace(_module_name, _method_name, "<* return(20) LocalTransactionException");
				}
				throw lte;
			}

			if (prepare_reply == 3) {
				if (traceEnabled) {
					TuxedoLogger.logTrace(_module_name, _method_name, "< return(30) ");
				}
				return;
			}
		}

		if (traceEnabled) {
			TuxedoLogger.logDebug(_module_name, _method_name, "start COMMIT.");
		}
		try {
			// After prepare, read-only participants have already been dropped from the registry,
			// so commit goes only to those that replied ready.
			internalCommit(onePhaseOptimization, true);
		} catch (LocalTransactionException lte) {
			if (traceEnabled) {
				TuxedoLogger.logTrace(_module_name, _method_name, "<* return(40) LocalTransactionException");
			}
			throw lte;
		}
		if (traceEnabled) {
			TuxedoLogger.logTrace(_module_name, _method_name, "< return(50)");
		}
	}

	// Sends xa_prepare to any GATEways with participant processes.
	// Returns 0 when every participant is prepared.
	private int internalPrepare(TuxedoConnectorRAP[] thoseInvolved) throws LocalTransactionException {
		boolean traceEnabled = (ntrace.isTraceEnabled(512));
		String _method_name = "internalPrepare";

		if (traceEnabled) {
			TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + this);
		}

		// Two passes: all prepares are sent first, then replies are read in the same order, so
		// participants prepare concurrently rather than one after another.
		int howManyInvolved = thoseInvolved.length;
		gwatmi[] agents = new gwatmi[howManyInvolved];
		ReqXidOid[] roids = new ReqXidOid[howManyInvolved];

		int lcv;
		Txid aRply;

		if (traceEnabled) {
			TuxedoLogger.logTrace(_module_name, _method_name, "HowManyInvolved: " + howManyInvolved);
		}

		for (lcv = 0; lcv < howManyInvolved; lcv++) {
			// A failure partway leaves earlier participants prepared; rollbackAfterFailedPrepare()
			// aborts whatever remains registered, and the registry entry for the xid is then
			// deleted.
			agents[lcv] = ConfigHelper.getRAPSession(thoseInvolved[lcv], true);
			// A missing session drops the xid's participant list and fails with XA_RBCOMMFAIL
			// before any reply is read. Prepares already sent are rolled back first.
			if (agents[lcv] == null) {
				_tos.removeOutboundRdomFromXid(thoseInvolved[lcv], _xid);
				rollbackAfterFailedPrepare();
				_tos.deleteOutboundRdomsAssociatedWithXid(_xid);

				if (traceEnabled) {
					TuxedoLogger.logTrace(_module_name, _method_name, "<* return(10) XAException.XA_RBCOMMFAIL");
				}
				throw new LocalTransactionException("Failed to get TDomain Session", "XAException.XA_RBCOMMFAIL");
			}
			try {
				// Sends with the static timeout last set by any begin(); the returned Txid plus
				// the session identifies this participant's reply.
				aRply = agents[lcv].tpprepare(_rplyObj, _xid, _local_tran_timeout);
				roids[lcv] = new ReqXidOid(aRply, agents[lcv]);
			} catch (TPException tpe) {
				rollbackAfterFailedPrepare();
				_tos.deleteOutboundRdomsAssociatedWithXid(_xid);
				if (traceEnabled) {
					TuxedoLogger.logTrace(_module_name, _method_name, "<* return(20) XAException.XA_RBCOMMFAIL");
				}
				throw new LocalTransactionException("Failed to send PREPARE", "XAException.XA_RBCOMMFAIL");
			}
		}

		boolean do_rollback = false;
		boolean timeout = false;
		tfmh tmmsg;
		TdomTcb tdom;
		int opcode;

		for (lcv = 0; lcv < howManyInvolved; lcv++) {
			// Blocks for this participant's reply; the cast assumes every prepare reply carries a
			// TdomTcb body.
			tmmsg = _rplyObj.get_specific_reply(roids[lcv], true);
			tdom = (TdomTcb) tmmsg.tdom.body;
			opcode = tdom.get_opcode();

			switch (opcode) {
			case 8: // XATMI_READY
				if (traceEnabled) {
					TuxedoLogger.logDebug(_module_name, _method_name, "opcode = XATMI_READY");
				}
				break;
			case 24: // XATMI_RDONLY
				if (traceEnabled) {
					TuxedoLogger.logDebug(_module_name, _method_name, "opcode = XATMI_RDONLY");

				}
				// A read-only participant has nothing to commit, so it is dropped here and
				// internalCommit() never contacts it.
				_tos.removeOutboundRdomFromXid(thoseInvolved[lcv], _xid);

				break;
			case 12: // XATMI_ROLLBACK
				if (traceEnabled) {
					TuxedoLogger.logDebug(_module_name, _method_name, "opcode = XATMI_ROLLBACK");

				}
				// diagnostic 13 marks a timeout
				if (tdom.get_diagnostic() == TPException.TPETIME) {
					timeout = true;
				}
				// Remaining replies are still read before acting, so every participant's answer is
				// consumed before the rollback.
				do_rollback = true;
				break;
			default:
				try {
					// An opcode outside the three expected ones aborts the whole transaction at
					// once, ignores any rollback failure, clears the registry and reports a
					// protocol error.
					rollback();

				} catch (Exception e) {
					if (traceEnabled) {
						TuxedoLogger.logDebug(_module_name, _method_name, "Exception, ignore it");
					}
				}

				_tos.deleteOutboundRdomsAssociatedWithXid(_xid);

				if (traceEnabled) {
					TuxedoLogger.logTrace(_module_name, _method_name, "<* return(50) XAException.XA_RBPROTO");
				}
				throw new LocalTransactionException("Unsupported opcode: " + opcode, "XAException.XA_RBPROTO");
			}
		}

		if (do_rollback) {
			try {
				// rollback() runs while the state is still BEGIN, so it aborts the remaining
				// participants, dequeues the instance and sets ROLLBACK before commit() sees the
				// exception.
				rollback();

			} catch (Exception e) {
				if (traceEnabled) {
					TuxedoLogger.logDebug(_module_name, _method_name, "Exception, ignore it");
				}
			}
			_tos.deleteOutboundRdomsAssociatedWithXid(_xid);
			_commit_rollback = true;

			// A timeout diagnostic from any participant takes priority, giving XA_RBTIMEOUT
			// instead of XA_RBROLLBACK.
			if (timeout) {
				if (traceEnabled) {
					TuxedoLogger.logTrace(_module_name, _method_name, "<* return(30) XAException.XA_RBTIMEOUT");
				}
				throw new LocalTransactionException("Tuxedo transaction timeout", "XAException.XA_RBTIMEOUT");
			}
			if (traceEnabled) {
				TuxedoLogger.logTrace(_module_name, _method_name, "<* return(40) XAException.XA_RBROLLBACK");
			}
			throw new LocalTransactionException("Tuxedo transaction rolled back", "XAException.XA_RBROLLBACK");
		}
		if (traceEnabled) {
			TuxedoLogger.logTrace(_module_name, _method_name, "< return(60)");
		}
		// Zero is the only value returned; every failure path throws instead.
		return 0;
	}

	/**
	 * The flag is set only when rollback() succeeds, so a failed rollback still leaves a later
	 * rollback() call free to try again.
	 */
	private void rollbackAfterFailedPrepare() {
		try {
			rollback();
			_commit_rollback = true;
		} catch (Exception e) {
			if (ntrace.isTraceEnabled(512)) {
				TuxedoLogger.logDebug(_module_name, "internalPrepare", "Exception, ignore it");
			}
		}
	}

	/**
	 * optimized selects one-phase commit for the participant; doCommit false turns every request
	 * into an abort. Each round re-reads the registry, sends to every listed participant and drops
	 * those whose replies end their part, until the lookup yields null. Outcomes collected across
	 * rounds are reported in the order rollback, heuristic mix, heuristic hazard.
	 */
	private void internalCommit(boolean optimized, boolean doCommit) throws LocalTransactionException {
		boolean traceEnabled = (ntrace.isTraceEnabled(512));
		String _method_name = "internalCommit";

		if (traceEnabled) {
			TuxedoLogger.logTrace(_module_name, _method_name, "> ()" + this);
		}
		gwatmi[] agents;
		ReqXidOid[] roids;
		TuxedoConnectorRAP[] thoseInvolved;
		int lcv;
		tfmh tmmsg;
		TdomTcb tdom;
		int opcode;
		boolean gotRollback = false;
		boolean gotHeuristicMix = false;
		boolean gotHeuristicHazard = false;

		Txid aRply;

		while (true) { // repeat until no participants remain
			// Get participants - configuration may change since previous check.
			thoseInvolved = _tos.getOutboundRdomsAssociatedWithXid(_xid);
			// Example: A replies DONE with info 8 and B replies ROLLBACK; both are removed, and
			// the next lookup reports XA_RBROLLBACK even though a heuristic mix was also seen.
			if (thoseInvolved == null) {
				if (gotRollback) {
					if (traceEnabled) {
						TuxedoLogger.logTrace(_module_name, _method_name, "<* return(10) LocalTransactionException");
					}
					throw new LocalTransactionException("Tuxedo transaction rolled back", "XAException.XA_RBROLLBACK");
				}
				if (gotHeuristicMix) {
					if (traceEnabled) {
						TuxedoLogger.logTrace(_module_name, _method_name, "<* return(20) LocalTransactionException");
					}
					throw new LocalTransactionException("Tuxedo transaction became heuristic mix", "XAException.XA_HEURMIX");
				}
				if (gotHeuristicHazard) {
					if (traceEnabled) {
						TuxedoLogger.logTrace(_module_name, _method_name, "<* return(30) LocalTransactionException");
					}
					throw new LocalTransactionException("Tuxedo transaction became heuristic hazard", "XAException.XA_HEURHAZ");
				}
				if (traceEnabled) {
					TuxedoLogger.logTrace(_module_name, _method_name, "< return(40)");
				}
				return;
			}

			int howManyInvolved = thoseInvolved.length;
			agents = new gwatmi[howManyInvolved];
			roids = new ReqXidOid[howManyInvolved];

			if (traceEnabled) {
				TuxedoLogger.logDebug(_module_name, _method_name, "howManyInvolved: " + howManyInvolved);
			}

			for (lcv = 0; lcv < howManyInvolved; lcv++) {
				// The inner loop repeats the send to the same participant only when a commit
				// returns no reply handle; a missing session ends the whole call instead.
				while (true) { // in case of session went away...
					agents[lcv] = ConfigHelper.getRAPSession(thoseInvolved[lcv], false);
					if (agents[lcv] == null) {
						// Session may have gone away:
						// Set retry value.
						_tos.setCommitRetry(_xid, true);

						if (traceEnabled) {
							TuxedoLogger.logTrace(_module_name, _method_name, "<* return(60) LocalTransactionException");
						}

						throw new LocalTransactionException("Set Transaction retry", "XAException.XAER_RMERR");
					}
					try {
						if (traceEnabled) {
							TuxedoLogger.logDebug(_module_name, _method_name, "COMMIT for " + agents[lcv]);
						}

						aRply = agents[lcv].tpcommit(_rplyObj, _xid, _local_tran_timeout, doCommit);
						// With doCommit true, a missing reply handle resends commit to the same
						// participant. On abort it means no reply will come, and the participant
						// is dropped in the reply pass.
						if (aRply == null) {
							if (doCommit) {
								continue;
							}
							roids[lcv] = null;
						} else {
							roids[lcv] = new ReqXidOid(aRply, agents[lcv]);
						}
					} catch (TPException te) {
						// Any send failure clears every participant of the xid, including ones
						// already sent a commit in this round, before reporting XAER_RMERR.
						_tos.deleteOutboundRdomsAssociatedWithXid(_xid);
						if (traceEnabled) {
							TuxedoLogger.logTrace(_module_name, _method_name, "<* return(50) LocalTransactionException.XA_RMERR");
						}
						throw new LocalTransactionException("Tuxedo commit exception", "XAException.XAER_RMERR");
					}
					break;
				}
			}

			// Sent all requests, now process their responses.
			if (traceEnabled) {
				TuxedoLogger.logDebug(_module_name, _method_name, "looking for TX response");
			}

			for (lcv = 0; lcv < howManyInvolved; lcv++) {
				if (roids[lcv] == null) {
					// Expect the ACK with commit_needed & not yet done.
					if (!doCommit) {
						_tos.removeOutboundRdomFromXid(thoseInvolved[lcv], _xid);
					}
					continue;
				}
				tmmsg = _rplyObj.get_specific_reply(roids[lcv], true);
				tdom = (TdomTcb) tmmsg.tdom.body;
				opcode = tdom.get_opcode();

				// Participant DONE or ROLLED BACK.
				switch (opcode) {
				case 10: // XATMI_DONE
					if (traceEnabled) {
						TuxedoLogger.logDebug(_module_name, _method_name, "opcode =  XATMI_DONE");
					}
					// One participant can set both flags; each flag is remembered for the final
					// report.
					int info = tdom.get_info();
					// heuristic mix flag
					if ((info & 8) != 0) {
						gotHeuristicMix = true;
					}
					// heuristic hazard flag
					if ((info & 0x10) != 0) {
						gotHeuristicHazard = true;
					}
					_tos.removeOutboundRdomFromXid(thoseInvolved[lcv], _xid);
					break;
				case 24: // XATMI_RDONLY
					if (traceEnabled && (opcode == 24)) {
						TuxedoLogger.logDebug(_module_name, _method_name, "opcode =  XATMI_RDONLY");
					}
					_tos.removeOutboundRdomFromXid(thoseInvolved[lcv], _xid);
					break;
				case 12: // XATMI_ROLLBACK
					if (traceEnabled && (opcode == 12)) {
						TuxedoLogger.logDebug(_module_name, _method_name, "opcode =  XATMI_ROLLBACK");
					}
					gotRollback = true;
					_tos.removeOutboundRdomFromXid(thoseInvolved[lcv], _xid);
					break;

				// On commit, an unexpected reply keeps the participant registered, so the next
				// round sends it commit again. On abort it is dropped to make sure the loop ends.
				default:
					if (traceEnabled) {
						TuxedoLogger.logDebug(_module_name, _method_name, "Unexpected opcode = " + opcode);
					}
					if (!doCommit) {
						_tos.removeOutboundRdomFromXid(thoseInvolved[lcv], _xid);
					}
				}
			}
		}
	}

	/**
	 * Must be called before begin() for the connection to receive the start notice; a null
	 * argument turns the notifications off.
	 */
	public void setConnection(TuxedoJCAConnection con){
		boolean traceEnabled = (ntrace.isTraceEnabled(512));
		String _method_name = "setConnection";

		if (traceEnabled)
			TuxedoLogger.logTrace(_module_name, _method_name, "> ()");

		myConnection = con;
		
		if (traceEnabled)
			TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) ");		
	}
	
	/**
	 * Removes and returns the earliest begun instance still queued across all connections, or null
	 * if none is queued or no instance was ever constructed; the instance is not returned again to
	 * later callers.
	 */
	public static TuxedoLocalTransaction getJCALocalTran() {
		boolean traceEnabled = (ntrace.isTraceEnabled(512));
		String _method_name = "getJCALocalTran";
		if (traceEnabled)
			TuxedoLogger.logTrace(_module_name, _method_name, "> ()");
		TuxedoLocalTransaction tlt = null;

		if (_begun != null) {
			tlt = _begun.poll();
		}
		if (traceEnabled) {
			TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) " + tlt);
		}
		return tlt;
	}
}
