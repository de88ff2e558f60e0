/*
 * Creates table T in a fresh Derby database before each test and boots TxServer with that database
 * as the XA resource manager. COUNT then shows which inserted rows survive: the work of the
 * calling service and of the services it calls commits or rolls back together, and a failed
 * service makes tpcommit give TPEABORT. The JTA UserTransaction and TransactionManager commit,
 * roll back marked transactions and keep their timeout for later transactions.
 */
package com.oracle.tuxedo.tjatmi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.transaction.RollbackException;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import weblogic.wtc.jatmi.TypedString;

/**
 * The XA resource manager with Derby and the connection it gives, ATMI transactions
 * and the JTA view, and a transaction rolled back.
 */
class TransactionTest extends HostTestSupport {

	static {
		System.setProperty("derby.stream.error.file", "target/derby.log");
	}

	String db;

	public static class TxServer extends TuxedoJavaServer {
		public int tpsvrinit() throws TuxException {
			return 0;
		}

		public void tpsvrdone() {
		}

		static void insert(String v) throws Exception {
			try (PreparedStatement ps = ctx().getConnection().prepareStatement("INSERT INTO T(V) VALUES (?)")) {
				ps.setString(1, v);
				ps.executeUpdate();
			}
		}

		public void INSERT(TPSVCINFO info) throws Exception {
			insert(in(info));
			reply("lev" + ctx().tpgetlev());
		}

		public void FAILINSERT(TPSVCINFO info) throws Exception {
			insert(in(info));
			ctx().tpreturn(TPFAIL, 0, null, 0);
		}

		public void COUNT(TPSVCINFO info) throws Exception {
			try (Statement st = ctx().getConnection().createStatement();
				ResultSet rs = st.executeQuery("SELECT V FROM T ORDER BY V")) {
				StringBuilder sb = new StringBuilder();
				while (rs.next()) {
					sb.append(rs.getString(1));
				}
				reply(sb.toString());
			}
		}

		public void COMMIT(TPSVCINFO info) throws Exception {
			TuxAppContext c = ctx();
			String out = c.tpgetlev() + ",";
			c.tpbegin(30, 0);
			out += c.tpgetlev() + ",";
			out += text(c.tpcall("INSERT", new TypedString("a"), 0).getReplyBuffer()) + ",";
			insert("b");
			TPTRANID id = c.tpsuspend(0);
			out += c.tpgetlev() + ",";
			c.tpresume(id, 0);
			c.tpcommit(0);
			reply(out + c.tpgetlev());
		}

		public void ABORT(TPSVCINFO info) throws Exception {
			TuxAppContext c = ctx();
			c.tpbegin(30, 0);
			c.tpcall("INSERT", new TypedString("c"), 0);
			insert("d");
			c.tpabort(0);
			reply("aborted");
		}

		public void ROLLBACK(TPSVCINFO info) throws Exception {
			TuxAppContext c = ctx();
			String out = "";
			c.tpbegin(30, 0);
			c.tpcall("INSERT", new TypedString("e"), 0);
			try {
				c.tpcall("FAILINSERT", new TypedString("f"), 0);
			} catch (TuxATMITPException ex) {
				out += ex.getTperrno() + ",";
			}
			try {
				c.tpcommit(0);
			} catch (TuxATMITPException ex) {
				out += ex.getTperrno() + ",";
			}
			reply(out + c.tpgetlev());
		}

		public void JTA(TPSVCINFO info) throws Exception {
			UserTransaction ut = TuxTransactionManager.getUserTransaction();
			ut.begin();
			insert("g");
			ut.commit();
			ut.begin();
			insert("h");
			ut.setRollbackOnly();
			try {
				ut.commit();
				reply("committed");
			} catch (RollbackException ex) {
				reply("rolled back " + ut.getStatus());
			}
		}

		public void TIMEOUT(TPSVCINFO info) throws Exception {
			TransactionManager tm = TuxTransactionManager.getTransactionManager();
			tm.setTransactionTimeout(120);
			String out = "";
			for (int i = 0; i < 2; i++) {
				tm.begin();
				out += ((TuxTransaction) tm.getTransaction()).getTransactionTimeout() + ",";
				tm.commit();
			}
			reply(out);
		}
	}

	@BeforeEach
	void createTable() throws Exception {
		db = dir.resolve("db").toString();
		try (Connection c = DriverManager.getConnection("jdbc:derby:" + db + ";create=true");
			Statement st = c.createStatement()) {
			st.executeUpdate("CREATE TABLE TUX.T (V VARCHAR(10))");
		}
	}

	void bootWithRm() throws Throwable {
		boot(TxServer.class, "rm.datasource=org.apache.derby.jdbc.EmbeddedXADataSource", "rm.url=jdbc:derby:" + db + ":create",
			"rm.openinfo=user=tux;password=tux");
	}

	@Test
	void globalTransactionCommitsTheWorkOfEveryService() throws Throwable {
		bootWithRm();
		assertEquals("0,1,lev1,0,0", text(call("COMMIT", "").getData()));
		assertEquals("ab", text(call("COUNT", "").getData()));
	}

	@Test
	void abortedAndFailedTransactionsLeaveNoRows() throws Throwable {
		bootWithRm();
		assertEquals("aborted", text(call("ABORT", "").getData()));
		assertEquals(TPESVCFAIL + "," + TPEABORT + ",0", text(call("ROLLBACK", "").getData()));
		assertEquals("", text(call("COUNT", "").getData()));
	}

	@Test
	void jtaUserTransactionCommitsAndRollsBackOnlyMarkedOnes() throws Throwable {
		bootWithRm();
		assertEquals("rolled back " + javax.transaction.Status.STATUS_NO_TRANSACTION, text(call("JTA", "").getData()));
		assertEquals("g", text(call("COUNT", "").getData()));
	}

	@Test
	void transactionTimeoutHoldsForEachLaterTransactionOfTheThread() throws Throwable {
		bootWithRm();
		assertEquals("120,120,", text(call("TIMEOUT", "").getData()));
	}
}
