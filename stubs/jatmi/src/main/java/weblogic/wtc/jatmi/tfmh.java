/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: one domain message and its codec. The encoding is this
 * stand-in's own (both ends of every exchange are this project and this stand-in); all numbers are
 * big-endian.
 *
 * A message is a 32-byte header and its components.
 *   Header of the "65" framing (peers of protocol 13 and below, and the start of every handshake):
 *     0 magic 0x73903842, 4 the framing level the writer was given (10 or 13), 8 number of
 *     components, 28 total length of the message (header included); the rest is 0.
 *   Header of the "80" framing (protocol 15 and up): 0 magic, 4 the value 80, 8 number of
 *     components, 16 total length; the rest is 0.
 *   A component is int type (7 the control block, 0 the user data), int flags, int length and that
 *     many bytes.
 *   The control block (TdomTcb) is the ints opcode, reqid, flags, diagnostic, tpurcode, errdetail,
 *     info, protocol, features, security type, LLE flags, LLE length; the strings sending domain and
 *     service; int n and n bytes of security token; the bytes transaction id, the string queue name,
 *     the bytes message id and correlation id, the string user name. A string is int n (-1 for
 *     null) and n bytes of UTF-8; bytes are int n (-1 for null) and n bytes.
 *   The user data is the strings buffer type and subtype, int n (the length of the buffer's byte
 *     form, TypedBuffer._tmpresend) and the byte form: plain, or deflated when the flags of the
 *     component have bit 1 set (done when n is above the threshold the writer is given and
 *     deflating makes it shorter).
 *
 * The read methods return 0 for a message read, -2 for a message whose user data could not be
 * rebuilt (unknown type or view, bad byte form: the caller answers it as dropped, the control
 * block being read) and -1 for anything else that is not such a message (a message always has a
 * control block); a stream failure is an IOException. Reading into a message whose tdom already
 * holds a TdomTcb fills that block in place (so a receive buffer set with setRecvSecPDU gets the
 * token). The write methods return 0, or -1 when the message cannot be encoded.
 */
package weblogic.wtc.jatmi;

