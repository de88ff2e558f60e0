/*
 * Formats each java.util.logging record as one line: a short date and a time, the thread id and a
 * level tag, then "[class,method]", then the message. The message goes through the record's
 * resource bundle when it is a key found there, and the key is then printed in front of the
 * resolved text. When a throwable is attached, a second line repeats the date, thread and level
 * prefix and adds the throwable's toString. TuxedoLogger puts it on its handlers unless plain
 * format is requested, and the file handler also skips it for XML.
 */
package com.oracle.tuxedo.utils;

import java.text.MessageFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

class TuxedoFormatter extends Formatter {

	/**
	 * Gets a two-element array that holds the same Date twice: index 0 renders the short date and
	 * index 1 the time.
	 */
	protected String date_format = "{0, date, short}:{1, time}";

	public String format(LogRecord record) {
		ResourceBundle res = record.getResourceBundle();
		String msg = record.getMessage();
		String className = record.getSourceClassName();
		String methodName = record.getSourceMethodName();
		Throwable ex = record.getThrown();
		int tid = record.getThreadID();
		Level lvl = record.getLevel();
		long millis = record.getMillis();
		Date date = new Date(millis);
		Object[] obj2 = new Object[2];
		String ex_prefix = null;
		String key = null;
		obj2[0] = date;
		obj2[1] = date;
		MessageFormat fmt = new MessageFormat(date_format);
		String date_str = fmt.format(obj2);

		StringBuilder sb = new StringBuilder(date_str);

		sb.append(":");
		sb.append(tid);
		// Levels are compared by identity, so only the standard constants match; FINER, FINEST,
		// ALL and custom levels all print ":DBG".
		if (lvl == Level.SEVERE) {
			sb.append(":ERROR");
		} else if (lvl == Level.WARNING) {
			sb.append(":WARN");
		} else if (lvl == Level.INFO) {
			sb.append(":INFO");
		} else if (lvl == Level.CONFIG) {
			sb.append(":CONFIG");
		} else if (lvl == Level.FINE) {
			sb.append(":TRACE");
		} else {
			sb.append(":DBG");
		}

		// Captured before "[class,method]" is appended, so the exception line carries only date,
		// thread and level.
		if (ex != null) {
			ex_prefix = sb.toString();
		}
		sb.append("[");
		if (className != null)
			sb.append(className);
		sb.append(",");
		if (methodName != null)
			sb.append(methodName);
		sb.append("]");

		String prefix = sb.toString();
		if (msg == null) {
			if (ex == null) {
				return prefix + "\n";
			} else {
				return prefix + "\n" + ex_prefix + ":" + ex + "\n";
			}
		} else if (res == null) {
			// no resource bundle, just use msg
		} else {
			// resolve the resource bundle
			String n_msg = res.containsKey(msg) ? res.getString(msg) : null;
			// A key missing from the bundle leaves msg as the raw key and key as null, so no
			// "key:" label is printed.
			if (n_msg == null) {
				// no object associated with key
			} else {
				Object[] params = record.getParameters();
				key = msg;
				// MessageFormat runs only when the text contains "{0" and parameters exist;
				// otherwise the bundle text is used verbatim, so any quotes in it stay as written.
				if (n_msg.indexOf("{0") == -1 || params == null) {
					msg = n_msg;
				} else {
					MessageFormat xfmt = new MessageFormat(n_msg);
					msg = xfmt.format(params);
				}
			}
		}
		// With a resolved key the line reads prefix, key, ":", text; for example
		// "...[EncryptPassword,doIt]TJA_0300:" followed by the text.
		if (ex == null) {
			if (key == null) {
				return prefix + msg + "\n";
			} else {
				return prefix + key + ":" + msg + "\n";
			}
		} else {
			if (key == null) {
				return prefix + msg + "\n" + ex_prefix + ":" + ex + "\n";
			} else {
				return prefix + key + ":" + msg + "\n" + ex_prefix + ":" + ex + "\n";
			}
		}
	}
}
