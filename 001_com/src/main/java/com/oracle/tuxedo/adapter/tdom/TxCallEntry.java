package com.oracle.tuxedo.adapter.tdom;

import weblogic.wtc.jatmi.ReplyQueue;
import weblogic.wtc.jatmi.SessionAcallDescriptor;
import weblogic.wtc.jatmi.gwatmi;

/**
 * One transactional call waiting for its reply: the session's descriptor of the call, the
 * session that receives the reply, the reply queue the reply goes to and the session it was sent
 * on. The transaction code times such calls out through the receiving session.
 */
public final class TxCallEntry
{
	private final SessionAcallDescriptor cd;
	private final rdsession rcv;
	private final ReplyQueue rply;
	private final gwatmi atmi;

	public TxCallEntry(SessionAcallDescriptor cd, rdsession rcv, ReplyQueue rply, gwatmi atmi)
	{
		this.cd = cd;
		this.rcv = rcv;
		this.rply = rply;
		this.atmi = atmi;
	}

	public SessionAcallDescriptor getCallDescriptor()
	{
		return cd;
	}

	public rdsession getReceivingSession()
	{
		return rcv;
	}

	public ReplyQueue getReplyObject()
	{
		return rply;
	}

	public gwatmi getGwatmi()
	{
		return atmi;
	}

	public String toString()
	{
		return "TxCallEntry(" + cd + ", " + atmi + ")";
	}
}
