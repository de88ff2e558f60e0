/*
 * Keeps the open resource-manager units in a list indexed by rmid, and routes XA transaction calls
 * to the XAResource of the unit they address. openRM builds a TuxRmJDBC from the connection
 * parameters, opens it, stores it at its rmid and returns its XAResource; reopenRM and closeRM
 * close the stored unit and take it out of the list. The lookups, Xid creation and do_xa* methods
 * all read that shared list, so openRM must succeed before any of them can work. Their failures
 * surface as TuxATMIRMException, while an XAException from the resource passes through unchanged.
 * Only rmid 0 passes the bound checks, because the limit constant is 1.
 */
package com.oracle.tuxedo.tjatmi;

import com.oracle.tuxedo.tjatmi.rm.JDBCConnectionParm;
import com.oracle.tuxedo.tjatmi.rm.TuxATMIRMException;

import java.sql.Connection;
import java.util.ArrayList;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * openRM, reopenRM, closeRM and setTransactionTimeout lock on the instance, but the lookups and
 * the other XA calls read the list without that lock.
 */
public class TuxRmManager {

	/**
	 * Used only by toString as its prefix; it is set through setRmMgrName after construction, so
	 * it is null until then.
	 */
	private String rmMgrName;
	/**
	 * A unit's position in the list is its rmid. openRM inserts units, and closeRM and reopenRM
	 * remove them only after their close succeeds.
	 */
	private ArrayList<TuxRmUnit> tuxRMList;
	
	// Only a single resource manager (rmid 0) is supported
	private static final int TMJ_MAX_XARES_NUM = 1;

	/**
	 * The argument sets only the initial capacity, so the list starts empty and every rmid counts
	 * as not opened until openRM adds it.
	 */
	TuxRmManager()
	{
		tuxRMList = new ArrayList<TuxRmUnit>(TMJ_MAX_XARES_NUM);
	}
	
	void setRmMgrName(String mgrName)
	{
		this.rmMgrName = mgrName;
	}
	
	/**
	 * Reports the fixed limit, not how many units are open: with the name "grp" it gives
	 * "grp-RMs(1)", and "null-RMs(1)" before setRmMgrName is called.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append(rmMgrName);
		sb.append("-RMs(");
		sb.append(TMJ_MAX_XARES_NUM);
		sb.append(")");
		
		return new String(sb);
	}
	/*
	 * openRM
	 * 
	 * open the specific resource manager
	 * @param rmid
	 * @param parm
	 * @return
	 */
	synchronized XAResource openRM(int rmid, JDBCConnectionParm parm) throws TuxATMIRMException
	{
		// parm must not be null, because the debug line below reads its fields before any check.
		// The steps run in a set order: bound check, open, insert into the list, fetch the
		// XAResource. Any failure after the open closes the new unit, and after the insert it also
		// removes the unit, so a failed call leaves nothing stored.
		XAResource xaRes = null;
		String errMsg = null;
		
		TuxJDebug.debug(30, "> TuxRmManager.openRM(rmid " + rmid + ", JDBCConnectionParm(<" + parm.getClassName() + "><" + parm.getConnectionUrl() + "><" + parm.getOpenInfo() + ">)");
		
		// With the limit of 1, an rmid of 1 or above is rejected here; a negative rmid passes and
		// is rejected by the list insert below.
		if (TMJ_MAX_XARES_NUM <= rmid) {
			errMsg = "ERROR: The maximum allowable RM identifier is " + TMJ_MAX_XARES_NUM + ".";
			TuxJDebug.debug(30, "< TuxRmManager.openRM(10) TuxATMIRMException: " + errMsg);
			throw new TuxATMIRMException(errMsg);
		}
		
		// A new unit is built on every call and is not shared with any unit already in the list.
		TuxRmJDBC rmJDBC = new TuxRmJDBC(parm);
		try {
			rmJDBC.open();
		} catch (TuxATMIRMException tmrmex) {
			tmrmex.printStackTrace();
			TuxJDebug.debug(30, "< TuxRmManager.openRM(30) TuxATMIRMException: " + tmrmex.getMessage());
			// The exception is rethrown as it is, so the caller sees the unit's own message;
			// nothing has been added to the list yet.
			throw tmrmex;
		}
		
		try {
			// ArrayList.add at an index inserts there and throws IndexOutOfBoundsException when
			// the index is larger than the current size, so on an empty list only rmid 0 is
			// accepted.
			tuxRMList.add(rmid, rmJDBC);
		} catch (Throwable tex) {
			tex.printStackTrace();
			errMsg = "ERROR: Failed to add RM into managerment group. (" + tex.getMessage() + ")";
			if (null != rmJDBC) {
				rmJDBC.close();
			}
			TuxJDebug.debug(30, "< TuxRmManager.openRM(50) TuxATMIRMException: " + errMsg);
			throw new TuxATMIRMException(errMsg);
		}
		
		try {
			// The XAResource is fetched only after the unit is in the list. On failure the
			// connection is closed and the unit taken out of the list again.
			xaRes = rmJDBC.getXAResource();
		} catch (Throwable tex) {
			tex.printStackTrace();
			errMsg = "ERROR: Failed to retrieve XAResource. (" + tex.getMessage() + ").";
			if (null != rmJDBC) {
				rmJDBC.close();
			}
			// Removes by index, undoing the insert above, so later lookups report this rmid as not
			// opened.
			tuxRMList.remove(rmid);
			TuxJDebug.debug(30, "< TuxRmManager.openRM(70) TuxATMIRMException: " + errMsg);
			throw new TuxATMIRMException(errMsg);
		}
		
		TuxJDebug.debug(30, "< TuxRmManager.openRM(100) return XAResource: " + xaRes.toString());
		return xaRes;
	}
	
