/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: what a dequeue from a queue space gives back.
 */
package weblogic.wtc.jatmi;

public interface DequeueReply
{
}
