package com.oracle.tuxedo.tjatmi;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Filters debug output in one of two modes. In cumulative mode every level up to `level` is
 * enabled; the default of 0 enables only level 0. In range mode a per-level table for 0 to 99 is
 * used. Once a range string has been accepted, range mode stays on, and later numeric settings no
 * longer affect filtering.
 */
public class TuxJDebug {
	public static final int TUXJ_DBGLVL_ENGINE     = 1;
	public static final int TUXJ_DBGLVL_LAUNCHER   = 2;
	public static final int TUXJ_DBGLVL_UTILS      = 3;
	public static final int TUXJ_DBGLVL_CLSUTILS   = 4;
	public static final int TUXJ_DBGLVL_TJATMI     = 5;
	public static final int TUXJ_DBGLVL_SERVER     = 10;
	public static final int TUXJ_DBGLVL_TMAPI      = 20;
	public static final int TUXJ_DBGLVL_RESMGR     = 30;
	public static final int TUXJ_DBGLVL_RESCOMM    = 31;
	public static final int TUXJ_DBGLVL_RESJDBC    = 32;
	public static final int TUXJ_DBGLVL_RESJMS     = 33;
	public static final int TUXJ_DBGLVL_RESJCA     = 34;
	public static final int TUXJ_DBGLVL_JDBCPOOL  = 41;
	public static final int TUXJ_DBGLVL_TRANTM     = 51;
	
	private static final int MAX_LEVEL_VALUE       = 100;
	private static boolean complexSetting          = false;
	private static int level;
	private static boolean[] boolValues;
	
	/**
	 * Set the debugging level. This feature is compatible with
	 * the old debugging level usage. For example:
	 * series "5", "50", etc. will permit debugging at levels 0 to 5, 0 to 50,
	 * etc., cumulatively. A value outside 0 to 99 is logged as a warning.
	 *
	 * @param _level the level to set debugging to.
	 */ 
	public static synchronized void setLevel(int _level) { 
		// An out-of-range value is still stored after the warning. With 150 every level passes the
		// cumulative check, and with -1 no level from 0 upward does.
		if (0 > _level || MAX_LEVEL_VALUE <= _level) {
			logMesg("WARN: Invalid debug level " + _level);
		}
		level = _level;
	}

