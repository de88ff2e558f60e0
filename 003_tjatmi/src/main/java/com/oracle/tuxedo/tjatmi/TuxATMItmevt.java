/*
 * Checks the arguments of the event and unsolicited-message calls in Java, then hands them to
 * matching native methods. The calls are subscribe, unsubscribe, post, notify and broadcast. Each
 * of the five static methods follows the same path: it traces entry, rejects flag bits outside a
 * per-call mask, calls its native counterpart, and turns a -1 result into a TuxATMITPException
 * built from tperrno0 and tpstrerror0. Most of them also check the names or ids they receive and
 * pack their parameters or payload into a request object first. The static initializer must have
 * loaded the library and registered the natives before any call, and class loading ensures that.
 */
package com.oracle.tuxedo.tjatmi;

import weblogic.wtc.jatmi.TypedBuffer;

class TuxATMItmevt implements TuxATMIConstants 
{
  /**
   * Runs once when the class loads. loadLibrary has to come first because registerNatives is
   * itself a native method and needs the library present. If either step throws, the class fails
   * to initialize and none of the methods below can run.
   */
  static
  {
	  TuxJSysEngine.loadLibrary();
	  registerNatives();
  }

  /**
   * Returns the subscription handle from native code as a long. The order of the checks decides
   * which error a caller sees: flags are tested before the expression, and the expression before
   * ctl.
   */
  static long _tpsubscribe(
								   final String eventexpr, 
								   final String filter, 
								   final TPEVCTL ctl, 
								   final long flags) 
  throws TuxATMITPException
  {
    TuxATMITrace.tmtrace("TuxATMItmevt.tpsubscribe", 
    		TuxATMITrace._TMTR_ATMI,
			"%s, %s, 0x%s",
			eventexpr,
			filter,
			Long.toHexString(flags));

	   TuxATMITrace.tmjdebug(307,
				  "> TuxATMItmevt.tpsubscribe(eventexpr %s, filter %s, ctl %s, flags 0x%s)",
				  eventexpr, 
				  filter, 
				  String.valueOf(ctl),
				  Long.toHexString(flags)
				  );
	   
	TPSUBSCRIBE rqstSub = null;
	long rtnSub = 0;

	// Reject bogus "flags":
	//////////////////////////////
	if(((flags & ~0x23L) != 0))
	{
		// Reached when flags has any bit outside 0x23. For example, flags 0x4 gives 0x4 & ~0x23 =
		// 0x4, which is nonzero, so it is rejected. Flags 0x21 pass, because all of their bits lie
		// inside the mask.
		TuxATMITrace.tmtr_ret("TuxATMItmevt.tpsubscribe", 
							   TuxATMITrace._TMTR_ATMI, 
							   -1);
		
		TuxATMITrace.tmjdebug(307,
				   "< TuxATMItmevt.tpsubscribe(10)");
		
		String tperrstr = TuxATMItmutil.tpstrerror0(TPEINVAL);
		
		throw new TuxATMITPException(TPEINVAL, tperrstr);
	}
	
	// An expression of exactly EB_TA_EVENT_EXPR_MAXLEN characters is accepted. Only a null, empty
	// or longer expression fails.
	if((null == eventexpr) || (eventexpr.equals("")) || (EB_TA_EVENT_EXPR_MAXLEN < eventexpr.length()))
	{
		TuxATMITrace.tmjdebug(307,
				   "< TuxATMItmevt.tpsubscribe(20)");
		
		TuxATMITrace.tmtr_ret("TuxATMItmevt.tpsubscribe", 
							   TuxATMITrace._TMTR_ATMI, 
							   -1);
		
		String tperrstr = TuxATMItmutil.tpstrerror0(TPEINVAL);
		
		throw new TuxATMITPException(TPEINVAL, tperrstr);
	}

    // A missing ctl is reported as TPEPROTO, unlike the other argument errors in this method,
    // which use TPEINVAL.
    if(null == ctl)
    {
    	TuxATMITrace.tmtr_ret("TuxATMItmevt.tpsubscribe", 
   				TuxATMITrace._TMTR_ATMI, 
   				-1);

    	TuxATMITrace.tmjdebug(307,
   			"< TuxATMItmevt.tpsubscribe(30)");

    	String tperrstr = TuxATMItmutil.tpstrerror0(TPEPROTO);

    	throw new TuxATMITPException(TPEPROTO, tperrstr);
    }
    
	// The ctl flags may use only the low four bits. A value of 0x10 fails, because 0x10 & ~0xf =
	// 0x10.
	if(( null != ctl ) && ((ctl.getFlags() & ~0xfL) != 0))
	{
		TuxATMITrace.tmtr_ret("TuxATMItmevt.tpsubscribe", 
							   TuxATMITrace._TMTR_ATMI, 
							   -1);
		
		TuxATMITrace.tmjdebug(307,
				   "< TuxATMItmevt.tpsubscribe(50)");
		
		String tperrstr = TuxATMItmutil.tpstrerror0(TPEINVAL);
		
		throw new TuxATMITPException(TPEINVAL, tperrstr);
	}
	
	// The expression and the filter travel to native code together in one TPSUBSCRIBE. The filter
	// is passed on without any check here.
	rqstSub = new TPSUBSCRIBE(eventexpr, filter);
	
	rtnSub = tpsubscribe0(rqstSub, ctl, flags);
	
	// A -1 result means the native call failed. The error number is read back through tperrno0 and
	// turned into text by tpstrerror0, so the exception carries both.
	if(-1 == rtnSub)
	{
		TuxATMITrace.tmtr_ret("TuxATMItmevt.tpsubscribe", 
							   TuxATMITrace._TMTR_ATMI, 
							   -1);

		TuxATMITrace.tmjdebug(307,
				   "< TuxATMItmevt.tpsubscribe(70)");

		int tperrno = TuxATMItmutil.tperrno0();
	
		String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);
	
		throw new TuxATMITPException(tperrno, tperrstr);
	}

