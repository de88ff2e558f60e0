package com.oracle.tuxedo.adapter.net;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

/**
 * This class works as the abstract of different network contexts
 * such as ConnectionContext and ConnectionAcceptContext
 */
public abstract class NetworkContext {
	/**
	 * Lifecycle states held in _state.
	 */
	public static final int CTX_NEW = 0;
	public static final int CTX_LISTENING = 1;
	public static final int CTX_DISCONNECTED = 2;
	public static final int CTX_ESTABLISHED = 3;
	public static final int CTX_SHUTDOWN = 4;
	
	protected SelectionKey _key = null;
	protected int _state = CTX_NEW;
	protected int _ctxid;
	protected SelectableChannel _chan = null;

	private static int _nextId = 0;

	/**
	 * constructor
	 */
	public NetworkContext() {
		// Ids come from a class-wide counter, so they increase in creation order.
		synchronized (NetworkContext.class) {
			_ctxid = _nextId++;
		}
	}

	/**
	 * getter
	 */
	public SelectionKey getKey() {
		return _key;
	}

	/**
	 * setter, only sets the key once
	 */
	public void setKey(SelectionKey key) {
		// Only the first key is kept. Later calls, such as a second registration, leave the
		// original key in place.
		if (_key == null)
			_key = key;
	}

	/**
	 * getter
	 */
	public int getState() {
		return _state;
	}

	/**
	 * setter
	 */
	public void setChannel(SelectableChannel chan) {
		// Unlike the key, the channel can be replaced at any time.
		_chan = chan;
	}

	/**
	 * getter
	 */
	public SelectableChannel getChannel() {
		return _chan;
	}

	/**
	 * shutdown this context
	 */
	public abstract void shutdown();

	/**
	 * close this context
	 * @param closeMode the mode of closing
	 */
	public abstract void close(int closeMode);

}
