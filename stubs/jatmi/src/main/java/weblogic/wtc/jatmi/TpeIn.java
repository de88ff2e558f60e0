/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: the input stream of a domain connection (a plain pass-through
 * over the socket's stream).
 */
package weblogic.wtc.jatmi;

import java.io.FilterInputStream;
import java.io.InputStream;

public class TpeIn extends FilterInputStream
{
	public TpeIn(InputStream in)
	{
		super(in);
	}
}
