/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: the control record of an enqueue to a queue space: the
 * correlation id the message is stored with (a later dequeue may ask for it; null for none).
 */
package weblogic.wtc.jatmi;

public class EnqueueRequest
{
	private byte[] corrid;

	public EnqueueRequest(byte[] corrid)
	{
		this.corrid = corrid;
	}

	public byte[] getCorrid()
	{
		return corrid;
	}
}