	/*
	 * reopenRM
	 * 
	 * reopen a resource manager: close the existing one, if any, and open it again
	 * with the given connection parameters.
	 */
	synchronized XAResource reopenRM(int rmid, JDBCConnectionParm parm) throws TuxATMIRMException
	{
		// Unlike openRM, this first closes any unit already stored at rmid, so the new one is
		// inserted into an empty slot. If that close fails, the old unit stays in the list and no
		// open is tried.
		TuxRmUnit rmUnit;
		XAResource xaRes;
		String errMsg;
		
		TuxJDebug.debug(30, "> TuxRmManager.reopenRM(" + rmid + ", " + parm + ")...");
		if (TMJ_MAX_XARES_NUM <= rmid) {
			errMsg = "ERROR: The maximum allowable RMID is " + TMJ_MAX_XARES_NUM + ".";
			TuxJDebug.debug(30, "< TuxRmManager.reopenRM(10) throw TuxATMIRMException. {" + errMsg + "}.");
			throw new TuxATMIRMException(errMsg);
		}
		
		// The size check turns a missing entry into null instead of an IndexOutOfBoundsException,
		// so reopening an rmid that was never opened simply opens it.
		rmUnit = (rmid < tuxRMList.size()) ? tuxRMList.get(rmid) : null;
		
		if (null != rmUnit) {
			try {
				rmUnit.close();
				// The unit is removed only after a successful close; if close throws, the old unit
				// remains stored.
				tuxRMList.remove(rmid);
			} catch (TuxATMIRMException tmrmex) {
				errMsg = "ERROR: reopenRM close connection failure. (" + tmrmex.getMessage() + ")";
				TuxJDebug.debug(30, "< TuxRmManager.reopenRM(30) throw TuxATMIRMException. {" + errMsg + "}.");
				throw new TuxATMIRMException(errMsg);
			}
		}
		
		// Errors from openRM, including its own bound check, are wrapped once more, so the message
		// carries both the reopen prefix and openRM's text.
		try {
			xaRes = openRM(rmid, parm);
		} catch (TuxATMIRMException tmrmex) {
			errMsg = "ERROR: reopenRM open RM failure. (" + tmrmex.getMessage() + ")";
			TuxJDebug.debug(30, "< TuxRmManager.reopenRM(50) throw TuxATMIRMException. {" + errMsg + "}.");
			throw new TuxATMIRMException(errMsg);
		}
		
		TuxJDebug.debug(30, "< TuxRmManager.reopenRM(80) return XAResource: " + xaRes.toString());
		return xaRes;
	}
	
