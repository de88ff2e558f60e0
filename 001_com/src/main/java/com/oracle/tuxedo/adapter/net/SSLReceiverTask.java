/*
 * Runs one polling thread that reads from the sockets of registered SSLConnectionContexts. Other
 * threads call register() and unregister(), which only queue contexts in add_list and remove_list.
 * The run loop merges these queues into run_list at the top of each pass, so only the polling
 * thread changes run_list. Each pass checks every established socket for available bytes and calls
 * that context's read(). When passes find nothing, the thread backs off with growing timed sleeps,
 * which register() and informWriteActivity() can cut short by interrupting it in the WAIT state.
 * shutdown() ends the loop and notifies a thread parked on sem.
 */
package com.oracle.tuxedo.adapter.net;

import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Defined class for polling SSL receivers
 */
public class SSLReceiverTask extends Thread {
    /**
     * INIT before the first pass, SLEEP while parked on sem, RUN while polling, WAIT during a
     * timed back-off sleep, SHUTDOWN after shutdown(). The values are only compared for equality,
     * never ordered.
     */
    public static final int SSLR_ST_INIT    = 0;
    public static final int SSLR_ST_SLEEP   = 1;
    public static final int SSLR_ST_WAIT    = 2;
    public static final int SSLR_ST_RUN     = 4;
    public static final int SSLR_ST_SHUTDOWN = 3;

    /**
     * Back-off sleep base in milliseconds, restored on any activity. It is doubled at most nine
     * times, so the longest sleep is 5 << 9 = 2560 ms.
     */
    private static final int INITIAL_SLEEP_TIME = 5;

    /**
     * The read/write lock guards state and the run_list snapshot; sem is the monitor used to park
     * and wake the thread.
     */
    private ReentrantReadWriteLock myLock = new ReentrantReadWriteLock();
    private Lock r = myLock.readLock();
    private Lock w = myLock.writeLock();

    /**
     * run_list is changed only by the polling thread; add_list and remove_list are handoff queues,
     * each guarded by its own monitor.
     */
    private ArrayList<SSLConnectionContext> run_list;
    private ArrayList<SSLConnectionContext> add_list;
    private ArrayList<SSLConnectionContext> remove_list;

    private boolean goon = true;
    private int     state = SSLR_ST_INIT;
    /**
     * latency counts consecutive idle passes up to 100; latency_count counts back-off rounds since
     * the last activity.
     */
    private int     latency = 0;
    private int     latency_count = 0;
    private long    sleep_time = INITIAL_SLEEP_TIME;
    /**
     * Set by register() and informWriteActivity() so that the next idle check counts as activity,
     * which resets the back-off.
     */
    private boolean write_activities = false;

    private Object sem;

    private static final String _module = "SSLReceiverTask";
    private boolean traceEnabled = false;

    public SSLReceiverTask() {
        final String _method = "SSLReceiverTask";

        traceEnabled = ntrace.isTraceEnabled(128);
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> ()");
        }

        run_list = new ArrayList<SSLConnectionContext>();
        add_list = new ArrayList<SSLConnectionContext>();
        remove_list = new ArrayList<SSLConnectionContext>();

