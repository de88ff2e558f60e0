/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: identifies one outstanding call (ReqOid, the session's
 * descriptors and the adapter's TuxedoCallDescriptor implement it).
 */
package weblogic.wtc.jatmi;

public interface CallDescriptor
{
}
