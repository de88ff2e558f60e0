package com.oracle.tuxedo.adapter.tdom;

import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.adapter.config.DMLocalAccessPoint;
import com.oracle.tuxedo.adapter.config.DMSession;
import com.oracle.tuxedo.adapter.config.EndPointGroup;
import com.oracle.tuxedo.adapter.net.ConnectionContext;
import com.oracle.tuxedo.adapter.tja.TJAService;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.io.IOException;
import java.net.Socket;
import java.util.Timer;

import javax.net.ssl.SSLSocket;

import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TuxXidRply;

/**
 * Accepts the connections of remote domains for one local access point: runs the accepting
 * side of the handshake (ResponderSession) over the accepted socket against the sessions of the
 * access point, and ties the connection context to the session it matched.
 */
public final class OatmialListener
{
	private static final String _module_name = "OatmialListener";

	private final Timer _timer;
	private final DMLocalAccessPoint _lap;
	private final TuxXidRply _xidRply;

	/** The end point groups are the access point's own; the accepted socket is all it needs. */
	public OatmialListener(Timer timer, DMLocalAccessPoint lap, TuxXidRply xidRply, EndPointGroup[] epgs)
	{
		_timer = timer;
		_lap = lap;
		_xidRply = xidRply;
	}

	/**
	 * Plain connection: returns the context once the session is established, null to reject
	 * (the caller then closes the channel).
	 */
	public ConnectionContext startAccept(ConnectionContext ctx, Socket s)
	{
		return (accept(ctx, s) != null) ? ctx : null;
	}

	/**
	 * SSL connection: returns the session it matched, null to reject (the socket is closed here).
	 */
	public DMSession startAccept(ConnectionContext ctx, SSLSocket s)
	{
		DMSession sess = (ctx == null) ? null : accept(ctx, s);
		if (sess == null)
		{
			try
			{
				s.close();
			}
			catch (IOException ignore)
			{
			}
		}
		return sess;
	}

	private DMSession accept(ConnectionContext ctx, Socket s)
	{
		final boolean doTraceLevel2 = ntrace.isTraceEnabled(2);
if (doTraceLevel2) ntrace.doTrace("[/OatmialListener/accept/" + _lap.getAccessPointName() + "/" + s);

		ResponderSession rs = null;
		try
		{
			rs = new ResponderSession(_timer, s, null, null,
				TJAService.getUniqueResponderSessionId(), _xidRply);
			rs.setConnectionContext(ctx);
			DMSession sess = rs.tpinit(_lap.getAllSessionsFromLink());
			ctx.setSession(sess);
			rs.setTerminationHandler(sess);
if (doTraceLevel2) ntrace.doTrace("]/OatmialListener/accept/10/" + sess.getSessionName());
			return sess;
		}
		catch (TPException tpe)
		{
			TuxedoLogger.logInformation(_module_name, "accept", "Connection from " + s.getInetAddress()
				+ " to " + _lap.getAccessPointName() + " refused: " + tpe.getMessage());
		}
		catch (IOException ioe)
		{
			TuxedoLogger.logInformation(_module_name, "accept", "Connection from " + s.getInetAddress()
				+ " to " + _lap.getAccessPointName() + " failed: " + ioe.getMessage());
		}
		if (rs != null)
		{
			rs._dom_drop();
		}
if (doTraceLevel2) ntrace.doTrace("]/OatmialListener/accept/20/null");
		return null;
	}
}