        sem = new Object();

        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(10)");
        }
    }

    public void shutdown() {
        boolean doWakeup = false;

        // Only a thread parked in SLEEP is notified. A thread in WAIT is not interrupted; it sees
        // goon false after its current timed sleep, which can last up to 2560 ms.
        synchronized (sem) {
            w.lock();
            if (state == SSLR_ST_SLEEP) {
                doWakeup = true;
            }
            this.state = SSLR_ST_SHUTDOWN;
            this.goon = false;
            w.unlock();
            if (doWakeup) {
                sem.notifyAll();
            }
        }
    }

    /**
     * Register a Connection Context for polling
     */
    public boolean register(SSLConnectionContext ctx) {
        // Returns false only when the state is SHUTDOWN. Otherwise the context is queued and
        // picked up on the polling thread's next pass.
        final String _method = "register";
        boolean doWakeup = false;
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> (ctx " + ctx + ")");
        }
        r.lock();
        if (state == SSLR_ST_SHUTDOWN) {
            r.unlock();
            if (traceEnabled) {
                TuxedoLogger.logTrace(_module, _method, "< return(10) false");
            }
            return false;
        }
        r.unlock();

	    if (traceEnabled) {
            TuxedoLogger.logDebug(_module, _method, "before synchronized(add_list)");
        }
        synchronized (add_list) {
            add_list.add(ctx);
        }
	    if (traceEnabled) {
            TuxedoLogger.logDebug(_module, _method, "after synchronized(add_list)");
        }

        // If the thread is already in a timed back-off sleep, the new context waits for that sleep
        // to end, because this path sends no interrupt.
        r.lock();
        if (state == SSLR_ST_WAIT) {
            r.unlock();
            if (traceEnabled) {
                TuxedoLogger.logTrace(_module, _method, "< return(20) true");
            }
            return true;
        }
        r.unlock();

        // At this point the thread was not in WAIT at the check above. The flag makes its next
        // idle check count as activity, and the recheck under the write lock interrupts a thread
        // that entered WAIT in between.
        write_activities = true;
        if (traceEnabled) {
            TuxedoLogger.logDebug(_module, _method, "set write_activities");
        }

        w.lock();
        if (state == SSLR_ST_WAIT) {
            this.interrupt();
            w.unlock();
            if (traceEnabled) {
                TuxedoLogger.logTrace(_module, _method, "< return(30) true");
            }
            return true;
        }

        if (traceEnabled) {
            TuxedoLogger.logDebug(_module, _method, "check run_list.size() " + run_list.size());
        }
        // A registration that meets an empty run list moves an INIT or SLEEP thread to RUN and
        // notifies sem to wake a parked thread.
        if (run_list.size() == 0 && (state == SSLR_ST_INIT ||
        state == SSLR_ST_SLEEP)) {
            state = SSLR_ST_RUN;
            doWakeup = true;
        }
        w.unlock();
        if (traceEnabled) {
            TuxedoLogger.logDebug(_module, _method, "doWakeup = " + doWakeup);
        }
        if (doWakeup) {
	        if (traceEnabled) {
                TuxedoLogger.logDebug(_module, _method, "before synchronized(sem)");
            }
            synchronized (sem) {
                sem.notifyAll();
            }
	        if (traceEnabled) {
                TuxedoLogger.logDebug(_module, _method, "after synchronized(sem)");
            }
        }
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(40) true");
        }
        return true;
    }

    /**
     * Unregister a Connection Context for polling
     */
    public synchronized void unregister(SSLConnectionContext ctx){
        // Removal takes effect on the next pass, after that pass's additions are merged. So a
        // context registered and then unregistered between two passes ends up absent.
        final String _method = "unregister";
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> (ctx " + ctx + ")");
        }
        r.lock();
        if (state == SSLR_ST_SHUTDOWN) {
            r.unlock();
            if (traceEnabled) {
                TuxedoLogger.logTrace(_module, _method, "< return(10) ");
            }
            return;
        }
        r.unlock();

        synchronized (remove_list) {
            remove_list.add(ctx);
        }

        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(20) ");
        }

        return;
    }

    public void informWriteActivity() {
        final String _method = "informWriteActivity";
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> ()");
        }
        r.lock();
        if (state == SSLR_ST_SHUTDOWN) {
            r.unlock();
            if (traceEnabled) {
                TuxedoLogger.logTrace(_module, _method, "< return(10) ");
            }
            return;
        }
        r.unlock();

        // Only the first call after the polling thread clears the flag does anything. If the
        // thread is in WAIT, that call interrupts the sleep; otherwise the flag alone resets the
        // back-off at the next idle check. A thread in SLEEP is not woken here.
        if (write_activities == false) {
            write_activities = true;
            r.lock();
            if (state != SSLR_ST_WAIT) {
                r.unlock();
                if (traceEnabled) {
                    TuxedoLogger.logTrace(_module, _method, "< return(20) ");
                }
                return;
            }
            r.unlock();

            w.lock();
            if (state == SSLR_ST_WAIT) {
               this.interrupt();
               w.unlock();
                if (traceEnabled) {
                    TuxedoLogger.logTrace(_module, _method, "< return(30) ");
                }
                return;
            }
            w.unlock();
        }
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(40)");
        }
    }

    private void sleep() {
        // Parks on sem in the SLEEP state until a notifyAll. Interruptions and other exceptions
        // from wait end the park silently.
        synchronized (sem) {
            w.lock();
            state = SSLR_ST_SLEEP;
            w.unlock();
            try {
                sem.wait();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Work-horse function of the thread
     */
    public void run() {
        final String _method = "run";
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> ()");
        }
        while (goon) {
            // Each pass applies queued additions first, then queued removals.
            // ArrayList.remove(Object) drops one matching entry for each queued removal.
            synchronized (add_list) {
                if (add_list.size() > 0) {
                    for (int i=0; i < add_list.size(); i++) {
                        run_list.add(add_list.get(i));
                    }
                    add_list.clear();
                }
            }

            synchronized (remove_list) {
                if (remove_list.size() > 0) {
                    for (int i=0; i < remove_list.size(); i++) {
                        run_list.remove(remove_list.get(i));
                    }
                }
                remove_list.clear();
            }

            switch (state) {
                case SSLR_ST_INIT:
                    // With nothing to poll, the thread parks on sem. However the wait ends, the
                    // state becomes RUN unless SHUTDOWN was set in the meantime.
                    synchronized (sem) {
                        w.lock();
                        if (run_list.size() == 0) {
                            state = SSLR_ST_SLEEP;
                            w.unlock();
                            try {
                                sem.wait();
                            } catch (Exception e) {
                            }
                        } else {
                            w.unlock();
                        }
                        w.lock();
                        if (state != SSLR_ST_SHUTDOWN) {
                            state = SSLR_ST_RUN;
                        }
                        w.unlock();
                    }
                    break;

                case SSLR_ST_RUN:
                    // Copies run_list under the write lock, so polling works on a snapshot and
                    // does not hold the lock during socket reads.
                    w.lock();

                    SSLConnectionContext[] sslcc_a = null;

                    if (run_list.size() > 0) {
                        sslcc_a = new SSLConnectionContext[run_list.size()];
                        sslcc_a = run_list.toArray(sslcc_a);
                    }
                    w.unlock();
                    int doWork = 0;
                    if (sslcc_a !=  null) {
                        for (int i = 0; i < sslcc_a.length; i++) {
                            // only active connections are polled
                            if (sslcc_a[i] != null &&
                                sslcc_a[i].getState() == NetworkContext.CTX_ESTABLISHED) {
                                Socket sock = sslcc_a[i].getSocket();
                                try {
                                    // available() does not block, so only sockets with buffered
                                    // bytes are read. A per-socket IOException is logged and the
                                    // remaining contexts are still polled.
                                    int avail = sock.getInputStream().available();

                                    if (avail > 0) {
                                        try {
                                            sslcc_a[i].read();
                                            doWork++;
                                        } catch (IOException ioe) {
                                            TuxedoLogger.logDebug(_module, _method,
                                                                  "IOException 0: " + ioe);
                                        }
                                    }
                                } catch (IOException ioe) {
                                    TuxedoLogger.logDebug(_module, _method, "IOException 1: " + ioe);
                                }
                            }
                        }
                    }
                    // Any read or flagged write activity starts the next pass at once, with the
                    // counters cleared and sleep_time back to its base.
                    if (write_activities == true || doWork > 0) {
                        write_activities = false;

                        if (latency != 0 || latency_count != 0) {
                            latency = 0;
                            latency_count = 0;
                        }
                        sleep_time = INITIAL_SLEEP_TIME;
                        continue;
                    }
                    // After 100 idle passes, each ending in a yield, the thread sleeps sleep_time
                    // ms in WAIT. That is 10 ms the first time, then 20 and 40 ms, up to 2560 ms
                    // on the ninth round and every later round until activity resets it.
                    if (++latency == 100) {
                        latency = 0;
                        if (++latency_count <= 9) {
                            sleep_time <<= 1;
                        }
                        try {
                            w.lock();
                            state = SSLR_ST_WAIT;
                            if (traceEnabled) {
                                TuxedoLogger.logDebug(_module, _method,
                                                      "state = SSLR_ST_WAIT");
                            }
                            w.unlock();
                            if (traceEnabled) {
                                TuxedoLogger.logDebug(_module, _method,
                                                      "sleep(" + sleep_time + ")");
                            }
                            // An interrupt sent just before this call still ends the sleep at
                            // once, because Thread.sleep throws when the interrupt flag is already
                            // set.
                            Thread.sleep(sleep_time);
                            w.lock();
                            // Only WAIT returns to RUN, so a SHUTDOWN set during the sleep is
                            // kept.
                            if (state == SSLR_ST_WAIT) {
                                state = SSLR_ST_RUN;
                                if (traceEnabled) {
                                    TuxedoLogger.logDebug(_module, _method,
                                    "state = SSLR_ST_RUN");
                                }
                            }
                            w.unlock();
                        } catch (InterruptedException ie) {
                            w.lock();
                            if (state == SSLR_ST_WAIT) {
                                state = SSLR_ST_RUN;
                            }
                            w.unlock();
                        }
                    } else {
                        Thread.yield();
                    }
                default:
            } // End of switch
        } // End of while
        Thread.yield();

        // The lists and sem are cleared and dropped once the loop ends. register(), unregister()
        // and informWriteActivity() return early when they see the SHUTDOWN state.
        add_list.clear();
        remove_list.clear();
        run_list.clear();
        run_list = null;
        remove_list = null;
        add_list = null;
        sem = null;
    }
}
