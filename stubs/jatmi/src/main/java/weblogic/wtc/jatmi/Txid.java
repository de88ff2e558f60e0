/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: the global id of a transaction as the domain sessions carry it (the
 * bytes of the Xid's global transaction id), equal by value.
 */
package weblogic.wtc.jatmi;

import java.util.Arrays;

public final class Txid
{
	private final byte[] id;

	public Txid(byte[] id)
	{
		this.id = id == null ? new byte[0] : id.clone();
	}

	public boolean equals(Object o)
	{
		return o instanceof Txid && Arrays.equals(id, ((Txid) o).id);
	}

	public int hashCode()
	{
		return Arrays.hashCode(id);
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder("Txid(");
		for (byte b : id)
			sb.append(String.format("%02X", b & 0xff));
		return sb.append(')').toString();
	}
}
