/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: the key of an ordinary call's reply: the session's descriptor of
 * the call and the session (gwatmi) it went on. Equal when both are; a ReqOid is itself a
 * CallDescriptor.
 */
package weblogic.wtc.jatmi;

public final class ReqOid implements CallDescriptor
{
	private final CallDescriptor cd;
	private final gwatmi atmi;

	public ReqOid(CallDescriptor cd, gwatmi atmi)
	{
		this.cd = cd;
		this.atmi = atmi;
	}

	public gwatmi getAtmiObject()
	{
		return atmi;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof ReqOid))
			return false;
		ReqOid r = (ReqOid) o;
		return atmi == r.atmi && (cd == null ? r.cd == null : cd.equals(r.cd));
	}

	public int hashCode()
	{
		return (cd == null ? 0 : cd.hashCode()) * 31 + System.identityHashCode(atmi);
	}

	public String toString()
	{
		return "ReqOid(" + cd + ", " + atmi + ")";
	}
}
