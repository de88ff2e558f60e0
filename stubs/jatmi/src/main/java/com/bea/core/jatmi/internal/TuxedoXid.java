/*
 * Stand-in for the outside ATMI library (package com.bea.core.jatmi.internal), which no registry
 * serves. Written from this project's callers: a transaction branch id made by the adapter itself
 * (global id and branch qualifier), equal to any Xid of the same format and bytes.
 */
package com.bea.core.jatmi.internal;

import java.util.Arrays;

import javax.transaction.xa.Xid;

import weblogic.wtc.jatmi.TPException;

public final class TuxedoXid implements Xid
{
	/** Format id of the adapter's own Xids (as TJATransactionService.getXidFormatId gives). */
	private static final int FORMAT_ID = 0xBEA2;

	private final byte[] gtrid;
	private final byte[] bqual;

	public TuxedoXid(byte[] gtrid, byte[] bqual) throws TPException
	{
		if (gtrid == null || gtrid.length == 0 || gtrid.length > Xid.MAXGTRIDSIZE)
			throw new TPException(TPException.TPEINVAL, "Invalid global transaction id");
		if (bqual != null && bqual.length > Xid.MAXBQUALSIZE)
			throw new TPException(TPException.TPEINVAL, "Invalid branch qualifier");
		this.gtrid = gtrid.clone();
		this.bqual = bqual == null ? new byte[0] : bqual.clone();
	}

	public int getFormatId()
	{
		return FORMAT_ID;
	}

	public byte[] getGlobalTransactionId()
	{
		return gtrid.clone();
	}

	public byte[] getBranchQualifier()
	{
		return bqual.clone();
	}

	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof Xid))
			return false;
		Xid x = (Xid) o;
		return x.getFormatId() == FORMAT_ID && Arrays.equals(gtrid, x.getGlobalTransactionId())
			&& Arrays.equals(bqual, x.getBranchQualifier());
	}

	public int hashCode()
	{
		return Arrays.hashCode(gtrid) * 31 + Arrays.hashCode(bqual);
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder("TuxedoXid(");
		for (byte b : gtrid)
			sb.append(String.format("%02X", b & 0xff));
		return sb.append(')').toString();
	}
}
