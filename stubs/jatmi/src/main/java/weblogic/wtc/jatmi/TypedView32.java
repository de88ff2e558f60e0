/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers; only the members they use.
 */
package weblogic.wtc.jatmi;

/**
 * VIEW32 buffer: base class of an application's view classes, whose instance fields are the
 * view's members. Instances come from ViewHelper.newViewInstance(viewName).
 */
public abstract class TypedView32 extends ViewFields
{
	public String getType()
	{
		return "VIEW32";
	}
}
