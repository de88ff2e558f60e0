/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: the credential of the domain mechanisms: the name it is
 * for.
 */
package weblogic.wtc.jatmi;

public class atncredtdom implements atncred
{
	private final String desiredName;
	private final String name;

	public atncredtdom(String desiredName, String name, byte[] proof)
	{
		this.desiredName = desiredName;
		this.name = name;
	}

	public String getDesiredName()
	{
		return desiredName;
	}

	public String toString()
	{
		return "atncredtdom(" + desiredName + ", " + name + ")";
	}
}
