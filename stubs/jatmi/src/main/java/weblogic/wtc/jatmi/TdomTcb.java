/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: the domain control block of a domain message (the body of
 * its type-7 component): opcode, request id, reply status (diagnostic, tpurcode, errdetail, info),
 * the handshake fields (protocol, features, sending domain, security type, link-level encryption
 * flags and length) and a security token. tfmh encodes it as described there.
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

	public int getLLELength()
	{
		return lle_length;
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
	}

	public String toString()
	{
		return "TdomTcb(opcode " + opcode + ", reqid " + reqid + ", flags " + flags + ", service "
			+ service + ", diagnostic " + diagnostic + ", tpurcode " + tpurcode + ", protocol "
			+ dom_protocol + ", from " + sending_domain + ")";
	}
}
