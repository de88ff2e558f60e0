/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: what a dequeue from a queue space gives back: the message,
 * its message id and its correlation id.
 */
package weblogic.wtc.jatmi;

public class DequeueReply
{
	private final TypedBuffer data;
	private final byte[] msgid;
	private final byte[] corrid;

	public DequeueReply(TypedBuffer data, byte[] msgid, byte[] corrid)
	{
		this.data = data;
		this.msgid = msgid;
		this.corrid = corrid;
	}

	public TypedBuffer getReplyBuffer()
	{
		return data;
	}

	public byte[] getMsgid()
	{
		return msgid;
	}

	public byte[] getCorrid()
	{
		return corrid;
	}
}
