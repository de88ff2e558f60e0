/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: the descriptor a session gives to one call it sent
 * (a key of the adapter's list of transactional calls).
 */
package weblogic.wtc.jatmi;

public interface SessionAcallDescriptor extends CallDescriptor
{
}
