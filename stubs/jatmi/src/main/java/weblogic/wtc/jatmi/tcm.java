/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: one component of a domain message (tfmh): its type and body.
 * Type 7 holds the domain control block (a TdomTcb), type 0 the user data (a UserTcb).
 */
package weblogic.wtc.jatmi;

public class tcm
{
	public static final short TDOM = 7;
	public static final short USER = 0;

	public short type;
	public Object body;

	public tcm(short type, Object body)
	{
		this.type = type;
		this.body = body;
	}
}
