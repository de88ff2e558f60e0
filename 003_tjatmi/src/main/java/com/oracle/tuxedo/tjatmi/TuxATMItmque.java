/*
 * Wraps the queued-message calls: _tpenqueue stores a typed buffer in a named queue of a queue
 * space, and _tpdequeue fetches one back as a TuxATMIReply. Both methods trace entry, reject flag
 * bits outside 0x2b, require a non-empty qspace and qname, and check the optional qctl flags
 * against a mask specific to each call before calling native code. Failures come back in different
 * ways. Enqueue returns -1 and the error is read from tperrno0. Dequeue returns either a null
 * reply or a reply whose return code is -1 and which carries its own tperrno. For TPEDIAGNOSTIC
 * with a qctl present, both methods attach qctl.diagnostic to the exception.
 */
package com.oracle.tuxedo.tjatmi;

import weblogic.wtc.jatmi.TypedBuffer;

class TuxATMItmque implements TuxATMIConstants
{
  /**
   * The library loads before registerNatives because registerNatives is itself native.
   */
  static
  {
	TuxJSysEngine.loadLibrary();
	registerNatives();
  }
  
  /**
   * Returns the native int result on success. qctl is optional and is passed through as null when
   * it is absent.
   */
  static int _tpenqueue(
								final String qspace, 
								final String qname, 
								final TPQCTL qctl, 
								final TypedBuffer idata, 
								final long flags) 
  throws TuxATMITPException
  {  
    TuxATMITrace.tmtrace("TuxATMItmque.tpenqueue", 
		 TuxATMITrace._TMTR_ATMI,
		 "%s, %s, 0x%s",
		 qspace,
		 qname,
		 Long.toHexString(flags));

    TuxATMITrace.tmjdebug(307,
	       "> TuxATMItmque.tpenqueue(%s, %s, flags 0x%s)",
	       qspace, 
	       qname, 
	       Long.toHexString(flags)
	       );
  
    TuxATMITuxedoRequest tuxRqst0 = null;
    int rtn = 0;

    // Reject bogus "flags":
    //////////////////////////////
    if((flags & ~0x2bL) != 0)
    {
		// Flags outside 0x2b fail. For example, flags 0x4 gives 0x4 & ~0x2b = 0x4, so it is
		// rejected, while 0x8 passes.
		TuxATMITrace.tmtr_ret("TuxATMItmque.tpenqueue", 
					   TuxATMITrace._TMTR_ATMI, 
					   -1);
  
		TuxATMITrace.tmjdebug(307,
				   "< TuxATMItmque.tpenqueue(10)");
  
		String tperrstr = TuxATMItmutil.tpstrerror0(TPEINVAL);
  
		throw new TuxATMITPException(TPEINVAL, tperrstr);
    }
  
	// qspace and qname must each be non-null and non-empty. No length limit is checked here.
	if((null == qspace) || (qspace.equals("")))
    {
		TuxATMITrace.tmjdebug(307,
				   "< TuxATMItmque.tpenqueue(20)");
  
		TuxATMITrace.tmtr_ret("TuxATMItmque.tpenqueue", 
					   TuxATMITrace._TMTR_ATMI, 
					   -1);
  
		String tperrstr = TuxATMItmutil.tpstrerror0(TPEINVAL);
  
		throw new TuxATMITPException(TPEINVAL, tperrstr);
    }
  
	if((null == qname) || (qname.equals("")))
    {
		TuxATMITrace.tmjdebug(307,
				   "< TuxATMItmque.tpenqueue(30)");
  
		TuxATMITrace.tmtr_ret("TuxATMItmque.tpenqueue", 
					   TuxATMITrace._TMTR_ATMI, 
					   -1);
  
		String tperrstr = TuxATMItmutil.tpstrerror0(TPEINVAL);
    
		throw new TuxATMITPException(TPEINVAL, tperrstr);
    }
  
    /////////////////////////////////////////////////////////
    // Reject bogus TPQCTL flags:
    //////////////////////////////
	if(( null != qctl ) && ((qctl.getFlags() & ~0x3e777L) != 0))
    {
		// qctl flags outside 0x3e777 fail. For example, 0x8 & ~0x3e777 = 0x8, so a qctl flag of
		// 0x8 is rejected.
		TuxATMITrace.tmjdebug(307,
				   "< TuxATMItmque.tpenqueue(50)");
  
		TuxATMITrace.tmtr_ret("TuxATMItmque.tpenqueue", 
					   TuxATMITrace._TMTR_ATMI, 
					   -1);
  
		String tperrstr = TuxATMItmutil.tpstrerror0(TPEINVAL);
    
		throw new TuxATMITPException(TPEINVAL, tperrstr);
    }
  
	// idata is wrapped without a null check here.
	tuxRqst0 = new TuxATMITuxedoRequest(idata);
  
	rtn = tpenqueue0(qspace, qname, qctl, tuxRqst0, flags);

	if(-1 == rtn)
	{

		TuxATMITrace.tmjdebug(307,
				   "< TuxATMItmque.tpenqueue(70)");
  
		TuxATMITrace.tmtr_ret("TuxATMItmque.tpenqueue", 
					   TuxATMITrace._TMTR_ATMI, 
					   -1);
  
		int tperrno = TuxATMItmutil.tperrno0();
    
		String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);
    
		// For tperrno 24 the diagnostic from qctl, when given, is attached to the exception. Other codes carry
		// only the message text.
		if((TPEDIAGNOSTIC == tperrno) && (null != qctl))
			throw new TuxATMITPException(tperrno, qctl.diagnostic, tperrstr);
		else
			throw new TuxATMITPException(tperrno, tperrstr);
	}
  
