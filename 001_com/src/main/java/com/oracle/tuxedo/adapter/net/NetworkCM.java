/*
 * Runs one selector thread that watches listening and connected channels, passes readable
 * connections to a pool of ChannelTask worker threads, and lends spare Selectors to writers. The
 * constructor sizes the pools from system properties, opens the selectors, starts the first
 * workers and publishes itself as the static instance; run() then loops until shutdown. The static
 * registerChannel, unregisterChannel and enableRead methods coordinate with run() through _lock,
 * _inSelect and _dontSelect. Each one raises _dontSelect, wakes a blocked select, makes its
 * change, then lowers the flag and notifies, so the loop waits instead of selecting mid-change.
 * All of this state is static and shared by every caller.
 */
package com.oracle.tuxedo.adapter.net;

import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class works as the management interface 
 * for all low level network operations
 */
public class NetworkCM extends Thread {

	/**
	 * Default number of spare write selectors, used when the SelectorPoolSize property is missing,
	 * non-numeric or not positive.
	 */
	private static final int MAX_TMP_SELECTORS = 50;
	private static final int DEFAULT_TIMEOUT = 100;
	private static final int DEBUG_TIMEOUT = 100000;
	/**
	 * Defaults for the initial and the maximum idle worker count, used the same way for the two
	 * pool-size properties.
	 */
	private static final int MIN_CT_POOL_SIZE = 50;
	private static final int MAX_CT_POOL_SIZE = 100;
	public static final int CLOSE_NORMAL = 0;
	public static final int CLOSE_FORCED = 1;

	private boolean _goon = true;
	private static NetworkCM _cm = null;
	private static Selector _selector;
	private static Object _lock = new Object();
	private static ArrayList _tmpSelArray = new ArrayList(MAX_TMP_SELECTORS);
	/**
	 * Set by run() just before it selects and cleared once a select returns keys; registrants use
	 * it to decide whether they must call wakeup().
	 */
	private static boolean _inSelect = false;
	/**
	 * Raised by threads that change registrations; run() waits on _lock while it is true and does
	 * not start a select.
	 */
	private static boolean _dontSelect = false;
	private static boolean _debug = true;
        private static boolean traceEnabled = false;
	/**
	 * Keys whose OP_READ must be restored; run() applies them itself at the top of each pass, so
	 * only the selector thread changes their interest ops.
	 */
	private static ConcurrentLinkedQueue _keysToEnable = null;
	private static List _ct_idle;
	private static int _ct_serial = 0;
	/**
	 * A value of -1 means the properties have not been read yet, so a second construction keeps
	 * the first sizes.
	 */
	private static int _init_pool_size = -1;
	private static int _max_pool_size = -1;
	private static int _selector_pool_size = -1;

	private static SSLReceiverTask ssl_receiver = null;

