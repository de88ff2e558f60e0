/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: the state of one authentication exchange.
 */
package weblogic.wtc.jatmi;

public interface atncontext
{
}
