/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: the login record handed to a session's tpinit.
 */
package weblogic.wtc.jatmi;

public class TPINIT
{
	/** The user (for a domain session, the local access point id). */
	public String usrname;

	public TPINIT()
	{
	}
}