	/*
	 * closeRM
	 * 
	 * close a specific resource manager. 
	 */
	synchronized void closeRM(int rmid) throws TuxATMIRMException
	{
		// The unit is taken out of the list only when its close succeeds; otherwise it stays
		// stored and the caller gets TuxATMIRMException.
		TuxRmUnit rmUnit;
		String errMsg;
		
		TuxJDebug.debug(30, "> TuxRmManager.closeRM(" + rmid + ")...");
		if (TMJ_MAX_XARES_NUM <= rmid) {
			errMsg = "ERROR: The maximum allowable RMID is " + TMJ_MAX_XARES_NUM + ".";
			TuxJDebug.debug(30, "< TuxRmManager.closeRM(10) throw TuxATMIRMException. {" + errMsg + "}.");
			throw new TuxATMIRMException(errMsg);
		}
		
		// If TUXWA4ORACLE is set to any value, even an empty one, and nothing has been opened,
		// closing rmid 0 returns quietly instead of failing. Without this early return, the call
		// fails as not opened.
		String tmwa4racle = System.getenv("TUXWA4ORACLE");
		if (null != tmwa4racle && rmid == 0 && tuxRMList.isEmpty()) {
			TuxJDebug.debug(30, "< TuxRmManager.closeRM(30): TUXWA4ORACLE is set and tuxRMList is empty");
			return;
		}
		
		// Example: with nothing opened and TUXWA4ORACLE unset, closeRM(0) sees size 0, gets null
		// here and throws the not-opened error.
		rmUnit = (rmid < tuxRMList.size()) ? tuxRMList.get(rmid) : null;
		if (null == rmUnit) {
			errMsg = "ERROR: The specific RM " + rmid + " is still not opened.";
			TuxJDebug.debug(30, "< TuxRmManager.closeRM(50): throw TuxATMIRMException. {" + errMsg + "}.");
			throw new TuxATMIRMException(errMsg);
		}
		
		// Only units whose getType() returns "JDBC" can be closed here; the cast below depends on
		// this check.
		if (rmUnit.getType().equals("JDBC")) {
			TuxRmJDBC rmJDBC = (TuxRmJDBC) rmUnit;
			
			try {
				rmJDBC.close();
				tuxRMList.remove(rmid);
			} catch (Throwable tex) {
				errMsg = "ERROR: Failed to close RM(" + rmJDBC.toString() + "). (" + tex.getMessage() + ").";
				TuxJDebug.debug(30, "< TuxRmManager.closeRM(70): throw TuxATMIRMException. {" + errMsg + "}.");
				throw new TuxATMIRMException(errMsg);
			}
		}
		else {
			// Reaching this branch means the stored unit has another type; it is left in the list.
			errMsg = "ERROR: Only JDBC type resource manager is supported.";
			TuxJDebug.debug(30, "< TuxRmManager.closeRM(90): throw TuxATMIRMException. {" + errMsg + "}.");
			throw new TuxATMIRMException(errMsg);
		}
		
		TuxJDebug.debug(30, "< TuxRmManager.closeRM(120): return");
		return;
	}
	
	
	TuxRmUnit getRM(int rmid) throws TuxATMIRMException
	{
		String errMsg;
		TuxRmUnit rmUnit = null;
		
		TuxJDebug.debug(30, "> TuxRmManager.getRM(" + rmid + ")...");
		if (TMJ_MAX_XARES_NUM <= rmid) {
			errMsg = "ERROR: The maximum allowable RMID is " + TMJ_MAX_XARES_NUM + ".";
			TuxJDebug.debug(30, "< TuxRmManager.getRM(10): throw TuxATMIRMException. {" + errMsg + "}.");
			throw new TuxATMIRMException(errMsg);
		}

		// Unlike the size-checked lookups, a missing entry shows up as an exception from List.get,
		// which is wrapped below.
		try {
			rmUnit = tuxRMList.get(rmid);
		} catch (Throwable tex) {
			errMsg = "ERROR: Failed to retrieve the RM (" + rmid + ")";
			TuxJDebug.debug(30, "< TuxRmManager.getRM(30): throw TuxATMIRMException. {" + errMsg + "}.");
			throw new TuxATMIRMException(errMsg);
		}
		
		TuxJDebug.debug(30, "< TuxRmManager.getRM(60): return {" + rmUnit + "}.");
		return rmUnit;
	}
	
	
	/*
	 * 
	 * getXAResource
	 * 
	 * Get specified XAResource
	 * 
	 * @param	rmid		specified resource ID
	 * @return	XAResource	retrieved XAResource object
	 */
	XAResource getXAResource(int rmid) throws TuxATMIRMException
	{
		// No debug tracing here. A missing rmid is caught by the size check instead of by catching
		// the list exception, and whatever the unit's getXAResource throws propagates as thrown.
		String errMsg;
		TuxRmUnit rmUnit;
		
		if (TMJ_MAX_XARES_NUM <= rmid) {
			errMsg = "ERROR: The maximum allowable RMID is " + TMJ_MAX_XARES_NUM + ".";
			throw new TuxATMIRMException(errMsg);
		}
		
		rmUnit = (rmid < tuxRMList.size()) ? tuxRMList.get(rmid) : null;
		if (null == rmUnit) {
			errMsg = "ERROR: The specific RM " + rmid + " is still not opened.";
			throw new TuxATMIRMException(errMsg);
		}
		
		return rmUnit.getXAResource();
	}

