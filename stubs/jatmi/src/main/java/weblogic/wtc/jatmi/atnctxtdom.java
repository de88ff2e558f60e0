/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: the state of one exchange of the domain mechanisms.
 * context_state starts at -1; the mechanism moves it (0, 2, 4 on the initiating side, 1, 3 on the
 * accepting side, 5 when established).
 */
package weblogic.wtc.jatmi;

public class atnctxtdom implements atncontext
{
	public int context_state = -1;

	public atnctxtdom(atncred cred)
	{
	}
}
