/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers; only the members they use.
 */
package weblogic.wtc.jatmi;

/** Error of an FML field operation; the codes are this stand-in's own. */
public class Ferror extends Exception
{
	/** Field id with no valid type or number. */
	public static final int FBADFLD = 1;
	/** No such field occurrence. */
	public static final int FNOTPRES = 2;
	/** Value not of the field's type. */
	public static final int FTYPERR = 3;
	/** Invalid argument, such as a negative occurrence or an unknown name. */
	public static final int FEINVAL = 4;

	private final int ferror;

	public Ferror(int ferror, String msg)
	{
		super(msg);
		this.ferror = ferror;
	}

	public int getFerror()
	{
		return ferror;
	}
}
