/*
 * Wraps the native server-side calls for initializing and ending an application thread,
 * advertising and unadvertising services, and registering or removing administrative commands.
 * Each traced method records entry, checks its arguments in Java, and throws TPEINVAL before any
 * native call if a check fails. It then calls the matching private native and turns a -1 result
 * into a TuxATMITPException that carries the native error number and its text. The static
 * initializer loads the library and registers the natives before any method can run. _tpforward
 * only traces, and the last two helpers return native results unchanged.
 */
package com.oracle.tuxedo.tjatmi;

import com.oracle.tuxedo.tjatmi.clsutils.ClassUtils;

import weblogic.wtc.jatmi.TypedBuffer;

/** Server side TjATMI functions backed by native calls.
 * <p>
 *
 */
class TuxATMItmsrv implements TuxATMIConstants {
	static {
            // registerNatives is itself a native method, so the shared library must be loaded
            // first. Otherwise the registration call fails with UnsatisfiedLinkError and the class
            // cannot initialize.
            TuxJSysEngine.loadLibrary();
            registerNatives();
	}

    /**
     * Checks the TPINIT fields before the native call so that oversized or forbidden values fail
     * with TPEINVAL and never reach native code. A null tpinit skips every check and is passed on
     * as is. The loop body runs only once, because each path ends in a return or a throw.
     */
    static int _tpappthrinit(TPINIT tpinit) throws TuxATMITPException {
        // Each exit path writes a tmtr_ret and a '<' debug line with its own numbered tag, such as
        // (10) for the user name, so a trace shows which check ended the call.
        TuxATMITrace.tmtrace("TuxATMItmsrv.tpappthrinit", TuxATMITrace._TMTR_ATMI,
            "%s", (null != tpinit) ? tpinit.toString() : "null TPINIT");
        TuxATMITrace.tmjdebug(307, 
            "> TuxATMItmsrv.tpappthrinit(tpinit %s)", 
                (null != tpinit) ? tpinit.toString() : "null TPINIT");
        for (;;) {
            int rtn = 0;
            // usrname, cltname and passwd are each rejected only when longer than MAXTIDENT. A
            // field of exactly MAXTIDENT characters passes, and a null field is allowed.
            if (null != tpinit) {
                // UsrNm check
                if (null != tpinit.usrname 
                 && MAXTIDENT < tpinit.usrname.length()) {
                    TuxATMITrace.SET_TPERRNO(TPEINVAL);
                    TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpappthrinit", TuxATMITrace._TMTR_ATMI, -1);
                    TuxATMITrace.tmjdebug(307, 
                        "< TuxATMItmsrv.tpappthrinit(10) returns");
                    throw new TuxATMITPException(TPEINVAL, "ERROR: Invalid user name (too large)");
                }

                // CltNm check
                if (null != tpinit.cltname 
                 && MAXTIDENT < tpinit.cltname.length()) {
                    TuxATMITrace.SET_TPERRNO(TPEINVAL);
                    TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpappthrinit", TuxATMITrace._TMTR_ATMI, -1);
                    TuxATMITrace.tmjdebug(307, 
                        "< TuxATMItmsrv.tpappthrinit(20) returns");
                    throw new TuxATMITPException(TPEINVAL, "ERROR: Invalid client name (too large)");
                }
                                
                // GrpNm check
                if (null != tpinit.grpname) {
                    // grpname must stay null: any value, even an empty string, is rejected.
                    TuxATMITrace.SET_TPERRNO(TPEINVAL);
                    TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpappthrinit", TuxATMITrace._TMTR_ATMI, -1);
                    TuxATMITrace.tmjdebug(307, 
                        "< TuxATMItmsrv.tpappthrinit(30) returns");
                    throw new TuxATMITPException(TPEINVAL, "ERROR: TPINIT.grpname field cannot be set.");
                }

                // PassWd check
                if (null != tpinit.passwd 
                 && MAXTIDENT < tpinit.passwd.length()) {
                    TuxATMITrace.SET_TPERRNO(TPEINVAL);
                    TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpappthrinit", TuxATMITrace._TMTR_ATMI, -1);
                    TuxATMITrace.tmjdebug(307, 
                        "< TuxATMItmsrv.tpappthrinit(40) returns");
                    throw new TuxATMITPException(TPEINVAL, "ERROR: Invalid passwd string (too large)");
                }

                // Flags check
                if (0 != tpinit.flags) {
                    // Only a flags value of 0 gets past this check, so a non-null tpinit reaches
                    // the native call with flags 0.
                    TuxATMITrace.SET_TPERRNO(TPEINVAL);
                    TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpappthrinit", TuxATMITrace._TMTR_ATMI, -1);
                    TuxATMITrace.tmjdebug(307, 
                        "< TuxATMItmsrv.tpappthrinit(60) returns");
                    throw new TuxATMITPException(TPEINVAL, "ERROR: TPINIT.flags filed cannot be set.");
                }
            }
        
            // The second native argument is fixed at 0L. A -1 result counts as failure: the error
            // number and its text are read back through tperrno0 and tpstrerror0 and thrown. Any
            // other value is returned to the caller.
            rtn = tpappthrinit0(tpinit, 0L);
            if (-1 == rtn) {            
                int tperrno = TuxATMItmutil.tperrno0();
                String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);
                TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpappthrinit", TuxATMITrace._TMTR_ATMI, rtn);
                TuxATMITrace.tmjdebug(307, "< TuxATMItmsrv.tpappthrinit(70) returns");
                throw new TuxATMITPException(tperrno, tperrstr);
            }

            TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpappthrinit", TuxATMITrace._TMTR_ATMI, rtn);
            TuxATMITrace.tmjdebug(307, "< TuxATMItmsrv.tpappthrinit(80) returns");
            return rtn;
        } 
    }

    /**
     * There is no Java-side validation: the native termination is called with flags 0L, and a -1
     * result is raised with the native error number and text.
     */
    static int _tpappthrterm() throws TuxATMITPException {
        TuxATMITrace.tmtrace("TuxATMItmsrv.tpappthrterm", TuxATMITrace._TMTR_ATMI, "");
        TuxATMITrace.tmjdebug(307, "> TuxATMItmsrv.tpappthrterm()");

        int rtn = 0;

        rtn = tpappthrterm0(0L);

        if (-1 == rtn) {
            TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpappthrterm", TuxATMITrace._TMTR_ATMI, rtn);
            TuxATMITrace.tmjdebug(307, "< TuxATMItmsrv.tpappthrterm(20) returns");
            int tperrno = TuxATMItmutil.tperrno0();
            String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);
            throw new TuxATMITPException(tperrno, tperrstr);
        }

        TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpappthrterm", TuxATMITrace._TMTR_ATMI, rtn);
        TuxATMITrace.tmjdebug(307, "< TuxATMItmsrv.tpappthrterm(30) returns");
        return rtn;         
    }

    /**
     * data must not be null, because its toString is called while building both trace lines. A
     * null buffer therefore raises NullPointerException before anything else runs.
     */
    static void _tpforward(String svcname, TypedBuffer data, long flags) 
    throws TuxATMITPException {
        TuxATMITrace.tmtrace("TuxATMItmsrv.tpforward", TuxATMITrace._TMTR_ATMI, 
            "%s, %s, 0x%s", svcname, data.toString(), Long.toHexString(flags));
        TuxATMITrace.tmjdebug(307, 
            "> TuxATMItmsrv.tpforward(%s, %s, 0x%s)",
            svcname, data.toString(), Long.toHexString(flags));

        int rtn = 0;

        // No forwarding is performed here; only the trace is written.

        TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpforward", TuxATMITrace._TMTR_ATMI, rtn);
        TuxATMITrace.tmjdebug(307, "< TuxATMItmsrv.tpforward(30) returns");
    }


    /**
     * Checks run in this order: service name, leading-dot permission, class name, method name,
     * then a reflective method lookup. The first failure throws TPEINVAL and tpadvertise0 is not
     * called. Only when every check passes does native registration run, and the native result is
     * returned on success.
     */
    static int _tpadvertise(String svcname, String clsname, String methodnm, long flags )
    throws TuxATMITPException {
        TuxATMITrace.tmtrace("TuxATMItmsrv.tpadvertise", TuxATMITrace._TMTR_ATMI,
            "\"%s\", \"%s\", \"%s\", 0x%s", svcname, clsname, methodnm, Long.toHexString(flags));
        TuxATMITrace.tmjdebug(307, 
            "> TuxATMItmsrv.tpadvertise(svcname %s, clsname %s, methodnm %s, flags %s)",
            svcname, clsname, methodnm, Long.toHexString(flags));

        // i. Check Service name
        if ((null == svcname)
         || (svcname.equals(""))
         || (XATMI_SERVICE_NAME_LENGTH <= svcname.length())) {
            // Reached for null, for an empty name, or for a length that reaches
            // XATMI_SERVICE_NAME_LENGTH. The longest name accepted is therefore one character
            // shorter than that constant.
            TuxATMITrace.tmjdebug(307, 
                "< TuxATMItmsrv.tpadvertise(20)");
            TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpadvertise", TuxATMITrace._TMTR_ATMI, -1);
            throw new TuxATMITPException(TPEINVAL, "Null of service name");
        }

        // ii. Check Permission: names starting with '.' need a flag bit above 0x7fffffff
        if ('.' == svcname.charAt(0) && 0L == (TPADVADMINSVC & flags)) {
            // Reached for a name such as ".X" when flags lacks the TPADVADMINSVC bit. charAt(0)
            // cannot fail here, because empty names were rejected above.
            TuxATMITrace.tmjdebug(307, 
                "< TuxATMItmsrv.tpadvertise(30)");
            TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpadvertise", TuxATMITrace._TMTR_ATMI, -1);
            throw new TuxATMITPException(TPEINVAL, "Invalid service name with the preffix '.'");
        }

        // iii. Check class name
        if ((null == clsname)
         || (clsname.equals(""))) {
            TuxATMITrace.tmjdebug(307, 
                "< TuxATMItmsrv.tpadvertise(40)");
            TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpadvertise", TuxATMITrace._TMTR_ATMI, -1);
            throw new TuxATMITPException(TPEINVAL, "Invalid class name");
        }

        // iv. Check method name
        if ((null == methodnm)
         || (methodnm.equals(""))) {
            TuxATMITrace.tmjdebug(307, 
                "< TuxATMItmsrv.tpadvertise(50)");
            TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpadvertise", TuxATMITrace._TMTR_ATMI, -1);
            throw new TuxATMITPException(TPEINVAL, "Invalid class method name");
        }

        // v. Check existense of method which return void and takes a TPSVCINFO parameter 
        int rtn = 0;
        Class clazzParam = null;    // Parameter type
        Class[] clazzParams = null; // Parameters type list
        Class clazzReturn = null;   // Return type
        
        try {
            clazzParam = TPSVCINFO.class;
            clazzParams = new Class[1];
            clazzParams[0] = clazzParam;
            clazzReturn = Void.TYPE;
            // Asks ClassUtils for methodnm in clsname with the parameter list {TPSVCINFO} and a
            // void return. A result of 0 means no matching method was found.
            rtn = ClassUtils.checkSpecificMethods(clsname, clazzParams, clazzReturn, methodnm, 1);
            if ( 0 == rtn ) {

                TuxATMITrace.tmjdebug(307, 
                    "< TuxATMItmsrv.tpadvertise(110)");
                TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpadvertise", TuxATMITrace._TMTR_ATMI, -1);
                // This throw happens inside the try, so the catch below also catches it. The trace
                // then shows both exits (110) and (130), and a new TPEINVAL exception is built
                // from this exception's message.
                throw new TuxATMITPException(TPEINVAL, "Cannot find valid method");
            }
        } catch (Throwable ex) {
            TuxATMITrace.tmjdebug(307, 
                "< TuxATMItmsrv.tpadvertise(130)");
            TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpadvertise", TuxATMITrace._TMTR_ATMI, -1);
            // Any Throwable from the lookup, for example a failure to load clsname, is reported as
            // TPEINVAL with that throwable's message, and native registration is not attempted.
            throw new TuxATMITPException(TPEINVAL, ex.getMessage());
        }

        rtn = tpadvertise0(svcname, clsname, methodnm, flags);
        if ( -1 == rtn ) {
            TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpadvertise", TuxATMITrace._TMTR_ATMI, rtn);
            TuxATMITrace.tmjdebug(307, "< TuxATMItmsrv.tpadvertise(150) returns");
            int tperrno = TuxATMItmutil.tperrno0();
            String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);
            throw new TuxATMITPException(tperrno, tperrstr);
        }

        TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpadvertise", TuxATMITrace._TMTR_ATMI, rtn);
        TuxATMITrace.tmjdebug(307, "< TuxATMItmsrv.tpadvertise(200) returns");
        return rtn;             
    }

    /**
     * Only the service name is checked, with the same bounds as in _tpadvertise, and there is no
     * leading-dot rule here. flags reaches the native call unchecked.
     */
    static int _tpunadvertise(String svcname, long flags) 
    throws TuxATMITPException {
        TuxATMITrace.tmtrace("TuxATMItmsrv.tpunadvertise", TuxATMITrace._TMTR_ATMI,
            "\"%s\", 0x%s", svcname, Long.toHexString(flags));
        TuxATMITrace.tmjdebug(307, 
            "> TuxATMItmsrv.tpunadvertise(svcname %s, flags %s)", 
            svcname, Long.toHexString(flags));

        // i. Check service name
        if ((null == svcname) 
         || (svcname.equals(""))
         || (XATMI_SERVICE_NAME_LENGTH <= svcname.length())) {
            TuxATMITrace.tmjdebug(307, "< TuxATMItmsrv.tpunadvertise(20)");
            TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpunadvertise", TuxATMITrace._TMTR_ATMI, -1);
            throw new TuxATMITPException(TPEINVAL, "Invalid service name");
        }

        int rtn = tpunadvertise0(svcname, flags);
        if ( -1 == rtn ) {
            TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpunadvertise", TuxATMITrace._TMTR_ATMI, rtn);
            TuxATMITrace.tmjdebug(307, "< TuxATMItmsrv.tpunadvertise(150) returns");
            int tperrno = TuxATMItmutil.tperrno0();
            String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);
            throw new TuxATMITPException(tperrno, tperrstr);
        }

        TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpunadvertise", TuxATMITrace._TMTR_ATMI, rtn);
        TuxATMITrace.tmjdebug(307, "< TuxATMItmsrv.tpunadvertise(200) returns");
        return rtn;             
    }

    /**
     * Follows the same flow as _tpadvertise for an administrative command: name, class and method
     * checks, a reflective check for a void method taking one TPSVCINFO, then native registration.
     * The differences are a literal 128 limit on the command name, no leading-dot rule, and a
     * requirement that flags be exactly 0L.
     */
    static int _tpregadmcmd(String command, String clsname, String methodnm, long flags )
    throws TuxATMITPException {
        TuxATMITrace.tmtrace("TuxATMItmsrv.tpregadmcmd", TuxATMITrace._TMTR_ATMI,
            "\"%s\", \"%s\", \"%s\", 0x%s", command, clsname, methodnm, Long.toHexString(flags));
        TuxATMITrace.tmjdebug(307, 
            "> TuxATMItmsrv.tpregadmcmd(command %s, clsname %s, methodnm %s, flags %s)",
            command, clsname, methodnm, Long.toHexString(flags));

        // i. Check command name
        if ((null == command)
         || (command.equals(""))
         || (128 <= command.length())) {
            // A command of 127 characters passes. A command of 128 or more characters, an empty
            // string or null is rejected.
            TuxATMITrace.tmjdebug(307, 
                "< TuxATMItmsrv.tpregadmcmd(20)");
            TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpregadmcmd", TuxATMITrace._TMTR_ATMI, -1);
            throw new TuxATMITPException(TPEINVAL, "Invalid command name");
        }

        // ii. Check class name
        if ((null == clsname)
         || (clsname.equals(""))) {
            TuxATMITrace.tmjdebug(307, 
                "< TuxATMItmsrv.tpregadmcmd(30)");
            TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpregadmcmd", TuxATMITrace._TMTR_ATMI, -1);
            throw new TuxATMITPException(TPEINVAL, "Invalid class name");
        }

        // iii. Check method name
        if ((null == methodnm)
         || (methodnm.equals(""))) {
            TuxATMITrace.tmjdebug(307, 
                "< TuxATMItmsrv.tpregadmcmd(40)");
            TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpregadmcmd", TuxATMITrace._TMTR_ATMI, -1);
            throw new TuxATMITPException(TPEINVAL, "Invalid class method name");
        }

        // iv. Check flags
        if (0L != flags) {
            // Any non-zero flags value is rejected here, before the native call, so tpregadmcmd0
            // is only reached with flags 0L.
            TuxATMITrace.tmjdebug(307, 
                "< TuxATMItmsrv.tpregadmcmd(50)");
            TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpregadmcmd", TuxATMITrace._TMTR_ATMI, -1);
            throw new TuxATMITPException(TPEINVAL, "Invalid flags value");
        }

        // v. Check existense of method which return void and takes a TPSVCINFO parameter 
        int rtn = 0;
        Class clazzParam = null;    // Parameter type
        Class[] clazzParams = null; // Parameters type list
        Class clazzReturn = null;   // Return type
        
        try {
            clazzParam = TPSVCINFO.class;
            clazzParams = new Class[1];
            clazzParams[0] = clazzParam;
            clazzReturn = Void.TYPE;
            rtn = ClassUtils.checkSpecificMethods(clsname, clazzParams, clazzReturn, methodnm, 1);
            if ( 0 == rtn ) {
                // As in _tpadvertise, the catch below also catches this throw and replaces it with
                // a new TPEINVAL exception after writing both exit traces.
                TuxATMITrace.tmjdebug(307, 
                    "< TuxATMItmsrv.tpregadmcmd(110)");
                TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpregadmcmd", TuxATMITrace._TMTR_ATMI, -1);
                throw new TuxATMITPException(TPEINVAL, "Cannot find valid method");
            }
        } catch (Throwable ex) {
            TuxATMITrace.tmjdebug(307, 
                "< TuxATMItmsrv.tpregadmcmd(130)");
            TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpregadmcmd", TuxATMITrace._TMTR_ATMI, -1);
            throw new TuxATMITPException(TPEINVAL, ex.getMessage());
        }

        rtn = tpregadmcmd0(command, clsname, methodnm, flags);
        if ( -1 == rtn ) {
            TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpregadmcmd", TuxATMITrace._TMTR_ATMI, rtn);
            TuxATMITrace.tmjdebug(307, "< TuxATMItmsrv.tpregadmcmd(150) returns");
            int tperrno = TuxATMItmutil.tperrno0();
            String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);
            throw new TuxATMITPException(tperrno, tperrstr);
        }

        TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpregadmcmd", TuxATMITrace._TMTR_ATMI, rtn);
        TuxATMITrace.tmjdebug(307, "< TuxATMItmsrv.tpregadmcmd(200) returns");
        return rtn;             
    }

    /**
     * Checks the command name against the same 128-character bound as _tpregadmcmd and passes
     * flags to the native call unchecked. A -1 result is raised with the native error number and
     * text.
     */
    static int _tpunregadmcmd(String command, long flags) 
    throws TuxATMITPException {
        TuxATMITrace.tmtrace("TuxATMItmsrv.tpunregadmcmd", TuxATMITrace._TMTR_ATMI,
            "\"%s\", 0x%s", command, Long.toHexString(flags));
        TuxATMITrace.tmjdebug(307, "> TuxATMItmsrv.tpunregadmcmd(svcname %s, flags %s)", 
            command, Long.toHexString(flags));

        // i. Check command name
        if ((null == command) 
         || (command.equals(""))
         || (128 <= command.length())) {
            TuxATMITrace.tmjdebug(307, "< TuxATMItmsrv.tpunregadmcmd(20)");
            TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpunregadmcmd", TuxATMITrace._TMTR_ATMI, -1);
            throw new TuxATMITPException(TPEINVAL, "Invalid service name");
        }

        int rtn = tpunregadmcmd0(command, flags);
        if ( -1 == rtn ) {
            TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpunregadmcmd", TuxATMITrace._TMTR_ATMI, rtn);
            TuxATMITrace.tmjdebug(307, "< TuxATMItmsrv.tpunregadmcmd(150) returns");
            int tperrno = TuxATMItmutil.tperrno0();
            String tperrstr = TuxATMItmutil.tpstrerror0(tperrno);
            throw new TuxATMITPException(tperrno, tperrstr);
        }

        TuxATMITrace.tmtr_ret("TuxATMItmsrv.tpunregadmcmd", TuxATMITrace._TMTR_ATMI, rtn);
        TuxATMITrace.tmjdebug(307, "< TuxATMItmsrv.tpunregadmcmd(200) returns");
        return rtn;             
    }

    /**
     * Returns the native result directly: there is no tracing, no validation and no conversion of
     * -1 into an exception, so the caller must interpret the value.
     */
    static int haveOutstandingMesssages( long flags ) {
        return haveOutstandingMesssages0( flags );
    }

    /**
     * Uses the same pass-through form as haveOutstandingMesssages: svcnm, ivkflags and flags reach
     * the native call unchecked, so a null svcnm is not caught in Java.
     */
    static int isFwdServciceExisting( String svcnm, long ivkflags, long flags ) {
        return isFwdServciceExisting0( svcnm, ivkflags, flags );
    }

    //
    // Natives.
    //
    private static native void registerNatives();

    private static native int tpappthrinit0(TPINIT tpinit, long flags);

    private static native int tpappthrterm0(long flags);

    private static native int tpforward0(String svcname, TuxATMITuxedoRequest data, long flags);

    private static native int tpadvertise0(String svcname, String clsname, String methodnm, long flags);

    private static native int tpunadvertise0(String svcname, long flags);

    private static native int tpregadmcmd0(String command, String clsname, String methodnm, long flags);

    private static native int tpunregadmcmd0(String command, long flags);

    private static native int haveOutstandingMesssages0( long flags );

    private static native int isFwdServciceExisting0( String svcnm, long ivkflags, long flags );
}
