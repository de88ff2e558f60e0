/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: hex dump of bytes into the trace (ntrace).
 */
package weblogic.wtc.jatmi;

import com.bea.core.jatmi.common.ntrace;

public class TDumpByte
{
	public TDumpByte()
	{
	}

	/** Dumps at once. */
	public TDumpByte(String label, byte[] b)
	{
		printDump(label, b);
	}

	/** Traces label and the bytes, 16 a line: offset, hex, printable characters. */
	public void printDump(String label, byte[] b)
	{
		if (b == null) {
			ntrace.doTrace(label + ": null");
			return;
		}
		StringBuilder sb = new StringBuilder(label).append(" (").append(b.length).append(" bytes)");
		for (int i = 0; i < b.length; i += 16) {
			sb.append(String.format("%n%08X ", i));
			StringBuilder chars = new StringBuilder();
			for (int j = i; j < i + 16; j++) {
				if (j < b.length) {
					int c = b[j] & 0xff;
					sb.append(String.format(" %02X", c));
					chars.append(c >= 0x20 && c < 0x7f ? (char) c : '.');
				} else {
					sb.append("   ");
				}
			}
			sb.append("  ").append(chars);
		}
		ntrace.doTrace(sb.toString());
	}
}
