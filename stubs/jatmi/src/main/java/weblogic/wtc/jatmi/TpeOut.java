/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: the output stream of a domain connection (a plain pass-through
 * over the socket's stream that hands whole arrays on).
 */
package weblogic.wtc.jatmi;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TpeOut extends FilterOutputStream
{
	public TpeOut(OutputStream out)
	{
		super(out);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
	}
}
