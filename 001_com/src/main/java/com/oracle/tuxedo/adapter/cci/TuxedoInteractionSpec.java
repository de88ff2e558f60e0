package com.oracle.tuxedo.adapter.cci;

import com.oracle.tuxedo.adapter.ConfigurationManager;
import com.oracle.tuxedo.adapter.TuxedoAdapterSupervisor;
import com.oracle.tuxedo.adapter.config.DMImport;

import javax.resource.NotSupportedException;
import javax.resource.cci.InteractionSpec;

import weblogic.wtc.jatmi.CallDescriptor;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TpacallAsyncReply;

/** 	This class implements the CCI InteractionSpec interface for 
 * 	setting up and holding the state of an interaction.
 */
public class TuxedoInteractionSpec implements InteractionSpec
{

	static final long serialVersionUID = -7553528560745563062L;
	private String functionName = null;
	/**
	 * Defaults to SYNC_SEND_RECEIVE, so a spec that never sets a mode or verb does a request/reply
	 * call.
	 */
	private int _verb         = InteractionSpec.SYNC_SEND_RECEIVE;
	private DMImport	_imp   = null;
	private DMImport[]	_imp_a = null;
	private int _flags        = 0;
	private CallDescriptor      _cd       = null;
	private TpacallAsyncReply   _callback = null;
	/**
	 * -1 means no execution time was set; setExecutionTime() rejects negatives, so -1 is seen only
	 * before a successful set.
	 */
	private long                executionTime = -1;
	/**
	 * -1 until setThrowFailureReplyException() is called; after that it is only 2 (true) or 0
	 * (false).
	 */
	private int exceptionType = -1;
	/**
	 * Cached across all instances: -1 means not yet checked, 1 means a default import is
	 * configured, and 0 means none is. The first constructor call fills it in and later
	 * configuration changes are not re-read.
	 */
	private static int _use_default = -1;

	/** 	Creates a TuxedoInteractionSpec. 	*/
	public TuxedoInteractionSpec()
	{
		/* Caches whether a default import is configured. */
		if( _use_default == -1 )
		{
			// Only the first construction reaches this check, because the value then stays 0 or 1
			// for the life of the class.
			if( TuxedoAdapterSupervisor.hasDefaultImport() )
				_use_default = 1;
			else
				_use_default = 0;
		}
	}

	/** 
	     * Get the execution mode of this interaction.
	     * <p>The following modes are defined:
	     * <ul>
             * 	 <li>InteractionSpec.SYNC_SEND
             *     <li>InteractionSpec.SYNC_RECEIVE,
	     *	 <li>InteractionSpec.SYNC_SEND_RECEIVE
	     * </ul>
	     *
             * @return int Returns the mode of interaction.
	     */
	public int getMode()
	{
		return(this._verb);
	}

	/** 
	     * Set the execution mode of this interaction.
	     * <p>The following modes are defined in InteractionSpec:
	     * <ul>
       	     * 	 <li>InteractionSpec.SYNC_SEND
             *     <li>InteractionSpec.SYNC_RECEIVE,
	     *	 <li>InteractionSpec.SYNC_SEND_RECEIVE
	     * </ul>
	     * Other values are ignored.
	     *
             * @param mode The mode to set interaction into.
	     */
	public void setMode(int mode)
	{
		// Unknown modes are ignored silently and the current mode is kept, unlike setVerb(), which
		// throws TPEINVAL.
		if( mode == InteractionSpec.SYNC_SEND_RECEIVE || 
		    mode == InteractionSpec.SYNC_SEND || 
		    mode == InteractionSpec.SYNC_RECEIVE )
			_verb = mode;
		return;
	}

