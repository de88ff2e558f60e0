/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers; only the members they use.
 */
package weblogic.wtc.jatmi;

/**
 * Field table: names of FML or FML32 field ids. Applications supply their tables as classes that
 * implement this and are loaded by name; FML buffers resolve names through the tables handed in.
 */
public interface FldTbl
{
	/** Field id of a name, or -1 when this table has no such name. */
	int Fldid(String name);

	/** Name of a field id, or null when this table has no such id. */
	String Fname(int fldid);
}