	// The trace narrows the handle to int, but the caller receives the full long value.
	TuxATMITrace.tmtr_ret("TuxATMItmevt.tpsubscribe", 
							TuxATMITrace._TMTR_ATMI, 
							(int)rtnSub);

	TuxATMITrace.tmjdebug(307,
			  "< TuxATMItmevt.tpsubscribe(100) return "+rtnSub);

	return rtnSub;
  }

  /**
   * Only flags are checked here. The subscription value goes to native code as it is, and any int
   * other than -1 is returned unchanged.
   */
  static int _tpunsubscribe(
								   final long subscription, 
								   final long flags) 
  throws TuxATMITPException
  {
    TuxATMITrace.tmtrace("TuxATMItmevt.tpunsubscribe", 
			 TuxATMITrace._TMTR_ATMI,
			 "%d, 0x%s",
			 subscription,
			 Long.toHexString(flags));

	   TuxATMITrace.tmjdebug(307,
			 "> TuxATMItmevt.tpunsubscribe(%d, flags 0x%s)",
			 subscription,
			 Long.toHexString(flags)
			 );

	int rtn = 0;

	/////////////////////////////////////////
	// Reject bogus "flags":
	/////////////////////////////////////////
	if((flags & ~0x23L) != 0)
	{
		// Uses the same 0x23 flag mask as subscribe and broadcast.
		TuxATMITrace.tmtr_ret("TuxATMItmevt.tpunsubscribe", 
					   TuxATMITrace._TMTR_ATMI, 
					   -1);

		TuxATMITrace.tmjdebug(307,
				   "< TuxATMItmevt.tpunsubscribe(10)");

		String tperrstr = TuxATMItmutil.tpstrerror0(TPEINVAL);

		throw new TuxATMITPException(TPEINVAL, tperrstr);
	}

	rtn = tpunsubscribe0(subscription, flags);

	if(-1 == rtn)
	{
		TuxATMITrace.tmtr_ret("TuxATMItmevt.tpunsubscribe", 
					   TuxATMITrace._TMTR_ATMI, 
					   -1);

		TuxATMITrace.tmjdebug(307,
				   "< TuxATMItmevt.tpunsubscribe(50)");

		// The error code is fetched right after the failing native call, before any other call
		// into the library.
		int tperrno = TuxATMItmutil.tperrno0();

		String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);

		throw new TuxATMITPException(tperrno, tperrstr);
	}

	TuxATMITrace.tmtr_ret("TuxATMItmevt.tpunsubscribe", 
							   TuxATMITrace._TMTR_ATMI, 
							   rtn);

	TuxATMITrace.tmjdebug(307,
			  "< TuxATMItmevt.tpunsubscribe(40) return " + rtn);

	return rtn;
  }
  
  /**
   * The flag mask here is 0x2f, which also allows bits 0x4 and 0x8 beyond subscribe's 0x23. For
   * example, flags 0x8 pass here but would be rejected by _tpsubscribe.
   */
  static int _tppost(
							 final String eventname, 
							 final TypedBuffer data, 
							 final long flags) 
  throws TuxATMITPException
  {
	  TuxATMITrace.tmtrace(
			  "TuxATMItmevt.tppost", 
			  TuxATMITrace._TMTR_ATMI,
			  "%s, 0x%s",
			  eventname,
			  Long.toHexString(flags));
	  
	  TuxATMITrace.tmjdebug(307,
			  "> TuxATMItmevt.tppost(%s, %s, flags 0x%s)",
			  eventname, String.valueOf(data),
			  Long.toHexString(flags));

	  TuxATMITuxedoRequest tuxRqst0 = null;
	  int rtn0 = 0;

	  // Reject bogus "flags":
	  /////////////////////////
	  if((flags & ~0x2fL) != 0)
	  {
		  TuxATMITrace.tmtr_ret("TuxATMItmevt.tppost", 
				  TuxATMITrace._TMTR_ATMI, 
				  -1);

		  TuxATMITrace.tmjdebug(307,
				  "< TuxATMItmevt.tppost(10)");

		  String tperrstr = TuxATMItmutil.tpstrerror0(TPEINVAL);

		  throw new TuxATMITPException(TPEINVAL, tperrstr);
	  }

	  // A null or empty name and an over-long name are separate branches, so the debug trace shows
	  // exit point 20 or 30. Both throw TPEINVAL. A name of exactly EB_TA_EVENTNAME_MAXLEN
	  // characters is accepted.
	  if((null == eventname) || (eventname.equals("")))
	  {
		  TuxATMITrace.tmjdebug(307,
				  "< TuxATMItmevt.tppost(20)");

		  TuxATMITrace.tmtr_ret("TuxATMItmevt.tppost", 
				  TuxATMITrace._TMTR_ATMI, 
				  -1);

		  String tperrstr = TuxATMItmutil.tpstrerror0(TPEINVAL);

		  throw new TuxATMITPException(TPEINVAL, tperrstr);
	  }
	  else if(EB_TA_EVENTNAME_MAXLEN < eventname.length())
	  {
		  TuxATMITrace.tmjdebug(307,
				  "< TuxATMItmevt.tppost(30)");

		  TuxATMITrace.tmtr_ret("TuxATMItmevt.tppost", 
				  TuxATMITrace._TMTR_ATMI, 
				  -1);

		  String tperrstr = TuxATMItmutil.tpstrerror0(TPEINVAL);

		  throw new TuxATMITPException(TPEINVAL, tperrstr);
	  }

	  // data is wrapped without a null check here.
	  tuxRqst0 = new TuxATMITuxedoRequest(data);

	  rtn0 = tppost0(eventname, tuxRqst0, flags);

	  if(-1 == rtn0)
	  {
		  TuxATMITrace.tmtr_ret("TuxATMItmevt.tppost", 
				  TuxATMITrace._TMTR_ATMI, 
				  -1);

		  TuxATMITrace.tmjdebug(307,
				  "< TuxATMItmevt.tppost(50)");

		  int tperrno = TuxATMItmutil.tperrno0();

		  String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);

		  throw new TuxATMITPException(tperrno, tperrstr);
	  }
	
	TuxATMITrace.tmtr_ret("TuxATMItmevt.tppost", 
							TuxATMITrace._TMTR_ATMI, 
							rtn0);

	TuxATMITrace.tmjdebug(307, "< TuxATMItmevt.tppost(60) return "+rtn0);

	return rtn0;
  }
	
  /**
   * Sends data to the single client named by cltid. The mask 0x2023 admits bit 0x2000 on top of
   * 0x23, so flags 0x2001 pass here but fail in _tpbroadcast.
   */
  static int _tpnotify(
							   final CLIENTID cltid, 
							   final TypedBuffer data, 
							   final long flags) 
  throws TuxATMITPException
  {
	  TuxATMITrace.tmtrace(
			  "TuxATMItmevt.tpnotify", 
			  TuxATMITrace._TMTR_ATMI,
			  "(%s), %s, 0x%s",
			  String.valueOf(cltid),
			  String.valueOf(data),
			  Long.toHexString(flags));
	  
	  TuxATMITrace.tmjdebug(307,
			  "> TuxATMItmevt.tpnotify(%s, flags 0x%s)",
			  String.valueOf(data),
			  Long.toHexString(flags));

	  TuxATMITuxedoRequest tuxRqst0 = null;
	  int rtn0 = 0;

	  // Reject bogus "flags":
	  /////////////////////////
	  if((flags & 
			  ~0x2023L) != 0)
	  {
		  TuxATMITrace.tmtr_ret("TuxATMItmevt.tpnotify", 
				  TuxATMITrace._TMTR_ATMI, 
				  -1);

		  TuxATMITrace.tmjdebug(307, "< TuxATMItmevt.tpnotify(10)");

		  String tperrstr = TuxATMItmutil.tpstrerror0(TPEINVAL);

		  throw new TuxATMITPException(TPEINVAL, tperrstr);
	  }

	  // Only the presence of cltid is checked. Its contents go to native code unexamined.
	  if(null == cltid)
	  {
		  TuxATMITrace.tmjdebug(307, "< TuxATMItmevt.tpnotify(20)");

		  TuxATMITrace.tmtr_ret("TuxATMItmevt.tpnotify", 
				  TuxATMITrace._TMTR_ATMI, 
				  -1);

		  String tperrstr = TuxATMItmutil.tpstrerror0(TPEINVAL);

		  throw new TuxATMITPException(TPEINVAL, tperrstr);
	  }

	  tuxRqst0 = new TuxATMITuxedoRequest(data);

	  rtn0 = tpnotify0(cltid, tuxRqst0, flags);

	  if(-1 == rtn0)
	  {
		  TuxATMITrace.tmtr_ret("TuxATMItmevt.tpnotify", 
				  TuxATMITrace._TMTR_ATMI, 
				  -1);

		  TuxATMITrace.tmjdebug(307, "< TuxATMItmevt.tpnotify(50)");

		  int tperrno = TuxATMItmutil.tperrno0();

		  String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);

		  throw new TuxATMITPException(tperrno, tperrstr);
	  }
	
	TuxATMITrace.tmtr_ret("TuxATMItmevt.tpnotify", 
							TuxATMITrace._TMTR_ATMI, 
							rtn0);

	TuxATMITrace.tmjdebug(307, "< TuxATMItmevt.tpnotify(60) return "+rtn0);

	return rtn0;
  }

  /**
   * Sends data to the clients selected by lmid, usrname and cltname. Any selector may be null.
   * Only a non-null selector longer than MAXTIDENT is rejected, so a length equal to MAXTIDENT
   * passes.
   */
  static int _tpbroadcast(
									  final String lmid, 
									  final String usrname, 
									  final String cltname, 
									  final TypedBuffer data, 
									  final long flags) 
  throws TuxATMITPException
   {
	   TuxATMITrace.tmtrace(
			   "TuxATMItmevt.tpbroadcast", 
			   TuxATMITrace._TMTR_ATMI,
			   "%s, %s, %s, %s, 0x%s",
			   lmid,
			   usrname,
			   cltname,
			   String.valueOf(data),
			   Long.toHexString(flags));
	   
	   TuxATMITrace.tmjdebug(307,
			   "> TuxATMItmevt.tpbroadcast(%s, %s, %s, %s, flags 0x%s)",
			   lmid,
			   usrname,
			   cltname,
			   String.valueOf(data),
			   Long.toHexString(flags));

	   TuxATMITuxedoRequest tuxRqst0 = null;
	   TPBROADCAST tuxBcast = null;
	   int rtn0 = 0;
       
	   // Reject bogus "flags":
	   /////////////////////////
       if((flags & ~0x23L) != 0)
	   {
		   TuxATMITrace.tmtr_ret("TuxATMItmevt.tpbroadcast", 
					    TuxATMITrace._TMTR_ATMI, 
					    -1);
		   TuxATMITrace.tmjdebug(307, "< TuxATMItmevt.tpbroadcast(10)");

		   String tperrstr = TuxATMItmutil.tpstrerror0(TPEINVAL);
       
		   throw new TuxATMITPException(TPEINVAL, tperrstr);
	   }
       
	   if((null != lmid) && (MAXTIDENT < lmid.length()))
	   {
		   TuxATMITrace.tmtr_ret("TuxATMItmevt.tpbroadcast", 
					   TuxATMITrace._TMTR_ATMI, -1);
		    
		   TuxATMITrace.tmjdebug(307, "< TuxATMItmevt.tpbroadcast(20)");

		   String tperrstr = TuxATMItmutil.tpstrerror0(TPEINVAL);
       
		   throw new TuxATMITPException(TPEINVAL, tperrstr);
	   }

	   if((null != usrname) && (MAXTIDENT < usrname.length()))
	   {
	     TuxATMITrace.tmtr_ret("TuxATMItmevt.tpbroadcast", 
				   TuxATMITrace._TMTR_ATMI, 
				   -1);
	     TuxATMITrace.tmjdebug(307, "< TuxATMItmevt.tpbroadcast(30)");

	     String tperrstr = TuxATMItmutil.tpstrerror0(TPEINVAL);

	     throw new TuxATMITPException(TPEINVAL, tperrstr);	     
	   }

	   if((null != cltname) && (MAXTIDENT < cltname.length()))
	   {
	     TuxATMITrace.tmtr_ret("TuxATMItmevt.tpbroadcast", 
				    TuxATMITrace._TMTR_ATMI, 
				    -1);
	     TuxATMITrace.tmjdebug(307, "< TuxATMItmevt.tpbroadcast(40)");

	     String tperrstr = TuxATMItmutil.tpstrerror0(TPEINVAL);

	     throw new TuxATMITPException(TPEINVAL, tperrstr);
	   }
       
       // The payload and the three selectors reach native code as two separate objects: the
       // request wrapper and the TPBROADCAST.
       tuxRqst0 = new TuxATMITuxedoRequest(data);
       
	   tuxBcast = new TPBROADCAST(lmid, usrname, cltname);
       
       rtn0 = tpbroadcast0(tuxBcast, tuxRqst0, flags);
       
	   // This uses the same failure handling as the other calls: -1 leads to tperrno0, then
	   // tpstrerror0, then the exception.
	   if(-1 == rtn0)
	   {
	     TuxATMITrace.tmtr_ret("TuxATMItmevt.tpbroadcast", 
				   TuxATMITrace._TMTR_ATMI, 
				   -1);
	     TuxATMITrace.tmjdebug(307, "< TuxATMItmevt.tpbroadcast(50)");
	     
		 int tperrno = TuxATMItmutil.tperrno0();
		 
		 String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);
		 
		 throw new TuxATMITPException(tperrno, tperrstr);
	   }
       
	   TuxATMITrace.tmtr_ret("TuxATMItmevt.tpbroadcast", 
				 TuxATMITrace._TMTR_ATMI, 
				 rtn0);

	   TuxATMITrace.tmjdebug(307, "< TuxATMItmevt.tpbroadcast(40) return "+rtn0);

	   return rtn0;
   }

	  /**
	   * The wrappers above treat a -1 result from these methods as failure and then read the error
	   * number through tperrno0.
	   */
	  private native static long tpsubscribe0(TPSUBSCRIBE subscribe, TPEVCTL ctl, long flags);
	  private native static int tpunsubscribe0(long subscription, long flags);
	  private native static int tppost0(String eventname, TuxATMITuxedoRequest request, long flags);
	  private native static int tpnotify0(CLIENTID cltid, TuxATMITuxedoRequest request, long flags);
	  private native static int tpbroadcast0(TPBROADCAST bcast, TuxATMITuxedoRequest request, long flags);
	  private static native void registerNatives();
}
