/*
 * Keeps one process-wide registry of DMSession objects and starts a daemon NetworkCM thread when
 * the class is loaded. Sessions are keyed by the local access point name plus the remote access
 * point id. A read-write lock guards the map, and registerSession refuses a second session under a
 * key that is already taken. shutdown stops the network thread and nulls the map and singleton,
 * and getInstance then builds a new map, lock and thread.
 */
package com.oracle.tuxedo.adapter;

import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.adapter.config.DMSession;
import com.oracle.tuxedo.adapter.net.NetworkCM;

import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import weblogic.wtc.jatmi.TPException;

public final class CommunicationMgr {

	private static HashMap _rmap = null;
	private static CommunicationMgr _singleton = null;
	private static ReentrantReadWriteLock lock = null;
	private static Lock r = null;
	private static Lock w = null;
	private static NetworkCM _nwcm = null;

	static {
		_singleton = new CommunicationMgr();
		_rmap = new HashMap();
		lock = new ReentrantReadWriteLock();

		r = lock.readLock();
		w = lock.writeLock();

		_nwcm = new NetworkCM();
		_nwcm.setDaemon(true);
		_nwcm.start();
	}

	/**
	 * The static block has already built the singleton, so this branch runs only after shutdown
	 * has nulled it. It then replaces the lock and the map together and starts a fresh NetworkCM.
	 */
	public static synchronized CommunicationMgr getInstance() {
		if (_singleton == null) {
			_singleton = new CommunicationMgr();
			_rmap = new HashMap();
			lock = new ReentrantReadWriteLock();

			r = lock.readLock();
			w = lock.writeLock();

			_nwcm = new NetworkCM();
			_nwcm.setDaemon(true);
			_nwcm.start();
		}
		return _singleton;
	}

	/**
	 * Holding the write lock keeps register and unregister from running while the map is being
	 * cleared. After this the map is null until getInstance builds a new one.
	 */
	public void shutdown() {
		w.lock();
		if (_nwcm != null)
			_nwcm.shutdown();
		_rmap.clear();
		_nwcm = null;
		_rmap = null;
		CommunicationMgr._singleton = null;
		w.unlock();
	}

	/**
	 * Registers a session.
	 * We use "LAP name" + "RAP id" as the search key.
	 */
	public void registerSession(DMSession sess) throws TPException {
		boolean isTraceEnabled = ntrace.isTraceEnabled(2);
		String key = null;
		DMSession s = null;

		if (isTraceEnabled) {
			ntrace.doTrace("[/CommunicationMgr/registerSession/sess = " + sess.getSessionName());
		}

		// The length prefix keeps keys from colliding: LAP "AB" with RAP "C" gives "2:ABC", while
		// LAP "A" with RAP "BC" gives "1:ABC".
		String lapname = sess.getLocalAccessPoint().getAccessPointName();
		String rapid = sess.getRemoteAccessPoint().getAccessPointId();
		// Length-prefixed LAP name then RAP id: LAP "LAP1" and RAP id "R2" give key "4:LAP1R2".
		key = new String(lapname.length() + ":" + lapname + rapid);
		if (isTraceEnabled) {
			ntrace.doTrace("lapname = " + lapname + ", rapid = " + rapid);
		}

		w.lock();
		// put() has already stored sess when a duplicate is found, so the earlier session is
		// put back in the map before the exception is thrown.
		if ((s = (DMSession) _rmap.put(key, sess)) != null) {
			_rmap.put(key, s);
			w.unlock();
			if (isTraceEnabled)
				ntrace.doTrace("*]/CommunicationMgr/registerSession/10/return TPEINVAL");
			throw new TPException(TPException.TPEINVAL,
					"Session: duplicated reverse session key." +
					"(LAP name: " + lapname +
					", RAP id: " + rapid);
		}
		w.unlock();
		if (isTraceEnabled)
			ntrace.doTrace("]/CommunicationMgr/registerSession/20/return success");
	}

	public void unregisterSession(DMSession sess) {
		boolean isTraceEnabled = ntrace.isTraceEnabled(2);
		String key = null;

		if (isTraceEnabled)
			ntrace.doTrace("[/CommunicationMgr/unregisterSession/sess = " + sess.getSessionName());

		String lapname = sess.getLocalAccessPoint().getAccessPointName();
		String rapid = sess.getRemoteAccessPoint().getAccessPointId();
		key = new String(lapname.length() + ":" + lapname + rapid);
		if (isTraceEnabled) {
			ntrace.doTrace("lapname = " + lapname + ", rapid = " + rapid);
		}

		w.lock();
		// Only an identical object is removed. A session that was rejected as a duplicate cannot
		// remove the session that actually holds the key.
		if (_rmap.get(key) == sess)
			_rmap.remove(key);
		w.unlock();
		if (isTraceEnabled) {
			ntrace.doTrace("]/CommunicationMgr/unregisterSession/10/return");
		}
	}

}