	/**
	 * Set the debugging level. This feature is compatible with
	 * the old debugging level usage and with an enhanced syntax.
	 * <br>
	 * If you want to replicate the *old* debugging math: series of debug options in the lower part 
	 * of the range (0 to @x), just provide one number, ex: 5, for debug levels 0 to 5; 
	 * or, as in the old implementation, a higher value cumulates all the previous debug levels. 
	 * Ex: 50 would enable debug levels 0 to 50; 70 would enable debug levels 0 to 70, and so on.
	 * <br>
	 * The new syntax allows to enable and disable separate groups of debug levels;
	 * the <code>ranges</code> parameter contains a comma-separated sequence where ranges 
	 * and individual supported debug levels can be used. 
	 * <br>
	 * A range in the sequence is indicated using "x<i>-</i>y" expression. 
	 * <br>
	 * For example, the sequence <code>x0-3,5,15-17,18,10-12,8</code> will enable debug levels from 0 to 3, 15 to 18 and 10 to 12 (all of them included); 
	 * levels 5 and 8 are also enabled.
	 * <br>
	 * First character <b>x</b> must be specified. If the debugging range syntax is invalid, or if a value is not below <code>100</code>, 
	 * the previous debugging settings are kept.
	 *
	 *@param ranges the debugging level ranges.
	 *@return the calculated values of debugging levels.
	 */ 
	public static synchronized boolean[] setLevel(String ranges) {
		if (null == ranges) {
			logMesg("WARN: Null debugging range");
			return null;
		}

		int len = ranges.length();
		if (0 == len) {
			logMesg("WARN: Empty debugging range");
			return null;
		}

		logMesg("INFO: Set debug level \"" + ranges + "\".");

		char[] chars = new char[len];
		ranges.getChars(0, len, chars, 0);

		// Check sintaxis
		if ('x' != chars[0] && 'X' != chars[0]) {
			// Check old setup: a simple number
			try {
				int level = Integer.parseInt (ranges);
				setLevel (level);
			} catch (NumberFormatException ex) {
				logMesg("WARN: Invalid debugging level " + ranges);
			}
			return null;
		}

		// The old table is kept so that any syntax error restores the previous settings exactly.
		// The new table starts with every level disabled.
		boolean[] oldValues = boolValues;
		boolValues = new boolean [MAX_LEVEL_VALUE];

		char current;
		// Parsing starts after the prefix. A bare "x" skips the loop and turns on range mode with
		// every level disabled.
		int i = 1;
		int number = 0;
		int status = 0;
		boolean had_digit = false;
		int start = -1;

		while (i < len) {
			number = 0;
			had_digit = false;

			// At the end of the string the loop breaks with `current` still holding the last
			// digit. From here on, `i == len`, not `current`, marks the end. For "x5", number is 5
			// and i is 2, which equals len.
			for (current = chars[i]; Character.isDigit(current); current = chars[i]) { 
				had_digit = true;
				number *= 10;
				number += current - 0x30;

				i++;
				if (i == len) {
					break;
				}
			}

			// A separator or dash with no digits before it, as in "x,5" or "x-3", is rejected.
			if (! had_digit) {
				boolValues = oldValues;
				logMesg("WARN: Invalid debugging range syntax: no number found");
				return null;
			}

			// This also keeps the later table indexing within its 100 entries.
			if (MAX_LEVEL_VALUE <= number) {
				boolValues = oldValues;
				logMesg("WARN: Invalid debugging level value " + number + ". Maximum is " + MAX_LEVEL_VALUE);
				return null;
			}

			// Status 0 expects a single level or the start of a range. Status 1 expects the end of
			// a range.
			switch (status) {
			case 0:
				if (i == len || current == ',') {
					// the number is set
					boolValues [number] = true;
					if (current == ',') {
						i++;
					}
				} else {
					if (current == '-') {
						// Set starting value of range
						start = number;
						status = 1;
						i++;
						if (i == len) {
							boolValues = oldValues;
							logMesg("WARN: Invalid debugging range syntax: no number found");
							return null;
						}
					} else {
						boolValues = oldValues;
						logMesg("WARN: Invalid debugging range syntax: unexpected character " + current);
						return null;
					}
				}
				break;

			case 1:
				// An inverted range such as "7-3" enables nothing and raises no error.
				for (int j = start; j <= number; j++) {
					boolValues[j] = true;
				}
				if (i == len) {
					// This leaves only the switch. The check after the switch ends the outer loop.
					break;
				}
				if (current == ',') {
					i++;
					status = 0;
				} else {
					boolValues = oldValues;
					logMesg("WARN: Invalid debugging range syntax: unexpected character " + current + " after interval");
					return null;
				}
				break;

			} // end switch

			if (i == len) {
				break;
			}
		} // end while

		// Range mode is switched on only after the whole string has parsed. The returned array is
		// the live table, so a caller's writes to it change filtering.
		complexSetting = true;
		return boolValues;
	}   
	
	/**   
	 * Indicates if the debugging level is set. You can use this method before calling <code>debug()</code>
	 * when you need to execute complex code to calculate the debug message.
	 *   
	 * @param _debug_level the debugging level value to check. 
	 */
	public static boolean isDebugOn(int _debug_level) {
		// Same test as the debug overloads. Callers can use it to skip building costly messages.
		if (complexSetting) {
			if (! isSet(_debug_level)) {
				return false;
			}
		} else {
			if (_debug_level > level) {
				return false;
			}
		}
		return true;
	}

	/**   
	 * Writes, only if debugging at the current level is set, a debug <code>message</code> to the TJATMI debug log.   
	 *   
	 * @param _debug_level the debugging level value. The message will be logged only if this value 
	 * is bellow or equal to the current debugging level.
	 *
	 */
	public static void debug(int _debug_level, String message) {
		if (complexSetting) {
			if (! isSet(_debug_level)) {
				return;
			}
		} else {
			if (_debug_level > level) {
				return;
			}
		}

		// When Tuxedo tracing is available, the message goes to the Tuxedo trace at the fixed
		// level 307. Otherwise it goes to the native TJATMI debug log.
		if (true == TuxATMITrace.isTMJDEBUGJavaOK()) {
			TuxATMITrace.tmjdebug(307, "%s", message);
		} else {
			tuxjdebug0(_debug_level, message);
		}
	}
	
	/**   
	 * Writes, only if debugging at the current level is set, a debug <code>message</code> to the TJATMI debug log using a specified TUXEDO debugging level.   
	 * 
	 * @param _debug_level the debugging level value. The message will be logged only if this value 
	 * is bellow or equal to the current debugging level.
	 * @param _tmjdbg_level the debugging level in TUXEDO tmjdeubg log file.
	 */
	public static void debug(int _debug_level, int _tmjdbg_level, String message) {
		if (complexSetting) {
			if (! isSet(_debug_level)) {
				return;
			}
		} else {
			if (_debug_level > level) {
				return;
			}
		}

		if (true == TuxATMITrace.isTMJDEBUGJavaOK (_tmjdbg_level)) {
			TuxATMITrace.tmjdebug(_tmjdbg_level, "%s", message);
		} else {
			tuxjdebug0(_debug_level, message);
		}
	}
	
