/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: one conversation opened by tpconnect (gwt.TuxedoConversation
 * and the session's own conversations implement it). The side that has control sends, the other
 * receives; an event (the other side passed control, ended or disconnected) comes as a
 * TPReplyException TPEEVENT with its revent.
 */
package weblogic.wtc.jatmi;

public interface Conversation
{
	/** Sends data; with TPRECVONLY (0x1000) control passes to the other side. */
	void tpsend(TypedBuffer data, int flags) throws TPException, TPReplyException;

	/** Receives the next message of the other side. */
	Reply tprecv(int flags) throws TPException, TPReplyException;

	/** Ends the conversation at once. */
	void tpdiscon() throws TPException;
}
