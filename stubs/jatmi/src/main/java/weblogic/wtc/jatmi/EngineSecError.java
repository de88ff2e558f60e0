/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: failure of an authentication step. errno -3002 is a
 * bad input token, -3003 a name that does not match the credential, -3005 an output buffer too
 * small (needspace gives the size needed).
 */
package weblogic.wtc.jatmi;

public class EngineSecError extends Exception
{
	private static final long serialVersionUID = 1L;

	public int errno;
	public int needspace;

	public EngineSecError(int errno, String text)
	{
		super(text);
		this.errno = errno;
	}

	public EngineSecError(int errno, int needspace)
	{
		super("need " + needspace + " bytes");
		this.errno = errno;
		this.needspace = needspace;
	}
}
