/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.gwt), which no registry serves.
 * Written from this project's callers: the conversation an application gets from
 * tpconnect: the session's conversation, the connection that opened it and whether it is outside
 * the transaction (TPNOTRAN). Sending, receiving and disconnecting go to the session's conversation.
 */
package weblogic.wtc.gwt;

import weblogic.wtc.jatmi.Conversation;
import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPReplyException;
import weblogic.wtc.jatmi.TypedBuffer;

public class TuxedoConversation implements Conversation
{
	private final TuxedoConnection connection;
	private final Conversation conversation;
	private final int notran;

	public TuxedoConversation(TuxedoConnection connection, Conversation conversation, Object owner,
		int notran)
	{
		this.connection = connection;
		this.conversation = conversation;
		this.notran = notran;
	}

	public void tpsend(TypedBuffer data, int flags) throws TPException, TPReplyException
	{
		conversation.tpsend(data, flags);
	}

	public Reply tprecv(int flags) throws TPException, TPReplyException
	{
		return conversation.tprecv(flags);
	}

	public void tpdiscon() throws TPException
	{
		conversation.tpdiscon();
	}

	public String toString()
	{
		return "TuxedoConversation(" + conversation + ", " + connection
			+ (notran != 0 ? ", TPNOTRAN" : "") + ")";
	}
}
