/*
 * Runs a background thread that wakes about once a second, adds the whole seconds elapsed on the
 * wall clock to a shared static counter, and then scans three registries. Those registries hold
 * keep-alive domain sessions, application-managed local transactions and auto transactions, and
 * the scan fires the term or timeout handler of each entry whose limit has passed. Other threads
 * add and remove entries through the static register and unregister methods, which take the write
 * side of one shared read-write lock, while the scans and getClockTick take the read side. The
 * static lists exist only after an instance has been constructed, and each later construction
 * replaces them with empty lists.
 */
package com.oracle.tuxedo.adapter;

import com.oracle.tuxedo.adapter.cci.TuxedoJCALocalTransaction;
import com.oracle.tuxedo.adapter.config.DMSession;
import com.oracle.tuxedo.adapter.tdom.TuxedoAutoTransaction;
import com.oracle.tuxedo.adapter.tdom.dsession;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class TimerEventManager extends Thread
{
	/**
	 * Seconds counted by the timer thread and compared against keep-alive timers and transaction
	 * end times; it is reset to 0 if it reaches Long.MAX_VALUE or turns negative.
	 */
	private static long tick = 0;

	/**
	 * One lock guards tick and all three lists together, so a register call waits while a scan
	 * holds the read side.
	 */
	final static ReentrantReadWriteLock myLock = new ReentrantReadWriteLock();
	final static Lock r = myLock.readLock();
	final static Lock w = myLock.writeLock();

	private boolean goon = true;
	/**
	 * Wall-clock milliseconds at the last time tick advanced, used as the base for the next
	 * elapsed-time check.
	 */
	private long milli;
	private static ArrayList session_array;
	private static ArrayList<TuxedoJCALocalTransaction> amltx_array;
	private static ArrayList<TuxedoAutoTransaction> auto_tx_array;
	private static boolean debugAMLTX = false;
	private static boolean debugAutoTX = false;
	private static String _module = "TimerEventManager";

	public TimerEventManager()
	{
		session_array = new ArrayList();
		amltx_array = new ArrayList<TuxedoJCALocalTransaction>();
		auto_tx_array = new ArrayList<TuxedoAutoTransaction>();
		milli = System.currentTimeMillis();
	}

	/**
	 * Clearing goon before notifyAll means the woken thread leaves its loop instead of doing
	 * another pass; only the session list is cleared, and the transaction lists keep their
	 * entries.
	 */
	public void shutdown()
	{
		goon = false;
		synchronized (this) {
			this.notifyAll();
		}
		w.lock();
		session_array.clear();
		w.unlock();
	}

	public void run()
	{
		long delta;
		long newMilli;

		while (goon) {
			try {			//add 1 second every timeout.
				synchronized (this) {
					wait(1000);
				}
			}
			catch (InterruptedException ie) {
			}
			catch (Exception e) {
				// Any exception other than an interrupt from wait stops the thread for good.
				goon = false;
			}
			if (goon) {
				newMilli = System.currentTimeMillis();
				delta = newMilli - milli;
				// The wall clock moved backwards, so the base is reset without advancing tick.
				if (delta < 0) {
					milli = newMilli;
					continue;
				}
				// Less than a second has passed, for example after an early wake-up; milli is kept
				// so the elapsed time keeps growing until the next pass.
				if (delta < 1000) {
					continue;
				}
				else {
					// Only whole seconds count and the remainder is dropped: 2500 ms elapsed adds
					// 2 to tick and resets milli, so 500 ms is lost.
					delta /= 1000;
					milli = newMilli;
					w.lock();
					tick += delta;
					if (tick == Long.MAX_VALUE || tick < 0) {
						tick = 0;
					}
					w.unlock();

					// The scans run after the write lock is released, each taking the read lock on
					// its own.
					processSessionKAHandler();
					processAppManagedLocalTransaction();
					processAutotran();
				}
			}
		}
	}

	//in seconds
	public static long getClockTick() {
		if (debugAMLTX) {
			TuxedoLogger.logTrace(_module, "getClockTick", "> ()");
		}

		long ret;

		r.lock();
		ret = tick;
		r.unlock();

		if (debugAMLTX) {
			TuxedoLogger.logTrace(_module, "getClockTick", "< return()");
		}

		return ret;
	}

	/**
	 * Duplicates are judged by session name, so a second session object with a registered name is
	 * silently ignored.
	 */
	public static void registerKAEventHandler(DMSession s) {
		DMSession t;

		w.lock();
		for (int i=0; i<session_array.size(); i++) {
			t = (DMSession)session_array.get(i);
			if (s.getSessionName().equals(t.getSessionName())) {
				w.unlock();
				return;	//has it.
			}
		}
		
		session_array.add(s);
		w.unlock();
	}

	/**
	 * Removes the first entry whose name matches, which need not be the same object that was
	 * registered.
	 */
	public static void unregisterKAEventHandler(DMSession s) {
		DMSession t;

		w.lock();
		for (int i=0; i<session_array.size(); i++) {
			t = (DMSession)session_array.get(i);
			if (s.getSessionName().equals(t.getSessionName())) {
				session_array.remove(i);
				w.unlock();
				return;
			}
		}
		
		w.unlock();
	}

	private void processSessionKAHandler() {
		DMSession t;
		dsession ds;

		r.lock();
		for (int i=0; i<session_array.size(); i++) 
		{
			t = (DMSession)session_array.get(i);
			ds = t.getDomainSession();
			// Sessions without a domain session, or without keep-alive, are skipped on every pass.
			if (ds != null && ds.isKeepAliveAvailable() && ds.isKATimersExpired(tick)) {
				t.onTerm(3);	 //connected lost
			}
		}		

		r.unlock();
	}
	
	public static void registerAMLocalTran (TuxedoJCALocalTransaction tx)
	{
		if (debugAMLTX) {
			TuxedoLogger.logTrace(_module, "registerAMLocalTran", "> ()");
		}

		TuxedoJCALocalTransaction t;

		w.lock();
		for (int i=0; i<amltx_array.size(); i++) {
			t = amltx_array.get(i);
			// Duplicates are judged by equals, so the first registered of two equal transactions
			// stays in the list.
			if (tx.equals(t)) {
				w.unlock();
				return;	//has it.
			}
		}
		
		amltx_array.add(tx);
		w.unlock();

		if (debugAMLTX) {
			TuxedoLogger.logTrace(_module, "registerAMLocalTran", "< return(10)");
		}
	}
	
	public static void unregisterAMLocalTran (TuxedoJCALocalTransaction tx)
	{
		if (debugAMLTX) {
			TuxedoLogger.logTrace(_module, "unregisterAMLocalTran", "> ()");
		}

		w.lock();
		if (amltx_array.size() > 0) {
			// List.remove(Object) drops the first equal element and does nothing if none matches.
			amltx_array.remove(tx);
		}
		w.unlock();

		if (debugAMLTX) {
			TuxedoLogger.logTrace(_module, "unregisterAMLocalTran", "< return()");
		}
	}

	//timeout for the AMLocalTransaction.
	private void processAppManagedLocalTransaction()
	{
		if (debugAMLTX) {
			TuxedoLogger.logTrace(_module, "processAppManagedLocalTransaction", "> ()");
		}

		TuxedoJCALocalTransaction t;

		r.lock();
		for (int i=0; i<amltx_array.size(); i++) {
			t = amltx_array.get(i);
			// The test is strict: with an end time of 10, the transaction survives the pass at
			// tick 10 and times out at tick 11.
			if (t.getTxEndTime() < tick) {
				if (debugAMLTX) {
					TuxedoLogger.logDebug(_module, "processAppManagedLocalTransaction", "timeout occurred");
				}
				amltx_array.remove(t);
				// Stepping the index back makes the next iteration read the element that shifted
				// into slot i after the removal.
				i--;
				// The entry is removed before timeOut runs, so it is not fired again on a later
				// pass.
				t.timeOut();
			}
		}
		r.unlock();

		if (debugAMLTX) {
			TuxedoLogger.logTrace(_module, "processAppManagedLocalTransaction", "< return(10)");
		}
	}
	
	public static void registerAutotran (TuxedoAutoTransaction tx)
	{
		if (debugAutoTX) {
			TuxedoLogger.logTrace(_module, "registerAutotran", "> ()");
		}

		TuxedoAutoTransaction t;

		w.lock();
		for (int i=0; i<auto_tx_array.size(); i++) {
			t = auto_tx_array.get(i);
			if (tx.equals(t)) {
				w.unlock();
				return;	//has it.
			}
		}
		
		auto_tx_array.add(tx);
		w.unlock();

		if (debugAutoTX) {
			TuxedoLogger.logTrace(_module, "registerAutoTran", "< return(10)");
		}
	}
	
	public static void unregisterAutotran (TuxedoAutoTransaction tx)
	{
		if (debugAutoTX) {
			TuxedoLogger.logTrace(_module, "unregisterAutoTran", "> ()");
		}

		w.lock();
		if (auto_tx_array.size() > 0) {
			auto_tx_array.remove(tx);
		}
		w.unlock();

		if (debugAutoTX) {
			TuxedoLogger.logTrace(_module, "unregisterAutotran", "< return()");
		}
	}

	//timeout for the Auto transaction.
	private void processAutotran()
	{
		if (debugAutoTX) {
			TuxedoLogger.logTrace(_module, "processAppManagedLocalTransaction", "> ()");
		}

		TuxedoAutoTransaction t;

		r.lock();
		for (int i=0; i<auto_tx_array.size(); i++) {
			t = auto_tx_array.get(i);
			// Auto transactions use the same strict end-time test and the same remove-then-timeOut
			// order as the local transaction scan.
			if (t.getTxEndTime() < tick) {
				if (debugAutoTX) {
					TuxedoLogger.logDebug(_module, "processAutotran", "timeout occurred");
				}
				auto_tx_array.remove(t);
				i--;
				t.timeOut();
			}
		}
		r.unlock();

		if (debugAutoTX) {
			TuxedoLogger.logTrace(_module, "processAutotran", "< return(10)");
		}
	}
}
