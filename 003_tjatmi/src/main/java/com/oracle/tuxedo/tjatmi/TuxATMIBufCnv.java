/*
 * Converts Tuxedo typed buffers between field-based FML/FML32 form and structure-based VIEW/VIEW32
 * form by handing serialized bytes to native routines. Every public method follows the same path:
 * it traces entry, then validates flags, view name, buffers and, where present, mode. It then
 * requires a Tuxedo application context, turns each Java typed buffer into a byte array with
 * TuxATMIBufTrans, and calls a private native method that builds the result object. A null from
 * the native side becomes a TuxATMITPException whose text joins the ATMI error string with the FML
 * or FML32 error code and message. The static initializer loads the native library before
 * registering the natives, and no public method can run until both succeed.
 */
package com.oracle.tuxedo.tjatmi;

import weblogic.wtc.jatmi.TypedFML;
import weblogic.wtc.jatmi.TypedFML32;
import weblogic.wtc.jatmi.TypedView;
import weblogic.wtc.jatmi.TypedView32;

/**
 * Implementing TuxATMIConstants lets the methods use TPEINVAL, TPESYSTEM and the mode constants
 * FUPDATE, FCONCAT, FJOIN and FOJOIN unqualified. Every member is static and the class keeps no
 * fields, so each call depends only on its arguments and on the native side.
 */
public class TuxATMIBufCnv implements TuxATMIConstants {

        static {
                // Runs once, when the class is first initialized; the library has to be loaded
                // before registerNatives, itself a native method, can be called. If either call
                // throws, class initialization fails and every later use of the class fails with
                // it.
                TuxJSysEngine.loadLibrary();
                // Binds the private native methods declared at the end of the class, so it must
                // complete before any public method reaches a native call.
                registerNatives();
        }

	/**
	 * Builds a VIEW buffer for the structure named vname from the fields of an FML buffer.
	 * Arguments are checked in a fixed order, flags first, then vname, then fmldata, so flags of 1
	 * with a null buffer report the flags error. Bad arguments give TPEINVAL, while a missing
	 * context, failed serialization or native failure give TPESYSTEM. The method never returns
	 * null; success always yields the native result.
	 */
	public static final TypedView
	Fvftos(TypedFML fmldata, String vname, long flags)
		throws TuxATMITPException
	{
                // Long.toHexString prints the unsigned form, so flags 26 are traced as 0x1a and
                // flags -1 as 0xffffffffffffffff.
                TuxATMITrace.tmtrace("TuxATMIBufCnv.Fvftos", TuxATMITrace._TMTR_ATMI, "%s, 0x%s",
                        vname, Long.toHexString(flags));
                // Entry messages begin with ">" and exit messages with "<". The number in
                // parentheses on each exit message differs per return path, so a debug log shows
                // which check ended the call.
                TuxATMITrace.tmjdebug(307,
                        "> TuxATMIBufCnv.Fvftos(%s, flags 0x%s)",
                        vname, Long.toHexString(flags));

                // no flags are supported
                if (0 != flags) {
                        // The -1 return is traced before the throw, so each traced entry has a
                        // matching traced exit even on failure.
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvftos", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvftos(10) returns -1");
                        // TPEINVAL marks a caller error; the parenthesized word in the text names
                        // the argument that was rejected, so flags, vname and buffer failures can
                        // be told apart.
                        throw new TuxATMITPException(TPEINVAL,
                                "ERROR: invalid arguments given (flags)");
                }

