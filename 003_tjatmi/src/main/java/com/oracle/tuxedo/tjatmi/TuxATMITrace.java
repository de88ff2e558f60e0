/*
 * Turns two environment variables into process-wide switches for ATMI call tracing and leveled
 * debug output, and forwards log, trace, debug and error-number calls to TuxATMItmutil. The static
 * initializer loads the native library, enables ATMI tracing when TMTRACE begins with atmi, ATMI
 * or *, and hands a non-empty TMJDEBUG to setTMJdebugLvl. That parser sets either one ceiling
 * level or a [min, max] range, and only then sets isTMJDEBUGenabled. tmjdebug and both
 * isTMJDEBUGJavaOK overloads read this shared static state with the same test, so callers can
 * check a level before building a costly message.
 */
package com.oracle.tuxedo.tjatmi;

public class TuxATMITrace
{    
    /**
     * Debug levels count up from 300: TUXJ through JMIB take 301 to 310 in declaration order,
     * while SRVR and XDOM sit apart at 320 and 340. With a single TMJDEBUG level every constant at
     * or below it is logged, so TMJDEBUG=307 covers 301 to 307 (up to JAVA) but not JTMS at 308.
     */
    public final static int TMJ_DBGLVL_BASE = 300;
    public final static int TMJ_DBGLVL_TUXJ = TMJ_DBGLVL_BASE +  1;                 /* TMJ-TuxInit       */
    public final static int TMJ_DBGLVL_CTXT =     TMJ_DBGLVL_TUXJ + 1;              /* TMJ-Ctx           */
    public final static int TMJ_DBGLVL_TRAN =   TMJ_DBGLVL_CTXT + 1;                /* TMJ-Client        */
    public final static int TMJ_DBGLVL_MESG =   TMJ_DBGLVL_TRAN + 1;                /* TMJ-Message       */
    public final static int TMJ_DBGLVL_ATMI =  TMJ_DBGLVL_MESG + 1;                 /* TMJ-ATMI-Interface*/
    public final static int TMJ_DBGLVL_CONF = TMJ_DBGLVL_ATMI + 1;
    public final static int TMJ_DBGLVL_JAVA = TMJ_DBGLVL_CONF + 1;                  /* TMJ-Java          */
    public final static int TMJ_DBGLVL_JTMS = TMJ_DBGLVL_JAVA + 1;                  /* TMJ-TMSpiImpl     */
    public final static int TMJ_DBGLVL_JTRN = TMJ_DBGLVL_JTMS + 1;                  /* TMJ-Transaction   */
    public final static int TMJ_DBGLVL_JMIB = TMJ_DBGLVL_JTRN + 1;                  /* TMJ-MIB           */
    public final static int TMJ_DBGLVL_SRVR = TMJ_DBGLVL_BASE + 20;                 /* TMJ-Server        */
    public final static int TMJ_DBGLVL_XDOM = TMJ_DBGLVL_BASE + 40;                 /* TMJ-XDOM          */


    public final static int TMJ_DBGLVL = TMJ_DBGLVL_BASE;
    public static final int LIBTUX_CAT = 2;
    public static final int CMDTUX_CAT  = 5;
    public static final int TUXJ_CAT      =     56;

    /**
     * Only the static initializer writes these. The flags stay false, and the levels stay 0, until
     * the environment has been read and, for TMJDEBUG, parsed without error.
     */
    private static boolean isTrcDbgChecked = false;
    private static boolean isATMITraceEnabled = false;
    private static boolean isTMDEBUGenabled = false;
    private static boolean isTMJDEBUGenabled = false;
    
    public static int _TMTR_IATMI = 0x100;
    public static int _TMTR_ATMI = _TMTR_IATMI;

    private static int tmdebugLevel = 0;
    private static int tmjdebugLevel = 0;
    private static int tmjdebugLevelMin = 0;
    private static int tmjdebugLevelMax = 0;
    /**
     * True only when TMJDEBUG held a min-max pair with min below max; tmjdebug then checks both
     * bounds instead of tmjdebugLevel.
     */
    private static boolean tmjdebugByRange = false;

