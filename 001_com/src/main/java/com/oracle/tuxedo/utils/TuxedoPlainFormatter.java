/*
 * Formats records with no date, thread or source: a level tag such as "ERROR: " and then the
 * message. A key found in the record's resource bundle is resolved the same way as in
 * TuxedoFormatter, and the key is printed before the level tag. An attached throwable is printed
 * as its toString on its own line, with no prefix. TuxedoLogger uses it when LogFileFormat is
 * "plain".
 */
package com.oracle.tuxedo.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

class TuxedoPlainFormatter extends Formatter {

	public TuxedoPlainFormatter() {
	}

	public String format(LogRecord record) {
		ResourceBundle res = record.getResourceBundle();
		String msg = record.getMessage();
		Throwable ex = record.getThrown();

		Level lvl = record.getLevel();

		Object[] obj2 = new Object[2];
		String ex_prefix = null;
		String key = null;
		StringBuilder sb = new StringBuilder();
		// Identity comparison, so FINER, FINEST and custom levels get "DBG: ".
		if (lvl == Level.SEVERE) {
			sb.append("ERROR: ");
		} else if (lvl == Level.WARNING) {
			sb.append("WARN: ");
		} else if (lvl == Level.INFO) {
			sb.append("INFO: ");
		} else if (lvl == Level.CONFIG) {
			sb.append("CONFIG: ");
		} else if (lvl == Level.FINE) {
			sb.append("TRACE: ");
		} else {
			sb.append("DBG: ");
		}

		if (ex != null) {
			ex_prefix = sb.toString();
		}

		String prefix = sb.toString();
		// No message gives only the tag line, plus the throwable line when there is one.
		if (msg == null) {
			if (ex == null) {
				return prefix + "\n";
			} else {
				return prefix + "\n" + ex + "\n";
			}
		} else if (res == null) {
			// no resource bundle, just use msg
		} else {
			// resolve the resource bundle
			String n_msg = res.containsKey(msg) ? res.getString(msg) : null;
			if (n_msg == null) {
				// no object associated with key
			} else {
				Object[] params = record.getParameters();
				key = msg;
				// Parameters are substituted only when the text holds "{0" and parameters exist;
				// otherwise the bundle text is printed as it stands.
				if (n_msg.indexOf("{0") == -1 || params == null) {
					msg = n_msg;
				} else {
					MessageFormat xfmt = new MessageFormat(n_msg);
					msg = xfmt.format(params);
				}
			}
		}

		if (ex == null) {
			if (key == null) {
				return prefix + msg + "\n";
			} else {
				// The key goes before the tag, for example "TJA_0296:INFO: " followed by the
				// resolved text.
				return key + ":" + prefix + msg + "\n";
			}
		} else {
			if (key == null) {
				return prefix + msg + "\n" + ex + "\n";
			} else {
				return key + ":" + prefix + msg + "\n" + ex + "\n";
			}
		}
	}
}
