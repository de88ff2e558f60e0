package com.oracle.tuxedo.adapter.tdom;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.TransactionManager;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.apache.openejb.loader.SystemInstance;

import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPRequestAsyncReply;
import weblogic.wtc.jatmi.TypedString;

/**
 * Services of the peer host in the transaction tests (exported POJO). WORK1 and WORK2 (one per
 * session) enlist, in the transaction the request joined, a resource that records how its branch
 * ends ("text:commit", "text:rollback"; a text starting with "failprepare" votes to roll back, one
 * starting with "rbonly" marks the transaction rollback-only);
 * SLOW does the same after three seconds; OUTCOME answers the records so far and forgets them.
 */
public class TxPeerServices
{
	/* what Recorders of this JVM saw */
	static final List<String> records = new ArrayList<String>();

	public void WORK1(TPServiceInformation svcinfo, TPRequestAsyncReply reply) throws Exception
	{
		work(svcinfo, reply);
	}

	public void WORK2(TPServiceInformation svcinfo, TPRequestAsyncReply reply) throws Exception
	{
		work(svcinfo, reply);
	}

	public void SLOW(TPServiceInformation svcinfo, TPRequestAsyncReply reply) throws Exception
	{
		Thread.sleep(3000);
		work(svcinfo, reply);
	}

	public void OUTCOME(TPServiceInformation svcinfo, TPRequestAsyncReply reply) throws TPException
	{
		synchronized (records)
		{
			svcinfo.setReplyBuffer(new TypedString(String.join(",", records)));
			records.clear();
		}
		reply.success(svcinfo);
	}

	private static void work(TPServiceInformation svcinfo, TPRequestAsyncReply reply) throws Exception
	{
		final String text = svcinfo.getServiceData().toString();
		TransactionManager tm = SystemInstance.get().getComponent(TransactionManager.class);
		if (tm.getTransaction() != null)
		{
			tm.getTransaction().enlistResource(new Recorder(text));
			if (text.startsWith("rbonly"))
				tm.setRollbackOnly();
		}
		svcinfo.setReplyBuffer(new TypedString(text));
		reply.success(svcinfo);
	}

	private static void record(String s)
	{
		synchronized (records)
		{
			records.add(s);
		}
	}

	/** A resource of the peer that only records the end of its branch. */
	static final class Recorder implements XAResource
	{
		private final String text;

		Recorder(String text)
		{
			this.text = text;
		}

		public int prepare(Xid xid) throws XAException
		{
			if (text.startsWith("failprepare"))
				throw new XAException(XAException.XA_RBROLLBACK);
			return XA_OK;
		}

		public void commit(Xid xid, boolean onePhase)
		{
			record(text + ":commit");
		}

		public void rollback(Xid xid)
		{
			record(text + ":rollback");
		}

		public void start(Xid xid, int flags)
		{
		}

		public void end(Xid xid, int flags)
		{
		}

		public void forget(Xid xid)
		{
		}

		public Xid[] recover(int flag)
		{
			return new Xid[0];
		}

		public boolean isSameRM(XAResource r)
		{
			return r == this;
		}

		public int getTransactionTimeout()
		{
			return 0;
		}

		public boolean setTransactionTimeout(int seconds)
		{
			return false;
		}
	}
}
