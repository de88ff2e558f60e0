/*
 * Calls the peer's services through this host, over CCI interactions and the interaction's tpcall,
 * using the two hosts CallTestSupport starts once for the class. Each test gets a connection from
 * this host's factory, makes interactions on it and closes it in a finally. As the asserts show,
 * TOLOWER lowercases, ECHO returns its input with user code 7, FAIL fails with user code 3 and the
 * reply "failed", and SLOW runs past the block time. NOSUCH fails with TPENOENT at call time,
 * while UNKNOWN fails with TPENOENT as soon as its spec is built. spec builds SYNC_SEND_RECEIVE
 * specs for all of them.
 */
package com.oracle.tuxedo.adapter;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.tuxedo.adapter.cci.*;
import com.oracle.tuxedo.adapter.svc.*;

import java.nio.charset.StandardCharsets;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.InteractionSpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPReplyException;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedCArray;
import weblogic.wtc.jatmi.TypedString;
import weblogic.wtc.jatmi.TypedXML;
import weblogic.wtc.jatmi.TypedXOctet;

/** The CCI calls and the ATMI-style tpcall: this host calls the services of the peer host (CallTestSupport). */
class OutboundCallTest
{
	/**
	 * Shared by every test; it stays null if start fails, which is why stop checks it.
	 */
	private static CallTestSupport hosts;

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

	/** SYNC_SEND_RECEIVE with each record type: the peer's answer comes back in the output record. */
	@Test
	void callsWithEachRecordType() throws Exception
	{
		Connection c = hosts.host.connectionFactory().getConnection();
		try
		{
			TuxedoInteraction i = (TuxedoInteraction) c.createInteraction();
			TuxedoStringRecord lower = new TuxedoStringRecord();
			// The three-argument execute fills the given output record and returns true on
			// success.
			assertTrue(i.execute(spec("TOLOWER"), new TuxedoStringRecord("HeLLo World"), lower));
			assertEquals("hello world", lower.getString());

			CallFields fields = new CallFields();
			TuxedoFML32Record fml32 = new TuxedoFML32Record(fields);
			// Fldid resolves each name through the CallFields table; COUNT is set at occurrence 1
			// only, and the ECHO call after the loop reads that occurrence back as 32.
			fml32.getFML32().Fchg(fml32.getFML32().Fldid("NAME"), 0, "fml32");
			fml32.getFML32().Fchg(fml32.getFML32().Fldid("COUNT"), 1, 32);
			TuxedoFMLRecord fml = new TuxedoFMLRecord(fields);
			fml.getFML().Fchg(fml.getFML().Fldid("NAME16"), 0, "fml16");
			TuxedoCArrayRecord carray = new TuxedoCArrayRecord();
			carray.setTypedCArray(new TypedCArray(0));
			// The carray record gets an empty TypedCArray before its bytes; (byte) 255 puts a byte
			// with the high bit set into the round trip.
			carray.setByteArray(new byte[] { 0, 1, 2, (byte) 255 });
			TypedXML xml = new TypedXML(7);
			System.arraycopy("<a>x</a>".getBytes(StandardCharsets.UTF_8), 0, xml.xmlarray, 0, 7);
			TypedXOctet octet = new TypedXOctet(3);
			// The last of the three bytes is set to 9, so the echoed octet has content besides
			// zeros.
			octet.carray[2] = 9;
			TuxedoViewRecord view = new TuxedoViewRecord("CallView");
			((CallView) view.getView()).name = "view";
			TuxedoView32Record view32 = new TuxedoView32Record("CallView32");
			((CallView32) view32.getView32()).count = 32;
			TuxedoXCommonRecord xcommon = new TuxedoXCommonRecord("CallXCommon");
			((CallXCommon) xcommon.getTypedBuffer()).name = "xcommon";
			TuxedoXCTypeRecord xctype = new TuxedoXCTypeRecord("CallXCType");
			((CallXCType) xctype.getTypedBuffer()).count = 5;

			// All eleven record types go through ECHO; the two-argument execute returns a new
			// output record.
			TuxedoRecord[] records = { new TuxedoStringRecord("text"), carray, fml, fml32, view, view32,
				new TuxedoXMLRecord(xml), new TuxedoMBStringRecord("mb \u00e9t\u00e9"), new TuxedoXOctetRecord(octet),
				xcommon, xctype };
			for (TuxedoRecord in : records)
			{
				TuxedoRecord out = (TuxedoRecord) i.execute(spec("ECHO"), in);
				TypedBuffer sent = in.getTypedBuffer(), got = out.getTypedBuffer();
				// The reply must come back as the same record class, in a different buffer object
				// with equal content, and with ECHO's user code 7; each message names the buffer
				// type that failed.
				assertEquals(in.getClass(), out.getClass(), sent.getType());
				assertNotSame(sent, got);
				assertEquals(sent, got, sent.getType());
				assertEquals(7, out.getTpurcode(), sent.getType());
			}
			TuxedoFML32Record back = (TuxedoFML32Record) i.execute(spec("ECHO"), fml32);
			assertEquals(32, back.getFML32().Fget(fields.Fldid("COUNT"), 1));
		}
		finally
		{
			c.close();
		}
	}

