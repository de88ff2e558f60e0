/*
 * Package-private java.util.logging Filter, attached by TuxLoggingUtil, that never suppresses a
 * record.
 */
package com.oracle.tuxedo.tjatmi.utils;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

class TuxLoggingFilter implements Filter {

    // Accepts every record.
    @Override
    public boolean isLoggable(LogRecord record) {
    	return true;
    }
}