                // view name must be given and at most 16 characters
                if (null == vname || 16 < vname.length()) {
                        // A 17-character name fails here while a 16-character name passes; null is
                        // tested first, so length() is never called on a null name.
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvftos", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvftos(30) returns -1");
                        throw new TuxATMITPException(TPEINVAL,
                                "ERROR: invalid arguments given (vname)");
                }

                // The buffer is checked only after flags and name, so its error appears only when
                // those two are valid.
                if (null == fmldata) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvftos", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvftos(50) returns -1");
                        throw new TuxATMITPException(TPEINVAL,
                                "ERROR: invalid arguments given (fmldata)");
                }

                TuxAppContext appCtxt = null;
                // Any Throwable from the lookup, Errors included, is caught and replaced by
                // TPESYSTEM; the original throwable is not chained into the new exception, so its
                // details are lost.
                try {
                   appCtxt = TuxAppContextUtil.getTuxAppContext();
                } catch (Throwable th) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvftos", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvftos(70) returns -1");
                        throw new TuxATMITPException(TPESYSTEM,
                                "ERROR: Cannot get Tuxedo application context.");
                }

                // A lookup that returns rather than throws can still yield null, which is treated
                // like a failed lookup. A context must be present before any serialization or
                // native work starts.
                if (null == appCtxt) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvftos", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvftos(90) returns -1");
                        throw new TuxATMITPException(TPESYSTEM,
                                "ERROR: Invalid Tuxedo application context.");
                }

                // convert incoming TypedBuffer to byte array
		byte[] fmlba = TuxATMIBufTrans.transJavaTypedBufferToByteArray(fmldata);
		// A null array means the Java buffer could not be serialized; this counts as a system
		// error, not an argument error.
		if (null == fmlba) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvftos", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvftos(110) returns -1");
			throw new TuxATMITPException(TPESYSTEM, "ERROR: Failed to convert data.");
		}

                // 'create' a view buffer
                TypedView v = null;
                // flags reaches the native call but is always 0 by now, since any other value was
                // rejected above.
                v = FvftosT0(fmlba, vname, flags);
                // The native routine signals failure only by returning null, so the cause is read
                // back from the native side: first the ATMI error number and its text, then the
                // FML error number and its text. With an FML error of 5 the message has the form
                // ERROR: [ATMI text][FML: 5:FML text]; the exception code stays TPESYSTEM whatever
                // the native codes are.
                if (null == v) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvftos", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvftos(130) returns -1");
                        int tperrno = TuxATMItmutil.tperrno0();
                        String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);
                        int Ferror = FerrorT0();
                        String Fstrerror = FstrerrorT0(Ferror);
                        throw new TuxATMITPException(TPESYSTEM, "ERROR: [" + tperrstr + "][FML: " + Ferror + ":" + Fstrerror + "]");
                }

                // return to caller...
                TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvftos", TuxATMITrace._TMTR_ATMI, 0);
                TuxATMITrace.tmjdebug(307,
                        "< TuxATMIBufCnv.Fvftos(160) returns 0");
                // Reached only when the native result is non-null, after the 0 return has been
                // traced.
                return v;
	}

	/**
	 * Same steps as Fvftos for the 32-bit pair: an FML32 buffer becomes a VIEW32 buffer, and a
	 * native failure reports FML32 codes through Ferror32T0 and Fstrerror32T0 instead of the FML
	 * ones.
	 */
	public static final TypedView32
	Fvftos32(TypedFML32 fmldata, String vname, long flags)
		throws TuxATMITPException
	{
                TuxATMITrace.tmtrace("TuxATMIBufCnv.Fvftos32", TuxATMITrace._TMTR_ATMI, "%s, 0x%s",
                        vname, Long.toHexString(flags));
                TuxATMITrace.tmjdebug(307,
                        "> TuxATMIBufCnv.Fvftos32(%s, flags 0x%s)",
                        vname, Long.toHexString(flags));

                // no flags are supported
                if (0 != flags) {
                        // As in the 16-bit version, a non-zero flags value is rejected before
                        // anything else is looked at.
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvftos32", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvftos32(10) returns -1");
                        throw new TuxATMITPException(TPEINVAL,
                                "ERROR: invalid arguments given (flags)");
                }

                // view name must be given and at most 16 characters
                if (null == vname || 16 < vname.length()) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvftos32", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvftos32(30) returns -1");
                        throw new TuxATMITPException(TPEINVAL,
                                "ERROR: invalid arguments given (vname)");
                }

                // fmldata must be a non-null FML32 buffer; the name check has already passed by
                // this point.
                if (null == fmldata) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvftos32", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvftos32(50) returns -1");
                        throw new TuxATMITPException(TPEINVAL,
                                "ERROR: invalid arguments given (fmldata)");
                }

                TuxAppContext appCtxt = null;
                // Any Throwable from the context lookup becomes TPESYSTEM without the original
                // cause attached.
                try {
                   appCtxt = TuxAppContextUtil.getTuxAppContext();
                } catch (Throwable th) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvftos32", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvftos32(70) returns -1");
                        throw new TuxATMITPException(TPESYSTEM,
                                "ERROR: Cannot get Tuxedo application context.");
                }

                // A null context is treated the same as a failed lookup.
                if (null == appCtxt) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvftos32", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvftos32(90) returns -1");
                        throw new TuxATMITPException(TPESYSTEM,
                                "ERROR: Invalid Tuxedo application context.");
                }

                // convert incoming TypedBuffer to byte array
		byte[] fmlba = TuxATMIBufTrans.transJavaTypedBufferToByteArray(fmldata);
		// Serialization failure is reported as a system error.
		if (null == fmlba) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvftos32", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvftos32(110) returns -1");
			throw new TuxATMITPException(TPESYSTEM, "ERROR: Failed to convert data.");
		}

                // 'create' a view buffer
                TypedView32 v32 = null;
                // The native side receives the serialized FML32 bytes and the validated name;
                // flags is always 0 here.
                v32 = Fvftos32T0(fmlba, vname, flags);
                if (null == v32) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvftos32", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvftos32(130) returns -1");
                        // The error text is labelled FML32, so a native FML32 error of 5 yields
                        // ERROR: [ATMI text][FML32: 5:FML32 text].
                        int tperrno = TuxATMItmutil.tperrno0();
                        String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);
                        int Ferror32 = Ferror32T0();
                        String Fstrerror32 = Fstrerror32T0(Ferror32);
                        throw new TuxATMITPException(TPESYSTEM, "ERROR: [" + tperrstr + "][FML32: " + Ferror32 + ":" + Fstrerror32 + "]");
                }

                // return to caller...
                TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvftos32", TuxATMITrace._TMTR_ATMI, 0);
                TuxATMITrace.tmjdebug(307,
                        "< TuxATMIBufCnv.Fvftos32(160) returns 0");
                // Only a non-null VIEW32 object reaches this return.
                return v32;
	}

	/**
	 * Builds a new FML buffer from a VIEW buffer whose structure is named by vname. Unlike the
	 * five-argument overload, no FML buffer is supplied and no mode is accepted, so there is
	 * nothing to merge into.
	 */
	public static final TypedFML
	Fvstof(TypedView vdata, String vname, long flags)
		throws TuxATMITPException
	{
                // The entry trace shows the name and flags only, since this overload takes no
                // mode.
                TuxATMITrace.tmtrace("TuxATMIBufCnv.Fvstof", TuxATMITrace._TMTR_ATMI, "%s, 0x%s",
                        vname, Long.toHexString(flags));
                TuxATMITrace.tmjdebug(307,
                        "> TuxATMIBufCnv.Fvstof(vname %s, flags 0x%s)",
                        vname, Long.toHexString(flags));

                // no flags are supported
                if (0 != flags) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof(10) returns -1");
                        throw new TuxATMITPException(TPEINVAL,
                                "ERROR: invalid arguments given (flags)");
                }

                // view name must be given and at most 16 characters
                if (null == vname || 16 < vname.length()) {
                        // A null or over-long name is rejected before the view buffer itself is
                        // examined.
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof(30) returns -1");
                        throw new TuxATMITPException(TPEINVAL,
                                "ERROR: invalid arguments given (vname)");
                }

                // vdata is tested after vname, so an over-long name with a null buffer reports the
                // vname error.
                if (null == vdata) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof(50) returns -1");
                        throw new TuxATMITPException(TPEINVAL,
                                "ERROR: invalid arguments given (vdata)");
                }

                TuxAppContext appCtxt = null;
                try {
                   // The context is fetched only after all arguments have passed their checks.
                   appCtxt = TuxAppContextUtil.getTuxAppContext();
                } catch (Throwable th) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof(70) returns -1");
                        throw new TuxATMITPException(TPESYSTEM,
                                "ERROR: Cannot get Tuxedo application context.");
                }

                if (null == appCtxt) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof(90) returns -1");
                        throw new TuxATMITPException(TPESYSTEM,
                                "ERROR: Invalid Tuxedo application context.");
                }

                // convert incoming TypedBuffer to byte array
		byte[] vba = TuxATMIBufTrans.transJavaTypedBufferToByteArray(vdata);
		// The view buffer could not be turned into bytes, so no native call is made.
		if (null == vba) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof(110) returns -1");
			throw new TuxATMITPException(TPESYSTEM, "ERROR: Failed to convert data.");
		}

                // 'create' an FML buffer
                TypedFML f = null;
                // This overload has no mode parameter, so a fixed 0 is passed; the mode check in
                // the five-argument overload does not apply to it.
                f = FvstofT0(vba, vname, 0, flags);
                if (null == f) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof(130) returns -1");
                        // Error details are read only on this failure path, right after the native
                        // call returned null.
                        int tperrno = TuxATMItmutil.tperrno0();
                        String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);
                        int Ferror = FerrorT0();
                        String Fstrerror = FstrerrorT0(Ferror);
                        throw new TuxATMITPException(TPESYSTEM, "ERROR: [" + tperrstr + "][FML: " + Ferror + ":" + Fstrerror + "]");
                }

                // return to caller...
                TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof", TuxATMITrace._TMTR_ATMI, 0);
                TuxATMITrace.tmjdebug(307,
                        "< TuxATMIBufCnv.Fvstof(160) returns 0");
                // The result is a fresh FML object built by the native routine.
                return f;
	}

	/**
	 * 32-bit counterpart of the two-argument Fvstof: a VIEW32 buffer becomes a new FML32 buffer,
	 * and failures report FML32 error codes.
	 */
	public static final TypedFML32
	Fvstof32(TypedView32 vdata, String vname, long flags)
		throws TuxATMITPException
	{
                TuxATMITrace.tmtrace("TuxATMIBufCnv.Fvstof32", TuxATMITrace._TMTR_ATMI, "%s, 0x%s",
                        vname, Long.toHexString(flags));
                TuxATMITrace.tmjdebug(307,
                        "> TuxATMIBufCnv.Fvstof32(vname %s, flags 0x%s)",
                        vname, Long.toHexString(flags));

                // no flags are supported
                if (0 != flags) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof32", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof32(10) returns -1");
                        throw new TuxATMITPException(TPEINVAL,
                                "ERROR: invalid arguments given (flags)");
                }

                // view name must be given and at most 16 characters
                if (null == vname || 16 < vname.length()) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof32", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof32(30) returns -1");
                        throw new TuxATMITPException(TPEINVAL,
                                "ERROR: invalid arguments given (vname)");
                }

                // A null VIEW32 buffer is an argument error, reported only when flags and name are
                // valid.
                if (null == vdata) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof32", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof32(50) returns -1");
                        throw new TuxATMITPException(TPEINVAL,
                                "ERROR: invalid arguments given (vdata)");
                }

                TuxAppContext appCtxt = null;
                try {
                   // Lookup failures of any kind, Errors included, end up as TPESYSTEM.
                   appCtxt = TuxAppContextUtil.getTuxAppContext();
                } catch (Throwable th) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof32", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof32(70) returns -1");
                        throw new TuxATMITPException(TPESYSTEM,
                                "ERROR: Cannot get Tuxedo application context.");
                }

                if (null == appCtxt) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof32", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof32(90) returns -1");
                        throw new TuxATMITPException(TPESYSTEM,
                                "ERROR: Invalid Tuxedo application context.");
                }

                // convert incoming TypedBuffer to byte array
		byte[] vba = TuxATMIBufTrans.transJavaTypedBufferToByteArray(vdata);
		// Without the serialized bytes there is nothing to hand to the native routine.
		if (null == vba) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof32", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof32(110) returns -1");
			throw new TuxATMITPException(TPESYSTEM, "ERROR: Failed to convert data.");
		}

                // 'create' an FML32 buffer
                TypedFML32 f32 = null;
                // As in the 16-bit overload, mode is fixed at 0 because the caller supplies none.
                f32 = Fvstof32T0(vba, vname, 0, flags);
                if (null == f32) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof32", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof32(130) returns -1");
                        // FML32 error state is queried here rather than FML, matching the 32-bit
                        // native call just made.
                        int tperrno = TuxATMItmutil.tperrno0();
                        String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);
                        int Ferror32 = Ferror32T0();
                        String Fstrerror32 = Fstrerror32T0(Ferror32);
                        throw new TuxATMITPException(TPESYSTEM, "ERROR: [" + tperrstr + "][FML32: " + Ferror32 + ":" + Fstrerror32 + "]");
                }

                // return to caller...
                TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof32", TuxATMITrace._TMTR_ATMI, 0);
                TuxATMITrace.tmjdebug(307,
                        "< TuxATMIBufCnv.Fvstof32(160) returns 0");
                return f32;
	}

	/**
	 * Moves the fields of a VIEW buffer into an existing FML buffer according to mode. Both
	 * buffers are serialized separately and handed together to FvstofT1. The merged result comes
	 * back as the return value, and this method writes nothing back into fdata, so callers should
	 * use what it returns. Checks run in the order flags, vname, fdata, vdata, mode, then the
	 * context.
	 */
	public static final TypedFML
	Fvstof(TypedFML fdata, TypedView vdata, int mode, String vname, long flags)
		throws TuxATMITPException
	{
                // The mode is logged as a decimal string beside the name, so mode 3 with flags 0
                // is traced as "name, 3, 0x0".
                TuxATMITrace.tmtrace("TuxATMIBufCnv.Fvstof", TuxATMITrace._TMTR_ATMI, "%s, %s, 0x%s",
                        vname, Integer.toString(mode), Long.toHexString(flags));
                TuxATMITrace.tmjdebug(307,
                        "> TuxATMIBufCnv.Fvstof(vname %s, mode %s, flags 0x%s)",
                        vname, Integer.toString(mode), Long.toHexString(flags));

                // no flags are supported
                if (0 != flags) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof(10) returns -1");
                        throw new TuxATMITPException(TPEINVAL,
                                "ERROR: invalid arguments given (flags)");
                }

                // view name must be given and at most 16 characters
                if (null == vname || 16 < vname.length()) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof(30) returns -1");
                        throw new TuxATMITPException(TPEINVAL,
                                "ERROR: invalid arguments given (vname)");
                }

                // fdata is checked before vdata, so when both are null only the fdata error is
                // reported.
                if (null == fdata) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof(50) returns -1");
                        throw new TuxATMITPException(TPEINVAL,
                                "ERROR: invalid arguments given (fdata)");
                }

                if (null == vdata) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof(70) returns -1");
                        throw new TuxATMITPException(TPEINVAL,
                                "ERROR: invalid arguments given (vdata)");
                }

                // mode must be one of 1..4
                if (!(FUPDATE == mode ||
                     FCONCAT == mode ||
                     FJOIN == mode ||
                     FOJOIN == mode)) {
                        // Only the four named mode constants pass; any other int gets TPEINVAL
                        // before the context lookup or any serialization.
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof(90) returns -1");
                        throw new TuxATMITPException(TPEINVAL,
                                "ERROR: invalid arguments given (mode)");
                }

                TuxAppContext appCtxt = null;
                try {
                   // The context is required even though every argument is already valid; without
                   // it the call stops with TPESYSTEM.
                   appCtxt = TuxAppContextUtil.getTuxAppContext();
                } catch (Throwable th) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof(110) returns -1");
                        throw new TuxATMITPException(TPESYSTEM,
                                "ERROR: Cannot get Tuxedo application context.");
                }

                if (null == appCtxt) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof(130) returns -1");
                        throw new TuxATMITPException(TPESYSTEM,
                                "ERROR: Invalid Tuxedo application context.");
                }

                // convert incoming TypedBuffer to byte array
		byte[] fba = TuxATMIBufTrans.transJavaTypedBufferToByteArray(fdata);
		// fdata is serialized first, so if both conversions would fail only the FML error is
		// reported; the two messages name which buffer failed.
		if (null == fba) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof(150) returns -1");
                        throw new TuxATMITPException(TPESYSTEM, "ERROR: Failed to convert FML data.");
                }

                // convert incoming TypedBuffer to byte array
		byte[] vba = TuxATMIBufTrans.transJavaTypedBufferToByteArray(vdata);
		// A view that cannot be serialized stops the call before the native merge.
		if (null == vba) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof(170) returns -1");
                        throw new TuxATMITPException(TPESYSTEM, "ERROR: Failed to convert VIEW data.");
                }

                // transfer the view data into the FML buffer
                TypedFML f = null;
                // Both arrays go to the native merge in one call, together with the checked mode.
                f = FvstofT1(fba, vba, vname, mode, flags);
                if (null == f) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof(190) returns -1");
                        // The failure text combines ATMI and FML error details; the exception code
                        // is TPESYSTEM regardless.
                        int tperrno = TuxATMItmutil.tperrno0();
                        String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);
                        int Ferror = FerrorT0();
                        String Fstrerror = FstrerrorT0(Ferror);
                        throw new TuxATMITPException(TPESYSTEM, "ERROR: [" + tperrstr + "][FML: " + Ferror + ":" + Fstrerror + "]");
                }

                // return to caller...
                TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof", TuxATMITrace._TMTR_ATMI, 0);
                TuxATMITrace.tmjdebug(307,
                        "< TuxATMIBufCnv.Fvstof(200) returns 0");
                // Only a non-null merged FML object reaches this return.
                return f;
	}

	/**
	 * 32-bit counterpart of the five-argument Fvstof: merges a VIEW32 buffer into an FML32 buffer
	 * under the same mode rules and reports FML32 error codes.
	 */
	public static final TypedFML32
	Fvstof32(TypedFML32 fdata, TypedView32 vdata, int mode, String vname, long flags)
		throws TuxATMITPException
	{
                TuxATMITrace.tmtrace("TuxATMIBufCnv.Fvstof32", TuxATMITrace._TMTR_ATMI, "%s, %s, 0x%s",
                        vname, Integer.toString(mode), Long.toHexString(flags));
                TuxATMITrace.tmjdebug(307,
                        "> TuxATMIBufCnv.Fvstof32(vname %s, mode %s, flags 0x%s)",
                        vname, Integer.toString(mode), Long.toHexString(flags));

                // no flags are supported
                if (0 != flags) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof32", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof32(10) returns -1");
                        throw new TuxATMITPException(TPEINVAL,
                                "ERROR: invalid arguments given (flags)");
                }

                // view name must be given and at most 16 characters
                if (null == vname || 16 < vname.length()) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof32", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof32(30) returns -1");
                        throw new TuxATMITPException(TPEINVAL,
                                "ERROR: invalid arguments given (vname)");
                }

                // A null FML32 buffer is rejected with TPEINVAL, like the other argument checks.
                if (null == fdata) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof(50) returns -1");
                        throw new TuxATMITPException(TPEINVAL,
                                "ERROR: invalid arguments given (fdata)");
                }

                // vdata is checked only once fdata is known to be non-null.
                if (null == vdata) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof32", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof32(70) returns -1");
                        throw new TuxATMITPException(TPEINVAL,
                                "ERROR: invalid arguments given (vdata)");
                }

                // mode must be one of 1..4
                if (!(FUPDATE == mode ||
                     FCONCAT == mode ||
                     FJOIN == mode ||
                     FOJOIN == mode)) {
                        // The same four mode constants as the 16-bit merge are accepted; anything
                        // else is an argument error.
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof32", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof32(90) returns -1");
                        throw new TuxATMITPException(TPEINVAL,
                                "ERROR: invalid arguments given (mode)");
                }

                TuxAppContext appCtxt = null;
                try {
                   // Context lookup happens after all argument checks, so argument errors are
                   // never hidden by context errors.
                   appCtxt = TuxAppContextUtil.getTuxAppContext();
                } catch (Throwable th) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof32", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof32(110) returns -1");
                        throw new TuxATMITPException(TPESYSTEM,
                                "ERROR: Cannot get Tuxedo application context.");
                }

                if (null == appCtxt) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof32", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof32(130) returns -1");
                        throw new TuxATMITPException(TPESYSTEM,
                                "ERROR: Invalid Tuxedo application context.");
                }

                // convert incoming TypedBuffer to byte array
		byte[] fba = TuxATMIBufTrans.transJavaTypedBufferToByteArray(fdata);
		// The FML32 buffer is serialized before the view, so its failure is the one reported when
		// both would fail.
		if (null == fba) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof(150) returns -1");
                        throw new TuxATMITPException(TPESYSTEM, "ERROR: Failed to convert FML32 data.");
                }

                // convert incoming TypedBuffer to byte array
		byte[] vba = TuxATMIBufTrans.transJavaTypedBufferToByteArray(vdata);
		// The failure message names VIEW32 so it can be told apart from the FML32 serialization
		// failure above.
		if (null == vba) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof32", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof32(170) returns -1");
                        throw new TuxATMITPException(TPESYSTEM, "ERROR: Failed to convert VIEW32 data.");
                }

                // transfer the view data into the FML32 buffer
                TypedFML32 f32 = null;
                // Hands both serialized buffers, the name and the checked mode to the native merge
                // in one call.
                f32 = Fvstof32T1(fba, vba, vname, mode, flags);
                if (null == f32) {
                        TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof32", TuxATMITrace._TMTR_ATMI, -1);
                        TuxATMITrace.tmjdebug(307,
                                "< TuxATMIBufCnv.Fvstof32(190) returns -1");
                        // FML32 error state is read because the 32-bit merge was the call that
                        // failed.
                        int tperrno = TuxATMItmutil.tperrno0();
                        String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);
                        int Ferror32 = Ferror32T0();
                        String Fstrerror32 = Fstrerror32T0(Ferror32);
                        throw new TuxATMITPException(TPESYSTEM, "ERROR: [" + tperrstr + "][FML32: " + Ferror32 + ":" + Fstrerror32 + "]");
                }

                // return to caller...
                TuxATMITrace.tmtr_ret("TuxATMIBufCnv.Fvstof32", TuxATMITrace._TMTR_ATMI, 0);
                TuxATMITrace.tmjdebug(307,
                        "< TuxATMIBufCnv.Fvstof32(200) returns 0");
                // Reached only when the native merge returned a non-null FML32 object.
                return f32;
	}




	// native methods
	private static native TypedView FvftosT0(byte[] buffer, String vname, long flags);
	/**
	 * Counterpart of FvftosT0 that returns a VIEW32 object; like every native conversion here, it
	 * reports failure only by returning null, and details must be fetched separately.
	 */
	private static native TypedView32 Fvftos32T0(byte[] buffer, String vname, long flags);
	/**
	 * Takes one serialized VIEW buffer plus a mode; its only caller passes mode 0.
	 */
	private static native TypedFML FvstofT0(byte[] buffer, String vname, int mode, long flags);
	/**
	 * FML32 counterpart of FvstofT0, likewise called only with mode 0.
	 */
	private static native TypedFML32 Fvstof32T0(byte[] buffer, String vname, int mode, long flags);
	/**
	 * Takes the serialized FML buffer and the serialized view buffer as separate arrays and
	 * returns the merged FML object, or null on failure.
	 */
	private static native TypedFML FvstofT1(byte[] fmlBuffer, byte[] viewBuffer, String vname, int mode, long flags);
	/**
	 * FML32 counterpart of FvstofT1, with the same argument order.
	 */
	private static native TypedFML32 Fvstof32T1(byte[] fmlBuffer, byte[] viewBuffer, String vname, int mode, long flags);

	/**
	 * Returns the current FML error number; the public methods call it only after a native
	 * conversion has returned null.
	 */
	private static native int FerrorT0();
	/**
	 * Maps an FML error number to the message text placed in the exception.
	 */
	private static native String FstrerrorT0(int ferror);
	/**
	 * FML32 versions of the error number and text lookups, used only by the 32-bit methods.
	 */
	private static native int Ferror32T0();
	private static native String Fstrerror32T0(int ferror32);

        /**
         * Called from the static initializer, after the native library has been loaded.
         */
        private static native void registerNatives();

}
