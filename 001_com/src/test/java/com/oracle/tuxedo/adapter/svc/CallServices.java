package com.oracle.tuxedo.adapter.svc;

import com.oracle.tuxedo.adapter.cci.TuxedoInteraction;
import com.oracle.tuxedo.adapter.tdom.TPServiceInformation;
import com.oracle.tuxedo.jcahost.JcaHost;

import javax.naming.InitialContext;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Connection;

import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPRequestAsyncReply;
import weblogic.wtc.jatmi.TypedString;

/**
 * Exported POJO services of the call tests (each method serves the export of its name):
 * ECHO answers the request buffer with user return code 7; FAIL fails (TPESVCFAIL) with the
 * reply "failed" and code 3; SLOW answers "slow" after two seconds; WHO1 and WHO2 answer "1"
 * and "2"; RELAY calls, through its own adapter, the service named before the first ':' of its
 * STRING request with the rest, and answers the reply or "TPERRNO n"; APPKEY answers the caller's
 * application key.
 */
public class CallServices
{
	public void ECHO(TPServiceInformation svcinfo, TPRequestAsyncReply reply)
	{
		svcinfo.setReplyBuffer(svcinfo.getServiceData());
		svcinfo.setTpurcode(7);
		reply.success(svcinfo);
	}

	public void FAIL(TPServiceInformation svcinfo, TPRequestAsyncReply reply)
	{
		svcinfo.setReplyBuffer(new TypedString("failed"));
		svcinfo.setTpurcode(3);
		reply.failure(TPException.TPESVCFAIL, svcinfo);
	}

	public void SLOW(TPServiceInformation svcinfo, TPRequestAsyncReply reply) throws InterruptedException
	{
		Thread.sleep(2000);
		svcinfo.setReplyBuffer(new TypedString("slow"));
		reply.success(svcinfo);
	}

	public void WHO1(TPServiceInformation svcinfo, TPRequestAsyncReply reply)
	{
		svcinfo.setReplyBuffer(new TypedString("1"));
		reply.success(svcinfo);
	}

	public void WHO2(TPServiceInformation svcinfo, TPRequestAsyncReply reply)
	{
		svcinfo.setReplyBuffer(new TypedString("2"));
		reply.success(svcinfo);
	}

	public void APPKEY(TPServiceInformation svcinfo, TPRequestAsyncReply reply)
	{
		svcinfo.setReplyBuffer(new TypedString(String.valueOf(svcinfo.getAppKey())));
		reply.success(svcinfo);
	}

	public void RELAY(TPServiceInformation svcinfo, TPRequestAsyncReply reply) throws Exception
	{
		String req = svcinfo.getServiceData().toString();
		int colon = req.indexOf(':');
		ConnectionFactory cf = (ConnectionFactory) new InitialContext().lookup(JcaHost.CF_JNDI_NAME);
		Connection c = cf.getConnection();
		String answer;
		try
		{
			TuxedoInteraction i = (TuxedoInteraction) c.createInteraction();
			answer = i.tpcall(req.substring(0, colon), new TypedString(req.substring(colon + 1)), 0)
				.getReplyBuffer().toString();
		}
		catch (TPException tpe)
		{
			answer = "TPERRNO " + tpe.gettperrno();
		}
		finally
		{
			c.close();
		}
		svcinfo.setReplyBuffer(new TypedString(answer));
		reply.success(svcinfo);
	}
}
