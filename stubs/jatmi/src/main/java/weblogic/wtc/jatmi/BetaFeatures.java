/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: which newer session features are switched on; the
 * adapter makes one and hands it to every session.
 */
package weblogic.wtc.jatmi;

public final class BetaFeatures
{
	private final boolean first;
	private final boolean second;

	public BetaFeatures(boolean first, boolean second)
	{
		this.first = first;
		this.second = second;
	}

	public String toString()
	{
		return "BetaFeatures(" + first + ", " + second + ")";
	}
}
