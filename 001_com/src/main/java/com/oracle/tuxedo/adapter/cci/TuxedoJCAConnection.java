/*
 * Acts as the application-level CCI connection handle that ties one managed connection to one
 * TDomainContext, which it hands to interactions and metadata objects. Construction assigns each
 * handle a serial-numbered id used in performance log lines. A JCA local transaction runs in two
 * steps: getLocalTransaction creates the transaction object, then beginJCALocalTx swaps in a
 * context bound to it and parks the previous context, which jcaLocalTxCompleted restores.
 * Container-managed transactions arrive through setGlobalTransaction, setLocalTransaction or
 * xaStartCalled and are cleared by xaEndCalled. close releases the handle from its managed
 * connection and terminates the current context.
 */
package com.oracle.tuxedo.adapter.cci;

import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.adapter.TDomainContext;
import com.oracle.tuxedo.adapter.spi.TuxedoLocalTransaction;
import com.oracle.tuxedo.adapter.spi.TuxedoManagedConnection;
import com.oracle.tuxedo.adapter.tdom.TuxedoJCAResource;
import com.oracle.tuxedo.utils.TuxedoLogger;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;

import weblogic.wtc.jatmi.TPException;

/** 	TuxedoJCAConnection provides a handle to a connection for interacting
 * 	with a Tuxedo domain or domains.
 * 	It implements the CCI Connection interface.
 */
public class TuxedoJCAConnection implements Connection {

	/**
	 * Managed connection that owns this handle; it is null after removeTMC, and close and
	 * updateTDomainContext then skip it.
	 */
	private TuxedoManagedConnection myMC = null;
	private TDomainContext          myContext = null;
	/**
	 * Holds the context that was current before beginJCALocalTx swapped in a transactional one;
	 * jcaLocalTxCompleted moves it back into myContext.
	 */
	private TDomainContext          noTranCtx = null;
	/**
	 * JCA local transaction created by getLocalTransaction, kept separate from the
	 * container-driven _res and _ltx below.
	 */
	private TuxedoJCALocalTransaction     _tx = null;
	private TuxedoJCAResource           _res = null;
	private TuxedoLocalTransaction     _ltx = null;
	/**
	 * Set by every path that attaches a transaction and cleared by jcaLocalTxCompleted and
	 * xaEndCalled; exposed through isConnectionInTransaction.
	 */
	private boolean transactional       = false;
	private String                  userName = null;
	private String                  id       = null;
	private String                  factory  = null;
	private static String           _module_name = "TuxedoJCAConnection";
	/**
	 * Shared by all instances and read and advanced only under the class lock, so each constructor
	 * reads a distinct value until the counter wraps.
	 */
	private static long serial = 0;
	/**
	 * Captured only when the counter reads zero, so it is refreshed on the first construction and
	 * again after the counter wraps.
	 */
	private static boolean debugPerf = false;

	/** 	Constructs a TuxedoJCAConnection instance with a TDomainContext.
	    @param	mc	TuxedoManagedConnection instance.
	    @param	ctx	TDomainContext instance.
	    @param	fname	factory name.
	 */
	public TuxedoJCAConnection(TuxedoManagedConnection mc, TDomainContext ctx, String fname)
	{
		boolean isTraceEnabled = ntrace.isTraceEnabled(2);
		String _method_name = "TuxedoJCAConnection";

		if( isTraceEnabled )
			TuxedoLogger.logTrace(_module_name, _method_name, "> (" + mc + ", " + ctx + ", " + fname + ")");

		myMC = mc;
		myContext = ctx;
		long ser;
		// Reading and advancing the counter in one locked step keeps concurrent constructors from
		// getting the same id. The first handle gets #0 and the next #1; the one that reads
		// Long.MAX_VALUE resets the counter, so the following handle gets #0 again.
		synchronized( TuxedoJCAConnection.class )
		{
			ser = serial;

			if( ser == 0 )
			{
				debugPerf = ntrace.isTraceEnabled(16384);
				serial += 1;
			}
			else if( ser == Long.MAX_VALUE )
			{
				serial = 0;
			}
			else
			{
				serial += 1;
			}
		}

		StringBuilder sb = new StringBuilder("TuxedoJCAConnection#");
		sb.append(ser);
		id = sb.toString();
		factory = fname;

		if( isTraceEnabled )
			TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) " + this);