	/**
	 * constructor
	 */
	public NetworkCM() {
                traceEnabled = ntrace.isTraceEnabled(128);
                if (traceEnabled)
                        TuxedoLogger.logTrace("NetworkCM", "NetworkCM", "> ()");

		// Worked example: Initial=200 with Max unset gives max 100; since init exceeds max and max
		// is at least 50, init becomes 50. With Initial=30 and Max=20, max is below 50, so init
		// becomes 20.
		if (_init_pool_size == -1) {
			String tmp = System.getProperty("com.oracle.tuxedo.adapter.InitialChannelTaskPoolSize");
			if (tmp != null) {
				try {
					_init_pool_size = Integer.parseInt(tmp);
					if (_init_pool_size <= 0)
						_init_pool_size = MIN_CT_POOL_SIZE;
				} catch (NumberFormatException nfe) {
					_init_pool_size = MIN_CT_POOL_SIZE;
				}
			} else {
				_init_pool_size = MIN_CT_POOL_SIZE;
			}
			tmp = System.getProperty("com.oracle.tuxedo.adapter.MaxChannelTaskPoolSize");
			if (tmp != null) {
				try {
					_max_pool_size = Integer.parseInt(tmp);
					if (_max_pool_size <= 0)
						_max_pool_size = MAX_CT_POOL_SIZE;
				} catch (NumberFormatException nfe) {
					_max_pool_size = MAX_CT_POOL_SIZE;
				}
			} else {
				_max_pool_size = MAX_CT_POOL_SIZE;
			}
			if (_init_pool_size > _max_pool_size) {
				if (_max_pool_size < MIN_CT_POOL_SIZE)
					_init_pool_size = _max_pool_size;
				else
					_init_pool_size = MIN_CT_POOL_SIZE;
			}
			tmp = System.getProperty("com.oracle.tuxedo.adapter.SelectorPoolSize");
			if (tmp != null) {
				try {
					_selector_pool_size = Integer.parseInt(tmp);
					if (_selector_pool_size <= 0)
						_selector_pool_size = MAX_TMP_SELECTORS;
				} catch (NumberFormatException nfe) {
					_selector_pool_size = MAX_TMP_SELECTORS;
				}
			} else {
				_selector_pool_size = MAX_TMP_SELECTORS;
			}
		}
		// The loop stops at the first selector that fails to open, and that failure is only logged
		// as a warning.
		try {
			for (int i = 0; i < _selector_pool_size; i++) {
				Selector ts = Selector.open();
				_tmpSelArray.add(ts);
			}
			_selector = Selector.open();
		} catch (IOException ioe) {
			Object []objs = new Object[1];
			objs[0] = ioe.getMessage();
			TuxedoLogger.logWarning("NetworkCM", "NetworkCM", "TJA_0042", objs);
		}
		_keysToEnable = new ConcurrentLinkedQueue();
		setName("Tuxedo Network CM");
                createThreadPool();
		// Published last, so getNetworkCM returns null until a constructor has finished.
		_cm = this;
                if (traceEnabled)
                        TuxedoLogger.logTrace("NetworkCM", "NetworkCM", "< return(10)");
	}

	/**
	 * get the instance of NetworkCM
	 */
	public static NetworkCM getNetworkCM() {
		return _cm;
	}

	/**
	 * shutdown the NetworkCM thread
	 */
	public void shutdown() {
                if (traceEnabled)
                        TuxedoLogger.logTrace("NetworkCM", "shutdown", "> ()");
		// Cleared first so that run() leaves its loop once its current pass ends.
		_goon = false;
		synchronized (_lock) {
			// _dontSelect is left set, so run() does not enter select again after this point.
			_dontSelect = true;
			try {
				if (_inSelect)
					_selector.wakeup();
			} finally {
        			if (traceEnabled)
        	                	TuxedoLogger.logDebug("NetworkCM", "shutdown", "drain the queue");
				for (int i = 0; i < _keysToEnable.size(); i++)
					_keysToEnable.poll();
				if (traceEnabled)
				        TuxedoLogger.logDebug("NetworkCM", "shutdown", "destroy thread pool");
				// Only idle workers in _ct_idle are shut down here; workers currently lent out are
				// not in that list.
				destroyThreadPool();
				try {
					if (!_tmpSelArray.isEmpty()) {
						// Closes the spare selectors still in the list; any selector lent through
						// getWriteSelector is not among them.
						Object[] a = _tmpSelArray.toArray();
						for (int i = 0; i < a.length; i++) {
							Selector s = (Selector)a[i];
							s.close();
						}
					}
					_selector.close();
				} catch (IOException ioe) {
					Object []objs = new Object[1];
					objs[0] = ioe.getMessage();
					TuxedoLogger.logWarning("NetworkCM", "NetworkCM", "TJA_0042", objs);
				}
				// Wakes run() and any registrant waiting on _lock.
				_lock.notifyAll();
			}
		}
                if (traceEnabled)
                        TuxedoLogger.logTrace("NetworkCM", "shutdown", "< return(10)");
	}

