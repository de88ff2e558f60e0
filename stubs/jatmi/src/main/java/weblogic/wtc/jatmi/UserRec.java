/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: the user record an application-key generator gives for an
 * authenticated user; a service the user calls sees its application key.
 */
package weblogic.wtc.jatmi;

public interface UserRec
{
	int getAppKey();
}
