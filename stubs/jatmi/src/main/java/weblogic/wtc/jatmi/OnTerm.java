/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: told when a domain session ends (DMSession implements it).
 */
package weblogic.wtc.jatmi;

public interface OnTerm
{
	void onTerm(int termType);
}
