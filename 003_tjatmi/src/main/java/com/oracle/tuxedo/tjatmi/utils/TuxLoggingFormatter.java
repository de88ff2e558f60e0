package com.oracle.tuxedo.tjatmi.utils;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

//
// Formats a record as the one line TuxLoggingHandler writes to the user log:
// "LEVEL: message". The user log adds its own time stamp.
//
public class TuxLoggingFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        return record.getLevel().getName() + ": " + formatMessage(record);
    }
}
