/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: the user-data component of a domain message: one typed buffer.
 */
package weblogic.wtc.jatmi;

public class UserTcb
{
	public TypedBuffer user_data;

	public UserTcb(TypedBuffer data)
	{
		user_data = data;
	}
}