	/*
	 * getXAResClsName
	 * 
	 * get the name of XAResource class
	 */
	String getXAResClsName(int rmid) throws TuxATMIRMException
	{
		// Uses the same lookup as getXAResource; the class name comes from the stored unit itself.
		String errMsg;
		TuxRmUnit rmUnit;
		
		if (TMJ_MAX_XARES_NUM <= rmid) {
			errMsg = "ERROR: The maximum allowable RMID is " + TMJ_MAX_XARES_NUM + ".";
			throw new TuxATMIRMException(errMsg);
		}
		
		rmUnit = (rmid < tuxRMList.size()) ? tuxRMList.get(rmid) : null;
		if (null == rmUnit) {
			errMsg = "ERROR: The specific RM " + rmid + " is still not opened.";
			throw new TuxATMIRMException(errMsg);
		}
		
		return rmUnit.getXAResClsName();
	}
	
	
	/*
	 * getConnection
	 * 
	 * get the underlying connection for XAResource
	 * 
	 */
	Connection getConnection() throws TuxATMIRMException
	{
		// Always reads index 0 with no bound check; on an empty list List.get throws, and that is
		// reported as not opened.
		TuxRmUnit rmUnit = null;
		Connection rmConn;
		String errMsg;
		
		TuxJDebug.debug(30, "> TuxRmManager.getConnection()...");
		try {
			/* 
			 * Currently only JDBC type resource manager is supported. Currently we assume that we
			 * still use single rm id, e.g. 0.
			 */
			rmUnit = tuxRMList.get(0);
		} catch (Exception ex) {
			errMsg = "ERROR: Resource manager is still not opened. (" + ex.getMessage() + ").";
			TuxJDebug.debug(30, "< TuxRmManager.getConnection(10): throw TuxATMIRMException: {" + errMsg + "}.");
			throw new TuxATMIRMException(errMsg);
		}
		
		if (null == rmUnit) {
			errMsg = "ERROR: Resource manager is still not opened.";
			TuxJDebug.debug(30, "< TuxRmManager.getConnection(30): throw TuxATMIRMException: {" + errMsg + "}.");
			throw new TuxATMIRMException(errMsg);
		}
		
		// Only JDBC units hand out a connection here; getConnection(int) below has no such type
		// check.
		if (rmUnit.getType().equals("JDBC")) {
			try {
				rmConn = rmUnit.getConnection();
			} catch (Throwable tex) {
				errMsg = "ERROR: Retrieve connection failure. (" + tex.getMessage() + ").";
				TuxJDebug.debug(30, "< TuxRmManager.getConnection(70): throw TuxATMIRMException: {" + errMsg + "}.");
				throw new TuxATMIRMException(errMsg);
			}
		}
		else {
			errMsg = "ERROR: Currently only JDBC type resource manager is supported.";
			TuxJDebug.debug(30, "< TuxRmManager.getConnection(90): throw TuxATMIRMException: {" + errMsg + "}.");
			throw new TuxATMIRMException(errMsg);
		}
		
		TuxJDebug.debug(30, "< TuxRmManager.getConnection(60): return {" + rmConn + "}.");
		return rmConn;
	}

	
	/*
	 * getConnection
	 * 
	 * get the underlying connection for XAResource
	 * 
	 */
	Connection getConnection(int rmid) throws TuxATMIRMException
	{
		// The bound check comes first, then List.get, so an unopened rmid 0 fails inside the first
		// try as a retrieval failure rather than at the null check.
		String errMsg;
		TuxRmUnit rmUnit;
		Connection rmConn;
		
		TuxJDebug.debug(30, "> TuxRmManager.getConnection(" + rmid + ")...");
		if (TMJ_MAX_XARES_NUM <= rmid) {
			errMsg = "ERROR: The maximum allowable RMID is " + TMJ_MAX_XARES_NUM + ".";
			TuxJDebug.debug(30, "< TuxRmManager.getConnection(10): throw TuxATMIRMException: {" + errMsg + "}.");
			throw new TuxATMIRMException(errMsg);
		}
		
		try {
			rmUnit = tuxRMList.get(rmid);
		} catch (Throwable tex) {
			errMsg = "ERROR: Retrieve specific RM (" + rmid + ") failure. (" + tex.getMessage() + ").";
			TuxJDebug.debug(30, "< TuxRmManager.getConnection(30): throw TuxATMIRMException: {" + errMsg + "}.");
			throw new TuxATMIRMException(errMsg);
		}
		if (null == rmUnit) {
			errMsg = "ERROR: The specific RM " + rmid + " is still not opened.";
			TuxJDebug.debug(30, "< TuxRmManager.getConnection(50): throw TuxATMIRMException: {" + errMsg + "}.");
			throw new TuxATMIRMException(errMsg);
		}
		
		try {
			rmConn = rmUnit.getConnection();
		} catch (Throwable tex) {
			errMsg = "ERROR: Retrieve connection failure. (" + tex.getMessage() + ").";
			TuxJDebug.debug(30, "< TuxRmManager.getConnection(90): throw TuxATMIRMException: {" + errMsg + "}.");
			throw new TuxATMIRMException(errMsg);
		}
		
		TuxJDebug.debug(30, "< TuxRmManager.getConnection(80): return {" + rmConn + "}.");
		return rmConn;
	}

	
	