    static {
          // Runs once at class load, so changing TMTRACE or TMJDEBUG later in the process has no
          // effect. The native library is loaded before any TuxATMItmutil call below.
          synchronized(TuxATMITrace.class)
          {
            if (false == isTrcDbgChecked)
            {
            TuxJSysEngine.loadLibrary();
            String atmiTraceEnv = System.getenv("TMTRACE");
            // A missing or empty TMTRACE leaves ATMI tracing off. The prefix test is
            // case-sensitive apart from the two spellings listed, so "Atmi" does not enable it.
            if( (atmiTraceEnv != null) && !(atmiTraceEnv.equals("")) )
            {
                if(atmiTraceEnv.startsWith("atmi") || atmiTraceEnv.startsWith("ATMI") ||
                   atmiTraceEnv.startsWith("*"))
                {
                    TuxATMItmutil.userlog0("TJATMI/INFO: TMTRACE is set to \"" + atmiTraceEnv + "\".");
                    isATMITraceEnabled = true;
                }
            }
            
            String tmjdebugEnv = System.getenv("TMJDEBUG");
            if((null != tmjdebugEnv) && !(tmjdebugEnv.equals(""))) 
            {
                 setTMJdebugLvl(tmjdebugEnv);
            }

            isTrcDbgChecked = true;
            }
        }
    }
    
    /**
     * These package-private setters only forward the error values to TuxATMItmutil and keep no
     * Java-side copy.
     */
    static void SET_TPERRNO(int tperrno)
    {
        TuxATMItmutil.SET_TPERRNO0(tperrno);
    }
    
    static void SET_TMJERRNO(int tmjerrno)
    {
        TuxATMItmutil.SET_TMJERRNO0(tmjerrno);
    }

    static void SET_TPERRORDETAIL(long  errdetail)
    {
        TuxATMItmutil.SET_TPERRORDETAIL0(errdetail);
    }

    public static void userLog(String msg)
    {
        TuxATMItmutil.userlog0(msg);
    }
    
    /**
     * Each overload passes the count of parameters it was given, from 0 to 5, then five parameter
     * slots with null in the unused ones.
     */
    public static void userLog(int catMsgType, int catMsgID)
    {
        TuxATMItmutil.userlogCatMsg0(catMsgType, catMsgID, 0, null, null, null, null, null);
    }
    
    public static void userLog(int catMsgType, int catMsgID, String para1)
    {
        TuxATMItmutil.userlogCatMsg0(catMsgType, catMsgID, 1, para1, null, null, null, null);
    }
    
    public static void userLog(int catMsgType, int catMsgID, String para1, String para2)
    {
        TuxATMItmutil.userlogCatMsg0(catMsgType, catMsgID, 2, para1, para2, null, null, null);
    }
    
    public static void userLog(int catMsgType, int catMsgID, String para1, String para2, String para3)
    {
        TuxATMItmutil.userlogCatMsg0(catMsgType, catMsgID, 3, para1, para2, para3, null, null);
    }
    
    public static void userLog(int catMsgType, int catMsgID, String para1, String para2, String para3, String para4)
    {
        TuxATMItmutil.userlogCatMsg0(catMsgType, catMsgID, 4, para1, para2, para3, para4, null);
    }
    
    public static void userLog(int catMsgType, int catMsgID, String para1, String para2, String para3, String para4, String para5)
    {
        TuxATMItmutil.userlogCatMsg0(catMsgType, catMsgID, 5, para1, para2, para3, para4, para5);
    }
    
    /**
     * String.format runs only when ATMI tracing is on, so disabled tracing costs one flag test,
     * and a bad format string throws only in the enabled case.
     */
    public static void tmtrace(String atmiCallName, int type, String format, Object... args)
    {
        if (isATMITraceEnabled) 
        {
            String atmiMsg = String.format(format, args);
            TuxATMItmutil.tmjtrcStart0(atmiCallName, type, atmiMsg);
        }
    }