	/**
	 * selector loop
	 */
	public void run() {
		long timeout;
		// _debug starts true, so select blocks for up to 100000 ms between wakeups; otherwise the
		// limit would be 100 ms.
		if (_debug)
			timeout = DEBUG_TIMEOUT;
		else
			timeout = DEFAULT_TIMEOUT;
		
		while (_goon) {
			// The queue size is taken before draining, so keys added during this loop wait for the
			// next pass; keys cancelled meanwhile are skipped.
			int n = _keysToEnable.size();
                        for (int i = 0; i < n; i++) {
                                SelectionKey key = (SelectionKey)_keysToEnable.poll();
                                try {
                                        key.interestOps(key.interestOps() | SelectionKey.OP_READ);
                                } catch (CancelledKeyException cke) {
                                }
                        }
			// Parks while another thread is changing registrations; an interrupt just leads back
			// to the check.
			synchronized (_lock) {
				while (_dontSelect) {
					try {
						_lock.wait();
					} catch (InterruptedException ie) {
						continue;
					}
				}
				_inSelect = true;
			}
			try {
				// When a wakeup returns no keys, the loop goes straight back to the top, where
				// newly queued enableRead keys are applied; _inSelect stays true on that path.
				if ((n = _selector.select(timeout)) == 0) {
					continue;
				}
				// Clears _inSelect once keys are ready, so registrants stop calling wakeup while
				// these keys are handled.
				synchronized (_lock) {
					_inSelect = false;
					_lock.notifyAll();
				}
				Set s = _selector.selectedKeys();
				Iterator it = s.iterator();
				while (it.hasNext()) {
					SelectionKey key = (SelectionKey)it.next();
					if (!key.isValid()) {
						it.remove();
						continue;
					}
					int ops = key.readyOps();
					NetworkContext ctx = (NetworkContext)key.attachment();
					// Only one operation is handled per key per pass, in the order accept,
					// connect, read, write. For example, a key ready for both read and write is
					// treated as a read only. An accept goes ahead only when the context's
					// accept() returns true.
					if ((ops & SelectionKey.OP_ACCEPT) != 0) {
						if (((ConnectionAcceptContext)ctx).accept())
							doAccept(key, (ConnectionAcceptContext)ctx);
					} else if ((ops & SelectionKey.OP_CONNECT) != 0) {
						doConnect(key, ctx);
					} else if ((ops & SelectionKey.OP_READ) != 0) {
						doRead(key, ctx);
					} else if ((ops & SelectionKey.OP_WRITE) != 0) {
						doWrite(key, ctx);
					}
					// The Selector never removes handled keys from the selected set itself;
					// without this, the same key would be reported again after the next select.
					it.remove();
				}
			} catch (IOException ioe) {
				Object []objs = new Object[1];
				objs[0] = ioe.getMessage();
				TuxedoLogger.logFatal("NetworkCM", "run", "TJA_0044", objs);
				break;
			} catch (ClosedSelectorException cse) {
				Object [] objs = new Object[1];
				objs[0] = cse.getMessage();
				TuxedoLogger.logFatal("NetworkCM", "run", "TJA_0045", objs);
				break;
			} catch (Exception e) {
				Object [] objs = new Object[1];
				objs[0] = e.getMessage();
				TuxedoLogger.logFatal("NetworkCM", "run", "TJA_0148", objs);
				break;
			}
		}
	}

	/**
	 * openListeningEndPoint: create an listening endpoint
	 * @param ctx the context of the listening point
	 * @param isa the socket address to listen
	 */
	public static SelectionKey openListeningEndPoint(NetworkContext ctx, 
		InetSocketAddress isa) 
	{
		// Binds a new server channel, registers it for OP_ACCEPT with ctx attached, and records
		// the channel in ctx. On any failure it closes the socket and the channel and returns
		// null.
		ServerSocketChannel ssc = null;
		ServerSocket ss = null;
       		if (traceEnabled)
                	TuxedoLogger.logTrace("NetworkCM", "openListeningEndPoint", "> (InetSocketAddress = "+isa+")");
		try {
			ssc = ServerSocketChannel.open();
			ss = ssc.socket();
			if (ssc != null && ss != null && isa != null) {
				ss.bind(isa);
				SelectionKey key = registerChannel(ssc, ctx, SelectionKey.OP_ACCEPT);
				ctx.setChannel(ssc);
                        	if (traceEnabled)
                                	TuxedoLogger.logTrace("NetworkCM", "openListeningEndPoint", 
						"< (10) return key = " + key);
				// This is whatever registerChannel returned, which may be null, for example for a
				// channel that is already closed.
				return key;
			}
		} 
		catch (IOException ioe) 
		{
    			try 
    			{
				if (ss != null) {
			      		ss.close();
				}
				if (ssc != null) {
      					ssc.close();
				}
    			}
    			catch (IOException ignore) 
    			{
    			}
		} catch (Exception e2) {
			try {
				if (ss != null)
					ss.close();
				if (ssc != null)
					ssc.close();
			} catch (Exception e3) {
			}
		} catch (Throwable t) {
			try {
				if (ss != null)
					ss.close();
				if (ssc != null)
					ssc.close();
			} catch (Throwable t1) {
			}
		}
                if (traceEnabled)
                        TuxedoLogger.logTrace("NetworkCM", "openListeningEndPoint", 
				"< (10) return null");
		return null;
	}

