/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers; only the members they use.
 */
package weblogic.wtc.jatmi;

import java.util.HashMap;

/**
 * Registry of view classes (VIEW, VIEW32, X_COMMON, X_C_TYPE) by view name. The registry is one
 * for the whole JVM, whichever instance a caller registers or looks up through.
 */
public class ViewHelper
{
	private static final ViewHelper instance = new ViewHelper();
	private static final HashMap<String, Class> views = new HashMap<>();

	public ViewHelper()
	{
	}

	public static ViewHelper getInstance()
	{
		return instance;
	}

	public void setViewClass(String viewName, Class viewClass)
	{
		synchronized (views) {
			views.put(viewName, viewClass);
		}
	}

	/** Loads the class by name, through the thread's context class loader where there is one. */
	public void setViewClass(String viewName, String className) throws ClassNotFoundException
	{
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		setViewClass(viewName, Class.forName(className, true,
			cl != null ? cl : ViewHelper.class.getClassLoader()));
	}

	/** A new, empty buffer of the named view, or null when no class is registered for it. */
	@SuppressWarnings("deprecation")
	public TypedBuffer newViewInstance(String viewName)
		throws InstantiationException, IllegalAccessException
	{
		Class c;
		synchronized (views) {
			c = views.get(viewName);
		}
		if (c == null)
			return null;
		Object o = c.newInstance();
		if (!(o instanceof TypedBuffer))
			throw new InstantiationException(c.getName() + " is not a typed buffer");
		if (o instanceof ViewFields)
			((ViewFields) o).viewName = viewName;
		return (TypedBuffer) o;
	}
}
