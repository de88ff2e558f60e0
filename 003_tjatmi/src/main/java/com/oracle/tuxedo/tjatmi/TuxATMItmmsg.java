package com.oracle.tuxedo.tjatmi;

/** Gives access to the native message header flags.
 */
public class TuxATMItmmsg
{
	/** static block called upon class load
	 * to initialize the native library */
	static
	{
	  TuxJSysEngine.loadLibrary();
	  registerNatives();
	}
  
	/** Returns the message header flags,
	 * or zero if the native call fails. */
	public static long getMhdrFlags()
	{
		TuxATMITrace.tmjdebug(320, "> TuxATMItmmsg.getMhdrFlags()");
		
		// A zero from a failed call cannot be told apart from a header whose flags are all clear.
		// Only Exception is caught, so an Error still propagates.
		try
		{
			long rtn = getMhdrFlags0();
			
			TuxATMITrace.tmjdebug(320, "<TuxATMItmmsg.getMhdrFlags(10) return : %x", rtn);
			
			return rtn;
		}
		catch(Exception e)
		{
			TuxATMITrace.tmjdebug(320, "<TuxATMItmmsg.getMhdrFlags(80) return zero");

			return 0;
		}
	}
	
	// JNI native methods here:
	//////////////////////////////
	private static native long getMhdrFlags0(); 
	private static native void registerNatives();
}