	/**
	 * openEndPoint: create a connection endpoint
	 * @param ctx the context of the connection to created
	 * @param isa the address to connect
	 */
	public static SocketChannel openEndPoint(NetworkContext ctx, 
		InetSocketAddress isa) 
	{
        	if (traceEnabled)
                	TuxedoLogger.logTrace("NetworkCM", "openEndPoint", "> ("+isa+")");
		SocketChannel sc = null;
		try {
			// A freshly opened SocketChannel is in blocking mode, so connect returns only once the
			// connection is made or throws; nothing here registers the channel with the selector.
			// With a null address, the channel is returned unconnected and ctx is left unchanged.
			sc = SocketChannel.open(); 
			if (sc != null && isa != null) {
				sc.connect(isa);
				ctx.setChannel(sc);
			}
                        if (traceEnabled)
	                        TuxedoLogger.logTrace("NetworkCM", "openEndPoint", "< (10) return sc = " + sc);
			return sc;
		} catch (IOException ioe) {
    			try {
    				if (sc != null) {
    					sc.close();
    				}
    			}
    			catch (IOException ignore)
    			{
    			}
		} catch (UnresolvedAddressException uae) {
    			try {
    				if (sc != null) {
    				      	sc.close();
    				}
    			}
    			catch (IOException ignore)
    			{
    			}
		} catch (Exception e2) {
    			try {
    				if (sc != null) {
    					sc.close();
    				}
    			}
    			catch (IOException ignore)
    			{
    			}
		}
                if (traceEnabled)
                        TuxedoLogger.logTrace("NetworkCM", "openEndPoint", "< (20) return sc = " + sc);
		return null;
	}

	/**
	 * closeListeningEndPoint: close the listening endpoint
	 * @param ctx the context to be closed
	 */
	public static void closeListeningEndPoint(NetworkContext ctx) {
        	if (traceEnabled)
                	TuxedoLogger.logTrace("NetworkCM", "closeListeningEndPoint", "> ("+ctx+")");
		// Relies on ctx holding the key set during registration. The key is cancelled first, then
		// the server socket and the channel are closed, and close errors are ignored.
		SelectionKey key = ctx.getKey();
		unregisterChannel(key);
        	if (traceEnabled)
                	TuxedoLogger.logDebug("NetworkCM", "closeListeningEndPoint", "key = " + key);
		try {
			ServerSocketChannel sc = (ServerSocketChannel)key.channel();
			ServerSocket ss = sc.socket();
			ss.close();
			sc.close();
		} 
		catch (IOException ioe) 
		{
		}
        	if (traceEnabled)
                	TuxedoLogger.logTrace("NetworkCM", "closeListeningEndPoint", "< return(10)");
	}