    /**
     * Sends the return code through the end entry point, under the same TMTRACE switch as tmtrace.
     */
    public static void tmtr_ret(String atmiCallName, int type, int ret)
    {
        if (isATMITraceEnabled)
            TuxATMItmutil.tmjtrcEnd0(atmiCallName, type, ret);
    }

    /**
     * Unlike tmjdebug, this level test is strict: a message is passed on only when tmdebugLevel is
     * greater than dbgLevel.
     */
    public static void tmdebug(int dbgLevel, String format, Object... args)
    {
        if ((isTMDEBUGenabled) && (tmdebugLevel > dbgLevel))
        {
            String debugmsg = String.format(format, args);
            TuxATMItmutil.tmdebug0(dbgLevel, debugmsg);
        }
    }

    /**
     * Uses one of two filter modes. In range mode a message passes when min <= dbgLevel <= max, so
     * range 301-303 admits CTXT (302) but not SRVR (320). Otherwise it passes when dbgLevel <=
     * tmjdebugLevel. The message is formatted only after it is known to pass.
     */
    public static void tmjdebug(int dbgLevel, String format, Object... args)
    {
        if (isTMJDEBUGenabled)
        {
            /* check whether need to log this dbgLevel message */
            if (tmjdebugByRange)
            {
                if ( (tmjdebugLevelMin > dbgLevel) || (tmjdebugLevelMax < dbgLevel) )
                    return;
            }
            else 
            {
                if (tmjdebugLevel < dbgLevel)
                    return;
            }

            String debugmsg = String.format(format, args);
            TuxATMItmutil.tmjdebug0(dbgLevel, debugmsg);
        }
    }

    /**
     * Runs the same test as tmjdebug with the level fixed at TMJ_DBGLVL_JAVA (307). The overload
     * below takes the level as an argument.
     */
    public static boolean isTMJDEBUGJavaOK()
    {
        if (isTMJDEBUGenabled)
        {
            if (tmjdebugByRange)
            {
                if ( (tmjdebugLevelMin <= TMJ_DBGLVL_JAVA) && (tmjdebugLevelMax >= TMJ_DBGLVL_JAVA) )
                    return true;
            }
            else if (tmjdebugLevel >= TMJ_DBGLVL_JAVA)
                return true;
        }

        return false;    
    }

    public static boolean isTMJDEBUGJavaOK(int tmjdbglvl)
    {
        if (isTMJDEBUGenabled)
        {
            if (tmjdebugByRange)
            {
                if ( (tmjdebugLevelMin <= tmjdbglvl) && (tmjdebugLevelMax >= tmjdbglvl) )
                    return true;
            }
            else if (tmjdebugLevel >= tmjdbglvl)
                return true;
        }

        return false;    
    }

