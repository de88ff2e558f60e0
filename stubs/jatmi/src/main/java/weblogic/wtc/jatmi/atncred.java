/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: a credential of an authentication mechanism.
 */
package weblogic.wtc.jatmi;

public interface atncred
{
}
