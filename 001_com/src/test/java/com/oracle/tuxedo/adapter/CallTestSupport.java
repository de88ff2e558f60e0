package com.oracle.tuxedo.adapter;

import static com.oracle.tuxedo.adapter.AdapterTestSupport.*;

import com.oracle.tuxedo.adapter.cci.TuxedoInteractionSpec;
import com.oracle.tuxedo.adapter.svc.CallServices;
import com.oracle.tuxedo.adapter.svc.CallView;
import com.oracle.tuxedo.adapter.svc.CallView32;
import com.oracle.tuxedo.adapter.svc.CallXCType;
import com.oracle.tuxedo.adapter.svc.CallXCommon;
import com.oracle.tuxedo.jcahost.JcaHost;

import java.io.File;

import weblogic.wtc.jatmi.TPException;

/**
 * Help of the call tests beyond AdapterTestSupport: this host (block time 1 s) and a peer host
 * that exports TOLOWER (MyTolower) and ECHO, FAIL, SLOW (CallServices) over session s; this host
 * also imports NOSUCH, which the peer does not export.
 */
final class CallTestSupport implements AutoCloseable
{
	final JcaHost.Peer peer;
	final JcaHost host;

	private CallTestSupport(JcaHost.Peer peer, JcaHost host)
	{
		this.peer = peer;
		this.host = host;
	}

	static CallTestSupport start() throws Exception
	{
		File dir = tempDir("calls");
		int pa = freePort(), pb = freePort();
		String svc = CallServices.class.getName();
		File a = config(dir, "a.xml", resources(), lap("LA", "DOMA", pa), rap("RB", "DOMB", pb),
			profile("p", "ON_DEMAND", el("BlockTime", 1000)), session("s", "LA", "RB", "p"),
			imp("TOLOWER", "s"), imp("ECHO", "s"), imp("FAIL", "s"), imp("SLOW", "s"), imp("NOSUCH", "s"));
		File b = config(dir, "b.xml", resources(), lap("LB", "DOMB", pb), rap("RA", "DOMA", pa),
			profile("p", "INCOMING_ONLY"), session("s", "LB", "RA", "p"),
			exp("TOLOWER", "s", "com.oracle.tuxedo.test.MyTolower"), exp("ECHO", "s", svc),
			exp("FAIL", "s", svc), exp("SLOW", "s", svc));
		JcaHost.Peer peer = startPeer(SERVER, dir, "b", props("Dmconfig", b.getPath()));
		try
		{
			return new CallTestSupport(peer, startHost(SERVER, dir, props("Dmconfig", a.getPath())));
		}
		catch (Exception e)
		{
			peer.stop();
			throw e;
		}
	}

	/** Resources registering the view classes of the call tests. */
	static String resources()
	{
		return "<Resources>" + el("ViewFile16Classes", CallView.class.getName())
			+ el("ViewFile32Classes", CallView32.class.getName()) + el("ViewFile32Classes", CallXCommon.class.getName())
			+ el("ViewFile32Classes", CallXCType.class.getName()) + "</Resources>";
	}

	/** A spec calling svc with the verb. */
	static TuxedoInteractionSpec spec(String svc, int verb) throws TPException
	{
		TuxedoInteractionSpec spec = new TuxedoInteractionSpec();
		spec.setFunctionName(svc);
		spec.setInteractionVerb(verb);
		return spec;
	}

	public void close()
	{
		try
		{
			host.stop();
		}
		finally
		{
			peer.stop();
		}
	}
}
