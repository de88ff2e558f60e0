/*
 * Converts between XML typed buffers and FML or FML32 typed buffers. The Java buffer is serialized
 * to bytes, and those bytes go with a view file name, a root tag and flags to a native routine
 * that builds the result buffer. Each of the four static entry points follows the same sequence:
 * trace entry, validate flags and input, serialize, call the native routine, then trace the return
 * value. A null native result becomes a TuxATMITPException carrying the error number and text read
 * back through TuxATMItmutil. The class holds no state; its static initializer must load the
 * library and bind the native methods before any conversion can run.
 */
package com.oracle.tuxedo.tjatmi;

import weblogic.wtc.jatmi.TypedFML;
import weblogic.wtc.jatmi.TypedFML32;
import weblogic.wtc.jatmi.TypedXML;

/**
 * Has only static members and package access, so callers within the package invoke the conversion
 * methods directly on the class. It implements TuxATMIConstants, and the error codes TPEINVAL and
 * TPESYSTEM are used below without qualification.
 */
class TuxATMItmxfml implements TuxATMIConstants {

/**
 *  Loads the native library and registers the native methods */
static
{
    // The library must be loaded first, because registerNatives is itself native. Calling it
    // before the library is present would throw UnsatisfiedLinkError during class initialization
    // and leave the class unusable.
    TuxJSysEngine.loadLibrary();
    // Runs once, when the class is initialized, so every later call to a T0 method depends on this
    // binding having succeeded.
    TuxATMItmxfml.registerNatives();
}

/**
 *   Move XML data to FML buffer, using vfile
 *   rtag - translate the specific root node. 
 *          null if all the root nodes are translated.
 *   flags - only the low 11 bits may be set <br>
 */
static TypedFML
_tpxmltofml(TypedXML xdata, String vfile, String rtag, long flags)
                                                throws TuxATMITPException {
    // These keep their defaults on every path except the one where the native call returns null.
    int         tperrno = 0 ;
    String      tperrstr = null ;

    // Both trace calls run before any check, so even a rejected call leaves an entry record. Flags
    // are printed in hex: for example, flags 2048 appears as 0x800.
    TuxATMITrace.tmtrace("TuxATMItmxfml.tpxmltofml", TuxATMITrace._TMTR_ATMI,
                        "%s, %s, 0x%s", vfile, rtag, Long.toHexString(flags)) ;
    TuxATMITrace.tmjdebug(307, "> TuxATMItmxfml.tpxmltofml(%s, %s, flags 0x%s)",
                       vfile, rtag, Long.toHexString(flags));

    // Rejects any bit above the low 11. With flags 0x7ff the masked value is 0 and the call goes
    // on. With 0x800 the masked value is 0x800, and a negative value keeps its high bits, so both
    // fail with TPEINVAL. Each early exit records -1 through tmtr_ret before throwing.
    if (0 != (flags & ~0x7ffL)) {
        TuxATMITrace.tmtr_ret("TuxATMItmxfml.tpxmltofml", TuxATMITrace._TMTR_ATMI,
                    -1) ;
	    TuxATMITrace.tmjdebug(307, "< TuxATMItmxfml.tpxmltofml(10)");
        throw new TuxATMITPException(TPEINVAL, "Invalid flags value") ;
    }

    // Checked after flags, so a call with both bad flags and null data reports the flags error.
    if (null == xdata) {
        TuxATMITrace.tmtr_ret("TuxATMItmxfml.tpxmltofml", TuxATMITrace._TMTR_ATMI,
                    -1) ;
	    TuxATMITrace.tmjdebug(307, "< TuxATMItmxfml.tpxmltofml(30)");
        throw new TuxATMITPException(TPEINVAL, "Null XML data input") ;
    }

    if (!(xdata instanceof TypedXML)) {
        TuxATMITrace.tmtr_ret("TuxATMItmxfml.tpxmltofml", TuxATMITrace._TMTR_ATMI,
                    -1) ;
	    TuxATMITrace.tmjdebug(307, "< TuxATMItmxfml.tpxmltofml(50)");
        throw new TuxATMITPException(TPEINVAL, "Not a valid XML data input") ;
    }

    byte[] rqstBA = null;
    // Serializes the XML buffer for the native side. A null result means the Java-side conversion
    // failed rather than the caller's arguments, so it is written to the user log and reported as
    // TPESYSTEM instead of TPEINVAL.
    rqstBA = TuxATMIBufTrans.transJavaTypedBufferToByteArray(xdata);
    if (null == rqstBA) {
        TuxATMITrace.tmtr_ret("TuxATMItmxfml.tpxmltofml", TuxATMITrace._TMTR_ATMI,
                    -1) ;
	    TuxATMITrace.tmjdebug(307, "< TuxATMItmcall.tpxmltofml(70)");
        TuxATMITrace.userLog(56, 135);
        throw new TuxATMITPException(TPESYSTEM, "Failed to convert data to byte array.") ;
    }

    TypedFML rplyFML = null;
    // The native routine signals failure only by returning null; the cause must then be fetched
    // from the ATMI error state.
    rplyFML = tpxmltofmlT0(rqstBA,vfile,rtag,flags);
    if (null == rplyFML) {
        // The error number is read first and then mapped to its message text. Both go into the
        // exception, so the caller sees the native failure code rather than a generic one.
        tperrno = TuxATMItmutil.tperrno0();
        tperrstr = TuxATMItmutil.tpstrerror0(tperrno);
        TuxATMITrace.tmtr_ret("TuxATMItmcall.tpxmltofml", TuxATMITrace._TMTR_ATMI,
                    -1) ;
	    TuxATMITrace.tmjdebug(307, "< TuxATMItmcall.tpxmltofml(90)");
        throw new TuxATMITPException(tperrno, tperrstr) ;
    }

    TuxATMITrace.tmtr_ret("TuxATMItmxfml.tpxmltofml", TuxATMITrace._TMTR_ATMI,
                0) ;
    TuxATMITrace.tmjdebug(307, 
    "< TuxATMItmxfml.tpxmltofml(120) return 0");
    // Reached only after the success trace has recorded 0 as the return value.
    return rplyFML;
} /* _tpxmltofml */

/**
 *   Move XML data to FML32 buffer, using vfile
 *   rtag - translate the specific root node.
 *          null if all the root nodes are translated.
 *   flags - only the low 11 bits may be set <br>
 */
static TypedFML32
_tpxmltofml32(TypedXML xdata, String vfile, String rtag, long flags)
                                                throws TuxATMITPException {
    // Follows the same sequence and error rules as _tpxmltofml, differing only in the native
    // routine called and the FML32 result type.
    int         tperrno = 0 ;
    String      tperrstr = null ;
    TuxATMITrace.tmtrace("TuxATMItmxfml.tpxmltofml32", TuxATMITrace._TMTR_ATMI,
                        "%s, %s, 0x%s", vfile, rtag, Long.toHexString(flags)) ;
    TuxATMITrace.tmjdebug(307, 
    "> TuxATMItmxfml.tpxmltofml32(%s, %s, flags 0x%s)",
                       vfile, rtag, Long.toHexString(flags));

    // Same 11-bit mask as the FML variant: 0x400 passes, while 0x1000 fails with TPEINVAL.
    if (0 != (flags & ~0x7ffL)) {
        TuxATMITrace.tmtr_ret("TuxATMItmxfml.tpxmltofml32", TuxATMITrace._TMTR_ATMI,
                    -1) ;
	    TuxATMITrace.tmjdebug(307, "< TuxATMItmxfml.tpxmltofml32(10)");
        throw new TuxATMITPException(TPEINVAL, "Invalid flags value") ;
    }

    if (null == xdata) {
        TuxATMITrace.tmtr_ret("TuxATMItmxfml.tpxmltofml32", TuxATMITrace._TMTR_ATMI,
                    -1) ;
	    TuxATMITrace.tmjdebug(307, "< TuxATMItmxfml.tpxmltofml32(30)");
        throw new TuxATMITPException(TPEINVAL, "Null XML data input") ;
    }

    if (!(xdata instanceof TypedXML)) {
        TuxATMITrace.tmtr_ret("TuxATMItmxfml.tpxmltofml32", TuxATMITrace._TMTR_ATMI,
                    -1) ;
	    TuxATMITrace.tmjdebug(307, "< TuxATMItmxfml.tpxmltofml32(50)");
        throw new TuxATMITPException(TPEINVAL, "Not a valid XML data input") ;
    }

    byte[] rqstBA = null;
    // As in the FML variant, a serialization failure here is reported as TPESYSTEM after a
    // user-log entry.
    rqstBA = TuxATMIBufTrans.transJavaTypedBufferToByteArray(xdata);
    if (null == rqstBA) {
        TuxATMITrace.tmtr_ret("TuxATMItmxfml.tpxmltofml32", TuxATMITrace._TMTR_ATMI,
                    -1) ;
	    TuxATMITrace.tmjdebug(307, "< TuxATMItmcall.tpxmltofml32(70)");
        TuxATMITrace.userLog(56, 135);
        throw new TuxATMITPException(TPESYSTEM, "Failed to convert data to byte array.") ;
    }

    TypedFML32 rplyFML32 = null;
    // A null return is the only failure signal; the error number and text are fetched just below.
    rplyFML32 = tpxmltofml32T0(rqstBA,vfile,rtag,flags);
    if (null == rplyFML32) {
        tperrno = TuxATMItmutil.tperrno0();
        tperrstr = TuxATMItmutil.tpstrerror0(tperrno);
        TuxATMITrace.tmtr_ret("TuxATMItmcall.tpxmltofml32", TuxATMITrace._TMTR_ATMI,
                    -1) ;
	    TuxATMITrace.tmjdebug(307, "< TuxATMItmcall.tpxmltofml32(90)");
        throw new TuxATMITPException(tperrno, tperrstr) ;
    }

    TuxATMITrace.tmtr_ret("TuxATMItmxfml.tpxmltofml32", TuxATMITrace._TMTR_ATMI,
                0) ;
    TuxATMITrace.tmjdebug(307, 
    "< TuxATMItmxfml.tpxmltofml32(120) return 0");
    // Returned only after the success trace has recorded 0.
    return rplyFML32;
} /* _tpxmltofml32 */

/**
 *   Move FML buffer to XML data buffer
 *   rtag - to identify the root node. null if not specified.
 *   flags - reserved parameters, must be 0 <br>
 */
static TypedXML
_tpfmltoxml(TypedFML fdata, String vfile, String rtag, long flags)
                                                throws TuxATMITPException {
    int         tperrno = 0 ;
    String      tperrstr = null ;

    TuxATMITrace.tmtrace("TuxATMItmxfml.tpfmltoxml", TuxATMITrace._TMTR_ATMI,
                        "%s, %s, 0x%s", vfile, rtag, Long.toHexString(flags)) ;
    TuxATMITrace.tmjdebug(307, "> TuxATMItmxfml.tpfmltoxml(%s, %s, flags 0x%s)",
                       vfile, rtag, Long.toHexString(flags));

    // Unlike the XML-to-FML methods, no bit may be set here. Flags 1 gives 1 != 0 and fails with
    // TPEINVAL, and only exactly 0 gets through.
    if (0 != flags) {
        TuxATMITrace.tmtr_ret("TuxATMItmxfml.tpfmltoxml", TuxATMITrace._TMTR_ATMI,
                    -1) ;
	    TuxATMITrace.tmjdebug(307, "< TuxATMItmxfml.tpfmltoxml(10)");
        throw new TuxATMITPException(TPEINVAL, "Invalid flags value") ;
    }

    // Checked after flags, so bad flags are reported even when the buffer is null.
    if (null == fdata) {
        TuxATMITrace.tmtr_ret("TuxATMItmxfml.tpfmltoxml", TuxATMITrace._TMTR_ATMI,
                    -1) ;
	    TuxATMITrace.tmjdebug(307, "< TuxATMItmxfml.tpfmltoxml(30)");
        throw new TuxATMITPException(TPEINVAL, "Null FML data input") ;
    }

    if (!(fdata instanceof TypedFML)) {
        TuxATMITrace.tmtr_ret("TuxATMItmxfml.tpfmltoxml", TuxATMITrace._TMTR_ATMI,
                    -1) ;
	    TuxATMITrace.tmjdebug(307, "< TuxATMItmxfml.tpfmltoxml(50)");
        throw new TuxATMITPException(TPEINVAL, "Not a valid FML data input") ;
    }

    byte[] rqstBA = null;
    // Serializes the FML buffer into the byte form the native routine reads. A null result is
    // treated as an internal failure and reported as TPESYSTEM.
    rqstBA = TuxATMIBufTrans.transJavaTypedBufferToByteArray(fdata);
    if (null == rqstBA) {
        TuxATMITrace.tmtr_ret("TuxATMItmxfml.tpfmltoxml", TuxATMITrace._TMTR_ATMI,
                    -1) ;
	    TuxATMITrace.tmjdebug(307, "< TuxATMItmcall.tpfmltoxml(70)");
        TuxATMITrace.userLog(56, 135);
        throw new TuxATMITPException(TPESYSTEM, "Failed to convert data to byte array.") ;
    }

    TypedXML rplyXML = null;
    // By this point flags has been checked to be 0, so this path only ever passes 0 to the native
    // routine.
    rplyXML = tpfmltoxmlT0(rqstBA,vfile,rtag,flags);
    if (null == rplyXML) {
        TuxATMITrace.tmtr_ret("TuxATMItmcall.tpfmltoxml", TuxATMITrace._TMTR_ATMI,
                    -1) ;
	    TuxATMITrace.tmjdebug(307, "< TuxATMItmcall.tpfmltoxml(90)");
        // The error number and its text come from the same TuxATMItmutil calls as in the
        // XML-to-FML methods.
        tperrno = TuxATMItmutil.tperrno0();
        tperrstr = TuxATMItmutil.tpstrerror0(tperrno);
        throw new TuxATMITPException(tperrno, tperrstr) ;
    }

    TuxATMITrace.tmtr_ret("TuxATMItmxfml.tpfmltoxml", TuxATMITrace._TMTR_ATMI,
                0) ;
    TuxATMITrace.tmjdebug(307, 
    "< TuxATMItmxfml.tpfmltoxml(120) return 0");
    // Returned only after the success trace has recorded 0.
    return rplyXML;
} /* _tpfmltoxml */

/**
 *   Move FML32 buffer to XML data buffer
 *   rtag - to identify the root node. null if not specified.
 *   flags - reserved parameters, must be 0 <br>
 */
static TypedXML
_tpfml32toxml(TypedFML32 fdata, String vfile, String rtag, long flags)
                                                throws TuxATMITPException {
    // Mirrors _tpfmltoxml step for step, except that it requires an FML32 buffer and calls the
    // FML32 native routine.
    int         tperrno = 0 ;
    String      tperrstr = null ;

    TuxATMITrace.tmtrace("TuxATMItmxfml.tpfml32toxml", TuxATMITrace._TMTR_ATMI,
                        "%s, %s, 0x%s", vfile, rtag, Long.toHexString(flags)) ;
    TuxATMITrace.tmjdebug(307, "> TuxATMItmxfml.tpfml32toxml(%s, %s, flags 0x%s)",
                       vfile, rtag, Long.toHexString(flags));

    // Flags must be exactly 0 here, as in the FML-to-XML variant; any nonzero value fails with
    // TPEINVAL.
    if (0 != flags) {
        TuxATMITrace.tmtr_ret("TuxATMItmxfml.tpfml32toxml", TuxATMITrace._TMTR_ATMI,
                    -1) ;
	    TuxATMITrace.tmjdebug(307, "< TuxATMItmxfml.tpfml32toxml(10)");
        throw new TuxATMITPException(TPEINVAL, "Invalid flags value") ;
    }

    if (null == fdata) {
        TuxATMITrace.tmtr_ret("TuxATMItmxfml.tpfml32toxml", TuxATMITrace._TMTR_ATMI,
                    -1) ;
	    TuxATMITrace.tmjdebug(307, "< TuxATMItmxfml.tpxmltofml32(30)");
        throw new TuxATMITPException(TPEINVAL, "Null FML32 data input") ;
    }

    if (!(fdata instanceof TypedFML32)) {
        TuxATMITrace.tmtr_ret("TuxATMItmxfml.tpfml32toxml", TuxATMITrace._TMTR_ATMI,
                    -1) ;
	    TuxATMITrace.tmjdebug(307, "< TuxATMItmxfml.tpfml32toxml(50)");
        throw new TuxATMITPException(TPEINVAL, "Not a valid FML32 data input") ;
    }

    byte[] rqstBA = null;
    // Serializes the FML32 buffer. A null result is logged and reported as TPESYSTEM, not as an
    // argument error.
    rqstBA = TuxATMIBufTrans.transJavaTypedBufferToByteArray(fdata);
    if (null == rqstBA) {
        TuxATMITrace.tmtr_ret("TuxATMItmxfml.tpfml32toxml", TuxATMITrace._TMTR_ATMI,
                    -1) ;
	    TuxATMITrace.tmjdebug(307, "< TuxATMItmcall.tpfml32toxml(70)");
        TuxATMITrace.userLog(56, 135);
        throw new TuxATMITPException(TPESYSTEM, "Failed to convert data to byte array.") ;
    }

    TypedXML rplyXML = null;
    // A null return is the only failure signal from the native routine; the cause is then read
    // from the ATMI error state.
    rplyXML = tpfml32toxmlT0(rqstBA,vfile,rtag,flags);
    if (null == rplyXML) {
        TuxATMITrace.tmtr_ret("TuxATMItmcall.tpfml32toxml", TuxATMITrace._TMTR_ATMI,
                    -1) ;
	    TuxATMITrace.tmjdebug(307, "< TuxATMItmcall.tpfml32toxml(90)");
        tperrno = TuxATMItmutil.tperrno0();
        tperrstr = TuxATMItmutil.tpstrerror0(tperrno);
        throw new TuxATMITPException(tperrno, tperrstr) ;
    }

    TuxATMITrace.tmtr_ret("TuxATMItmxfml.tpfml32toxml", TuxATMITrace._TMTR_ATMI,
                0) ;
    TuxATMITrace.tmjdebug(307, 
    "< TuxATMItmxfml.tpfml32toxml(120) return 0");
    // Returned only after the success trace has recorded 0.
    return rplyXML;
} /* _tpfml32toxml */

/**
 *   Native conversion of serialized XML data to an FML buffer
 */
private static native TypedFML
tpxmltofmlT0(byte[] data, String vfile, String rtag, long flags) ;

/**
 *   Native conversion of serialized XML data to an FML32 buffer
 */
private static native TypedFML32
tpxmltofml32T0(byte[] data, String vfile, String rtag, long flags) ;

/**
 *   Native conversion of a serialized FML buffer to XML data
 */
private static native TypedXML
tpfmltoxmlT0(byte[] fdata, String vfile, String rtag, long flags) ;

/**
 *   Native conversion of a serialized FML32 buffer to XML data
 */
private static native TypedXML
tpfml32toxmlT0(byte[] fdata, String vfile, String rtag, long flags) ;

/**
 * Registers the native methods of this class
 */
private static native void registerNatives() ;

} /* TuxATMItmxfml */
