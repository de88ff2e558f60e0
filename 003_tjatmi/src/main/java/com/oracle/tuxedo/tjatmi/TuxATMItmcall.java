package com.oracle.tuxedo.tjatmi;

import weblogic.wtc.jatmi.FldTbl;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedMBString;

/** 
 * Wrapper classes for tpcall(), tpacall(), tpgetrply(), and tpcancel() 
 */

class TuxATMItmcall implements TuxATMIConstants {
	
	/**
	 * Runs once, when the class is first used. The library must be loaded before registerNatives
	 * is called, because registerNatives is itself native and would fail with an
	 * UnsatisfiedLinkError otherwise. Every later native call depends on both steps.
	 */
	static
    {
        TuxJSysEngine.loadLibrary();
        registerNatives();
    }
        
	/**
	 * TuxATMItmcall::_tpcall() - Java to Tuxedo for tpcall()
	 * @param svc - the name of the service to call
	 * @param idata - the input typed buffer for the service call
	 * @param flags - flag bits for the call
	 * @return a Java TuxATMITuxedoReply object
	 */
	static TuxATMIReply _tpcall(String svc, TypedBuffer idata, long flags, 
		FldTbl[] tuxfml16FldTbls, FldTbl[] tuxfml32FldTbls) 
		throws TuxATMITPException, TuxATMITPReplyException
	{
		String			tmpType = null;
		String			inBufType = null;
		String			inBufSubType = null;
		String			inBufEncType = null;
		byte[]		 	ba = null;
		TuxATMITuxedoReply	tuxReply = null;
		int		tperrno;
		
    	TuxATMITrace.tmtrace("TuxATMItmcall.tpcall", TuxATMITrace._TMTR_ATMI, "\"%s\", 0x%s", svc, Long.toHexString(flags));
		TuxATMITrace.tmjdebug(307, "> TuxATMItmcall.tpcall(svc %s, flags %s)", svc, Long.toHexString(flags));
		
		//
		// check for invalid flag bits
		//
		if ( 0L != (flags & ~0x2bL))
		{
    		// Reached when flags holds any bit outside 0x2b. For example, 0x04 is rejected here,
    		// while _tpacall accepts it because its mask is 0x2f. Nothing has been converted or
    		// sent yet.
    		TuxATMITrace.tmtr_ret("TuxATMItmcall.tpcall", TuxATMITrace._TMTR_ATMI, -1);
			TuxATMITrace.tmjdebug(307, "< TuxATMItmcall.tpcall(10)");	
			throw new TuxATMITPException(TPEINVAL, "Invalid flags value");
		}

		//
		// check the input parameter
		//
		if( null == svc || svc.equals("") || XATMI_SERVICE_NAME_LENGTH <= svc.length())
		{
			// The service name must be 1 to 127 characters long; a 128-character name is rejected.
			TuxATMITrace.tmjdebug(307, "< TuxATMItmcall.tpcall(20)");	
    		TuxATMITrace.tmtr_ret("TuxATMItmcall.tpcall", TuxATMITrace._TMTR_ATMI, -1);
			throw new TuxATMITPException(TPEINVAL, "Invalid service name");
		}

		//
		// convert the service input buffer into Byte Array
		//
		if ( null != idata )
		{
			if ( !(idata instanceof TypedBuffer) )
			{
			    TuxATMITrace.tmtr_ret("TuxATMItmcall.tpcall", TuxATMITrace._TMTR_ATMI, -1);
				TuxATMITrace.tmjdebug(307, "< TuxATMItmcall.tpcall(40)");
				throw new 
					TuxATMITPException(TPEINVAL, 
						"Invalid request data");
			}
			
			// transform the input buffer to a Byte array 
			ba = TuxATMIBufTrans.transJavaTypedBufferToByteArray(idata);
			if ( null == ba )
			{
			    // A failed conversion is reported as error 12 with no message text.
			    TuxATMITrace.tmtr_ret("TuxATMItmcall.tpcall", TuxATMITrace._TMTR_ATMI, -1);
				TuxATMITrace.tmjdebug(307, "< TuxATMItmcall.tpcall(50)");
				TuxATMITrace.userLog(56, 135);
				throw new TuxATMITPException(TPESYSTEM); 
			}

			// The type is read only after the conversion has succeeded. Empty type and subtype
			// strings are passed on as null, so the native side sees either null or a non-empty
			// value.
			tmpType = idata.getType();
			if ( null != tmpType && !tmpType.isEmpty())
			{
				inBufType = tmpType;
			}
			else
			{
				inBufType = null;
			}

			tmpType = idata.getSubtype();
			if ( null != tmpType && !tmpType.isEmpty())
			{
				inBufSubType = tmpType;
			}
			else
			{
				inBufSubType = null;
			}

			// Only multibyte string buffers carry an encoding; every other buffer sends null.
			if( idata instanceof TypedMBString ) {
				 TypedMBString mbIData = (TypedMBString) idata;
				 inBufEncType = mbIData.getMBEncoding();
			}
			else {
				inBufEncType = null;
			}
		}
		
		//
		// issue the tpcall() call
		//
		TuxATMITuxedoRequest tux0Rqst = 
			new TuxATMITuxedoRequest(ba, inBufType, inBufSubType, inBufEncType);
		// When idata is null, ba and all three type fields stay null and the call goes out with no
		// input buffer.
		tuxReply = tpcall0(svc, tux0Rqst, flags);
		
		//
	    // check if the tpcall() failed, if yes, construct the 
	    // Java exception based on the input error information 
	    // from native
	    //
		if(null == tuxReply)
		{
      		TuxATMITrace.tmtr_ret("TuxATMItmcall.tpcall", TuxATMITrace._TMTR_ATMI, -1);
			TuxATMITrace.tmjdebug(307, "< TuxATMItmcall.tpcall(60)");	
			TuxATMITrace.userLog(56, 136);

			// A null reply means the native layer built no reply object, so the error number is
			// taken from tperrno0 rather than from a reply.
			tperrno = TuxATMItmutil.tperrno0();
			String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);
			throw new TuxATMITPException(tperrno, tperrstr);
		}
		else if(0 != tuxReply.getRetCode() )
		{
       		// Any nonzero return code counts as a failure here, whereas _tpgetrply treats only -1
       		// as a failure.
       		TuxATMITrace.tmtr_ret("TuxATMItmcall.tpcall", TuxATMITrace._TMTR_ATMI, -1);
			TuxATMITrace.tmjdebug(307, "< TuxATMItmcall.tpcall(70)");
			
			// For errors 10 and 11 the reply is attached to the exception so the caller can still
			// read its data. For any other error the reply is dropped.
			if (tuxReply.getTperrno() == TPESVCFAIL || tuxReply.getTperrno() == TPESVCERR)
			{
				throw new TuxATMITPReplyException(tuxReply.getTperrno(), tuxReply.getUunixerr(), 
					tuxReply.gettpurcode(), tuxReply.getTperrordetail(), tuxReply);
			}
			else
			{
				throw new TuxATMITPException(tuxReply.getTperrno(), tuxReply.getUunixerr(), 
					tuxReply.gettpurcode(), tuxReply.getTperrordetail());
			}
		}
		else
		{
	       	TuxATMITrace.tmtr_ret("TuxATMItmcall.tpcall", TuxATMITrace._TMTR_ATMI, 0);
			TuxATMITrace.tmjdebug(307, "< TuxATMItmcall.tpcall(80) returns");	
			return tuxReply;
		}
	} // _tpcall()
	
	/**
	 * TuxATMItmcall::_tpacall() - Java to Tuxedo for tpacall()
	 * @param svc - the name of the service to call
	 * @param idata - the input typed buffer for the call
	 * @param flags - flag bits for the call
	 * @return the cd of the call
	 */
	static int _tpacall(String svc, TypedBuffer idata, long flags, 
		FldTbl[] tuxfml16FldTbls, FldTbl[] tuxfml32FldTbls) 
		throws TuxATMITPException
	{
		String		 	tmpType = null;
		String		 	inBufType = null;
		String		 	inBufSubType = null;
		String		 	inBufEncType = null;
		byte[]		 	ba = null;
		int			rtn = 0;
		
    	TuxATMITrace.tmtrace("TuxATMItmcall.tpacall", TuxATMITrace._TMTR_ATMI, "\"%s\", 0x%s", svc, Long.toHexString(flags));
		TuxATMITrace.tmjdebug(307, "> TuxATMItmcall.tpacall(svc %s, flags 0x%s)", svc, Long.toHexString(flags));
		
		//
		// check for invalid flag bits
		//	
		if ( 0L != (flags & ~0x2fL))
		{
    		// Reached when flags holds any bit outside 0x2f, before the buffer is converted or
    		// anything is sent.
    		TuxATMITrace.tmtr_ret("TuxATMItmcall.tpacall", TuxATMITrace._TMTR_ATMI, -1);
			TuxATMITrace.tmjdebug(307, "< TuxATMItmcall.tpacall(10)");	
			throw new TuxATMITPException(TPEINVAL, "Invalid flags value");
		}

		//
		// check the service name
		//
		if( null == svc || svc.equals("") || XATMI_SERVICE_NAME_LENGTH <= svc.length())
		{
			TuxATMITrace.tmjdebug(307, "< TuxATMItmcall.tpacall(20)");	
    		TuxATMITrace.tmtr_ret("TuxATMItmcall.tpacall", TuxATMITrace._TMTR_ATMI, -1);
			throw new TuxATMITPException(TPEINVAL, "Invalid service name");
		}

		//
		// transform the input buffer into Byte Array
		//
		if ( null != idata )
		{
			if ( !(idata instanceof TypedBuffer) )
			{
    			TuxATMITrace.tmtr_ret("TuxATMItmcall.tpacall", TuxATMITrace._TMTR_ATMI, -1);
				TuxATMITrace.tmjdebug(307, "< TuxATMItmcall.tpacall(40)");
				throw new 
					TuxATMITPException(TPEINVAL, "Invalid request data object");
			}
			
			// transform the input buffer to a Byte array 
			ba = TuxATMIBufTrans.transJavaTypedBufferToByteArray(idata);
			if ( null == ba )
			{
   				TuxATMITrace.tmtr_ret("TuxATMItmcall.tpacall", TuxATMITrace._TMTR_ATMI, -1);
				TuxATMITrace.tmjdebug(307, "< TuxATMItmacall.tpacall(50)");
				TuxATMITrace.userLog(56, 135);
				throw new TuxATMITPException(TPESYSTEM); 
			}

			tmpType = idata.getType();
			if ( null != tmpType && !tmpType.isEmpty())
			{
				inBufType = tmpType;
			}
			else
			{
				inBufType = null;
			}

			tmpType = idata.getSubtype();
			if ( null != tmpType && !tmpType.isEmpty() )

			{
				inBufSubType = tmpType;
			}
			else
			{
				inBufSubType = null;
			}
			
			if( idata instanceof TypedMBString ) {
				 TypedMBString mbIData = (TypedMBString) idata;
				 inBufEncType = mbIData.getMBEncoding();
			}
			else {
				inBufEncType = null;
			}
		}

		//
		// Issue TM_TMACALL transaction
		//
		TuxATMITuxedoRequest tux0Rqst = 
			new TuxATMITuxedoRequest(ba, inBufType, inBufSubType, inBufEncType);
		// A return of -1 is the only failure value. Any other value is handed back as the call
		// descriptor for later use with _tpgetrply or _tpcancel.
		rtn = tpacall0(svc, tux0Rqst, flags);

		//
	    // check if the tpacall() failed, if yes, construct the 
	    // Java exception based on the input error information 
	    // from native
	    //
	    if(-1 == rtn)
		{
			TuxATMITrace.tmjdebug(307, "< TuxATMItmacall.tpacall(70)");	

			TuxATMITrace.tmtr_ret("TuxATMItmacall.tpacall", TuxATMITrace._TMTR_ATMI, -1);

			int tperrno = TuxATMItmutil.tperrno0();
			String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);
			throw new TuxATMITPException(tperrno, tperrstr);
		}
		else
		{
			TuxATMITrace.tmtr_ret("TuxATMItmcall.tpacall", TuxATMITrace._TMTR_ATMI, rtn);
			TuxATMITrace.tmjdebug(307, "< TuxATMItmcall.tpacall(40) return " + rtn);	
			return rtn;
		}
	} // _tpacall()

	/**
	 * TuxATMItmcall::_tpgetrply() - Java to Tuxedo for tpgetrply()
	 * @param cd - the call descriptor
	 * @param flags - flag bits for the call
	 * @return returns a Java TuxATMITuxedoReply object
	 */
	static TuxATMIReply _tpgetrply(int cd, long flags) 
		throws TuxATMITPException
	{
		TuxATMITuxedoReply  tuxReply = null;

    	TuxATMITrace.tmtrace("TuxATMItmcall.tpgetrply", TuxATMITrace._TMTR_ATMI, "%d, 0x%s", cd, Long.toHexString(flags));
		TuxATMITrace.tmjdebug(307, "> TuxATMItmcall.tpgetrply(%d, flags 0x%s)", cd, Long.toHexString(flags));

		//
		// check for invalid flag bits
		//	
    	if ( 0L != (flags & ~0xa3L))
		{
    		// Reached when flags holds any bit outside 0xa3. For example, 0x08 is rejected here
    		// although both call masks allow it. Unlike the other flag checks, the message text
    		// comes from tpstrerror0.
    		TuxATMITrace.tmtr_ret("TuxATMItmcall.tpgetrply", TuxATMITrace._TMTR_ATMI, -1);
			TuxATMITrace.tmjdebug(307, "< TuxATMItmcall.tpgetrply(10)");	

			String tperrstr = TuxATMItmutil.tpstrerror0(TPEINVAL);
			throw new TuxATMITPException(TPEINVAL, tperrstr);
		}

		//
		// issue the tpgetrply() call
		//
		tuxReply = tpgetrply0(cd, flags);

		
		//
		// check if the tpgetrply failed
		//
		if(null == tuxReply)
		{
    		// A null reply is always reported as error 12, and tperrno0 is not consulted, unlike
    		// the null-reply path in _tpcall.
    		TuxATMITrace.tmtr_ret("TuxATMItmcall.tpgetrply", TuxATMITrace._TMTR_ATMI, -1);
			TuxATMITrace.tmjdebug(307, "< TuxATMItmcall.tpgetrply(30)");	
			TuxATMITrace.userLog(56, 136);
			String tperrstr = TuxATMItmutil.tpstrerror0(TPESYSTEM);
			throw new TuxATMITPException(TPESYSTEM, tperrstr);
		}
		else if(-1 == tuxReply.getRetCode())
		{
			// Only -1 is a failure. Other return codes reach the caller together with the reply
			// and are traced as the return value.
			TuxATMITrace.tmtr_ret("TuxATMItmcall.tpgetrply", TuxATMITrace._TMTR_ATMI, -1);
			TuxATMITrace.tmjdebug(307, "< TuxATMItmcall.tpgetrply(50)");	

			if (tuxReply.getTperrno() == TPESVCFAIL || tuxReply.getTperrno() == TPESVCERR)
			{
				throw new TuxATMITPReplyException(tuxReply.getTperrno(), tuxReply.getUunixerr(), 
					tuxReply.gettpurcode(), tuxReply.getTperrordetail(), tuxReply);
			}
			else
			{
				throw new TuxATMITPException(tuxReply.getTperrno(), tuxReply.getUunixerr(), 
					tuxReply.gettpurcode(), tuxReply.getTperrordetail());
			}
		}
		else
		{
	       	TuxATMITrace.tmtr_ret("TuxATMItmcall.tpgetrply", TuxATMITrace._TMTR_ATMI, tuxReply.getRetCode());
			TuxATMITrace.tmjdebug(307, "< TuxATMItmcall.tpgetrply(80) return " + tuxReply.getRetCode());	
			return tuxReply;	
		}

	} // _tpgetrply()

	/**
	 * TuxATMItmcall::_tpcancel() - Java to Tuxedo for tpcancel()
	 * @param cd - the call descriptor
	 * @return the return value of the native tpcancel()
	 */
	static int _tpcancel(int cd) 
		throws TuxATMITPException
	{
		TuxATMIReply 	tuxRepply = null;

    	TuxATMITrace.tmtrace("TuxATMItmcall.tpcancel", TuxATMITrace._TMTR_ATMI, "%d", cd);
		TuxATMITrace.tmjdebug(307, "> TuxATMItmcall.tpcancel(%d)", cd);

		//
		// issue native tpcancel()
		//
		int rtn = 0;
   		// Only -1 is treated as a failure; any other value is returned unchanged.
   		rtn = tpcancel0(cd);

		//
		// check if the tpcancel() failed
		//
		if (-1 == rtn)
		{
			TuxATMITrace.tmjdebug(307, "< TuxATMItmacall.tpcancel(10)");	

			TuxATMITrace.tmtr_ret("TuxATMItmacall.tpcancel", TuxATMITrace._TMTR_ATMI, -1);

			int tperrno = TuxATMItmutil.tperrno0();
			String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);
			throw new TuxATMITPException(tperrno, tperrstr);
		}
		else
		{
			TuxATMITrace.tmtr_ret("TuxATMItmcall.tpcancel", TuxATMITrace._TMTR_ATMI, rtn);
			TuxATMITrace.tmjdebug(307, "< TuxATMItmcall.tpcancel(40) return " + rtn);	
			return rtn;
		}
   	} // _tpcancel()

    //
    // native methods
    //

    //
    // issue native tpcall() call 
	private native static TuxATMITuxedoReply tpcall0(String serv, TuxATMITuxedoRequest tuxReqst, long flag);
	
    //
    // issue native tpacall() call
	private native static int tpacall0(String serv, TuxATMITuxedoRequest tuxReqst, long flag);
    
    //
    // issue native tpgetrply() call
	private native static TuxATMITuxedoReply tpgetrply0(int callDescriptor, long flag);

    //
    // issue native tpcancel() call
	private native static int tpcancel0(int callDescriptor);

    // native register that maps java methods of this class 
    // to native methods
	private native static void registerNatives();

} // TuxATMItmcall class
