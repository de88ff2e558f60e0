/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: a reply: its typed buffer and the application return code.
 */
package weblogic.wtc.jatmi;

public interface Reply
{
	TypedBuffer getReplyBuffer();

	int gettpurcode();
}
