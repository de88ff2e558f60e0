package com.oracle.tuxedo.adapter.tdom;

import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.adapter.config.DMSession;

import java.util.TimerTask;

/**
 * Timer task that opens the outbound connection of a session. Each run tries once; the task
 * stops when the connection is up or when its attempts are used up (a count of 0 or less still
 * gets the one attempt), and then tells the session it is gone.
 */
public final class ScheduledReconnect extends TimerTask
{
	private final DMSession session;
	private long attemptsLeft;

	public ScheduledReconnect(DMSession sess, long retries)
	{
		session = sess;
		attemptsLeft = retries;
	}

	public void run()
	{
		boolean traceEnabled = ntrace.isTraceEnabled(4096);
		if (traceEnabled)
			ntrace.doTrace("[/ScheduledReconnect/run/" + session.getSessionName() + ", left " + attemptsLeft);

		boolean connected;
		try
		{
			connected = session.getTsession(true) != null;
		}
		catch (RuntimeException re)
		{
			// An exception must not end the timer thread that all sessions share.
			if (traceEnabled)
				ntrace.doTrace("/ScheduledReconnect/run/exception " + re);
			connected = false;
		}
		attemptsLeft--;

		if (connected || attemptsLeft <= 0)
		{
			cancel();
			session.removeConnectingTaskReference();
		}
		if (traceEnabled)
			ntrace.doTrace("]/ScheduledReconnect/run/10/connected = " + connected);
	}
}