	/**
	 * closeEndPoint: close the connection endpoint
	 * @param ctx the context to be closed
	 */
	public static void closeEndPoint(NetworkContext ctx) {
        	if (traceEnabled)
                	TuxedoLogger.logTrace("NetworkCM", "closeEndPoint", "> ("+ctx+")");
		// Takes the channel from the key when there is one; otherwise it falls back to the channel
		// stored in ctx, which covers a channel from openEndPoint that was never registered.
		SelectionKey key = ctx.getKey();
		SocketChannel sc = null;
		Socket s = null;
        	if (traceEnabled)
                	TuxedoLogger.logDebug("NetworkCM", "closeEndPoint", "key = " + key);
		if (key != null) {
			unregisterChannel(key);
			sc = (SocketChannel)key.channel();
			s = sc.socket();
		}
		else {
			sc = (SocketChannel)ctx.getChannel();
			if (sc != null)
				s = sc.socket();
		}
		try {
			if (sc != null) {
				if (s != null)
					s.close();
				sc.close();
			}
		} 
		catch (IOException ioe) 
		{
		}
        	if (traceEnabled)
                	TuxedoLogger.logTrace("NetworkCM", "closeEndPoint", "< return(10)");
	}

	/**
	 * registerChannel: register the socketchannel to selecor
	 * @param channel java socketchannel
	 * @param ctx the context attached to the key
	 * @param ops the IO option (read, write, etc)
	 */
	public static SelectionKey registerChannel(	SelectableChannel channel, 
							NetworkContext ctx, int ops) 
						throws Exception 
	{
		// A null channel or ctx, or ops the channel does not support (such as OP_READ on a
		// ServerSocketChannel), returns null without touching the selector.
		if (channel == null || ctx == null) 
			return null;
		if ((ops & ~channel.validOps()) != 0) 
			return null;
		// Registering blocks while a select is in progress on the same selector, hence the wakeup
		// under _dontSelect. configureBlocking(false) must come before register. A
		// ClosedChannelException gives null; other exceptions reach the caller, but in every path
		// the flag is lowered and waiters are notified.
		synchronized (_lock) {
			_dontSelect = true;
			SelectionKey key;
			try {
				if (_inSelect) {
					_selector.wakeup();
				}
				channel.configureBlocking(false);
				key = channel.register(_selector, ops, ctx);
				ctx.setKey(key);
			} catch (ClosedChannelException cce) {
				_dontSelect = false;
				_lock.notifyAll();
				return null;
			} finally {
				_dontSelect = false;
				_lock.notifyAll();
			}
			_dontSelect = false;
			_lock.notifyAll();
			return key;
		}
	}

	/**
	 * unregisterChannel: unregister SelectionKey from selector
	 * @param key the SelectionKey to be unregistered
	 */
	public static void unregisterChannel(SelectionKey key) {
		// A null key or a key that is already cancelled is ignored. Otherwise the key is cancelled
		// under the same handshake, and the selector drops it on its next selection.
		if (key == null)
			return;
		if (!key.isValid())
			return;
		synchronized (_lock) {
			_dontSelect = true;
			try {
				if (_inSelect) {
					_selector.wakeup();
				}
				key.cancel();
			} catch (ClosedSelectorException cse) {
				_dontSelect = false;
				_lock.notifyAll();
				return;
			} finally {
				_dontSelect = false;
				_lock.notifyAll();
			}
		}
	}

