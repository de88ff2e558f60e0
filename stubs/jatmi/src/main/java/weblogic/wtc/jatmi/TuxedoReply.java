/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: the reply of a call: buffer (null when the reply has none),
 * application return code and the descriptor of the call.
 */
package weblogic.wtc.jatmi;

public class TuxedoReply implements Reply
{
	private final TypedBuffer buffer;
	private final int tpurcode;
	private final CallDescriptor cd;

	public TuxedoReply(TypedBuffer buffer, int tpurcode, CallDescriptor cd)
	{
		this.buffer = buffer;
		this.tpurcode = tpurcode;
		this.cd = cd;
	}

	public TypedBuffer getReplyBuffer()
	{
		return buffer;
	}

	public int gettpurcode()
	{
		return tpurcode;
	}

	public String toString()
	{
		return "TuxedoReply(" + (buffer == null ? "no buffer" : buffer.getType()) + ", tpurcode "
			+ tpurcode + ", " + cd + ")";
	}
}