	TuxATMITrace.tmtr_ret("TuxATMItmque.tpenqueue", 
							   TuxATMITrace._TMTR_ATMI, 
							   rtn);

	TuxATMITrace.tmjdebug(307,
			  "< TuxATMItmque.tpenqueue(100) return "+rtn);

	return rtn;
  }

  /**
   * Unlike enqueue, each argument error appends a tag to the message text that names the failed
   * check, such as " (qspace)".
   */
  static TuxATMIReply _tpdequeue(
									 final String qspace, 
									 final String qname, 
									 final TPQCTL qctl, 
									 final long flags) 
  throws TuxATMITPException
  {

    TuxATMITrace.tmtrace("TuxATMItmque.tpdequeue", 
    		TuxATMITrace._TMTR_ATMI,
			"%s, %s, %s, 0x%s",
			qspace,
			qname,
			String.valueOf(qctl),
			Long.toHexString(flags));

	   TuxATMITrace.tmjdebug(307,
				  "> TuxATMItmque.tpdequeue(%s, %s, %s, flags 0x%s)",
				  qspace, 
				  qname, 
				  String.valueOf(qctl),
				  Long.toHexString(flags));

	TuxATMITuxedoReply rtnReply = null;

	// Reject bogus "flags":
	//////////////////////////////
	if((flags & ~0x2bL) != 0)
	{
		
		// Uses the same 0x2b mask as _tpenqueue.
		TuxATMITrace.tmtr_ret("TuxATMItmque.tpdequeue", 
							   TuxATMITrace._TMTR_ATMI, 
							   -1);

		TuxATMITrace.tmjdebug(307,
				   "< TuxATMItmque.tpdequeue(10)");

		String tperrstr = TuxATMItmutil.tpstrerror0(TPEINVAL);

		throw new TuxATMITPException(TPEINVAL, tperrstr + " (flags)");
	}

	if((null == qspace) || (qspace.equals("")))
	{
		
		TuxATMITrace.tmjdebug(307,
				   "< TuxATMItmque.tpdequeue(20)");

		TuxATMITrace.tmtr_ret("TuxATMItmque.tpdequeue", 
							   TuxATMITrace._TMTR_ATMI, 
							   -1);

		String tperrstr = TuxATMItmutil.tpstrerror0(TPEINVAL);

		throw new TuxATMITPException(TPEINVAL, tperrstr + " (qspace)");
	}

	if((null == qname) || (qname.equals("")))
	{
		TuxATMITrace.tmjdebug(307,
				   "< TuxATMItmque.tpdequeue(30)");

		TuxATMITrace.tmtr_ret("TuxATMItmque.tpdequeue", 
							   TuxATMITrace._TMTR_ATMI, 
							   -1);

		String tperrstr = TuxATMItmutil.tpstrerror0(TPEINVAL);

		throw new TuxATMITPException(TPEINVAL, tperrstr + " (qname)");
	}

	/////////////////////////////////////////////////////////
	// Reject bogus TPQCTL flags:
	//////////////////////////////
	if(( null != qctl ) && ((qctl.getFlags() & ~0xc79bbL)
												!= 0))
	{
		

		// The qctl mask for dequeue, 0xc79bb, differs from the one for enqueue, so a flag legal in
		// one call can fail in the other. For example, 0x4 lies inside 0x3e777 but outside
		// 0xc79bb, whose low digit b is binary 1011.
		TuxATMITrace.tmjdebug(307,
				   "< TuxATMItmque.tpdequeue(50)");

		TuxATMITrace.tmtr_ret("TuxATMItmque.tpdequeue", 
							   TuxATMITrace._TMTR_ATMI, 
							   -1);

		String tperrstr = TuxATMItmutil.tpstrerror0(TPEINVAL);

		throw new TuxATMITPException(TPEINVAL, tperrstr + " (qctl-flags)");
	}

	rtnReply = tpdequeue0(qspace, qname, qctl, flags);

	// With no reply object there is no per-reply error, so the code comes from tperrno0 and no
	// diagnostic is attached, even for TPEDIAGNOSTIC.
	if(null == rtnReply)
	{
		TuxATMITrace.tmjdebug(307,
				   "< TuxATMItmque.tpdequeue(70)");

		TuxATMITrace.tmtr_ret("TuxATMItmque.tpdequeue", 
							   TuxATMITrace._TMTR_ATMI, 
							   -1);

		int tperrno = TuxATMItmutil.tperrno0();
		
		String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);

		TuxJDebug.debug(20, "tpdequeue(): { tperrno=" + tperrno + ", tpstrerror=" + tperrstr + " }");
		
		throw new TuxATMITPException(tperrno, tperrstr);
	}
	else
	{
		// A reply with return code -1 carries its own tperrno, which is used instead of tperrno0.
		// The reply's Uunixerr and diagnostic are only logged.
		if(-1 == rtnReply.getRetCode())
		{
			
			TuxATMITrace.tmjdebug(307,
					   "< TuxATMItmque.tpdequeue(70)");

			TuxATMITrace.tmtr_ret("TuxATMItmque.tpdequeue", 
								   TuxATMITrace._TMTR_ATMI, 
								   -1);

			TuxJDebug.debug(20, "tpdequeue(): { tperrno=" + rtnReply.getTperrno() + ", Uunixerr=" + rtnReply.getUunixerr() + ", diagnostic=" + rtnReply.getDiagnostic() + " }");
		    
			int tperrno = rtnReply.getTperrno();
		    
			String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);
			
			TuxJDebug.debug(20, "tpdequeue(): { tperrno=" + tperrno + ", tpstrerror=" + tperrstr + " }");
			
			if((TPEDIAGNOSTIC == tperrno) && (null != qctl))
				throw new TuxATMITPException(tperrno, qctl.diagnostic, tperrstr);
			else
				throw new TuxATMITPException(tperrno, tperrstr);
		}
		else
		{
		  
			// Success is traced as 0, and the reply object is returned to the caller unchanged.
			TuxATMITrace.tmtr_ret("TuxATMItmque.tpdequeue", 
								   TuxATMITrace._TMTR_ATMI, 
								   0);

			TuxATMITrace.tmjdebug(307,
					  "< TuxATMItmque.tpdequeue(100) return 0");

		  return rtnReply;
		}
	}
  }

  /**
   * tpenqueue0 reports failure with -1, whereas tpdequeue0 reports it through a null or failed
   * reply object.
   */
  private native static int tpenqueue0(String qspace, String qname, TPQCTL qctl, TuxATMITuxedoRequest request, long flags);
  private native static TuxATMITuxedoReply tpdequeue0(String qspace, String qname, TPQCTL qctl, long flags);
  private static native void registerNatives();
}
