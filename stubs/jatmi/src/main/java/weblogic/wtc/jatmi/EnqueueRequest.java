/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: the control record of an enqueue to a queue space.
 */
package weblogic.wtc.jatmi;

public interface EnqueueRequest
{
}