	/**
	 * Closing an interaction leaves its connection usable, and an XML record filled by
	 * setByteArray sends those bytes.
	 */
	@Test
	void secondInteractionSendsXmlBytes() throws Exception
	{
		Connection c = hosts.host.connectionFactory().getConnection();
		try
		{
			// Closing this first interaction must leave the connection able to create the next
			// one.
			c.createInteraction().close();
			byte[] doc = "<a>xy</a>".getBytes(StandardCharsets.UTF_8);
			TuxedoXMLRecord xml = new TuxedoXMLRecord();
			xml.setByteArray(doc);
			assertArrayEquals(doc, ((TuxedoXMLRecord) c.createInteraction().execute(spec("ECHO"), xml)).getByteArray());
		}
		finally
		{
			c.close();
		}
	}

	/** A failed service: a failure record, or TuxedoReplyException with the reply when the spec says so. */
	@Test
	void failedServiceGivesFailureRecordOrException() throws Exception
	{
		Connection c = hosts.host.connectionFactory().getConnection();
		try
		{
			TuxedoInteraction i = (TuxedoInteraction) c.createInteraction();
			TuxedoInteractionSpec spec = spec("FAIL");
			// With false, the failure is reported in the output record: tperrno TPESVCFAIL, user
			// code 3 and the reply text "failed".
			spec.setThrowFailureReplyException(false);
			TuxedoStringRecord out = new TuxedoStringRecord();
			assertTrue(i.execute(spec, new TuxedoStringRecord("x"), out));
			assertEquals(TPException.TPESVCFAIL, out.getTperrno());
			assertEquals(3, out.getTpurcode());
			assertEquals("failed", out.getString());

			// With true, the same failure is thrown as TuxedoReplyException, which carries the
			// reply buffer.
			spec.setThrowFailureReplyException(true);
			TuxedoReplyException e = assertThrows(TuxedoReplyException.class,
				() -> i.execute(spec, new TuxedoStringRecord("x")));
			assertEquals(TPException.TPESVCFAIL, e.gettperrno());
			assertEquals("failed", e.getExceptionReply().getReplyBuffer().toString());
		}
		finally
		{
			c.close();
		}
	}

	/**
	 * A service not imported, or imported but not exported by the peer, gives TPENOENT; one slower
	 * than the block time TPETIME.
	 */
	@Test
	void unknownAndSlowServicesFail() throws Exception
	{
		Connection c = hosts.host.connectionFactory().getConnection();
		try
		{
			TuxedoInteraction i = (TuxedoInteraction) c.createInteraction();
			TuxedoStringRecord out = new TuxedoStringRecord();
			// The ResourceException still leaves TPENOENT in the output record.
			assertThrows(ResourceException.class, () -> i.execute(spec("NOSUCH"), new TuxedoStringRecord("x"), out));
			assertEquals(TPException.TPENOENT, out.getTperrno());
			// For UNKNOWN the error comes from building the spec, before any call is made.
			assertEquals(TPException.TPENOENT, assertThrows(TPException.class, () -> spec("UNKNOWN")).gettperrno());

			TuxedoStringRecord slow = new TuxedoStringRecord();
			// Exceeding the block time also throws ResourceException, with TPETIME left in the
			// output record.
			assertThrows(ResourceException.class, () -> i.execute(spec("SLOW"), new TuxedoStringRecord("x"), slow));
			assertEquals(TPException.TPETIME, slow.getTperrno());
		}
		finally
		{
			c.close();
		}
	}

	/** The tpcall of the interaction; a failed service throws TPReplyException with its reply. */
	@Test
	void atmiTpcall() throws Exception
	{
		Connection c = hosts.host.connectionFactory().getConnection();
		try
		{
			TuxedoInteraction i = (TuxedoInteraction) c.createInteraction();
			// Flags 0; on success tpcall returns a Reply whose buffer holds the peer's answer.
			Reply r = i.tpcall("TOLOWER", new TypedString("ABC"), 0);
			assertEquals("abc", r.getReplyBuffer().toString());
			// tpcall throws TPReplyException for a failed service, keeping tperrno and user code
			// 3, and a plain TPException for TPENOENT.
			TPReplyException e = assertThrows(TPReplyException.class,
				() -> i.tpcall("FAIL", new TypedString("x"), 0));
			assertEquals(TPException.TPESVCFAIL, e.gettperrno());
			assertEquals(3, e.gettpurcode());
			assertEquals(TPException.TPENOENT, assertThrows(TPException.class,
				() -> i.tpcall("NOSUCH", new TypedString("x"), 0)).gettperrno());
		}
		finally
		{
			c.close();
		}
	}

	/**
	 * Declares TPException because building the spec can already fail, as it does for UNKNOWN.
	 */
	private static TuxedoInteractionSpec spec(String svc) throws TPException
	{
		return CallTestSupport.spec(svc, InteractionSpec.SYNC_SEND_RECEIVE);
	}
}
