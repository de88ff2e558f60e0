package com.oracle.tuxedo.adapter.tdom;

import static com.oracle.tuxedo.adapter.AdapterTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.oracle.tuxedo.adapter.AdapterTestSupport;
import com.oracle.tuxedo.adapter.cci.TuxedoInteraction;
import com.oracle.tuxedo.adapter.cci.TuxedoInteractionSpec;
import com.oracle.tuxedo.adapter.cci.TuxedoJCALocalTransaction;
import com.oracle.tuxedo.adapter.cci.TuxedoStringRecord;
import com.oracle.tuxedo.jcahost.JcaHost;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TypedString;

/**
 * Transactions from this host to a peer host, whose adapter serves the calls (TxPeerServices) in
 * the caller's transaction on two sessions; OUTCOME tells how the peer's branches ended.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TransactionsTest
{
	private static File dir;
	private static JcaHost host;
	private static JcaHost.Peer peer;

	@BeforeAll
	static void start() throws Exception
	{
		dir = tempDir("txtest");
		int pa = freePort(), pb1 = freePort(), pb2 = freePort();
		File a = config(dir, "a.xml", lap("LA", "DOMA", pa), rap("RB1", "DOMB1", pb1), rap("RB2", "DOMB2", pb2),
			profile("p", "ON_DEMAND", el("Security", "NONE")), session("s1", "LA", "RB1", "p"), session("s2", "LA", "RB2", "p"),
			imp("WORK1", "s1"), imp("WORK2", "s2"), imp("SLOW", "s1"), imp("OUTCOME", "s1"),
			"<Import name=\"AUTO\" autotran=\"true\" trantime=\"30\"><RemoteName>WORK1</RemoteName><SessionName>s1</SessionName></Import>");
		File b = config(dir, "b.xml", lap("LB1", "DOMB1", pb1), lap("LB2", "DOMB2", pb2), rap("RA", "DOMA", pa),
			profile("p", "INCOMING_ONLY", el("Security", "NONE")), session("t1", "LB1", "RA", "p"), session("t2", "LB2", "RA", "p"),
			exp("WORK1", "t1"), exp("WORK2", "t2"), exp("SLOW", "t1"), exp("OUTCOME", "t1"));
		peer = startPeer(SERVER, dir, "b", props("Dmconfig", b.getPath()));
		host = startHost(SERVER, dir, props("Dmconfig", a.getPath(), "AutoTran", "true"));
	}

	@AfterAll
	static void stop()
	{
		if (host != null)
			host.stop();
		if (peer != null)
			peer.stop();
	}

	/** XA: two sessions committed in two phases and rolled back; one session committed in one phase. */
	@Test
	@Order(1)
	void xaCommitsAndRollsBack() throws Exception
	{
		TransactionManager tm = host.transactionManager();
		tm.begin();
		callBoth("a1", "a2");
		// a second resource makes the manager prepare the adapter's branch first
		tm.getTransaction().enlistResource(new TxPeerServices.Recorder("host"));
		tm.commit();
		assertEquals("a1:commit,a2:commit", outcome());

		tm.begin();
		callBoth("b1", "b2");
		tm.rollback();
		assertEquals("b1:rollback,b2:rollback", outcome());

		tm.begin();
		call("WORK1", "c1");
		tm.commit();
		assertEquals("c1:commit", outcome());
	}

	/** XA over two sessions, the peer's branch on one read-only (OUTCOME enlists nothing): the other still commits. */
	@Test
	@Order(2)
	void xaReadOnlyBranch() throws Exception
	{
		TransactionManager tm = host.transactionManager();
		tm.begin();
		Connection c = host.connectionFactory().getConnection();
		call(c, "OUTCOME", "");
		call(c, "WORK2", "r2");
		c.close();
		tm.getTransaction().enlistResource(new TxPeerServices.Recorder("host"));
		tm.commit();
		assertEquals("r2:commit", outcome());
	}

	/** A branch of the peer that fails to prepare rolls the whole transaction back. */
	@Test
	@Order(2)
	void failedPrepareRollsBack() throws Exception
	{
		TransactionManager tm = host.transactionManager();
		TxPeerServices.records.clear();
		tm.begin();
		call("WORK1", "failprepare");
		tm.getTransaction().enlistResource(new TxPeerServices.Recorder("host"));
		assertThrows(RollbackException.class, tm::commit);
		assertEquals("failprepare:rollback", outcome());
		assertEquals("[host:rollback]", TxPeerServices.records.toString());
	}

	/** A call that outlasts its transaction fails with TPETIME and the transaction rolls back. */
	@Test
	@Order(3)
	void transactionTimesOut() throws Exception
	{
		TransactionManager tm = host.transactionManager();
		tm.setTransactionTimeout(1);
		try
		{
			tm.begin();
			Connection c = host.connectionFactory().getConnection();
			TuxedoInteraction i = (TuxedoInteraction) c.createInteraction();
			assertEquals(TPException.TPETIME, assertThrows(TPException.class, () -> i.tpcall("SLOW", new TypedString("e1"), 0)).gettperrno());
			c.close();
			assertThrows(RollbackException.class, tm::commit);
		}
		finally
		{
			tm.setTransactionTimeout(0);
		}
	}

	/** Application-managed CCI local transaction: commit, and a timeout that rolls it back. */
	@Test
	@Order(4)
	void cciLocalTransaction() throws Exception
	{
		Connection c = host.connectionFactory().getConnection();
		try
		{
			c.getLocalTransaction().begin();
			call(c, "WORK1", "f1");
			c.getLocalTransaction().commit();
			assertEquals("f1:commit", outcome());

			((TuxedoJCALocalTransaction) c.getLocalTransaction()).begin(1);
			TuxedoInteraction i = (TuxedoInteraction) c.createInteraction();
			assertEquals(TPException.TPETIME, assertThrows(TPException.class, () -> i.tpcall("SLOW", new TypedString("f2"), 0)).gettperrno());
			assertThrows(ResourceException.class, () -> c.getLocalTransaction().commit());
		}
		finally
		{
			c.close();
		}
	}

	/**
	 * CCI local transactions: one made rollback-only rolls both sessions back at commit and
	 * reports TPEABORT; one of 1 s begun before one of 60 s times out on its own deadline.
	 */
	@Test
	@Order(4)
	void cciRollbackOnlyAndOwnDeadline() throws Exception
	{
		Connection c1 = host.connectionFactory().getConnection(), c2 = host.connectionFactory().getConnection();
		try
		{
			TuxedoJCALocalTransaction t1 = (TuxedoJCALocalTransaction) c1.getLocalTransaction();
			t1.begin();
			call(c1, "WORK1", "j1");
			call(c1, "WORK2", "j2");
			t1.setRollbackOnly();
			assertEquals("TPEABORT", assertThrows(ResourceException.class, t1::commit).getErrorCode());
			assertEquals("j1:rollback,j2:rollback", outcome());

			TuxedoJCALocalTransaction t2 = (TuxedoJCALocalTransaction) c1.getLocalTransaction();
			t2.begin(1);
			call(c1, "WORK1", "k1");
			((TuxedoJCALocalTransaction) c2.getLocalTransaction()).begin(60);
			call(c2, "WORK1", "k2");
			Thread.sleep(3000);
			assertThrows(ResourceException.class, t2::commit);
			c2.getLocalTransaction().commit();
			assertEquals("k1:rollback,k2:commit", outcome());
		}
		finally
		{
			c1.close();
			c2.close();
		}
	}

	/**
	 * A branch of the peer marked rollback-only: at a two-session CCI commit the other session, which
	 * voted ready, is rolled back too; a one-session commit, CCI or XA, returns with the abort.
	 */
	@Test
	@Order(4)
	void peerRollbackOnlyBranch() throws Exception
	{
		Connection c = host.connectionFactory().getConnection();
		try
		{
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
				c.getLocalTransaction().begin();
				call(c, "WORK1", "rbonly1");
				call(c, "WORK2", "n2");
				assertEquals("XAException.XA_RBROLLBACK", assertThrows(ResourceException.class, () -> c.getLocalTransaction().commit()).getErrorCode());
				assertEquals("n2:rollback,rbonly1:rollback", outcome());

				c.getLocalTransaction().begin();
				call(c, "WORK1", "rbonly3");
				assertEquals("XAException.XA_RBROLLBACK", assertThrows(ResourceException.class, () -> c.getLocalTransaction().commit()).getErrorCode());

				TransactionManager tm = host.transactionManager();
				tm.begin();
				call("WORK1", "rbonly4");
				assertThrows(RollbackException.class, tm::commit);
				assertEquals("rbonly3:rollback,rbonly4:rollback", outcome());
			});
		}
		finally
		{
			c.close();
		}
	}

	/**
	 * AUTOTRAN: a call without transaction runs and commits in one of its own, by the import's
	 * autotran (AUTO) or by the adapter's AutoTran (WORK2 sets none).
	 */
	@Test
	@Order(5)
	void autoTran() throws Exception
	{
		call("AUTO", "g1");
		call("WORK2", "g2");
		assertEquals("g1:commit,g2:commit", outcome());
	}

	/** Container-managed local transaction (the adapter deployed with LocalTransaction support). */
	@Test
	@Order(6)
	void containerLocalTransaction() throws Exception
	{
		host.stop();
		File local = new File(dir, "local");
		new File(local, "META-INF").mkdirs();
		Files.writeString(new File(local, "META-INF/ra.xml").toPath(), Files.readString(
			new File(SERVER, "META-INF/ra.xml").toPath()).replace("XATransaction", "LocalTransaction"));
		host = startHost(local, dir, props("Dmconfig", new File(dir, "a.xml").getPath(), "AutoTran", "true"));

		TransactionManager tm = host.transactionManager();
		tm.begin();
		call("WORK1", "h1");
		tm.commit();
		tm.begin();
		call("WORK1", "h2");
		tm.rollback();
		assertEquals("h1:commit,h2:rollback", outcome());
	}

	/**
	 * A container-managed local transaction (the host containerLocalTransaction deployed) that the
	 * adapter made rollback-only (a call to a service it does not know) fails to commit and rolls back.
	 */
	@Test
	@Order(7)
	void containerLocalRollbackOnly() throws Exception
	{
		TransactionManager tm = host.transactionManager();
		tm.begin();
		Connection c = host.connectionFactory().getConnection();
		call(c, "WORK1", "m1");
		TuxedoInteraction i = (TuxedoInteraction) c.createInteraction();
		assertThrows(TPException.class, () -> i.tpcall("NOSUCH", new TypedString("m2"), 0));
		c.close();
		assertThrows(SystemException.class, tm::commit);
		assertEquals("m1:rollback", outcome());
	}

	/** A CCI local transaction that only reads on one session (read-only vote) commits the other session. */
	@Test
	@Order(8)
	void cciReadOnlySessionCommitsTheOther() throws Exception
	{
		Connection c = host.connectionFactory().getConnection();
		try
		{
			c.getLocalTransaction().begin();
			call(c, "OUTCOME", "");
			call(c, "WORK2", "r2");
			c.getLocalTransaction().commit();
			assertEquals("r2:commit", outcome());
		}
		finally
		{
			c.close();
		}
	}

	private static String call(String svc, String text) throws Exception
	{
		Connection c = host.connectionFactory().getConnection();
		try
		{
			return call(c, svc, text);
		}
		finally
		{
			c.close();
		}
	}

	/** WORK1 and WORK2 on one connection: the two sessions in the current transaction. */
	private static void callBoth(String text1, String text2) throws Exception
	{
		Connection c = host.connectionFactory().getConnection();
		try
		{
			call(c, "WORK1", text1);
			call(c, "WORK2", text2);
		}
		finally
		{
			c.close();
		}
	}

	private static String call(Connection c, String svc, String text) throws Exception
	{
		Interaction i = c.createInteraction();
		TuxedoInteractionSpec spec = new TuxedoInteractionSpec();
		spec.setFunctionName(svc);
		spec.setInteractionVerb(TuxedoInteractionSpec.SYNC_SEND_RECEIVE);
		return ((TuxedoStringRecord) i.execute(spec, new TuxedoStringRecord(text))).getString();
	}

	/** The peer's records of how its branches ended, in order of their texts. */
	private static String outcome() throws Exception
	{
		String[] r = call("OUTCOME", "").split(",");
		Arrays.sort(r);
		return String.join(",", r);
	}

	private static String exp(String name, String session)
	{
		return AdapterTestSupport.exp(name, session, TxPeerServices.class.getName());
	}
}
