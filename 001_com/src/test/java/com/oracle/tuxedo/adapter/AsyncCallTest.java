package com.oracle.tuxedo.adapter;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.tuxedo.adapter.cci.TuxedoInteraction;
import com.oracle.tuxedo.adapter.cci.TuxedoInteractionSpec;
import com.oracle.tuxedo.adapter.cci.TuxedoStringRecord;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.InteractionSpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import weblogic.wtc.jatmi.CallDescriptor;
import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPReplyException;
import weblogic.wtc.jatmi.TpacallAsyncReply;
import weblogic.wtc.jatmi.TypedString;

/** The CCI and ATMI-style asynchronous calls: this host calls the services of the peer host (CallTestSupport). */
@Timeout(30)
class AsyncCallTest
{
	private static CallTestSupport hosts;
	private Connection c;
	private TuxedoInteraction i;

	@BeforeAll
	static void start() throws Exception
	{
		hosts = CallTestSupport.start();
	}

	@AfterAll
	static void stop()
	{
		if (hosts != null)
			hosts.close();
	}

	@BeforeEach
	void connect() throws Exception
	{
		c = hosts.host.connectionFactory().getConnection();
		i = (TuxedoInteraction) c.createInteraction();
	}

	@AfterEach
	void disconnect() throws Exception
	{
		c.close();
	}

	/** SYNC_SEND then SYNC_RECEIVE on the same spec; a receive with nothing outstanding is refused. */
	@Test
	void sendThenReceive() throws Exception
	{
		TuxedoInteractionSpec spec = CallTestSupport.spec("TOLOWER", InteractionSpec.SYNC_SEND);
		assertTrue(i.execute(spec, new TuxedoStringRecord("SENT"), null));
		spec.setInteractionVerb(InteractionSpec.SYNC_RECEIVE);
		TuxedoStringRecord out = new TuxedoStringRecord();
		assertTrue(i.execute(spec, null, out));
		assertEquals("sent", out.getString());
		assertThrows(ResourceException.class, () -> i.execute(spec, null, new TuxedoStringRecord()));
	}

	/** A call with a callback: its reply, or its failure, goes to the callback. */
	@Test
	void callbackGetsReplyOrFailure() throws Exception
	{
		Callback ok = new Callback(), failed = new Callback();
		TuxedoInteractionSpec spec = CallTestSupport.spec("TOLOWER", InteractionSpec.SYNC_SEND);
		spec.setCallback(ok);
		i.execute(spec, new TuxedoStringRecord("BACK"));
		assertEquals("back", ((Reply) ok.get()).getReplyBuffer().toString());

		spec = CallTestSupport.spec("FAIL", InteractionSpec.SYNC_SEND);
		spec.setCallback(failed);
		i.execute(spec, new TuxedoStringRecord("x"));
		TPReplyException e = (TPReplyException) failed.get();
		assertEquals(TPException.TPESVCFAIL, e.gettperrno());
		assertEquals("failed", e.getExceptionReply().getReplyBuffer().toString());
	}

	/** tpacall and tpgetrply: each descriptor gets its own reply, in any order. */
	@Test
	void atmiTpacallTpgetrply() throws Exception
	{
		CallDescriptor a = i.tpacall("TOLOWER", new TypedString("A"), 0);
		CallDescriptor b = i.tpacall("ECHO", new TypedString("B"), 0);
		assertEquals("B", i.tpgetrply(b, 0).getReplyBuffer().toString());
		assertEquals("a", i.tpgetrply(a, 0).getReplyBuffer().toString());
	}

	/**
	 * tpcancel drops an outstanding call: tpgetrply and a second cancel of it fail with TPEBADDESC;
	 * the connection goes on.
	 */
	@Test
	void atmiTpcancel() throws Exception
	{
		CallDescriptor cd = i.tpacall("SLOW", new TypedString("x"), 0);
		i.tpcancel(cd, 0);
		assertEquals(TPException.TPEBADDESC, assertThrows(TPException.class, () -> i.tpcancel(cd, 0)).gettperrno());
		assertEquals(TPException.TPEBADDESC, assertThrows(TPException.class, () -> i.tpgetrply(cd, 0)).gettperrno());
		assertEquals("after", i.tpcall("TOLOWER", new TypedString("AFTER"), 0).getReplyBuffer().toString());
	}

	/** After tpterm the interaction's calls are refused. */
	@Test
	void atmiTpterm() throws Exception
	{
		i.tpterm();
		assertEquals(TPException.TPEPROTO, assertThrows(TPException.class,
			() -> i.tpcall("TOLOWER", new TypedString("X"), 0)).gettperrno());
	}

	/** Receives the outcome of one call: a Reply or a TPException. */
	private static final class Callback implements TpacallAsyncReply
	{
		private final CompletableFuture<Object> outcome = new CompletableFuture<Object>();

		public void success(Reply reply)
		{
			outcome.complete(reply);
		}

		public void failure(TPException e)
		{
			outcome.complete(e);
		}

		Object get() throws Exception
		{
			return outcome.get(10, TimeUnit.SECONDS);
		}
	}
}
