/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: the key of a transaction-control reply (prepare, commit,
 * rollback): the transaction's Txid and the session it went on. Equal when both are.
 */
package weblogic.wtc.jatmi;

public final class ReqXidOid
{
	private final Txid txid;
	private final gwatmi atmi;

	public ReqXidOid(Txid txid, gwatmi atmi)
	{
		this.txid = txid;
		this.atmi = atmi;
	}

	public Txid getTxid()
	{
		return txid;
	}

	public gwatmi getAtmiObject()
	{
		return atmi;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof ReqXidOid))
			return false;
		ReqXidOid r = (ReqXidOid) o;
		return atmi == r.atmi && (txid == null ? r.txid == null : txid.equals(r.txid));
	}

	public int hashCode()
	{
		return (txid == null ? 0 : txid.hashCode()) * 31 + System.identityHashCode(atmi);
	}

	public String toString()
	{
		return "ReqXidOid(" + txid + ", " + atmi + ")";
	}
}
