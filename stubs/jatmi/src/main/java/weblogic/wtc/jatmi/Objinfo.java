/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: information about an object (the adapter's ObjinfoImpl
 * implements it).
 */
package weblogic.wtc.jatmi;

public interface Objinfo
{
}