	Xid createXid( int formatID, byte[] gtrid, byte[] bqual ) throws TuxATMIRMException
	{
		String errMsg;
		TuxRmUnit rmUnit;
		Xid xid;
		
		// This debug line concatenates the arrays' default toString, which shows their identity
		// rather than their bytes. A null gtrid or bqual throws NullPointerException here, before
		// any check.
		TuxJDebug.debug(30, "> TuxRmManager.createXid( formatID " + formatID + ", gtrid \"" + gtrid.toString() + "\"" + ", bqual \"" + bqual.toString() + "\" )...");
		try {
			// Only Exception is caught around this lookup; on an empty list get throws
			// IndexOutOfBoundsException, which is wrapped.
			rmUnit = tuxRMList.get(0);
		} catch (Exception ex) {
			errMsg = "ERROR: Retrieve resource manager unit failure. (" + ex.getMessage() + ")";
			TuxJDebug.debug(30, "< TuxRmManager.createXid(10): throw TuxATMIRMException: {" + errMsg + "}.");
			throw new TuxATMIRMException(errMsg);
		}
		
		if (null == rmUnit) {
			errMsg = "ERROR: Resource manager is still not opened.";
			TuxJDebug.debug(30, "< TuxRmManager.createXid(30): throw TuxATMIRMException: {" + errMsg + "}.");
			throw new TuxATMIRMException(errMsg);
		}
		
		try {
			xid = rmUnit.createXid(formatID, gtrid, bqual);
		} catch (Throwable tex) {
			errMsg = "ERROR: Create Xid object failure. (" + tex.getMessage() + ").";
			TuxJDebug.debug(30, "< TuxRmManager.createXid(90): throw TuxATMIRMException: {" + errMsg + "}.");
			throw new TuxATMIRMException(errMsg);
		}
		
		
		TuxJDebug.debug(30, "< TuxRmManager.createXid(80): return {" + xid.toString() + "}.");
		return xid;
	}
		