	/** 	Set the Tuxedo function/service name of this interaction. 	*/
	public void setFunctionName(String svc) throws TPException
	{
		// A null or empty name is rejected with the same TPENOENT error as a name that has no
		// configured import.
		if( svc == null || svc.length() <= 0 )
			throw new TPException(TPException.TPENOENT, "There no imported resource with name " + svc + " is configured!");
		
		// With a default import the name is accepted without any lookup, and _imp_a keeps its
		// previous value, which may be null.
		if( _use_default == 1 )
		{
			functionName = svc;
			return;
		}

		ConfigurationManager conf = ConfigurationManager.getInstance();
		// The lookup result replaces _imp_a only when it is non-empty. A failed lookup therefore
		// leaves both the previous imports and the previous functionName in place.
		DMImport[] imps = conf.getImportsByName(svc);
		if( imps != null && imps.length > 0 )
		{
			_imp_a = imps;
			functionName = svc;
		}
		else
			throw new TPException(TPException.TPENOENT, "There no imported resource with name " + svc + " is configured!");
	}
		
	/** 	Get the Tuxedo function name of this interaction. 	*/
	public String getFunctionName()
	{
		return functionName;
	}

	/** 	Set the Tuxedo service name of this interaction. 	*/
	public void setServiceName(String svc)  throws TPException
	{
		// Same rules as setFunctionName(); both setters write the single functionName field.
		if( svc == null || svc.length() <= 0 )
			throw new TPException(TPException.TPENOENT, "There no imported resource with name " + svc + " is configured!");

		if( _use_default == 1 )
		{
			functionName = svc;
			return;
		}

		ConfigurationManager conf = ConfigurationManager.getInstance();
		DMImport[] imps = conf.getImportsByName(svc);
		if( imps != null && imps.length > 0 )
		{
			_imp_a = imps;
			functionName = svc;
		}
		else
			throw new TPException(TPException.TPENOENT, "There no imported resource with name " + svc + " is configured!");
	}
		
	/** 	Get the Tuxedo service name of this interaction. 	*/
	public String getServiceName()
	{
		return functionName;
	}

	/** 	Set the verb of this interaction.
	    @param	verb	the new verb.
	    @exception	TPException	if unsupported verb value.
	 */
	public void setVerb(int verb) throws TPException
	{
		// Same check as setMode(), but an unsupported value raises TPEINVAL instead of being
		// ignored.
		if( verb == InteractionSpec.SYNC_SEND_RECEIVE || 
		    verb == InteractionSpec.SYNC_SEND || 
		    verb == InteractionSpec.SYNC_RECEIVE )
			_verb = verb;
		else
			throw new TPException(TPException.TPEINVAL, "Invalid or unsupported verb " + verb + "!");
	}
		
	/** 	Get the verb value of the interaction.
	    @return	verb value.
	 */
	public int getVerb()
	{
		return _verb;
	}

	/** 	Set the verb of this interaction.
	    @param	verb	the new verb.
	    @exception	TPException	if unsupported verb value.
	 */
	public void setInteractionVerb(int verb) throws TPException
	{
		if( verb == InteractionSpec.SYNC_SEND_RECEIVE || 
		    verb == InteractionSpec.SYNC_SEND || 
		    verb == InteractionSpec.SYNC_RECEIVE )
			_verb = verb;
		else
			throw new TPException(TPException.TPEINVAL, "Invalid or unsupported verb " + verb + "!");
	}		

	/** 	Get the verb value of the interaction.
	    @return	verb value.
	 */
	public int getInteractionVerb()
	{
		return _verb;
	}

	/** 	Set the flags for this interaction. 
	    @param	flags	the new flags.
	*/
	public void setFlags(int flags)
	{
		_flags = flags;
	}

	/** 	Get the flags for this interaction. 	@return	flags.	*/
	public int getFlags()
	{
		return _flags;
	}

	/** 	Get the imported resource wrapper. 	@return DMImport. 	*/
	public DMImport getImport()
	{
		// Precondition: a lookup in setFunctionName() or setServiceName() must have returned a
		// non-empty array. Otherwise indexing null or an empty array throws.
		return _imp_a[0];
	}

	/** 	Get the imported resource wrapper array. 
	    @return	DMImport[].
	 */
	public DMImport[] getImports()
	{
		return _imp_a;
	}

