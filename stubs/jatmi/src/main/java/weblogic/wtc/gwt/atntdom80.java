/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.gwt), which no registry serves.
 * Written from this project's callers: the domain authentication mechanism for peers of protocol 15
 * and up, also used by the connecting side. It is the exchange of jatmi.atntdom65 under mechanism
 * number 80 (so tokens of one are refused by the other).
 */
package weblogic.wtc.gwt;

import weblogic.wtc.jatmi.atntdom65;

public class atntdom80 extends atntdom65
{
	public atntdom80(String desiredName)
	{
		super(desiredName, 80, "atntdom80");
	}
}
