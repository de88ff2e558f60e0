/*
 * Reads one occurrence of an FML32 field through native calls and returns it as a Java object
 * whose type comes from the type code packed into the field id. The static initializer loads the
 * native library and registers the natives before any lookup can run. getFldFromMetaTcm decodes
 * the type, calls the matching native getter, boxes the result and traces it. Exceptions from the
 * natives are printed, and null is returned.
 */
package com.oracle.tuxedo.tjatmi;

/**
 * Reads FML32 field values through the native meta TCM and returns them
 * as Java objects.
 */

public class TuxMetaTcmUtil {

	/**
	 * The mask and shift pull the 6-bit type code out of bits 25 to 30 of a field id. For example,
	 * fldid = (5 << 25) | 100 = 167772260 gives (167772260 >> 25) & 63 = 5, which selects the
	 * string case.
	 */
	public static final int FTMASK32 = 63;
	public static final int FTSHIFT32 = 25;

	private static native void registerNatives();
	
	private static native char getCharFromMetaTcm0( int fldid, int occurrence );
	private static native String getStringFromMetaTcm0( int fldid, int occurrence);
	private static native byte[] getCArrayFromMetaTcm0( int fldid, int occurrence );
	private static native long getLongFromMetaTcm0( int fldid, int occurrence);
	private static native short getShortFromMetaTcm0( int fldid, int occurrence);
	private static native float getFloatFromMetaTcm0( int fldid, int occurrence);
	private static native double getDoubleFromMetaTcm0( int fldid, int occurrence);
	
	static {
		// The library must be loaded before registerNatives, because registration binds the native
		// declarations below to code in that library.
		TuxJSysEngine.loadLibrary();
		registerNatives();		
	}

	public static Object getFldFromMetaTcm(int fldid, int occurrence) {
		Object dstData = null;
		
		long fldtype32 = (fldid >> FTSHIFT32) & FTMASK32;
		
		TuxATMITrace.tmjdebug(320,
				"> TuxMetaTcmUtil.getFldFromMetaTcm(fidid %d occurrence %d)",
				fldid,
				occurrence);
	
		// A type code with no case, such as 7 or higher, matches nothing, so the method returns
		// null without a trace line.
		try {
			// Field type is encoded in the upper bits of the field id
			switch ( (int)fldtype32 ) {
				case 5:
					String rtn1 = null;
					rtn1 = getStringFromMetaTcm0( fldid, occurrence );
					dstData = rtn1;
					
					TuxATMITrace.tmjdebug(320,
							"< TuxMetaTcmUtil.getFldFromMetaTcm(10) return STRING: %s",
							rtn1);

					break;
				case 2:
					char rtn2 = getCharFromMetaTcm0( fldid, occurrence );
					dstData = new Character( rtn2 );
					TuxATMITrace.tmjdebug(320,
							"< TuxMetaTcmUtil.getFldFromMetaTcm(20) return CAHR: %c",
							rtn2);
					break;
				case 6:
					TuxATMITrace.tmjdebug(320,
							"< TuxMetaTcmUtil.getFldFromMetaTcm(30) return CARRAY");
					// CARRAY data is returned as the raw byte array from the native call, not
					// boxed, and is not printed in the trace.
					dstData = getCArrayFromMetaTcm0( fldid, occurrence );

					break;
				case 0:
					short rtn3 = getShortFromMetaTcm0( fldid, occurrence );
					dstData = new Short(rtn3);
					TuxATMITrace.tmjdebug(320,
							"< TuxMetaTcmUtil.getFldFromMetaTcm(40) return SHORT: %d",
							rtn3);					
					break;
				case 1:
					// The native long is cast to int, so only its low 32 bits are kept and the
					// caller receives an Integer, not a Long.
					int rtn4 = (int)getLongFromMetaTcm0( fldid, occurrence );
					dstData = new Integer(rtn4);
					TuxATMITrace.tmjdebug(320,
							"< TuxMetaTcmUtil.getFldFromMetaTcm(50) return LONG: %d",
							rtn4);
					break;
				case 3:
					float rtn5 = getFloatFromMetaTcm0( fldid, occurrence );
					dstData = new Float( rtn5 );
					TuxATMITrace.tmjdebug(320,
							"< TuxMetaTcmUtil.getFldFromMetaTcm(60) return FLOAT: %f",
							rtn5);
					break;
				case 4:
					double rtn6 = getDoubleFromMetaTcm0( fldid, occurrence );
					dstData = new Double( rtn6 );
					TuxATMITrace.tmjdebug(320,
							"< TuxMetaTcmUtil.getFldFromMetaTcm(70) return DOUBLE: %f",
							rtn6);
					break;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			dstData = null;
			TuxATMITrace.tmjdebug(320,
					"< TuxMetaTcmUtil.getFldFromMetaTcm(80) return null");
		}
		
		
		return dstData;
	}

}
