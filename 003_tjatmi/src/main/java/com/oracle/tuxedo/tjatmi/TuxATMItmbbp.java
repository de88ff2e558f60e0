/*
 * Wraps three native methods behind public static methods that log entry and exit at
 * TMJ_DBGLVL_SRVR (320) through TuxATMITrace.tmjdebug. The class initializer loads the library and
 * runs registerNatives, so that work is done before any wrapper can reach a native call. The two
 * getters turn any Exception into a return value of 0.
 */
package com.oracle.tuxedo.tjatmi;

public class TuxATMItmbbp
{
    /**
     * If loading or registration throws, class initialization fails, and the first use of any
     * method surfaces that error.
     */
    static             // Load native lib
    {
        TuxJSysEngine.loadLibrary();
        registerNatives();
    }
    
    public static int getBBPoptions()
    {
        int rtn = 0;
        
        TuxATMITrace.tmjdebug(TuxATMITrace.TMJ_DBGLVL_SRVR, "> TuxATMItmbbp.getBBPoptions()");
        try 
        {
            rtn = getBBPoptions0();
            // %x prints the result in hexadecimal, so 255 is traced as ff.
            TuxATMITrace.tmjdebug(TuxATMITrace.TMJ_DBGLVL_SRVR, "< TuxATMItmbbp.getBBPoptions(10) return : %x", rtn);
            return rtn;
        } 
        catch (Exception e) 
        {
            // The Exception is printed and turned into 0, so a caller cannot tell a failed read
            // from a real zero value.
            e.printStackTrace();
            TuxATMITrace.tmjdebug(TuxATMITrace.TMJ_DBGLVL_SRVR, "< TuxATMItmbbp.getBBPoptions(80) return zero");
            return 0;
        }
    }
    
    public static int getBBPsectype()
    {
        int rtn = 0;
        
        TuxATMITrace.tmjdebug(TuxATMITrace.TMJ_DBGLVL_SRVR, "> TuxATMItmbbp.getBBPsectype()");
        try 
        {
            rtn = getBBPsectype0();
            TuxATMITrace.tmjdebug(TuxATMITrace.TMJ_DBGLVL_SRVR, "< TuxATMItmbbp.getBBPsectype(10) return : %x", rtn);
            return rtn;
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
            TuxATMITrace.tmjdebug(TuxATMITrace.TMJ_DBGLVL_SRVR, "< TuxATMItmbbp.getBBPsectype(80) return zero");
            return 0;
        }
    }
    
    public static void setBBPaaa_flagOAM()
    {
        TuxATMITrace.tmjdebug(TuxATMITrace.TMJ_DBGLVL_SRVR, "> TuxATMItmbbp.setBBPaaa_flagOAM()");
        try 
        {
            // Returns nothing either way, so a failure shows up only as a printed stack trace and
            // a debug line.
            setBBPaaa_flagOAM0();
            TuxATMITrace.tmjdebug(TuxATMITrace.TMJ_DBGLVL_SRVR, "< TuxATMItmbbp.setBBPaaa_flagOAM0(10) return");
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
            TuxATMITrace.tmjdebug(TuxATMITrace.TMJ_DBGLVL_SRVR, "< TuxATMItmbbp.getBBPsectype(80) return zero");
            return;
        }
    }

    private static native int getBBPoptions0();

    private static native int getBBPsectype0();

    private static native void setBBPaaa_flagOAM0();

    private static native void registerNatives();

}
