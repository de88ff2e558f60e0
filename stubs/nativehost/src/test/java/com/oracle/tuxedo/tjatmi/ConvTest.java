/*
 * Boots ConvServer with the Fields table and the Order32 view named in the configuration, then
 * sends it the order() buffer or an XML document and checks the conversions by field id. These
 * cover FML32 to VIEW32 and back, the FUPDATE, FJOIN, FOJOIN and FCONCAT merges of a view into an
 * FML32 buffer, and XML to FML32 and back. An unknown XML element gives TPEINVAL and an unknown
 * view gives TPESYSTEM.
 */
package com.oracle.tuxedo.tjatmi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import weblogic.wtc.jatmi.FldTbl;
import weblogic.wtc.jatmi.TypedFML32;
import weblogic.wtc.jatmi.TypedXML;
import weblogic.wtc.jatmi.ViewHelper;

/** Field tables and views loaded by the host, FML/VIEW conversion and XML/FML conversion. */
class ConvTest extends HostTestSupport {

	static final int NAME = (5 << 25) | 101;
	static final int AMOUNT = (1 << 25) | 102;
	static final int PRICE = (4 << 25) | 103;
	static final int TAGS = (5 << 25) | 104;
	static final int NOTE = (5 << 25) | 105;

	/** FML32 field table of the tests. */
	public static class Fields implements FldTbl {
		static final String[] NAMES = { "NAME", "AMOUNT", "PRICE", "TAGS", "NOTE" };
		static final int[] IDS = { NAME, AMOUNT, PRICE, TAGS, NOTE };

		public int Fldid(String name) {
			for (int i = 0; i < NAMES.length; i++) {
				if (NAMES[i].equals(name)) {
					return IDS[i];
				}
			}
			return -1;
		}

		public String Fname(int fldid) {
			for (int i = 0; i < IDS.length; i++) {
				if (IDS[i] == fldid) {
					return NAMES[i];
				}
			}
			return null;
		}
	}

	public static class ConvServer extends TuxedoJavaServer {
		public int tpsvrinit() throws TuxException {
			return 0;
		}

		public void tpsvrdone() {
		}

		/** Reads the request's fields by name and answers with a view. */
		public void LOOKUP(TPSVCINFO info) throws Exception {
			TypedFML32 f = (TypedFML32) info.getServiceData();
			Order32 v = (Order32) new ViewHelper().newViewInstance("Order32");
			v.NAME = (String) f.Fget(f.Fldid("NAME"), 0);
			v.AMOUNT = 2 * (Integer) f.Fget(f.Fldid("AMOUNT"), 0);
			ctx().tpreturn(TPSUCCESS, 0, v, 0);
		}

		public void VIEWS(TPSVCINFO info) throws Exception {
			TypedFML32 f = (TypedFML32) info.getServiceData();
			Order32 v = (Order32) TuxATMIBufCnv.Fvftos32(f, "Order32", 0);
			String out = v.NAME + "," + v.AMOUNT + "," + String.join("", v.TAGS) + ";";
			v.NAME = "gadget";
			v.PRICE = 2.5;
			v.TAGS = new String[] { "z" };
			TypedFML32 g = TuxATMIBufCnv.Fvstof32(v, "Order32", 0);
			out += g.Fget(NAME, 0) + "," + g.Fget(AMOUNT, 0) + "," + g.Fget(PRICE, 0) + "," + g.Foccur(TAGS) + "," + g.Foccur(NOTE) + ";";
			g = TuxATMIBufCnv.Fvstof32(f, v, FUPDATE, "Order32", 0);
			out += g.Fget(NAME, 0) + "," + g.Foccur(TAGS) + "," + g.Fget(TAGS, 1) + "," + g.Foccur(PRICE) + "," + g.Foccur(NOTE) + ";";
			g = TuxATMIBufCnv.Fvstof32(f, v, FJOIN, "Order32", 0);
			out += g.Fget(NAME, 0) + "," + g.Foccur(TAGS) + "," + g.Foccur(PRICE) + "," + g.Foccur(NOTE) + ";";
			g = TuxATMIBufCnv.Fvstof32(f, v, FOJOIN, "Order32", 0);
			out += g.Foccur(TAGS) + "," + g.Foccur(PRICE) + "," + g.Foccur(NOTE) + ";";
			g = TuxATMIBufCnv.Fvstof32(f, v, FCONCAT, "Order32", 0);
			out += g.Foccur(NAME) + "," + g.Fget(TAGS, 2) + ";";
			try {
				TuxATMIBufCnv.Fvftos32(f, "NoView", 0);
			} catch (TuxATMITPException ex) {
				out += ex.getTperrno();
			}
			reply(out);
		}

		public void XML(TPSVCINFO info) throws Exception {
			byte[] doc = in(info).getBytes(StandardCharsets.UTF_8);
			TypedXML x = new TypedXML(doc.length);
			System.arraycopy(doc, 0, x.xmlarray, 0, doc.length);
			try {
				TypedFML32 f = ctx().tpxmltofml32(x, null, "ORDER", 0);
				String out = f.Fget(NAME, 0) + "," + f.Fget(AMOUNT, 0) + "," + f.Foccur(TAGS) + ";";
				TypedXML back = ctx().tpfml32toxml(f, null, "ORDER", 0);
				reply(out + new String(back.xmlarray, 0, back.getSendSize(), StandardCharsets.UTF_8).trim());
			} catch (TuxATMITPException ex) {
				reply("error " + ex.getTperrno());
			}
		}
	}

	static TypedFML32 order() throws Exception {
		TypedFML32 f = new TypedFML32(new Fields());
		f.Fchg(NAME, 0, "widget");
		f.Fchg(AMOUNT, 0, 3);
		f.Fchg(TAGS, 0, "x");
		f.Fchg(TAGS, 1, "y");
		f.Fchg(NOTE, 0, "keep");
		return f;
	}

	void bootConv() throws Throwable {
		boot(ConvServer.class, "module.fml32=" + Fields.class.getName(), "module.view32=" + Order32.class.getName());
	}

	@Test
	void fieldTablesAndViewsNamedInTheConfigurationAreLoaded() throws Throwable {
		bootConv();
		NativeHost.Reply r = host.call("LOOKUP", order(), 0, null);
		assertEquals(0, r.getTperrno());
		Order32 v = (Order32) r.getData();
		assertEquals("widget", v.NAME);
		assertEquals(6, v.AMOUNT);
	}

	@Test
	void fmlAndViewConvertByFieldNames() throws Throwable {
		bootConv();
		assertEquals("widget,3,xy;" + "gadget,3,2.5,1,0;" + "gadget,2,y,1,1;" + "gadget,1,0,0;" + "2,0,1;" + "2,z;" + TPESYSTEM,
			text(host.call("VIEWS", order(), 0, null).getData()));
	}

	@Test
	void xmlAndFmlConvertByFieldNames() throws Throwable {
		bootConv();
		String doc = "<DOC><ORDER><NAME>widget</NAME><AMOUNT>3</AMOUNT><TAGS>x</TAGS><TAGS>y</TAGS></ORDER></DOC>";
		assertEquals("widget,3,2;<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<ORDER><AMOUNT>3</AMOUNT><NAME>widget</NAME><TAGS>x</TAGS><TAGS>y</TAGS></ORDER>", text(call("XML", doc).getData()));
		assertEquals("error " + TPEINVAL, text(call("XML", "<ORDER><WHAT>1</WHAT></ORDER>").getData()));
	}
}
