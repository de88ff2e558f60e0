package com.oracle.tuxedo.adapter.tdom;

import java.io.Serializable;

import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TypedBuffer;

/**
 * What an exported service is given for one request of a remote domain: the service name, the
 * request buffer, the caller's flags and application key. The service sets its reply buffer and
 * return code here and hands this object back as the Reply (TPRequestAsyncReply.success).
 */
public class TPServiceInformation implements Reply, Serializable
{
	private final String svcName;
	private final TypedBuffer svcData;
	private final int svcFlags;
	private final int appKey;
	private TypedBuffer replyData = null;
	private int tpurcode = 0;

	public TPServiceInformation(String svcName, TypedBuffer svcData, int svcFlags, int appKey)
	{
		this.svcName = svcName;
		this.svcData = svcData;
		this.svcFlags = svcFlags;
		this.appKey = appKey;
	}

	public String getServiceName()
	{
		return svcName;
	}

	/** The request buffer; null when the request carried none. */
	public TypedBuffer getServiceData()
	{
		return svcData;
	}

	public int getServiceFlags()
	{
		return svcFlags;
	}

	/** The caller's application key, -1 when unknown. */
	public int getAppKey()
	{
		return appKey;
	}

	public void setReplyBuffer(TypedBuffer data)
	{
		replyData = data;
	}

	public TypedBuffer getReplyBuffer()
	{
		return replyData;
	}

	/** The application return code sent with the reply. */
	public void setTpurcode(int urcode)
	{
		tpurcode = urcode;
	}

	public int gettpurcode()
	{
		return tpurcode;
	}

	public String toString()
	{
		return "TPServiceInformation(" + svcName + ", flags " + svcFlags + ")";
	}
}
