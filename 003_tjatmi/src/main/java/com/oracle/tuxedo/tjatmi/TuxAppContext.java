package com.oracle.tuxedo.tjatmi;

import com.oracle.tuxedo.tjatmi.rm.TuxATMIRMException;

import java.sql.Connection;

import weblogic.wtc.jatmi.FldTbl;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedFML;
import weblogic.wtc.jatmi.TypedFML32;
import weblogic.wtc.jatmi.TypedXML;

/**
 * TuxAppContext - the Tuxedo ATMI application context object, which provides a communication with
 * the Tuxedo monitor. ATMI functions (including tpcall'ing another Tuxedo server) are accessed through it.
 * It is retrieved by TuxAppContextUtil.getTuxAppContext().<BR>
 * TuxATMIRMException is only thrown when a resource manager is not available or fails.
 * @see TuxATMITPException
 * @see TPSVCINFO
 * @see TPTRANID
 * @see TPINIT
 * @see TypedBuffer
 * @see TuxATMISVCReturn
 * @see TuxATMIReply
 */
public class TuxAppContext
	implements TuxApplicationToMonitorInterface, TuxATMIConstants {
	/**
	 * Stays null when the context is built with isxa false or given a null manager;
	 * getConnection() then throws instead of returning a connection.
	 */
	private TuxRmManager	tuxRmMgr;
	private long	trnTimeout;		// interval time, in seconds, of global transaction timeout
	private String	ctxName;		// name of this application context
	/**
	 * Holds the last TPRETURN or TPFORWARD recorded for the current service call. Null means
	 * neither was recorded, and clearAppSvcReturn() resets it.
	 */
	private TuxATMISVCReturn	appSvcReturn;	// TPFORWARD/TPRETURN, service return information
	private FldTbl[]	tuxfml16FldTbls		= null;
	private FldTbl[]	tuxfml32FldTbls		= null;
	private TuxJLauncher	tuxJLaunObj	= null;

	TuxAppContext() { }

	/**
	 * TuxAppContext() - The constructor of TuxAppContext object.
	 * @param isxa - whether a resource manager is created for this context
	 */
	TuxAppContext(boolean isxa) {
		// Only XA contexts get a resource manager here. Otherwise one must be supplied through
		// setTuxRmManager() before getConnection() can succeed.
		if (isxa) {
			tuxRmMgr = new TuxRmManager();
		}
	}

	/**
	 * setTuxRmManager() - Set the TuxRmManager object
	 * @return none.
	 */
	void setTuxRmManager(TuxRmManager rmgr) {
		TuxATMITrace.tmjdebug(320, "> TuxAppContext.setTuxRmManager(rmgr " + rmgr +")");
		// A null manager is only traced, not rejected. It is still stored, so later
		// getConnection() calls fail.
		if (null == rmgr) {
			TuxATMITrace.tmjdebug(320, "< TuxAppContext.setTuxRmManager(10) null input parameter.");
		}
		this.tuxRmMgr = rmgr;
		TuxATMITrace.tmjdebug(320, "< TuxAppContext.setTuxRmManager(20)");
	}

	/**
	 * setAppCtxtName() - Set the name of currently running ATMI application context.
	 * @return none.
	 */
	void setAppCtxtName(String nmctxt) {
		this.ctxName = nmctxt;
	}

	/**
	 * setClassLoader() - Sets current thread's application class loader. 
	 * @param	ClassLoader object
	 * @return 	none.
	 */
	void setClassLoader(ClassLoader cl) {
		// Acts on the calling thread, not on this object, so it must run on the thread that will
		// load the application classes.
		Thread.currentThread().setContextClassLoader(cl);
	}

	/**
	 * setAppCtxtFldTbls() - Set the FML16/FML32 field tables of currently running ATMI application context.
	 * @return none.
	 */
	void setAppCtxtFldTbls(FldTbl[] fml16FldTbls, FldTbl[] fml32FldTbls) {
		// The arrays are stored by reference. Later changes by the caller are seen by
		// genTypedBuffer() and the RPC calls.
		this.tuxfml16FldTbls = fml16FldTbls;
		this.tuxfml32FldTbls = fml32FldTbls;
	}

	/**
	 * setTuxJLauncher() - Set the running AppContext's tuxJLaunObj.
	 * @return none.
	 */
	void setTuxJLauncher(Object jlaobj) {
		// Anything other than a TuxJLauncher fails with ClassCastException. Null is accepted and
		// makes the server module getters return null.
		this.tuxJLaunObj = (TuxJLauncher)jlaobj;
	}

	/**
	 * getAppSvcReturn() - Retrieve this TuxAppContext's TPFORWARD/TPRETURN class information.
	 * @return TuxATMISVCReturn.
	 */
	TuxATMISVCReturn getAppSvcReturn()
	{
		TuxATMITrace.tmjdebug(320, "> TuxAppContext.getAppSvcReturn(0)");
		TuxATMITrace.tmjdebug(320, "< TuxAppContext.getAppSvcReturn(20) return");
		return this.appSvcReturn;
	}

	/**
	 * whatSvcReturnType() - Get the type of the service return.
	 * 0: No tpreturn/tpforward was called
	 * 1: tpreturn was called
	 * 2: tpforward was called
	 * @return int.
	 */
	int whatSvcReturnType()
	{
		// Any other TuxATMISVCReturn subtype also yields 0, the same as when nothing was recorded.
		if (null != this.appSvcReturn)
		{
			if (this.appSvcReturn instanceof TPRETURN)
			{
				return TuxATMISVCReturn.TUXATMISVCRETURN_TPRETURN;
			}
			if (this.appSvcReturn instanceof TPFORWARD)
			{
				return TuxATMISVCReturn.TUXATMISVCRETURN_TPFORWARD;
			}
		}
		return 0;
	}

	/**
	 * clearAppSvcReturn() - Clear this TuxAppContext's TPFORWARD/TPRETURN class information.
	 * @return void.
	 */
	void clearAppSvcReturn()
	{
		TuxATMITrace.tmjdebug(320, "> TuxAppContext.clearAppSvcReturn(0)");
		this.appSvcReturn = null;
		TuxATMITrace.tmjdebug(320, "< TuxAppContext.clearAppSvcReturn(20) return ");
	}

	/**
	 * getAppContext() - Retrieve this TuxAppContext.
	 * @return this TuxAppContext
	 */
	TuxAppContext getAppContext() {return this;}

	/**
	 * genTypedBuffer() - Generate a TypedBuffer according to its type and subtype.
	 * @return TypedBuffer, or null if the conversion failed
	 * @param idata  - input data.
	 * @param type   - input buffer type name.
	 * @param subtype   - input buffer subtype name.
	 */
	TypedBuffer genTypedBuffer(byte[] idata, int len, String type, String subtype, String enctype) {
		TypedBuffer rtnTpBuf = null;
		TuxJDebug.debug(10, "> TuxAppContext.genTypedBuffer(type \"" + type + "\", subtype \"" + subtype+"\")");
		try {
			// Conversion uses this context's field tables, which stay null until
			// setAppCtxtFldTbls() is called.
			rtnTpBuf = TuxATMIBufTrans.transByteArrayToJavaTypedBuffer(idata, len, type, subtype, enctype,
			tuxfml16FldTbls, tuxfml32FldTbls);
		} catch (TuxATMITPException ex) {
			// Null names are replaced with "" so the user log entry never gets a null type or
			// subtype.
			if (null == type) type  =   "";
			if (null == subtype) subtype  =   "";
			String exMsg    =   ex.getMessage();
			if (null == exMsg) exMsg  =   "";
			TuxATMITrace.userLog(56, 220, type, subtype, exMsg);
			TuxJDebug.debug(10, "< TuxAppContext.genTypedBuffer(30), TuxATMIRMException: " + ex.getMessage());
			return null;
		}
		TuxJDebug.debug(10, "< TuxAppContext.genTypedBuffer(40)");
		return rtnTpBuf;
	}

	/**
	 * toString() - Retrieve this TuxAppContext's name & TuxRmManager object.
	 * This method overrides java.lang.Object's toString().
	 * @return String containing this TuxAppContext's name & TuxRmManager object.
	 */
	public String toString() {
		// A null context name prints as "null", and a context without a manager shows "Non-RmMgr".
		return new String(this.ctxName + "-" +
		((null == this.tuxRmMgr) ? "Non-RmMgr" : tuxRmMgr.toString()));
	}

	/**
	 * getAppCtxtFML16FldTbls() - Retrieve the FML16 FldTbl[] object
	 */
	public FldTbl[] getAppCtxtFML16FldTbls()    {
		return tuxfml16FldTbls;
	}

	/**
	 * getAppCtxtFML32FldTbls() - Retrieve the FML32 FldTbl[] object
	 */
	public FldTbl[] getAppCtxtFML32FldTbls()    {
		return tuxfml32FldTbls;
	}

	/**
	 * getJavaConfigProperty() - Retrieve value of Java environment & Java System properties for the key.
	 * @param  String key
	 * @return String value
	 */
	public String getJavaConfigProperty(String key)   {
		return TuxATMIEnvironment.getProperty(key);
	}

	/**
	 * getTuxConfigProperty() - Retrieve value of Tuxedo property for the key.
	 * @param  String key
	 * @return String value
	 */
	public String getTuxConfigProperty(String key)   {
		return TuxCfgProperties.getProperty(key);
	}

	/**
	 * getServerModuleProperty() - Retrieve value of ServerModule's property for the key.
	 * @param  String key
	 * @return String value
	 */
	public String getServerModuleProperty(String key) {
		// Without a launcher there are no server module properties, so getProperty() falls back to
		// the Tuxedo configuration.
		if (null == tuxJLaunObj) return null;
		return tuxJLaunObj.getProperty(key);
	}

	/**
	 * getProperty() - Retrieve value of ServerModule/Tuxedo property for the key.
	 * @param  String key
	 * @return String value
	 */
	public String getProperty(String key) {
		String val  =   null;
		val =   getServerModuleProperty(key);
		// Server module properties take precedence. The Tuxedo configuration is used only when the
		// module gives null. Example: if the module maps "k" to "a" and the configuration maps it
		// to "b", the result is "a".
		if (null == val)    val =   getTuxConfigProperty(key);
		return val;
	}

	/**
	 * getServerModuleName() - Retrieve the name of ServerModule
	 * @return String
	 */
	public String getServerModuleName() {
		if (null == tuxJLaunObj) return null;
		return tuxJLaunObj.getName();
	}

	/**
	 * getConnection() - Get "this" TuxAppContext's Connection object.
	 * @return Connection
	 * @throws TuxATMIRMException
	 */
	public Connection getConnection() throws TuxATMIRMException {
		Connection  conn;

		TuxATMITrace.tmjdebug(320, "> TuxAppContext.getConnection(0)");
		// Checked before the manager is called, so a context without one fails with this message
		// instead of inside the try.
		if (null == this.tuxRmMgr) {
			String	errMsg  =   "ERROR: Resource Manager is still not initialized.";
			TuxATMITrace.tmjdebug(320, "< TuxAppContext.getConnection(10) TuxATMIRMException: " + errMsg);
			throw new TuxATMIRMException(errMsg);
		}

		try {
			conn    =   tuxRmMgr.getConnection();
		} catch (TuxATMIRMException e) {
			TuxATMITrace.tmjdebug(320, "< TuxAppContext.getConnection(30) TuxATMIRMException: " + e.getMessage());
			throw e;
		} catch (Throwable e) {
			String	errMsg  =   "ERROR: Failed to retrieve a connection. (" + e.getMessage() + ").";
			TuxATMITrace.tmjdebug(320, "< TuxAppContext.getConnection(50) TuxATMIRMException: " + errMsg);
			throw new TuxATMIRMException(errMsg);
		}

		TuxATMITrace.tmjdebug(320, "< TuxAppContext.getConnection(80) return connection: " + conn.toString());

		return conn;
	}

	/**
	 * getConnection(int) - Get a Connection object based upon Tuxedo resource manager id.
	 * @return Connection
	 * @throws TuxATMIRMException
	 */
	Connection getConnection(int rmid) throws TuxATMIRMException {
		Connection  conn;

		TuxATMITrace.tmjdebug(320, "> TuxAppContext.getConnection(rmid " + rmid + ")");
		try {
			// There is no null check on the manager here. A missing manager ends in the Throwable
			// branch and is reported as a failed connection retrieval.
			conn    =   tuxRmMgr.getConnection(rmid);
		} catch (TuxATMIRMException e) {
			TuxATMITrace.tmjdebug(320, "< TuxAppContext.getConnection(10) TuxATMIRMException: " + e.getMessage());
			throw e;
		} catch (Throwable e) {
			String	errMsg  =   "ERROR: Failed to retrieve a connection. (" + e.getMessage() + ").";
			TuxATMITrace.tmjdebug(320, "< TuxAppContext.getConnection(30) TuxATMIRMException: " + errMsg);
			throw new TuxATMIRMException(errMsg);
		}

		TuxATMITrace.tmjdebug(320, "< TuxAppContext.getConnection(40) return connection: " + conn.toString());

		return conn;
	}

	/************ synchronous RPC methods **********************/
	public TuxATMIReply tpcall(String svc, TypedBuffer idata, long flags) throws TuxATMITPException, TuxATMITPReplyException {
		// The request carries this context's FML16/FML32 field tables, while tpgetrply() and
		// tpcancel() pass none.
		return (TuxATMItmcall._tpcall(svc, idata, flags, tuxfml16FldTbls, tuxfml32FldTbls));
	}

	/************ asynchronous RPC methods ********************/
	public int tpacall(String svc, TypedBuffer idata, long flags) throws TuxATMITPException {
		return (TuxATMItmcall._tpacall(svc, idata, flags, tuxfml16FldTbls, tuxfml32FldTbls));
	}
	public TuxATMIReply tpgetrply(int cd, long flags) throws TuxATMITPException {
		return (TuxATMItmcall._tpgetrply(cd, flags));
	}
	public int tpcancel(int cd) throws TuxATMITPException {
		return (TuxATMItmcall._tpcancel(cd));
	}

	/** ********* Transaction methods ***********/
	/**
	 * tpbegin() -  Start a Tuxedo global transaction
	 * @param 	trntime - transaction timeout
	 * @param 	flags
	 * @throw 	TuxATMITPException
	 */
	public int tpbegin(long trntime, long flags) throws TuxATMITPException { return TuxATMItmtran._tpbegin(trntime, flags); }

	/**
	 * tpcommit() -  Commit a Tuxedo global transaction
	 * @param       flags
	 * @throw       TuxATMITPException
	 */
	public int tpcommit(long flags) throws TuxATMITPException { return TuxATMItmtran._tpcommit(flags); }

	/**
	 * tpabort - abort a Tuxedo global transaction
	 * @param       flags
	 * @throw       TuxATMITPException
	 */
	public int tpabort(long flags) throws TuxATMITPException { return TuxATMItmtran._tpabort(flags); }

	/**
	 * tpsuspend() -  Suspend a Tuxedo global transaction
	 * @param       flags
	 * @return        TPTRANID
	 * @throw       TuxATMITPException
	 */
	public TPTRANID tpsuspend(long flags) throws TuxATMITPException { return TuxATMItmtran._tpsuspend(flags); }

	/**
	 * tpresume() -  Resume a Tuxedo global transaction
	 * @param       trnId - TPTRANID
	 * @param       flags
	 * @throw       TuxATMITPException
	 */
	public int tpresume(TPTRANID trnId, long flags) throws TuxATMITPException { return TuxATMItmtran._tpresume(trnId, flags); }

	/**
	 * tpgetlev() -  Get the current transaction level of the calling thread.
	 * @throw       TuxATMITPException
	 */
	public int tpgetlev() throws TuxATMITPException { return TuxATMItmtran._tpgetlev(); }

	/**
	 * tpscmt() - Set action when tpcommit is called
	 * @param flags
	 * @throws TuxATMITPException
	 */
	public int tpscmt(long flags)
		throws TuxATMITPException { return TuxATMItmtran._tpscmt(flags); }

	// the following methods for event
	public long tpsubscribe(String eventexpr, String filter, TPEVCTL ctl, long flags) throws TuxATMITPException {
		return TuxATMItmevt._tpsubscribe(eventexpr, filter, ctl, flags);
	}
	public int tpunsubscribe(long subscription, long flags) throws TuxATMITPException
		{ return TuxATMItmevt._tpunsubscribe(subscription, flags); }
	public int tppost(String eventname, TypedBuffer data, long flags) throws TuxATMITPException
		{ return TuxATMItmevt._tppost(eventname, data, flags); }
	public int tpnotify(CLIENTID cltid, TypedBuffer data, long flags) throws TuxATMITPException
		{ return TuxATMItmevt._tpnotify(cltid, data, flags); }
	public int tpbroadcast(String lmid, String usrname, String cltname, TypedBuffer data, long flags) throws TuxATMITPException
		{ return TuxATMItmevt._tpbroadcast(lmid, usrname, cltname, data, flags); }

	//the following methods for Queue
	public int tpenqueue(String qspace, String qname, TPQCTL ctl, TypedBuffer data, long flags) throws TuxATMITPException
		{ return TuxATMItmque._tpenqueue(qspace, qname, ctl, data, flags); }
	public TuxATMIReply tpdequeue(String qspace, String qname, TPQCTL ctl, long flags) throws TuxATMITPException
		{ return TuxATMItmque._tpdequeue(qspace, qname, ctl, flags); }

	// following methods for tmsysadm
	public int tpsblktime(int blktime, long flags) throws TuxATMITPException
		{ return TuxATMItmctl._tpsblktime(blktime, flags); }
	public int tpgblktime(long flags) throws TuxATMITPException
		{ return TuxATMItmctl._tpgblktime(flags); }
	public int tpsprio(int prio, long flags) throws TuxATMITPException
		{ return TuxATMItmctl._tpsprio(prio, flags); }
	public int tpgprio() throws TuxATMITPException
		{ return TuxATMItmctl._tpgprio(); }
	public int tpadvertise(String svcname, String clsname, String methodnm, long flags) throws TuxATMITPException
		{ return TuxATMItmsrv._tpadvertise(svcname, clsname, methodnm, flags); }
	public int tpunadvertise(String svcname, long flags) throws TuxATMITPException
		{ return TuxATMItmsrv._tpunadvertise(svcname, flags); }
	public int tpregadmcmd(String command, String clsname, String methodnm, long flags) throws TuxATMITPException
		{ return TuxATMItmsrv._tpregadmcmd(command, clsname, methodnm, flags); }
	public int tpunregadmcmd(String command, long flags) throws TuxATMITPException
		{ return TuxATMItmsrv._tpunregadmcmd(command, flags); }


	/** ************** The XML & FML/FML32 interconversion Interface ********************************/
	public TypedFML tpxmltofml(TypedXML xmldata, String vfile, String rtag, long flags) throws TuxATMITPException
		{ return TuxATMItmxfml._tpxmltofml(xmldata, vfile, rtag, flags);   }
	public TypedFML32 tpxmltofml32(TypedXML xmldata, String vfile, String rtag, long flags) throws TuxATMITPException
		{ return TuxATMItmxfml._tpxmltofml32(xmldata, vfile, rtag, flags); }
	public TypedXML tpfmltoxml(TypedFML fmldata, String vfile, String rtag, long flags) throws TuxATMITPException
		{ return TuxATMItmxfml._tpfmltoxml(fmldata, vfile, rtag, flags);   }
	public TypedXML tpfml32toxml(TypedFML32 fmldata, String vfile, String rtag, long flags) throws TuxATMITPException
		{ return TuxATMItmxfml._tpfml32toxml(fmldata, vfile, rtag, flags); }

	/**************** Logging service message ********************/
	public void userlog(String format, Object... args) {
		// String.format throws when the format does not match its arguments. A literal % in the
		// message must be written as %%.
		String userLogMsg		=	String.format(format, args);
		TuxATMItmutil.userlog0(userLogMsg);
	}


	/**
	 * tpurcode() - returns the user-level return code passed to the tpreturn().
	 */
	public long tpurcode()	{
		return TuxATMItmutil._tpurcode();
	}


	/**
	 * tpreturn - records the service's return information (TPRETURN) in this context
	 * after a service has finished processing a client's request.
	 * @parameter
	 *   rval            - the service return value
	 *   rcode           - the arbitrary return code to send to the client.
	 *   rdata           - TypedBuffer object contains the return message.
	 *   flags           - an opaque datum whose default value should be zero.
	 */
	public void tpreturn(int rval, long rcode, TypedBuffer rdata, long flags) throws TuxATMITPException
		{
			TuxATMITrace.tmtrace("TuxAppContext.tpreturn", TuxATMITrace._TMTR_ATMI,"%d, %d, 0x%s",rval, rcode, Long.toHexString(flags));
			TuxATMITrace.tmjdebug(307, "> TuxAppContext.tpreturn(rval %d, rcode %d, flags %s)", rval, rcode, Long.toHexString(flags));
			// The outstanding-reply check runs before the recorded return is touched, so throwing
			// here leaves any earlier TPRETURN or TPFORWARD in place.
			if (TuxATMIEnvironment.allowTpreturnThrowExceptionWhenOutstandingRply()) {
				TuxJDebug.debug(20, "tpreturn(): allow to throw exception when invoking with outstanding replies");
				int rtn =   TuxATMItmsrv.haveOutstandingMesssages(0L);
				if (0 < rtn) {
					int tperrno =   TPERTNOUTRPLY;
					String	tpstrerr    =   TuxATMITPException.tpstrerror(tperrno);
					TuxATMITrace.tmtr_ret("TuxAppContext.tpreturn", TuxATMITrace._TMTR_ATMI, -1);
					TuxATMITrace.tmjdebug(307, "< TuxAppContext.tpreturn: TPERTNOUTRPLY");
					throw new TuxATMITPException(tperrno, tpstrerr);
				}
			}
			try {
				// Cleared first so that if building the TPRETURN fails, no earlier result survives
				// and whatSvcReturnType() reports 0.
				this.appSvcReturn = null;
				// any rval bits outside the recognized ones are treated as failure (1)
				if ((rval & 0xf7fffffc) != 0)
				{
					rval = TPFAIL;
				}
				this.appSvcReturn = new TPRETURN(rval, rcode, rdata, flags);
			} catch (Throwable ex) {
				TuxATMITrace.tmtr_ret("TuxAppContext.tpreturn", TuxATMITrace._TMTR_ATMI, -1);
				TuxATMITrace.tmjdebug(307, "< TuxAppContext.tpreturn: Exception occurred. (" + ex.getMessage() + ")");
				return;
			}
			TuxATMITrace.tmtr_ret("TuxAppContext.tpreturn", TuxATMITrace._TMTR_ATMI, 0);
			TuxATMITrace.tmjdebug(307, "< TuxAppContext.tpreturn(10) returns");
		}

	/**
	 * tpforward - records a request forwarding (TPFORWARD) to another service
	 * in the same monitor application. This request is executed as if the
	 * client's request originally came in as a request for that service.
	 * @parameter
	 *   svcname   - the name of the service the application wants to invoke.
	 *   data      - TypedBuffer object contains the message.
	 *   flags     - an opaque datum whose default is zero.
	 */
	public void tpforward(String svcname, TypedBuffer data, long flags) throws TuxATMITPException
		{
			TuxATMITrace.tmtrace("TuxAppContext.tpforward", TuxATMITrace._TMTR_ATMI,"%s, 0x%s",svcname,
			Long.toHexString(flags));
			TuxATMITrace.tmjdebug(307, "> TuxAppContext.tpforward(svc %s, flags %s)", svcname, Long.toHexString(flags));
			// A service name must be 1 to 127 characters long. Checks run in this order: the name,
			// then outstanding replies, then whether the target service exists. All of them run
			// before anything is recorded.
			if ((null == svcname) || (svcname.equals("")) || (XATMI_SERVICE_NAME_LENGTH <= svcname.length())) {
				TuxATMITrace.tmjdebug(307, "< TuxAppContext.tpforward(10)");
				TuxATMITrace.tmtr_ret("TuxAppContext.tpforward", TuxATMITrace._TMTR_ATMI, -1);
				throw new TuxATMITPException(TPEINVAL, "Invalid service name");
			}
			if (TuxATMIEnvironment.allowTpforwardThrowExceptionWhenOutstandingRply()) {
				TuxJDebug.debug(20, "tpforward(): allow to throw exception when invoking with outstanding replies");
				int rtn =   TuxATMItmsrv.haveOutstandingMesssages(0L);
				if (0 < rtn) {
					int tperrno =   TPEFWDOUTRPLY;
					String	tpstrerr    =   TuxATMITPException.tpstrerror(tperrno);
					TuxATMITrace.tmtr_ret("TuxAppContext.tpforward", TuxATMITrace._TMTR_ATMI, -1);
					TuxATMITrace.tmjdebug(307, "< TuxAppContext.tpforward: TPERTNOUTRPLY");
					throw new TuxATMITPException(tperrno, tpstrerr);
				}
			}
			if (TuxATMIEnvironment.allowTpforwardThrowExceptionWhenTPENOENT()) {
				TuxJDebug.debug(20, "tpforward(): allow to throw exception after checked forwarding service");
				// Zero means the target service was not found. A negative value means the lookup
				// itself failed, and its tperrno is reported. Any positive value lets the forward
				// proceed.
				int iret    =   TuxATMItmsrv.isFwdServciceExisting(svcname, flags, 0L);
				if (0 == iret) {
					// forwarding service is not found
					int tperrno =   TPEFWDNOENT;
					String	tpstrerr    =   TuxATMITPException.tpstrerror(tperrno);
					throw new TuxATMITPException(tperrno, tpstrerr);
				} else if (0 > iret) {
					int tperrno =   TuxATMItmutil.tperrno0();   // Get tperrno
					String	tpstrerr    =   TuxATMITPException.tpstrerror(tperrno);
					throw new TuxATMITPException(tperrno, tpstrerr);
				}
			}
			try {
				// As in tpreturn(), the field is cleared first so a failed construction leaves no
				// stale result.
				this.appSvcReturn = null;
				this.appSvcReturn = new TPFORWARD(svcname, data, flags);
			} catch (Throwable ex) {
				TuxATMITrace.tmtr_ret("TuxAppContext.tpforward", TuxATMITrace._TMTR_ATMI, -1);
				TuxATMITrace.tmjdebug(307, "< TuxAppContext.tpforward: Exception occurred. (" + ex.getMessage() + ")");
				return;
			}
			TuxATMITrace.tmtr_ret("TuxAppContext.tpforward", TuxATMITrace._TMTR_ATMI, 0);
			TuxATMITrace.tmjdebug(307, "< TuxAppContext.tpforward(30) returns");
		}

}
