/*
 * Sends java.util.logging records to TuxATMITrace.userLog. publish skips records failing
 * isLoggable (level and filter), formats the rest with the handler's formatter, which must be set
 * first, and passes the text on. flush and close do nothing, as nothing is buffered.
 */
package com.oracle.tuxedo.tjatmi.utils;

import com.oracle.tuxedo.tjatmi.TuxATMITrace;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

//
// It is for the tux domain log integration.
//
public class TuxLoggingHandler extends Handler {
    
    /**
     * Package-private; the formatter stays unset until setFormatter is called.
     */
    TuxLoggingHandler() {
    	
    }
    
    TuxLoggingHandler(Formatter fmt) {
    	super.setFormatter(fmt);
    }
    
    TuxLoggingHandler(Formatter fmt, Level lvl) {
    	super.setFormatter(fmt);
    	super.setLevel(lvl);
    }
    
    @Override
    public synchronized void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        String logMessage = getFormatter().format(record);
        TuxATMITrace.userLog(logMessage);
    }

    @Override
    public synchronized void flush() {
       
    }

    @Override
    public synchronized void close() throws SecurityException {
        
    }	
}
