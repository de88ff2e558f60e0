/*
 * Adapts an AppKey to the TCAppKey interface by forwarding init, uninit and user-record lookups to
 * it. With a null AppKey every call does nothing and lookups return null.
 */
package com.oracle.tuxedo.adapter.tja;

import com.bea.core.jatmi.intf.TCAppKey;
import com.bea.core.jatmi.intf.TCAuthenticatedUser;
import com.oracle.tuxedo.adapter.intf.AppKey;

import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.UserRec;

/***
 * tja wrapper for oatmial application key provider.
 */
public final class TJAAppKeyDelegate implements TCAppKey {
	private AppKey _app_key = null;

	public TJAAppKeyDelegate(AppKey akg) {
		_app_key = akg;
	}

	public void init(String param, boolean anonAllowed, int defaultAppKey)
			throws TPException {
		if (_app_key != null) {
			_app_key.init(param, anonAllowed, defaultAppKey);
		}
	}

	public void uninit() throws TPException {
		if (_app_key != null) {
			_app_key.uninit();
		}
	}

	public UserRec getTuxedoUserRecord(TCAuthenticatedUser subj) {
		// Stays null when no AppKey was supplied, so callers must handle a missing user record.
		UserRec ur = null;
		if (_app_key != null) {
			ur = _app_key.getTuxedoUserRecord(subj);
		}
		return (ur);
	}

	/**
	 * Caching requests are ignored, so isCached always returns false.
	 */
	public void doCache(boolean cached) {

	}

	public boolean isCached() {
		return false;
	}
}
