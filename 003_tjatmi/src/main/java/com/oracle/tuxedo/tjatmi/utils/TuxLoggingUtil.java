/*
 * Offers a static front end for one named java.util.logging logger. The static initializer looks
 * the logger up by TUXJ_LOGGER_CORE and attaches a TuxLoggingHandler with TuxLoggingFormatter,
 * TuxLoggingFilter and level ALL. The logger's own level, set through setLogLevel, therefore
 * decides what gets through. Each log method forwards a single call to that logger at the matching
 * level.
 */
package com.oracle.tuxedo.tjatmi.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TuxLoggingUtil {
    
    public static final String TUXJ_LOGGER_ROOT = "com.oracle.tuxedo.tjatmi.";
    public static final String TUXJ_LOGGER_CORE = TUXJ_LOGGER_ROOT + "TUXJ";
    
    private static Logger tuxLogger;

    static {
        
        // Logger.getLogger returns the same logger for the same name, so other code using this
        // name shares the handler added below.
        tuxLogger = Logger.getLogger(TUXJ_LOGGER_CORE);
        
        if( null == tuxLogger) {
       
        	// one more time
        	//
        	tuxLogger = Logger.getLogger(TUXJ_LOGGER_CORE);
        
        }
     
	
        TuxLoggingFilter logFLT =  new TuxLoggingFilter();
        
        TuxLoggingFormatter logFMT = new TuxLoggingFormatter();
        
        TuxLoggingHandler logHLDR = new TuxLoggingHandler();
       
        logHLDR.setFormatter(logFMT);
        logHLDR.setFilter(logFLT);
        // With the handler at ALL, only the logger level decides which records reach the user log.
        logHLDR.setLevel(Level.ALL);
        
	    tuxLogger.addHandler(logHLDR);
	     
    }
    
    public static void setLogLevel(Level lvl) {
    	tuxLogger.setLevel(lvl);
	}
	
	public static Level getLogLevel() {
		
		// Null until setLogLevel is called, which means the effective level comes from the parent
		// logger.
		return tuxLogger.getLevel();
	}
	
    public static void logSevereMsg(String msg) {
    	tuxLogger.severe(msg);
	}
	
	public static void logWarningMsg(String msg) { 
    	tuxLogger.warning(msg);
	}
	
	public static void logInfoMsg(String msg) {
    	tuxLogger.info(msg);
	}
	
	public static void logConfigMsg(String msg) {
    	tuxLogger.config(msg);
	}
	
	public static void logFineMsg(String msg) {
    	tuxLogger.fine(msg);
	}
	
	public static void logFinerMsg(String msg) {
    	tuxLogger.finer(msg);
	}
	
	public static void logFinestMsg(String msg) {
    	tuxLogger.finest(msg);
	}
	
	public static void logMsg(Level lvl, String msg) {
	   	tuxLogger.log(lvl, msg);
	}
	 
	public static void logMsg(Level lvl, String msg, Object[] params) {
	   	tuxLogger.log(lvl, msg, params);
	}
	 
	// Logs the exception message followed by each stack frame.
	public static void logThrowable(Level lvl, String name, Throwable ex) {

		// A null message prints as "(null)"; frames follow one record each at lvl, and causes are
		// not logged.
		tuxLogger.log(lvl, "Exception: " + name + " "+ "(" + ex.getMessage() + ")");
		
		StackTraceElement[] trcArray = ex.getStackTrace();
	
		for( StackTraceElement trc: trcArray) {
			
			tuxLogger.log(lvl, "  " + trc.toString());
			
	 	}
	}
}
