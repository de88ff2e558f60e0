/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.gwt), which no registry serves.
 * Written from this project's callers: the XA bookkeeping of the adapter. The state lives in
 * the maps handed to the constructor (a new instance is made for each use, over the same maps):
 * the outbound map holds, per Xid, the HashSet of remote access points the transaction went to
 * (TJAService reads it under the map's lock); the retry map holds the Xids whose commit must be
 * tried again.
 */
package weblogic.wtc.gwt;

import com.bea.core.jatmi.config.TuxedoConnectorRAP;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;

import javax.naming.Context;
import javax.transaction.xa.Xid;

public class OatmialServices
{
	private final HashMap outbound;
	private final HashMap retry;

	public OatmialServices(Context nameService, Timer timeService, HashMap outbound,
		HashMap inbound, HashMap retry, HashMap ready)
	{
		this.outbound = outbound;
		this.retry = retry;
	}

	public void addOutboundRdomToXid(Xid xid, TuxedoConnectorRAP rap)
	{
		synchronized (outbound) {
			HashSet set = (HashSet) outbound.get(xid);
			if (set == null) {
				set = new HashSet();
				outbound.put(xid, set);
			}
			set.add(rap);
		}
	}

	/** The remote access points of the transaction; null when there are none. */
	public TuxedoConnectorRAP[] getOutboundRdomsAssociatedWithXid(Xid xid)
	{
		synchronized (outbound) {
			HashSet set = (HashSet) outbound.get(xid);
			if (set == null || set.isEmpty())
				return null;
			return (TuxedoConnectorRAP[]) set.toArray(new TuxedoConnectorRAP[set.size()]);
		}
	}

	public void removeOutboundRdomFromXid(TuxedoConnectorRAP rap, Xid xid)
	{
		synchronized (outbound) {
			HashSet set = (HashSet) outbound.get(xid);
			if (set != null) {
				set.remove(rap);
				if (set.isEmpty())
					outbound.remove(xid);
			}
		}
	}

	public void deleteOutboundRdomsAssociatedWithXid(Xid xid)
	{
		synchronized (outbound) {
			outbound.remove(xid);
		}
	}

	public void setCommitRetry(Xid xid, boolean again)
	{
		synchronized (retry) {
			if (again)
				retry.put(xid, Boolean.TRUE);
			else
				retry.remove(xid);
		}
	}

	public boolean getCommitRetry(Xid xid)
	{
		synchronized (retry) {
			return Boolean.TRUE.equals(retry.get(xid));
		}
	}
}