	Xid createXid( int rmid, int formatID, byte[] gtrid, byte[] bqual ) throws TuxATMIRMException
	{
		// Works like the three-argument form, except that the caller picks the unit and the rmid
		// is bound-checked first.
		String errMsg;
		Xid xid;
		TuxRmUnit rmUnit;
		
		TuxJDebug.debug(30, "> TuxRmManager.createXid( rmid " + rmid + ", formatID " + formatID + ", gtrid \"" + gtrid.toString() + "\"" + ", bqual \"" + bqual.toString() + "\" )...");
		if (TMJ_MAX_XARES_NUM <= rmid) {
			errMsg = "ERROR: The maximum allowable RMID is " + TMJ_MAX_XARES_NUM + ".";
			TuxJDebug.debug(30, "< TuxRmManager.createXid(10): throw TuxATMIRMException: {" + errMsg + "}.");
			throw new TuxATMIRMException(errMsg);
		}
		
		try {
			rmUnit = tuxRMList.get(rmid);
		} catch (Exception ex) {
			errMsg = "ERROR: Retrieve resource manager unit " + rmid + " failure. (" + ex.getMessage() + ")";
			TuxJDebug.debug(30, "< TuxRmManager.createXid(30): throw TuxATMIRMException: {" + errMsg + "}.");
			throw new TuxATMIRMException(errMsg);
		}
		
		if (null == rmUnit) {
			errMsg = "ERROR: The specific RM " + rmid + " is still not opened.";
			TuxJDebug.debug(30, "< TuxRmManager.createXid(50): throw TuxATMIRMException: {" + errMsg + "}.");
			throw new TuxATMIRMException(errMsg);
		}
		
		try {
			xid = rmUnit.createXid(formatID, gtrid, bqual);
		} catch (Throwable tex) {
			tex.printStackTrace();
			errMsg = "ERROR: Create Xid object failure. (" + tex.getMessage() + ")";
			TuxJDebug.debug(30, "< TuxRmManager.createXid(90): throw TuxATMIRMException: {" + errMsg + "}.");
			throw new TuxATMIRMException(errMsg);
		}
		
		TuxJDebug.debug(30, "< TuxRmManager.createXid(80): return {" + xid.toString() + "}.");
		return xid;
	}
	
	
	/*
	 * do_xaStart
	 * 
	 * this method calls the underlying resource manager's start method to begin
	 * work on a transaction branch.
	 * 
	 */
	void do_xaStart(int rmid, Xid xid, int flags)
		throws TuxATMIRMException, XAException
	{
		
		// xid must not be null, because this debug line calls its toString outside the try. The
		// flags go to XAResource.start unchanged. There is no rmid bound check, so a bad rmid
		// fails in List.get and is converted by the Throwable handler.
		TuxJDebug.debug(30, "> TuxRmManager.do_xaStart(rmid " + rmid + ", Xid " + xid.toString() + ", i " + flags + ")...");
		try {
			TuxRmUnit rmUnit = tuxRMList.get(rmid);
			rmUnit.getXAResource().start(xid, flags);
			TuxJDebug.debug(30, "  TuxRmManager.do_xaStart(10) completed.");
		} catch (TuxATMIRMException txrmex) {
			txrmex.printStackTrace();
			TuxJDebug.debug(30, "< TuxRmManager.do_xaStart(30) throw TuxATMIRMException.");
			throw txrmex;
		} catch (XAException xaex) {
			// The XAException is rethrown as caught so that its errorCode reaches the caller; any
			// other Throwable becomes a TuxATMIRMException carrying its message.
			xaex.printStackTrace();
			TuxJDebug.debug(30, "< TuxRmManager.do_xaStart(50) throw XAException.");
			throw xaex;
		} catch (Throwable tex) {
			tex.printStackTrace();
			String errMsg = "ERROR: Exception occurred. (" + tex.getMessage() + ").";
			TuxJDebug.debug(30, "< TuxRmManager.do_xaStart(70) throw TuxATMIRMException. {" + errMsg + "}.");
			throw new TuxATMIRMException(errMsg);
		}
		
		TuxJDebug.debug(30, "< TuxRmManager.do_xaStart(100) return.");
		return;
	}
	
	
	/*
	 * do_xaEnd
	 * 
	 * this method calls the underlying resource manager's end method to end
	 * work on a transaction branch.
	 * 
	 */
	void do_xaEnd(int rmid, Xid xid, int flags)
		throws TuxATMIRMException, XAException
	{
		
		// Follows the same pattern as do_xaStart, with the flags passed to XAResource.end.
		TuxJDebug.debug(30, "> TuxRmManager.do_xaEnd(rmid " + rmid + ", Xid " + xid.toString() + ", i " + flags + ")...");
		try {
			TuxRmUnit rmUnit = tuxRMList.get(rmid);
			
			rmUnit.getXAResource().end(xid, flags);
			TuxJDebug.debug(30, "  TuxRmManager.do_xaEnd(10) completed.");
		} catch (TuxATMIRMException txrmex) {
			txrmex.printStackTrace();
			TuxJDebug.debug(30, "< TuxRmManager.do_xaEnd(30) throw TuxATMIRMException. {" + txrmex.getMessage() + "}.");
			throw txrmex;
		} catch (XAException xaex) {
			xaex.printStackTrace();
			TuxJDebug.debug(30, "< TuxRmManager.do_xaEnd(50) throw XAException: " + xaex.errorCode + ":" + xaex.getMessage());
			throw xaex;
		} catch (Throwable tex) {
			tex.printStackTrace();
			String errMsg = "ERROR: Exception occurred. (" + tex.getMessage() + ").";
			TuxJDebug.debug(30, "< TuxRmManager.do_xaEnd(70) throw TuxATMIRMException: " + errMsg);
			throw new TuxATMIRMException(errMsg);
		}
		
		TuxJDebug.debug(30, "< TuxRmManager.do_xaEnd(100) return");
		return;
	}
	
	
	/*
	 * this method is actually call underlying resource manager's prepare method
	 */
	int do_xaPrepare(int rmid, Xid xid)
		throws TuxATMIRMException, XAException
	{
		// XA_OK is only a default; it is always replaced by the value prepare returns, since every
		// failure leaves by an exception.
		int xaret = XAResource.XA_OK;
		
		TuxJDebug.debug(30, "> TuxRmManager.do_xaPrepare(rmid " + rmid + ", Xid " + xid.toString() + ")...");
		try {
			TuxRmUnit rmUnit = tuxRMList.get(rmid);
			// prepare reports XA_OK or XA_RDONLY as its return value; failures come back as
			// XAException.
			xaret = rmUnit.getXAResource().prepare(xid);
			TuxJDebug.debug(30, "  TuxRmManager.do_xaPrepare(20) " + xaret);
		} catch (TuxATMIRMException txrmex) {
			txrmex.printStackTrace();
			TuxJDebug.debug(30, "< TuxRmManager.do_xaPrepare(50) TuxATMIRMException: (" + txrmex.getMessage() + ")");
			throw txrmex;
		} catch (XAException xaex) {
			xaex.printStackTrace();
			TuxJDebug.debug(30, "< TuxRmManager.do_xaPrepare(90) XAException: (" + xaex.errorCode + ":" + xaex.getMessage() + ")");
			throw xaex;	
		} catch (Throwable tex) {
			tex.printStackTrace();
			String errMsg = "ERROR: Exception occurred. (" + tex.getMessage() + ").";
			TuxJDebug.debug(30, "< TuxRmManager.do_xaPrepare(110) TuxATMIRMException: " + errMsg);
			throw new TuxATMIRMException(errMsg);
		}
		
		TuxJDebug.debug(30, "< TuxRmManager.do_xaPrepare(140) return " + xaret);
		return xaret;
	}
	
	
	/*
	 * this method is actually call underlying resource manager's commit method
	 */
	void do_xaCommit(int rmid, Xid xid, boolean flag)
		throws TuxATMIRMException, XAException
	{
		// flag is the one-phase switch of XAResource.commit: true commits the branch without a
		// prior prepare.
		TuxJDebug.debug(30, "> TuxRmManager.do_xaCommit(rmid " + rmid + ", Xid " + xid.toString() + ", flag " + flag + ")...");
		try {
			TuxRmUnit rmUnit = tuxRMList.get(rmid);
			rmUnit.getXAResource().commit(xid, flag);
			TuxJDebug.debug(30, "  TuxRmManager.do_xaCommit(20) completed");
		} catch (TuxATMIRMException txrmex) {
			txrmex.printStackTrace();
			TuxJDebug.debug(30, "< TuxRmManager.do_xaCommit(30) TuxATMIRMException: (" + txrmex.getMessage() + ")");
			throw txrmex;
		} catch (XAException xaex) {
			// Unlike the other do_xa methods, this path prints no stack trace for an XAException
			// or any other failure.
			TuxJDebug.debug(30, "< TuxRmManager.do_xaCommit(50) XAException: (" + xaex.errorCode + ":" + xaex.getMessage() + ")");
			throw xaex;	
		} catch (Throwable tex) {
			String errMsg = "ERROR: Exception occurred. (" + tex.getMessage() + ").";
			TuxJDebug.debug(30, "< TuxRmManager.do_xaCommit(110) TuxATMIRMException: " + errMsg);
			throw new TuxATMIRMException(errMsg);
		}
		
		TuxJDebug.debug(30, "< TuxRmManager.do_xaCommit(200) return");
		return;
	}
	
	
	/*
	 * this method is actually call underlying resource manager's rollback method
	 */
	void do_xaRollback(int rmid, Xid xid)
		throws TuxATMIRMException, XAException
	{
		TuxRmUnit rmUnit;
		
		// A rollback on an rmid that was never opened ends in the Throwable handler, because
		// List.get throws before rollback is reached.
		TuxJDebug.debug(30, "> TuxRmManager.do_xaRollback(rmid " + rmid + ", Xid " + xid.toString() + ")...");
		try {
			rmUnit = tuxRMList.get(rmid);
			rmUnit.getXAResource().rollback(xid);
			TuxJDebug.debug(30, "  TuxRmManager.do_xaRollback(20) completed.");
		} catch (TuxATMIRMException txrmex) {
			txrmex.printStackTrace();
			TuxJDebug.debug(30, "< TuxRmManager.do_xaRollback(70) TuxATMIRMException: (" + txrmex.getMessage() + ")");
			throw txrmex;
		} catch (XAException xaex) {
			xaex.printStackTrace();
			TuxJDebug.debug(30, "< TuxRmManager.do_xaRollback(90) XAException: (" + xaex.errorCode + ":" + xaex.getMessage() + ")");
			throw xaex;	
		} catch (Throwable tex) {
			tex.printStackTrace();
			String errMsg = "ERROR: Exception occurred. (" + tex.getMessage() + ").";
			TuxJDebug.debug(30, "< TuxRmManager.do_xaRollback(110) TuxATMIRMException: " + errMsg);
			throw new TuxATMIRMException(errMsg);
		}
		
		TuxJDebug.debug(30, "< TuxRmManager.do_xaRollback(200) return");
		return;
	}
	
	
	/*
	 * this method is actually call underlying resource manager's forget method
	 */
	void do_xaForget(int rmid, Xid xid)
		throws TuxATMIRMException, XAException
	{
		// forget takes no flag; a failure in List.get or in forget is mapped the same way as in
		// do_xaRollback.
		TuxJDebug.debug(30, "> TuxRmManager.do_xaForget(rmid " + rmid + ", Xid " + xid.toString() + ")...");
		try {
			TuxRmUnit rmUnit = tuxRMList.get(rmid);
			rmUnit.getXAResource().forget(xid);
			TuxJDebug.debug(30, "  TuxRmManager.do_xaForget(20) completed");
		} catch (TuxATMIRMException txrmex) {
			txrmex.printStackTrace();
			TuxJDebug.debug(30, "< TuxRmManager.do_xaForget(70) TuxATMIRMException: (" + txrmex.getMessage() + ")");
			throw txrmex;
		} catch (XAException xaex) {
			xaex.printStackTrace();
			TuxJDebug.debug(30, "< TuxRmManager.do_xaForget(90) XAException: (" + xaex.errorCode + ":" + xaex.getMessage() + ")");
			throw xaex;	
		} catch (Throwable tex) {
			tex.printStackTrace();
			String errMsg = "ERROR: Exception occurred. (" + tex.getMessage() + ").";
			TuxJDebug.debug(30, "< TuxRmManager.do_xaForget(110) TuxATMIRMException: " + errMsg);
			throw new TuxATMIRMException(errMsg);
		}
		
		TuxJDebug.debug(30, "< TuxRmManager.do_xaForget(200) return");
		return;
	}
	
	
	/*
	 * do_xaRecover
	 * 
	 * this method is actually call underlying resource manager's recover method
	 */
	Xid[] do_xaRecover(int rmid, int flag)
		throws TuxATMIRMException, XAException
	{
		// flag is passed to XAResource.recover unchanged. The debug line reads the array length,
		// so a null result from recover fails there and is reported through the Throwable handler
		// as TuxATMIRMException.
		TuxJDebug.debug(30, "> TuxRmManager.do_xaRecover(rmid " + rmid + ", flag " + flag + ")...");
		Xid[] xidret = null;
		try {
			TuxRmUnit rmUnit = tuxRMList.get(rmid);
			xidret = rmUnit.getXAResource().recover(flag);
			TuxJDebug.debug(30, "  TuxRmManager.do_xaRecover(40) return Xid[" + xidret.length + "]");
		} catch (TuxATMIRMException txrmex) {
			txrmex.printStackTrace();
			TuxJDebug.debug(30, "< TuxRmManager.do_xaRecover(70) TuxATMIRMException: (" + txrmex.getMessage() + ")");
			throw txrmex;
		} catch (XAException xaex) {
			xaex.printStackTrace();
			TuxJDebug.debug(30, "< TuxRmManager.do_xaRecover(90) XAException: (" + xaex.errorCode + ":" + xaex.getMessage() + ")");
			throw xaex;	
		} catch (Throwable tex) {
			tex.printStackTrace();
			String errMsg = "ERROR: Exception occurred. (" + tex.getMessage() + ").";
			TuxJDebug.debug(30, "< TuxRmManager.do_xaRecover(110) TuxATMIRMException: " + errMsg);
			throw new TuxATMIRMException(errMsg);
		}
		
		TuxJDebug.debug(30, "< TuxRmManager.do_xaRecover(200) return Xid[]");
		return xidret;
	}

	
	/*
	 * getTransactionTimeout
	 * 
	 * Return the transaction timeout value for the specific resource manager
	 */
	int getTransactionTimeout(int rmid)
		throws TuxATMIRMException, XAException
	{
		int xaret;
		
		// Uses the same error mapping as the do_xa methods, but with no tracing or stack traces.
		// It is not synchronized, so it can run at the same time as openRM or closeRM.
		try {
			TuxRmUnit rmUnit = tuxRMList.get(rmid);
			xaret = rmUnit.getXAResource().getTransactionTimeout();
		} catch (TuxATMIRMException txrmex) {
			throw txrmex;
		} catch (XAException xaex) {
			throw xaex;
		} catch (Throwable tex) {
			String errMsg = "ERROR: Exception occured. (" + tex.getMessage() + ").";
			throw new TuxATMIRMException(errMsg);
		}
		
		return xaret;
	}
	
	
	/*
	 * setTransactionTimeout
	 * 
	 * Set the transaction timeout value for the specific resource manager
	 */
	synchronized boolean setTransactionTimeout(int rmid, int timeout)
		throws TuxATMIRMException, XAException
	{
		boolean xaret;
		
		// Returns the boolean from XAResource.setTransactionTimeout, which is true when the
		// resource accepted the timeout.
		try {
			TuxRmUnit rmUnit = tuxRMList.get(rmid);
			xaret = rmUnit.getXAResource().setTransactionTimeout(timeout);
		} catch (TuxATMIRMException txrmex) {
			txrmex.printStackTrace();
			throw txrmex;
		} catch (XAException xaex) {
			xaex.printStackTrace();
			throw xaex;
		} catch (Throwable tex) {
			tex.printStackTrace();
			String errMsg = "ERROR: Exception occured. (" + tex.getMessage() + ").";
			throw new TuxATMIRMException(errMsg);
		}
		
		return xaret;
	}
	
	
	
	void setClassLoader(ClassLoader cldr)
	{
		// Changes the context class loader of the calling thread only; nothing is stored in this
		// manager, so other threads keep their own loader.
		Thread.currentThread().setContextClassLoader(cldr);
	}
}
