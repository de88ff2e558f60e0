/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: the registry of domains made once at start-up.
 */
package weblogic.wtc.jatmi;

public final class DomainRegistry
{
	public DomainRegistry()
	{
	}
}