	/**     The following operations are provided for Async invocation.*/

	/**     Set the CallDescriptor.
	 *      @param cd The CallDescriptor to set to.
	 */
	public void setCallDescriptor(CallDescriptor cd)
	{
		_cd = cd;
		return;
	}

	/**     Get the CallDescriptor.
	 *      @return  CallDescriptor
	 */
	public CallDescriptor getCallDescriptor()
	{
		return _cd;
	}

	/**     Set a callback object.
	 *      @param callback  The call back object to set.
	 */
 	public void setCallback(TpacallAsyncReply callback)
	{
		_callback = callback;
		return;
	}

	/**     Get the call back object.
	 *      @return TpacallAsyncReply 
	 */
	public TpacallAsyncReply getCallback()
	{
		return _callback;
	}

	/* =========================================================
	 * J2CA specific methods.
	 * =========================================================
	 */

	/**     set the queued execution time
	 *      @param exetime the execution time
	 *      @exception TPException if the value is negative.
	 */
	public void setExecutionTime(long exetime) throws TPException
	{
		// Zero is accepted; only negative values are rejected, and on rejection the stored time is
		// left unchanged.
		if( exetime < 0 )
			throw new TPException(TPException.TPEINVAL, "Invalid execution time value.(" + exetime + ")");
		executionTime = exetime;
		return;
	}

	/**     return the queued execution time
	 *      @return long exeTime return the execution time
	 */
	public long getExecutionTime()
	{
		return executionTime;
	}

	/*------------------------------------------------------------------*/

	/**     set the buffer length for reply data
	 *      @throws NotSupportedException not supported.
	 */
	public void setFetchSize(int fetchSize) throws NotSupportedException
	{
		throw new NotSupportedException();
	}

	/**     return buffer length for reply data
	 *      @throws NotSupportedException not supported.
	 */
	public int getFetchSize() throws NotSupportedException
	{
		throw new NotSupportedException();
	}

	/**     set the direction of reading the request messages
	 *      @throws NotSupportedException not supported.
	 */
	public void setFetchDirection(int direction) throws NotSupportedException
	{
		throw new NotSupportedException();
	}

	/**     return the direction of reading the request data
	 *      @throws NotSupportedException not supported.
	 */
	public int getFetchDirection() throws NotSupportedException
	{
		throw new NotSupportedException();
	}

	/**     setting the maximum size of data container
	 *      @throws NotSupportedException not supported.
	 */
	public void setMaxFieldSize(int size) throws NotSupportedException
	{
		throw new NotSupportedException();
	}

	/**     getting the maximum size of data container
	 *      @throws NotSupportedException not supported.
	 */
	public int getMaxFieldSize() throws NotSupportedException
	{
		throw new NotSupportedException();
	}

	/**     Set the type of reply data stream
	 *      @throws NotSupportedException not supported.
	 */
	public void setResultSetType(int type) throws NotSupportedException
	{
		throw new NotSupportedException();
	}

	/**     Get the type of reply data stream
	 *      @throws NotSupportedException not supported.
	 */
	public int getResultSetType() throws NotSupportedException
	{
		throw new NotSupportedException();
	}

	/**     Set the concurrency of reply data stream
	 *      @throws NotSupportedException not supported.
	 */
	public void setResultSetConcurrenty(int direction) throws NotSupportedException
	{
		throw new NotSupportedException();
	}

	/**     Get the concurrency of reply data stream
	 *      @throws NotSupportedException not supported.
	 */
	public int getResultSetConcurrently() throws NotSupportedException
	{
		throw new NotSupportedException();
	}

	/**
	 * Records as 2 or 0 whether a failure reply is to be raised as an exception; the
	 * package-private getter returns the code.
	 */
	public void setThrowFailureReplyException(boolean doit)
	{
		if( doit )
			exceptionType = 2;
		else
			exceptionType = 0;
		return;
	}

	int getThrowFailureException()
	{
		return exceptionType;
	}

}
