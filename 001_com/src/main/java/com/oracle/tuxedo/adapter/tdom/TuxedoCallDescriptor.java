package com.oracle.tuxedo.adapter.tdom;

import weblogic.wtc.jatmi.CallDescriptor;

/**
 * The call descriptor a connection hands to the application: the session's own descriptor of the
 * call, the index of that session in the connection's session list, and whether the call was
 * made with a callback (asynchronous) and within a transaction. Equal when all four are.
 */
public final class TuxedoCallDescriptor implements CallDescriptor
{
	private final CallDescriptor cd;
	private final int index;
	private final boolean isAsync;
	private final boolean inTransaction;

	public TuxedoCallDescriptor(CallDescriptor cd, int index, boolean isAsync, boolean inTransaction)
	{
		this.cd = cd;
		this.index = index;
		this.isAsync = isAsync;
		this.inTransaction = inTransaction;
	}

	public CallDescriptor getCallDescriptor()
	{
		return cd;
	}

	public int getIndex()
	{
		return index;
	}

	public boolean isAsynchronous()
	{
		return isAsync;
	}

	public boolean isAssociatedWithATransaction()
	{
		return inTransaction;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof TuxedoCallDescriptor))
			return false;
		TuxedoCallDescriptor t = (TuxedoCallDescriptor) o;
		return index == t.index && isAsync == t.isAsync && inTransaction == t.inTransaction
			&& (cd == null ? t.cd == null : cd.equals(t.cd));
	}

	public int hashCode()
	{
		return (cd == null ? 0 : cd.hashCode()) * 31 + index;
	}

	public String toString()
	{
		return "TuxedoCallDescriptor(" + cd + ", index " + index + ", async " + isAsync
			+ ", tran " + inTransaction + ")";
	}
}
