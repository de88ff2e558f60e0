/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: one conversation opened by tpconnect (gwt.TuxedoConversation
 * and the session's own conversations implement it).
 */
package weblogic.wtc.jatmi;

public interface Conversation
{
}
