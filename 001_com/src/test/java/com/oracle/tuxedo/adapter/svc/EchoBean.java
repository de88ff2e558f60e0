package com.oracle.tuxedo.adapter.svc;

import com.oracle.tuxedo.adapter.tdom.TPServiceInformation;

import javax.ejb.RemoteHome;
import javax.ejb.Stateless;

import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TypedString;

/** Exported EJB of the call tests (TuxedoService through EchoHome): answers "ejb " and the STRING request. */
@Stateless
@RemoteHome(EchoHome.class)
public class EchoBean
{
	public Reply service(TPServiceInformation svcinfo)
	{
		svcinfo.setReplyBuffer(new TypedString("ejb " + svcinfo.getServiceData()));
		return svcinfo;
	}
}
