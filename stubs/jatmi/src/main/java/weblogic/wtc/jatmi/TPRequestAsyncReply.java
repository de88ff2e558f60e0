/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: how a service called from a remote domain hands back
 * its reply (the service information it was given carries the reply buffer, so it is a Reply).
 */
package weblogic.wtc.jatmi;

public interface TPRequestAsyncReply
{
	void success(Reply reply);

	/** Fails the request with tperrno; with TPESVCFAIL the reply's buffer and urcode go back. */
	void failure(int tperrno, Reply reply);
}
