/*
 * Timer task that, each time it fires, passes the committer given at construction to
 * TCTaskHelper.schedule.
 */
package com.oracle.tuxedo.adapter.tja;

import com.bea.core.jatmi.internal.TCTaskHelper;

import java.util.TimerTask;

class OatmialCommitterTimer extends TimerTask {

	private OatmialCommitter myCommitter = null;

	public OatmialCommitterTimer(OatmialCommitter c) {
		myCommitter = c;
	}

	public void run() {
		TCTaskHelper.schedule(myCommitter);
	}

}