    /**
     * Accepts either digits alone ("N") or digits, one minus and digits ("A-B"). Every rejection
     * logs a warning and returns before isTMJDEBUGenabled is set, so a bad value leaves TMJDEBUG
     * debugging off.
     */
    private static void setTMJdebugLvl(String ranges)
    {
        // Stays -1 when the value has no minus; otherwise it holds the minus position, which the
        // end check and the range split rely on.
        int index_sep = -1; /* minus "-" */

        int len;
        char[] chars;

        String lvlMin = null, lvlMax = null;

        if(null == ranges)
        {
           TuxATMItmutil.userlog0("WARN: Null debugging ranges.");
           return;
        }

        len = ranges.length();
        if(0 == len)
        {
           TuxATMItmutil.userlog0("WARN: Empty debugging ranges.");
           return;
        }
 
        TuxATMItmutil.userlog0("TJATMI/INFO: TMJDEBUG is set to \"" + ranges + "\".");

        chars = new char[len];
        ranges.getChars(0, len, chars, 0);

        /* check illegal cases */
        for(int i=0; i<len; i++)
        {
            if('-' == chars[i])
            {
                if(0 == i) /* case one start with minus */
                {
                    TuxATMItmutil.userlog0("WARN: Invalid debugging ranges. (start with minus)");
                    return;
                }
                
                // index_sep stays -1 until the first minus, so any later minus finds it positive.
                // A minus at position 0 was already rejected above.
                if(0 < index_sep) /* case two include multiple minus */
                {
                    TuxATMItmutil.userlog0("WARN: Invalid debugging ranges. (multiple minus)");
                    return;
                }
                
                index_sep = i;
            }
            else if(!Character.isDigit(chars[i]))
            {
                // Rejects anything other than a digit or minus, including spaces and a leading
                // plus sign.
                TuxATMItmutil.userlog0("WARN: Invalid debugging ranges. (non-numeric letter)");
                return;
            }
        }

        /* end with minus */
        if((0 != index_sep) && (index_sep == (len-1)))
        {
           // Reached for inputs like "301-", where the minus is the last character and lvlMax
           // would be empty.
           TuxATMItmutil.userlog0("WARN: Invalid debugging ranges. (invalid position of minus)");
           return;
        }

        try
        {
            if(-1 == index_sep) /* case three (singular level) */
            {
                 // Digits alone can still overflow int, as in "99999999999", which lands in the
                 // NumberFormatException handler below.
                 tmjdebugLevel = Integer.parseInt(ranges);
                 TuxATMItmutil.userlog0("TJATMI/INFO: TMJDEBUG Level is set to \"" + tmjdebugLevel + "\".");
            }
            else /* case four (debugging ranges) */
            {
                 // For "301-305", index_sep is 3, so lvlMin is "301" and lvlMax is "305".
                 lvlMin = ranges.substring(0, index_sep);
                 lvlMax = ranges.substring(index_sep + 1, len);

                 tmjdebugLevelMin = Integer.parseInt(lvlMin);
                 tmjdebugLevelMax = Integer.parseInt(lvlMax);
                 
                 /* equal bounds give a single level; reversed bounds are invalid */
                 if(tmjdebugLevelMin == tmjdebugLevelMax)
                 {
                     // Equal bounds leave tmjdebugByRange false, so "305-305" behaves like
                     // TMJDEBUG=305: every level up to 305 passes, not only 305.
                     tmjdebugLevel = tmjdebugLevelMin;
                 }
                 else if(tmjdebugLevelMin > tmjdebugLevelMax)
                 {
                    // Reversed bounds such as "310-301" clear both bounds and return, which leaves
                    // debugging disabled.
                    tmjdebugLevelMax = tmjdebugLevelMin = 0;
                    TuxATMItmutil.userlog0("WARN: Invalid debugging ranges. (invalid range value)");
                    return;
                 }
                 else
                     tmjdebugByRange = true;
                 
                 TuxATMItmutil.userlog0("TJATMI/INFO: TMJDEBUG Level Range is set to [" + tmjdebugLevelMin + ", " + tmjdebugLevelMax + "].");
            }
        }
        catch(NumberFormatException ex)
        {
           ex.printStackTrace();
           // Each handler resets all three levels to 0 and returns, so no partly parsed value is
           // kept and debugging stays disabled.
           tmjdebugLevelMax = tmjdebugLevelMin = tmjdebugLevel = 0;
           TuxATMItmutil.userlog0("WARN: Invalid debugging ranges. {NumberFormatException}");
           return;
        }
        catch(StringIndexOutOfBoundsException ex)
        {
           ex.printStackTrace();
           tmjdebugLevelMax = tmjdebugLevelMin = tmjdebugLevel = 0;
           TuxATMItmutil.userlog0("WARN: Invalid debugging ranges. {StringIndexOutOfBoundsException}");
           return;
        }
        catch(Exception ex)
        {
           ex.printStackTrace();
           tmjdebugLevelMax = tmjdebugLevelMin = tmjdebugLevel = 0;
           TuxATMItmutil.userlog0("WARN: Invalid debugging ranges. {Exception}");
           return;
        }

        // Reached only after a successful parse; from here on tmjdebug starts filtering and
        // passing messages.
        isTMJDEBUGenabled = true;        
        TuxATMItmutil.userlog0("TJATMI/INFO: TMJDEBUG is enabled.");

    }
}