	/**   
	 * Writes, only if debugging at the current level is set, a debug <code>message</code> and the
	 * error <code>stack trace</code> to the TJATMI debug log.   
	 * 
	 * @param _debug_level the debugging level number. The message will be logged only if this value 
	 * is bellow or equal to the current debugging level.
	 * @param t an exception
	 */
	public static void debug(int _debug_level, String message, Throwable t) {
		if (complexSetting ? isSet(_debug_level) : _debug_level <= level) {
			if (true == TuxATMITrace.isTMJDEBUGJavaOK()) {
				// The trace path writes the stack trace before the message. The native path writes
				// the message first.
				TuxATMITrace.tmjdebug(307, "%s", stackTraceToString(t));
				TuxATMITrace.tmjdebug(307, "%s", message);
			} else {
				tuxjdebug0(_debug_level, message);
				tuxjDebugStackTrace (_debug_level, t);
			}
		}
	}

	/**   
	 * Writes, only if debugging at the current level is set, a debug <code>message</code> and the
	 * error <code>stack trace</code> to the TJATMI debug log using a specified TUXEDO debugging level.
	 * 
	 * @param _debug_level the debugging level number. The message will be logged only if this value 
	 * is bellow or equal to the current debugging level.
	 * @param _tmjdbg_level the debugging level in TUXEDO tmjdeubg log file.
	 * @param t an exception
	 */
	public static void debug(int _debug_level, int _tmjdbg_level, String message, Throwable t) {
		if (complexSetting ? isSet(_debug_level) : _debug_level <= level) {
			if (true == TuxATMITrace.isTMJDEBUGJavaOK(_tmjdbg_level)) {
				TuxATMITrace.tmjdebug(_tmjdbg_level, "%s", stackTraceToString(t));
				TuxATMITrace.tmjdebug(_tmjdbg_level, "%s", message);
			} else {
				tuxjdebug0(_debug_level, message);
				tuxjDebugStackTrace (_debug_level, t);
			}
		}
	}


	// Sets the debugging level from a level string, if one is given.
	static void setTuxJDebug (String debugLevel) {
		if (null != debugLevel) {
			setLevel (debugLevel);
		}
	}

	// check if the specified debugging level can be ennabled. This method is used 
	// when the current activated debugging way is the Advanced one: debugging 
	// activated by ranges (or specific debugging levels).
	private static boolean isSet(int level) { 
		// Levels outside 0 to 99 are never enabled in range mode. The bounds check also protects
		// the table index.
		return (level >= 0 && level < MAX_LEVEL_VALUE)
		? boolValues[level]
		    : false;
	}

	/*********************************************************************************
    Utility to print the stack trace
	 *********************************************************************************/
	private static String stackTraceToString(Throwable t) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		t.printStackTrace(printWriter);
		return stringWriter.getBuffer().toString();
	}

	private static void tuxjDebugStackTrace (int dbglvl, Throwable e) {
		tuxjdebug0 (dbglvl, e.toString ());
		StackTraceElement[] traces = e.getStackTrace ();
		for (StackTraceElement traceElement : traces)
			tuxjdebug0 (dbglvl, "\tat " + traceElement);
		return;
	}

	public static void onlyTuxGuyLogMesg (String msg) {
		TuxATMItmutil.userlog1 (msg);
	}

	public static void onlyTuxGuyLogMesg (String msg, Throwable ex) {
		TuxATMItmutil.userlog1 (msg);
		TuxATMItmutil.userlog1 (stackTraceToString(ex));
	}
	
	private static void logMesg(String msg) {
		TuxATMItmutil.userlog1 (msg);
		return;
	}

	/**
	 * These native methods need the TJATMI native library to be loaded first.
	 */
	static native void tuxjdebug0 (int dbglvl, String msg);
	static native void tuxjLdebug0 (int dbglvl, String filename);
	
	// for testing purpose only
	private static void printDebugLvl() {
		System.out.println("level = " + level);
		System.out.println("ComplexSetting is "
				+ ((complexSetting) ? "yes" : "no"));
		if (complexSetting) {
			for (int i = 0; i < MAX_LEVEL_VALUE; i++) {
				System.out.println("Level " + i + " is "
						+ ((boolValues[i]) ? "enabled" : "disabled"));
			}
		}
	}   
	
	public static void main(String [] args) {
		// This enables 5, 7, 10 to 23 and 41 to 47, so the level-21 call below is logged.
		setLevel("X10-23,5,7,41-47");
		printDebugLvl();
		
		Exception exTest = new Exception("This is only a debug test");
		exTest.printStackTrace();
		TuxJDebug.debug(21, "Caught a exception", exTest);
	}

}