		return;
	}

	/** 	Constructs a TuxedoJCAConnection instance with a TDomainContext
	 * 	and user Id.
	    @param	mc	TuxedoManagedConnection instance.
	    @param	ctx	TDomainContext instance.
	    @param	user	user Id.
	    @param	fname	factory name.
	 */
	public TuxedoJCAConnection(TuxedoManagedConnection mc, TDomainContext ctx, String user, String fname)
	{
		boolean isTraceEnabled = ntrace.isTraceEnabled(2);
		String _method_name = "TuxedoJCAConnection";

		if( isTraceEnabled )
			TuxedoLogger.logTrace(_module_name, _method_name, "> (" + mc + ", " + ctx + ", user " + user + ", " + fname + ")");

		userName = user;
		myMC = mc;
		myContext = ctx;
		long ser;
		synchronized( TuxedoJCAConnection.class )
		{
			ser = serial;

			if( ser == 0 )
			{
				debugPerf = ntrace.isTraceEnabled(16384);
				serial += 1;
			}
			else if( ser == Long.MAX_VALUE )
			{
				serial = 0;
			}
			else
			{
				serial += 1;
			}
		}

		StringBuilder sb = new StringBuilder("TuxedoJCAConnection#");
		sb.append(ser);
		id = sb.toString();

		// The user name is pushed into the context only when both are present; a null context
		// simply skips it.
		if( userName != null && ctx != null )
			ctx.setUserName(user);

		factory = fname;

		if( isTraceEnabled )
			TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) " + this);
		return;
	}

	/** 	Set the TDomainContext to this connection. 
	    @param	newCtx	the new TDomainContext instance.
	 */
	public void setTDomainContext(TDomainContext newCtx)
	{
		boolean isTraceEnabled = ntrace.isTraceEnabled(2);
		String _method_name = "setTDomainContext";

		if( isTraceEnabled )
			TuxedoLogger.logTrace(_module_name, _method_name, "> (" + newCtx + ") " + this);

		myContext = newCtx;
		// Each replacement context is given the stored user name, so switching contexts does not
		// lose the caller identity.
		if( newCtx != null && userName != null )
			myContext.setUserName(userName);

		if( isTraceEnabled )
			TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) ");

		return;
	}

	/** 
	     * Create an Interaction object associated with this connection.
	     * <p>The interaction object is used to execute Tuxedo service calls
	     * within this connection.
	     *
             * @exception	ResourceException if failure occurs.
             * @return <code>Interaction</code> to perform Tuxedo service call invoke.
	     * @see TuxedoInteraction
	     */
	public Interaction createInteraction() throws ResourceException
	{
		boolean isTraceEnabled = ntrace.isTraceEnabled(2);
		String _method_name = "createInteraction";

		// The traced and untraced branches build the same interaction, passing this handle and the
		// factory name; the traced branch only logs the result.
		if( isTraceEnabled )
		{
			TuxedoLogger.logTrace(_module_name, _method_name, "> () " + this);
			TuxedoInteraction tix = new TuxedoInteraction(this, factory);
			TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) " + tix);
			return tix;
		}

		return new TuxedoInteraction(this, factory);
	}


	/** 	Get a <code>javax.resource.cci.LocalTransaction</code>
            *   instance associated with the <code>Connection</code>.
	    *   <p>
	    *   An existing local transaction is returned while it is still usable;
	    *   otherwise a new one is created. A <code>ResourceException</code>
	    *   is thrown if the connection is already in a container managed transaction.
	    *
	    * @return	<code>javax.resource.cci.LocalTransaction</code>	
	    * @exception ResourceException  Fail to begin its JCA local transaction.
	    */
	public LocalTransaction getLocalTransaction() throws ResourceException {

		boolean isTraceEnabled = ntrace.isTraceEnabled(2);
		String _method_name = "getLocalTransaction";

		if( isTraceEnabled )
			TuxedoLogger.logTrace(_module_name, _method_name, "> () " + this);

		// A handle already enlisted in a container transaction through _res or _ltx cannot also
		// start a JCA local transaction.
		if( _res != null || _ltx != null )
		{
			Object objs[] = new Object[2];
			objs[0] = this;
			TuxedoLogger.logWarning(_module_name, _method_name, "TJA_0096", objs);
			if( isTraceEnabled )
				TuxedoLogger.logTrace(_module_name, _method_name, "<* return(10) ResourceException");
			throw new ResourceException("Already in a container managed transaction.");
		}

		if( _tx != null )
		{
			/* Can not have two local transactions running concurrently on the same connection. */
			try 
			{
				// A false result hands back the existing transaction object; a true result falls
				// through and replaces it with a new one. A ResourceException from the check is
				// logged and rethrown, leaving _tx unchanged.
				if( !_tx.finiteStateMachine(0) ) /* No input, just checking state. */
					return _tx;
			}
			catch( ResourceException re )
			{
				Object objs[] = new Object[2];
				objs[0] = re.getMessage();
				objs[1] = re.getErrorCode();
				TuxedoLogger.logWarning(_module_name, _method_name, "TJA_0094", objs);
				if( isTraceEnabled )
					TuxedoLogger.logTrace(_module_name, _method_name, "<* return(20) ResourceException");
				throw re;
			}
		}

		// Only the flag is set here; the context is not switched to a transactional one until
		// beginJCALocalTx runs.
		_tx = new TuxedoJCALocalTransaction(this, myMC);
		transactional = true;

		if( isTraceEnabled )
			TuxedoLogger.logTrace(_module_name, _method_name, "< return(30) " + _tx);

		return _tx;
	}

	/** 	Get the metadata information for this connection's underlying EIS resource manager instance. 
	    @return	Connection related metadata.
	 */
	public ConnectionMetaData getMetaData() throws ResourceException {

		boolean isTraceEnabled = ntrace.isTraceEnabled(2);
		String _method_name = "getMetaData";

		if( isTraceEnabled )
		{
			TuxedoLogger.logTrace(_module_name, _method_name, "> () " + this);
			TuxedoConnectionMetaData meta = new TuxedoConnectionMetaData(this);
			TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) " + meta);
			return meta;
		}

		return new TuxedoConnectionMetaData(this);
	}

	/** 	Get the information pertaining to an EIS specific ResultSet 
	 * 	(<code>ResultSetInfo</code>) instance.
	 *  <p>Not supported; always throws <code>NotSupportedException</code>.
	 */
	public ResultSetInfo getResultSetInfo() throws ResourceException {
		boolean isTraceEnabled = ntrace.isTraceEnabled(2);
		String _method_name = "getResultSetInfo";

		if( isTraceEnabled )
		{
			TuxedoLogger.logTrace(_module_name, _method_name, "> () " + this);
			TuxedoLogger.logTrace(_module_name, _method_name, "<* return(10) NotSupportedException");
		}

		throw new NotSupportedException("ResultSetInfo is not supported");
	}

	/** 	Initiate close of the connection handle at the application level.
	    <p>The handle is released from its managed connection and the
	    associated TDomainContext is terminated.
	    @exception	ResourceException	if the close fails.
	 */
	public void close() throws ResourceException { 
		boolean isTraceEnabled = ntrace.isTraceEnabled(2);
		String _method_name = "close";
		long stime = 0;
		long etime = 0;

		if( isTraceEnabled )
			TuxedoLogger.logTrace(_module_name, _method_name, "> () " + this);

		// debugPerf is static, so the timing lines depend on the trace level read when the counter
		// was last zero, not on the level at close time.
		if( debugPerf )
		{
			stime = System.currentTimeMillis();
			logPerfInfo(_module_name, _method_name, "CLOSE_CONNECTION", stime, 0);
		}

		// The handle is released from the managed connection before the context is terminated, and
		// nulling myContext keeps a second close from calling tpterm again and lets
		// updateTDomainContext obtain a new context.
		if( myMC != null )
			myMC.closeHandle(this);

		if( myContext != null )
		{
			myContext.tpterm();
			myContext = null;
		}

		if( debugPerf )
		{
			etime = System.currentTimeMillis();
			logPerfInfo(_module_name, _method_name, "CLOSE_CONNECTION", stime, etime);
		}

		if( isTraceEnabled )
			TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) ");

		return; 
	}

	/** 	Get the TDomainContext instance.
	    @return 	TDomainContext instance.
	 */
	public TDomainContext getTDomainContext() {
		boolean isTraceEnabled = ntrace.isTraceEnabled(2);
		String _method_name = "getTDomainContext";

		if( isTraceEnabled )
		{
			TuxedoLogger.logTrace(_module_name, _method_name, "> () " + this);
			TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) " + myContext);
		}

		return myContext;
	}


	/** 	Requests a new TDomainContext from the managed connection
 	when this connection has none. */
	public void updateTDomainContext() {
		boolean isTraceEnabled = ntrace.isTraceEnabled(2);
		String _method_name = "updateTDomainContext";

		if( isTraceEnabled )
			TuxedoLogger.logTrace(_module_name, _method_name, "> () " + this);

		// A fresh context is requested only when none is present and a managed connection is still
		// attached; otherwise myContext stays unchanged, possibly null.
		if( myContext == null && myMC != null )
		{
			myContext = myMC.getNewTDomainContext();
			if( myContext != null && userName != null )
				myContext.setUserName(userName);
		}

		if( isTraceEnabled )
			TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) " + myContext);

		return;
	}

	/** 	Remove the TMC instance within this TuxedoJCAConnection.
	 */
	public void removeTMC() { 
		boolean isTraceEnabled = ntrace.isTraceEnabled(2);
		String _method_name = "removeTMC";

		if( isTraceEnabled )
			TuxedoLogger.logTrace(_module_name, _method_name, "> () " + this);

		myMC = null;

		if( isTraceEnabled )
			TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) ");

		return;
	}

	/** 	Set a new TuxedoManagedConnection to this connection.
	 */
	public void setTMC(TuxedoManagedConnection mc) {
		boolean isTraceEnabled = ntrace.isTraceEnabled(2);
		String _method_name = "setTMC";

		if( isTraceEnabled )
			TuxedoLogger.logTrace(_module_name, _method_name, "> () " + this);

		myMC = mc;

		if( isTraceEnabled )
			TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) ");

		return;
	}

	/** 	Set a new TuxedoJCAResource to this connection.
	 */
	public void setGlobalTransaction(TuxedoJCAResource res) {
		boolean isTraceEnabled = ntrace.isTraceEnabled(2);
		String _method_name = "setGlobalTransaction";

		if( isTraceEnabled )
			TuxedoLogger.logTrace(_module_name, _method_name, "> () " + this);

		// res must not be null, because setConnection is called on it right after it is stored.
		_res = res;
		transactional = true;
		_res.setConnection(this);

		if( isTraceEnabled )
			TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) ");

		return;
	}


	/** 	Set a new LocalTransaction to this connection.
	 */
	public void setLocalTransaction(TuxedoLocalTransaction lt) {
		boolean isTraceEnabled = ntrace.isTraceEnabled(2);
		String _method_name = "setLocalTransaction";

		if( isTraceEnabled )
			TuxedoLogger.logTrace(_module_name, _method_name, "> () " + this);

		// lt must not be null, for the same reason as in setGlobalTransaction.
		_ltx = lt;
		transactional = true;
		_ltx.setConnection(this);

		if( isTraceEnabled )
			TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) ");

		return;
	}

	/* JCA local transaction */
	void jcaLocalTxCompleted() {
		boolean isTraceEnabled = ntrace.isTraceEnabled(2);
		String _method_name = "jcaLocalTxCompleted";

		if( isTraceEnabled )
			TuxedoLogger.logTrace(_module_name, _method_name, "> () " + this);

		// Nothing happens when no JCA local transaction is recorded. Otherwise the parked context
		// is restored, and if none was parked myContext becomes null. The transactional context is
		// dropped here without tpterm.
		if( _tx != null )
		{
			if( isTraceEnabled )
				TuxedoLogger.logDebug(_module_name, _method_name, "tx = " + _tx);
			_tx = null;
			transactional = false;
			myContext = noTranCtx;
			noTranCtx = null;
			if( myContext != null && userName != null )
				myContext.setUserName(userName);
		}

		if( isTraceEnabled )
			TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) ");

		return;
	}

	void beginJCALocalTx() throws ResourceException {
		boolean isTraceEnabled = ntrace.isTraceEnabled(2);
		String _method_name = "beginJCALocalTx";

		if( isTraceEnabled )
		{
			TuxedoLogger.logTrace(_module_name, _method_name, "> () " + this);
			TuxedoLogger.logDebug(_module_name, _method_name, "tx = " + _tx);
		}

		// Without a transaction from getLocalTransaction this method changes nothing. If the new
		// context cannot be built, the exception is rethrown as a ResourceException before any
		// field changes, so the previous context stays current.
		if( _tx != null )
		{
			TDomainContext ctx = null;
			try
			{
				ctx = new TDomainContext(_tx, factory);
			}
			catch( TPException tpe )
			{
				TuxedoLogger.logWarning(_module_name, _method_name, "TJA_0098", null);
				if( isTraceEnabled )
					TuxedoLogger.logTrace(_module_name, _method_name, "<* return(10) ");
				throw new ResourceException("Failed to start local transaction.(reason:" + tpe.getMessage() + ")");
			}
			transactional = true;
			// The current context is parked rather than terminated, so jcaLocalTxCompleted can put
			// it back once the local transaction ends.
			noTranCtx = myContext;
			myContext = ctx;
			if( myContext != null && userName != null )
				myContext.setUserName(userName);
		}

		if( isTraceEnabled )
			TuxedoLogger.logTrace(_module_name, _method_name, "< return(20) ");

		return;
 	}

	String getUserName() {
		return userName;
	}

	/**
	 * Reports the flag only; it does not look at _tx, _res or _ltx themselves.
	 */
	boolean isConnectionInTransaction() { 
		return transactional;
	}

	public void xaEndCalled() {
		boolean isTraceEnabled = ntrace.isTraceEnabled(2);
		String _method_name = "xaEndCalled";

		if( isTraceEnabled )
			TuxedoLogger.logTrace(_module_name, _method_name, "> () " + this);

		// Both container transaction references are cleared, but _tx and noTranCtx are left as
		// they are, so a JCA local transaction keeps its context swap.
		if( myContext != null )
			myContext.xaEndCalled();
		transactional = false;
		_ltx = null;
		_res = null;

		if( isTraceEnabled )
			TuxedoLogger.logTrace(_module_name, _method_name, "< (10) ");
		return;
	}

	public void xaStartCalled(Object obj) {
		boolean isTraceEnabled = ntrace.isTraceEnabled(2);
		String _method_name = "xaStartCalled";

		if( isTraceEnabled )
			TuxedoLogger.logTrace(_module_name, _method_name, "> () " + this);

		// Without a context the call is ignored entirely, and no transaction field is updated.
		if( myContext != null )
		{
			if( obj instanceof TuxedoJCAResource )
			{
				if( isTraceEnabled )
					TuxedoLogger.logTrace(_module_name, _method_name, "set TuxedoJCAResource");
				transactional = true;
				_res = (TuxedoJCAResource)obj;
				myContext.xaStartCalled(_res);
			}
			else if( obj instanceof TuxedoLocalTransaction )
			{
				if( isTraceEnabled )
					TuxedoLogger.logTrace(_module_name, _method_name, "set TuxedoLocalTransaction");
				transactional = true;
				_ltx = (TuxedoLocalTransaction)obj;
				myContext.xaStartCalled(_ltx);
			}
			else if( obj instanceof TuxedoJCALocalTransaction )
			{
				if( isTraceEnabled )
					TuxedoLogger.logTrace(_module_name, _method_name, "set TuxedoJCALocalTransaction");
				myContext.xaStartCalled(_tx);
			}
		}

		if( isTraceEnabled )
			TuxedoLogger.logTrace(_module_name, _method_name, "< (10) ");
		return;
	}

	/**
	 * Logs whenever called, whether or not debugPerf is set; a zero etime produces a start line
	 * instead of a duration.
	 */
	public void logGetConnectionEnd(String mo, String me, long stime, long etime)
	{
		logPerfInfo(mo, me, "GET_CONNECTION", stime, etime);
		return;
	}

	private void logPerfInfo(String mo, String me, String call, long stime, long etime)
	{
		StringBuilder sb = null;
		// A zero end time marks the start line. Otherwise the elapsed milliseconds are split into
		// parts: for d = 125430, s = 125 and m = 2, then s becomes 5 and ms is 430, giving 2
		// minutes 5 seconds 430 milliseconds.
		if( etime == 0 ) /* starting */
		{
			sb = new StringBuilder("====>" + call + " started at ");
			sb.append(stime);
			sb.append(" for connection " + id);

			TuxedoLogger.logInformation(mo, me, sb.toString());
		}
		else
		{
			long d = etime - stime;
			long s = d / 1000;
			long m = s / 60;
			s = s%60;
			long ms = d % 1000;

			sb = new StringBuilder("<====" + call + " ended at ");
			sb.append(etime);
			sb.append(" for connection " + id + " ,");
			sb.append(" duration " + m + " minutes ");
			sb.append(s);
			sb.append(" seconds " + ms + " milliseconds");

			TuxedoLogger.logInformation(mo, me, sb.toString());
		}
	}
}
