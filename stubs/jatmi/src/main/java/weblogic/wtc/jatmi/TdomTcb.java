/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: the domain control block of a domain message (the body of
 * its type-7 component): opcode, request id, reply status (diagnostic, tpurcode, errdetail, info),
 * the handshake fields (protocol, features, sending domain, security type, link-level encryption
 * flags and length), a security token, the global id of the transaction a message belongs to,
 * the queue fields of queue messages (queue name, message id, correlation id) and the name of the
 * user a request is made for. tfmh encodes it as described there.
 */
package weblogic.wtc.jatmi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TdomTcb
{
	private int opcode;
	private int reqid;
	private int flags;
	private String service;
	private int diagnostic;
	private int tpurcode;
	private int errdetail;
	private int info;
	private int dom_protocol;
	private int features;
	private String sending_domain;
	private int security_type;
	private int lle_flags;
	private int lle_length;
	private byte[] sendSecPDU;
	private int sendSecLen;
	private byte[] recvSecPDU;
	private int recvSecLen;
	private byte[] tranid;
	private String qname;
	private byte[] msgid;
	private byte[] corrid;
	private String username;

	/** A block with this opcode, request id, flags and (for a request) service name. */
	public TdomTcb(int opcode, int reqid, int flags, String service)
	{
		this.opcode = opcode;
		this.reqid = reqid;
		this.flags = flags;
		this.service = service;
	}

	public int get_opcode()
	{
		return opcode;
	}

	public void set_opcode(int opcode)
	{
		this.opcode = opcode;
	}

	public int get_reqid()
	{
		return reqid;
	}

	public void set_reqid(int reqid)
	{
		this.reqid = reqid;
	}

	public int get_flags()
	{
		return flags;
	}

	public String get_service()
	{
		return service;
	}

	/** The tperrno of a reply (0 for success). */
	public int get_diagnostic()
	{
		return diagnostic;
	}

	public void set_diagnostic(int diagnostic)
	{
		this.diagnostic = diagnostic;
	}

	public int getTpurcode()
	{
		return tpurcode;
	}

	public void setTpurcode(int tpurcode)
	{
		this.tpurcode = tpurcode;
	}

	public int get_errdetail()
	{
		return errdetail;
	}

	public void set_errdetail(int errdetail)
	{
		this.errdetail = errdetail;
	}

	/** Status bits of a transaction reply (8 heuristic mix, 0x10 heuristic hazard). */
	public int get_info()
	{
		return info;
	}

	public void set_info(int info)
	{
		this.info = info;
	}

	/** The sender's protocol word; its low five bits are the release. */
	public int get_dom_protocol()
	{
		return dom_protocol;
	}

	public void set_dom_protocol(int protocol)
	{
		dom_protocol = protocol;
	}

	public int getFeaturesSupported()
	{
		return features;
	}

	public void setFeaturesSupported(int features)
	{
		this.features = features;
	}

	/** The sending domain's id, stamped by tfmh.write_dom_65_tfmh. */
	public String get_sending_domain()
	{
		return sending_domain;
	}

	void set_sending_domain(String name)
	{
		sending_domain = name;
	}

	public int get_security_type()
	{
		return security_type;
	}

	public void set_security_type(int type)
	{
		security_type = type;
	}

	public int get_lle_flags()
	{
		return lle_flags;
	}

	public void set_lle_flags(int flags)
	{
		lle_flags = flags;
	}

	public void setLLELength(int length)
	{
		lle_length = length;
	}

	/** The security token to send: the first len bytes of buf (none when len is 0). */
	public void setSendSecPDU(byte[] buf, int len)
	{
		sendSecPDU = buf;
		sendSecLen = buf == null ? 0 : Math.max(0, Math.min(len, buf.length));
	}

	/**
	 * Where a received security token goes: reading a message copies its token into buf when it
	 * fits in len bytes; a larger one gets a new array (see getRecvSecPDU).
	 */
	public void setRecvSecPDU(byte[] buf, int len)
	{
		recvSecPDU = buf;
		recvSecLen = buf == null ? 0 : Math.min(len, buf.length);
	}

	/** The array holding the last security token received. */
	public byte[] getRecvSecPDU()
	{
		return recvSecPDU;
	}

	/** The global transaction id of the transaction the message belongs to; null when none. */
	public byte[] get_tranid()
	{
		return tranid;
	}

	public void set_tranid(byte[] tranid)
	{
		this.tranid = tranid;
	}

	/** The queue name of a queue message (its queue space is the service). */
	public String get_qname()
	{
		return qname;
	}

	public void set_qname(String qname)
	{
		this.qname = qname;
	}

	public byte[] get_msgid()
	{
		return msgid;
	}

	public void set_msgid(byte[] msgid)
	{
		this.msgid = msgid;
	}

	public byte[] get_corrid()
	{
		return corrid;
	}

	public void set_corrid(byte[] corrid)
	{
		this.corrid = corrid;
	}

	/** The name of the user a request is made for; null when none. */
	public String get_username()
	{
		return username;
	}

	public void set_username(String username)
	{
		this.username = username;
	}

	/** Writes the block: its ints, the sending domain and service, the security token. */
	void write(DataOutputStream out) throws IOException
	{
		out.writeInt(opcode);
		out.writeInt(reqid);
		out.writeInt(flags);
		out.writeInt(diagnostic);
		out.writeInt(tpurcode);
		out.writeInt(errdetail);
		out.writeInt(info);
		out.writeInt(dom_protocol);
		out.writeInt(features);
		out.writeInt(security_type);
		out.writeInt(lle_flags);
		out.writeInt(lle_length);
		tfmh.writeString(out, sending_domain);
		tfmh.writeString(out, service);
		out.writeInt(sendSecLen);
		if (sendSecLen > 0)
			out.write(sendSecPDU, 0, sendSecLen);
		writeBytes(out, tranid);
		tfmh.writeString(out, qname);
		writeBytes(out, msgid);
		writeBytes(out, corrid);
		tfmh.writeString(out, username);
	}

	private static void writeBytes(DataOutputStream out, byte[] b) throws IOException
	{
		out.writeInt(b == null ? -1 : b.length);
		if (b != null)
			out.write(b);
	}

	private static byte[] readBytes(DataInputStream in) throws IOException
	{
		int n = in.readInt();
		if (n < 0)
			return null;
		if (n > in.available())
			throw new IOException("bad field length " + n);
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	/** Reads what write wrote into this block; the token to send is left as it was. */
	void read(DataInputStream in) throws IOException
	{
		opcode = in.readInt();
		reqid = in.readInt();
		flags = in.readInt();
		diagnostic = in.readInt();
		tpurcode = in.readInt();
		errdetail = in.readInt();
		info = in.readInt();
		dom_protocol = in.readInt();
		features = in.readInt();
		security_type = in.readInt();
		lle_flags = in.readInt();
		lle_length = in.readInt();
		sending_domain = tfmh.readString(in);
		service = tfmh.readString(in);
		int n = in.readInt();
		if (n < 0)
			throw new IOException("bad security token length " + n);
		if (n > 0) {
			if (recvSecPDU == null || n > recvSecLen) {
				recvSecPDU = new byte[n];
				recvSecLen = n;
			}
			in.readFully(recvSecPDU, 0, n);
		}
		tranid = readBytes(in);
		qname = tfmh.readString(in);
		msgid = readBytes(in);
		corrid = readBytes(in);
		username = tfmh.readString(in);
	}

	public String toString()
	{
		return "TdomTcb(opcode " + opcode + ", reqid " + reqid + ", flags " + flags + ", service "
			+ service + ", diagnostic " + diagnostic + ", tpurcode " + tpurcode + ", protocol "
			+ dom_protocol + ", from " + sending_domain + ")";
	}
}