import com.bea.core.jatmi.common.Utilities;
import com.bea.core.jatmi.common.ntrace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class tfmh
{
	static final int MAGIC = 0x73903842;
	static final int HEADER_SIZE = 32;
	private static final int R80_MARK = 80;
	private static final int COMPRESSED = 1;

	public tcm tdom;
	public tcm user;

	private boolean dumpUData;

	/** An empty message (the callers pass 1). */
	public tfmh(int kind)
	{
	}

	/** With true, the user data of each message read or written is dumped into the trace. */
	public void dumpUData(boolean on)
	{
		dumpUData = on;
	}

	/** Reads one whole message in the "80" framing. */
	public int read_tfmh(DataInputStream in) throws IOException
	{
		return read(in, false);
	}

	/** Reads one whole message in the "65" framing. */
	public int read_dom_65_tfmh(DataInputStream in, int level) throws IOException
	{
		return read(in, true);
	}

	/** Writes this message in the "80" framing. */
	public int write_tfmh(DataOutputStream out, int threshold) throws IOException
	{
		return write(out, R80_MARK, threshold);
	}

	/** Writes this message in the "65" framing, with localDomain as the sending domain. */
	public int write_dom_65_tfmh(DataOutputStream out, String localDomain, int level, int threshold)
		throws IOException
	{
		if (tdom != null && tdom.body instanceof TdomTcb && localDomain != null)
			((TdomTcb) tdom.body).set_sending_domain(localDomain);
		return write(out, level, threshold);
	}

	private int read(DataInputStream in, boolean r65) throws IOException
	{
		byte[] hdr = new byte[HEADER_SIZE];
		in.readFully(hdr);
		if (Utilities.baReadInt(hdr, 0) != MAGIC || (Utilities.baReadInt(hdr, 4) == R80_MARK) == r65)
			return trace("bad header", -1);
		int len = Utilities.baReadInt(hdr, r65 ? 28 : 16);
		int count = Utilities.baReadInt(hdr, 8);
		if (len < HEADER_SIZE || count < 0)
			return trace("bad length " + len, -1);
		byte[] body = new byte[len - HEADER_SIZE];
		in.readFully(body);

		DataInputStream b = new DataInputStream(new ByteArrayInputStream(body));
		TdomTcb block = null;
		boolean dropped = false;
		user = null;
		try {
			for (int i = 0; i < count; i++) {
				int type = b.readInt();
				int flags = b.readInt();
				int n = b.readInt();
				if (n < 0 || n > b.available())
					return trace("bad component length " + n, -1);
				byte[] c = new byte[n];
				b.readFully(c);
				if (type == tcm.TDOM) {
					block = (tdom != null && tdom.body instanceof TdomTcb) ? (TdomTcb) tdom.body
						: new TdomTcb(0, 0, 0, null);
					block.read(new DataInputStream(new ByteArrayInputStream(c)));
				} else if (type == tcm.USER) {
					TypedBuffer data = readUser(c, flags);
					if (data == null)
						dropped = true;
					else
						user = new tcm(tcm.USER, new UserTcb(data));
				} else {
					return trace("unknown component " + type, -1);
				}
			}
		} catch (EOFException eof) {
			return trace("short component", -1);
		}
		if (block == null)
			return trace("no control block", -1);
		if (tdom == null || tdom.body != block)
			tdom = new tcm(tcm.TDOM, block);
		if (ntrace.isTraceEnabled(32))
			ntrace.doTrace("/tfmh/read/" + block + (dropped ? " user data dropped" : ""));
		return dropped ? -2 : 0;
	}

	/** The typed buffer of a user-data component; null when it cannot be rebuilt. */
	private TypedBuffer readUser(byte[] c, int flags)
	{
		try {
			DataInputStream d = new DataInputStream(new ByteArrayInputStream(c));
			String type = readString(d);
			String subtype = readString(d);
			int n = d.readInt();
			if (n < 0)
				return null;
			byte[] rest = Arrays.copyOfRange(c, c.length - d.available(), c.length);
			byte[] form;
			if ((flags & COMPRESSED) != 0) {
				Inflater inf = new Inflater();
				inf.setInput(rest);
				form = new byte[n];
				int got = inf.inflate(form);
				boolean done = inf.finished();
				inf.end();
				if (got != n || !done)
					return null;
			} else {
				if (rest.length != n)
					return null;
				form = rest;
			}
			if (dumpUData)
				new TDumpByte().printDump("received user data " + type, form);
			TypedBuffer data = newBuffer(type, subtype);
			if (data == null)
				return null;
			data._tmpostrecv(new DataInputStream(new ByteArrayInputStream(form)), n);
			return data;
		} catch (IOException | TPException | DataFormatException | RuntimeException e) {
			if (ntrace.isTraceEnabled(64))
				ntrace.doTrace("/tfmh/readUser/cannot rebuild user data: " + e);
			return null;
		}
	}

	/** An empty buffer of the type (views from their name); null for an unknown one. */
	private static TypedBuffer newBuffer(String type, String subtype)
	{
		if (type == null)
			return null;
		switch (type) {
		case "STRING": return new TypedString();
		case "CARRAY": return new TypedCArray();
		case "X_OCTET": return new TypedXOctet();
		case "XML": return new TypedXML();
		case "MBSTRING": return new TypedMBString();
		case "FML": return new TypedFML();
		case "FML32": return new TypedFML32();
		case "VIEW":
		case "VIEW32":
		case "X_C_TYPE":
		case "X_COMMON":
			try {
				return ViewHelper.getInstance().newViewInstance(subtype);
			} catch (InstantiationException | IllegalAccessException e) {
				return null;
			}
		default:
			return null;
		}
	}

	private int write(DataOutputStream out, int mark, int threshold) throws IOException
	{
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream b = new DataOutputStream(bo);
		int count = 0;
		if (tdom != null) {
			if (!(tdom.body instanceof TdomTcb))
				return trace("control block missing", -1);
			ByteArrayOutputStream c = new ByteArrayOutputStream();
			((TdomTcb) tdom.body).write(new DataOutputStream(c));
			writeComponent(b, tcm.TDOM, 0, c.toByteArray());
			count++;
		}
		if (user != null) {
			if (!(user.body instanceof UserTcb))
				return trace("user data block missing", -1);
			TypedBuffer data = ((UserTcb) user.body).user_data;
			if (data != null) {
				ByteArrayOutputStream f = new ByteArrayOutputStream();
				try {
					data._tmpresend(new DataOutputStream(f));
				} catch (TPException tpe) {
					return trace("cannot encode " + data.getType() + ": " + tpe.getMessage(), -1);
				}
				byte[] form = f.toByteArray();
				if (dumpUData)
					new TDumpByte().printDump("sent user data " + data.getType(), form);
				byte[] packed = form.length > threshold ? deflate(form) : null;
				ByteArrayOutputStream c = new ByteArrayOutputStream();
				DataOutputStream d = new DataOutputStream(c);
				writeString(d, data.getType());
				writeString(d, data.getSubtype());
				d.writeInt(form.length);
				d.write(packed != null ? packed : form);
				writeComponent(b, tcm.USER, packed != null ? COMPRESSED : 0, c.toByteArray());
				count++;
			}
		}
		byte[] body = bo.toByteArray();
		byte[] msg = new byte[HEADER_SIZE + body.length];
		Utilities.baWriteInt(MAGIC, msg, 0);
		Utilities.baWriteInt(mark, msg, 4);
		Utilities.baWriteInt(count, msg, 8);
		Utilities.baWriteInt(msg.length, msg, mark == R80_MARK ? 16 : 28);
		System.arraycopy(body, 0, msg, HEADER_SIZE, body.length);
		out.write(msg, 0, msg.length);
		out.flush();
		if (ntrace.isTraceEnabled(32))
			ntrace.doTrace("/tfmh/write/" + (tdom == null ? null : tdom.body) + ", " + msg.length
				+ " bytes");
		return 0;
	}

	/** The deflated bytes when shorter than form, else null. */
	private static byte[] deflate(byte[] form)
	{
		Deflater def = new Deflater();
		def.setInput(form);
		def.finish();
		byte[] buf = new byte[form.length];
		int n = def.deflate(buf);
		boolean done = def.finished();
		def.end();
		return done && n < form.length ? Arrays.copyOf(buf, n) : null;
	}

	private static void writeComponent(DataOutputStream b, int type, int flags, byte[] c)
		throws IOException
	{
		b.writeInt(type);
		b.writeInt(flags);
		b.writeInt(c.length);
		b.write(c);
	}

	static void writeString(DataOutputStream out, String s) throws IOException
	{
		if (s == null) {
			out.writeInt(-1);
			return;
		}
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}

	static String readString(DataInputStream in) throws IOException
	{
		int n = in.readInt();
		if (n < 0)
			return null;
		if (n > in.available())
			throw new EOFException("string of " + n + " bytes");
		byte[] b = new byte[n];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	private static int trace(String what, int rc)
	{
		if (ntrace.isTraceEnabled(32))
			ntrace.doTrace("/tfmh/" + what + "/return " + rc);
		return rc;
	}
}