	/**
	 * doAccept: called by the selector thread, do accept works
	 * @param key the key of the listening channel
	 * @param ctx the ConnectionAcceptContext of the listening key
	 */
	private void doAccept(SelectionKey key, ConnectionAcceptContext ctx) {
		// If the context's accepted() returns null, the new connection is closed at once. Any
		// exception closes whatever had been opened and is otherwise dropped.
		ServerSocketChannel ssc = (ServerSocketChannel)key.channel();
		SocketChannel sc = null;
		Socket s = null;
		try {
			sc = ssc.accept();
			s = sc.socket();
			NetworkContext newCtx;
			if ((newCtx = ctx.accepted(sc)) == null) {
				try {
					s.close();
					sc.close();
				} catch (IOException ignore) {
				}
			}
		} catch (Exception e2) {
			try {
				if (s != null)
					s.close();
				if (sc != null)
					sc.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * doConnect: do connect actions
	 * @param key the SelectionKey to handle
	 */
	private void doConnect(SelectionKey key, NetworkContext ctx) {
	}

	/**
	 * doWrite: do normal write actions
	 * @param key the SelectionKey to handle
	 */
	private void doWrite(SelectionKey key, NetworkContext ctx) {
        }

	/**
	 * doRead: do reading (data received)
	 * @param key the SelectionKey to handle
	 */
	private void doRead(SelectionKey key, NetworkContext ctx) {
		// Only ConnectionContext keys are read. OP_READ is cleared before the channel goes to a
		// worker, so the selector stops reporting this key while the worker reads; enableRead
		// restores it. Without a worker, the read runs inline on the selector thread.
		if (ctx instanceof ConnectionContext) {
			SocketChannel sc = (SocketChannel)key.channel();
			ChannelTask ct = getChannelTask();
			if (ct != null) {
				key.interestOps(key.interestOps() & (~SelectionKey.OP_READ));
				ct.startReadChannelTask(sc, (ConnectionContext)ctx);
			} else {
				try {
				  ((ConnectionContext)ctx).read();
				} catch (IOException ioe) {
				}
			}
		}
	}

  /**
   * Does not change interestOps directly. It queues the key and wakes the selector, so run() adds
   * OP_READ back before its next select. The flag is raised and lowered within one block, so run()
   * never waits on it here.
   */
  public static void enableRead(SelectionKey key) {
    if (key != null) {
      _keysToEnable.add(key);
      synchronized (_lock) {
        _dontSelect = true;
        if (_inSelect) {
          _selector.wakeup();
        }
        _dontSelect = false;
        _lock.notifyAll();
      }
    }
  }

	/**
	 * createThreadPool: create the thread pools
	 */
	private void createThreadPool() {
                // Starts _init_pool_size workers and puts them in the idle list; _ct_serial gives
                // each worker thread a distinct name.
                _ct_idle = new LinkedList();
                for (int i = 0; i < _init_pool_size; i++) {
                	ChannelTask ct = new ChannelTask();
			_ct_idle.add(ct);
			ct.setName("ChannelTask"+_ct_serial++);
			ct.start();
                }
	}

	/**
	 * destroyThreadPool: destroy the thread pools
	 */
	private void destroyThreadPool() {
		synchronized (_ct_idle) {
			int size;
			if ((size = _ct_idle.size()) > 0) {
				for (int i = 0; i < size; i++) {
					ChannelTask ct = (ChannelTask)_ct_idle.remove(0);
					ct.shutdown();
				}
			}
		}
	}

	/**
	 * getChannelTask: get a read channel action
	 */
	public static ChannelTask getChannelTask() {
		// Never returns null. When no worker is idle, a new one is started, so the number of live
		// workers is not capped here; _max_pool_size limits only how many may sit idle.
		ChannelTask ct = null;
		synchronized (_ct_idle) {
			if (_ct_idle.size() > 0) {
				ct = (ChannelTask)_ct_idle.remove(0);
			} else {
				ct = new ChannelTask();
				ct.setName("ChannelTask: "+_ct_serial++);
				ct.start();
			}
		}
		return ct;
	}

	/**
	 * returnChannelTask: return a read channel action
	 */
	public static void returnChannelTask(ChannelTask ct) {
		synchronized (_ct_idle) {
			// Example: with a max of 100 and 100 workers already idle, the returned worker is shut
			// down instead of being kept.
			if (_ct_idle.size() >= _max_pool_size) {
				ct.shutdown();
			} else {
				_ct_idle.add(ct);
			}
		}
	}

	/**
	 * getWriteSelector: return a Selector for doing writing
	 */
	public static synchronized Selector getWriteSelector() {
		// Synchronized on the class, not on _lock; returns null when every spare selector is lent
		// out.
		if (_tmpSelArray != null && _tmpSelArray.size() > 0)
			return (Selector)_tmpSelArray.remove(0);
		else
			return null;
	}

	/**
	 * returnWriteSelector: return a Selector for doing writing
	 */
	public static synchronized void returnWriteSelector(Selector s) {
		// Adds the selector back without any capacity check.
		if (_tmpSelArray != null)
			_tmpSelArray.add(s);
	}

	public static SSLReceiverTask getSSLReceiver() {
		return ssl_receiver;
	}
}
