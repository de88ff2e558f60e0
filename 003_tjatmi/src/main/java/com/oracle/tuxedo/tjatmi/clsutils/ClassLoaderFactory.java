package com.oracle.tuxedo.tjatmi.clsutils;

import java.net.URL;

public class ClassLoaderFactory {

	static public enum ClassLoaderType {

		UNKNOWN("TUXJ: Unknown class loader type"), 
		TUXJ_STANDARD("TUXJ: Standard type of class loader"), 
		TUXJ_TUXRES("TUXJ: Tuxedo resource type of class loader"), 
		TUXJ_JDBCRES("TUXJ: JDBC resource type of class loader"), 
		TUXJ_TUXAPPSVR("TUXJ: Tuxedo application server type of class loader"), 
		TUXJ_TUXAPPSYS("TUXJ: Tuxedo application system type of class loader");

		// description of the class loader type
		private final String clType;

		private ClassLoaderType(String m) {
			this.clType = m;
		}

		/**
		 * Returns the description, not the constant name. String concatenation in the error
		 * messages below therefore prints the description, e.g. "ERROR: Not valid ClassLoader type
		 * "TUXJ: Unknown class loader type".".
		 */
		@Override
		public String toString() {
			return this.clType;
		}
	}

	/**
	 * Prefers the thread's context class loader. Any Throwable from that lookup is swallowed, and
	 * the loader of this class is used instead.
	 */
	private static ClassLoader getDefaultClassLoader() {
		ClassLoader cl = null;

		try {
			cl = Thread.currentThread().getContextClassLoader();
		} catch (Throwable ex) {}

		if (cl == null) {
			// fall back to this class's class loader
			cl = ClassLoaderFactory.class.getClassLoader();
		}

		return cl;
	}

	/**
	 * Returns null for TUXJ_STANDARD, TUXJ_TUXRES and TUXJ_JDBCRES. Only TUXJ_TUXAPPSVR and
	 * TUXJ_TUXAPPSYS build a loader. UNKNOWN, or a null clType, fails every comparison and throws
	 * IllegalArgumentException.
	 */
	public static TuxAppClassLoader createTuxClassLoader(ClassLoaderType clType) 
	    throws IllegalArgumentException {
		ClassLoader clParent = null;
		TuxAppClassLoader clLoader = null;

		// Get default ClassLoader object by current thread
		clParent = getDefaultClassLoader();

		if ((ClassLoaderType.TUXJ_STANDARD == clType) ||
			(ClassLoaderType.TUXJ_TUXRES == clType) ||
			(ClassLoaderType.TUXJ_JDBCRES == clType)) {
			
			// no class loader is created for these types; null is returned

		} else if (ClassLoaderType.TUXJ_TUXAPPSVR == clType) {
			clLoader = new TuxAppSvrClassLoader(clParent);
		}
		else if (ClassLoaderType.TUXJ_TUXAPPSYS == clType) { 
			// Built without a parent argument, so clParent is not passed to this loader.
			clLoader = new TuxAppSysClassLoader();
		}else {
			String exMsg = "ERROR: Not valid ClassLoader type "
				+ "\"" + clType + "\".";
				throw new IllegalArgumentException(exMsg);
		}

		return clLoader;
	}

	/**
	 * Same type rules as above. urls reach only the TUXJ_TUXAPPSVR loader and are ignored for
	 * TUXJ_TUXAPPSYS.
	 */
	public static TuxAppClassLoader createTuxClassLoader(
		                             ClassLoaderType clType,
		                             URL[] urls)
	    throws IllegalArgumentException {
		
		ClassLoader clParent = null;
		TuxAppClassLoader clLoader = null;

		// Get default ClassLoader object by current thread
		clParent = getDefaultClassLoader();

		if ((ClassLoaderType.TUXJ_STANDARD == clType) ||
			(ClassLoaderType.TUXJ_TUXRES == clType) ||
			(ClassLoaderType.TUXJ_JDBCRES == clType)) {
			
			// no class loader is created for these types; null is returned

		} else if (ClassLoaderType.TUXJ_TUXAPPSVR == clType) {
			clLoader = new TuxAppSvrClassLoader(urls, clParent);
		}
		else if (ClassLoaderType.TUXJ_TUXAPPSYS == clType) { 
			clLoader = new TuxAppSysClassLoader();
		}
		else {
			String exMsg = "ERROR: Not valid ClassLoader type "
				+ "\"" + clType + "\".";
			throw new IllegalArgumentException(exMsg);
		}
	
		return clLoader;
	}	

	/**
	 * A null cloader falls back to the default loader. The default is looked up only in that case,
	 * and cloader is ignored for TUXJ_TUXAPPSYS.
	 */
	public static TuxAppClassLoader createTuxClassLoader(
		                             ClassLoaderType clType,
		                             ClassLoader cloader)
		throws IllegalArgumentException {
		
		ClassLoader clLoadParent = null;
		TuxAppClassLoader clLoader = null;

		if ((ClassLoaderType.TUXJ_STANDARD == clType) ||
			(ClassLoaderType.TUXJ_TUXRES == clType) ||
			(ClassLoaderType.TUXJ_JDBCRES == clType)) {
			
			// no class loader is created for these types; null is returned

		} else if (ClassLoaderType.TUXJ_TUXAPPSVR == clType) {

			// Use the given parent, or the default ClassLoader of current thread
			if (null != cloader) {
				clLoadParent = cloader;
			}
			else {
				clLoadParent = getDefaultClassLoader();
			}

			clLoader = new TuxAppSvrClassLoader(clLoadParent);
		}
		else if (ClassLoaderType.TUXJ_TUXAPPSYS == clType) { 
			clLoader = new TuxAppSysClassLoader();
		}
		else {
			String exMsg = "ERROR: Not valid ClassLoader type "
				+ "\"" + clType + "\".";
			throw new IllegalArgumentException(exMsg);
		}

		return clLoader;
	}	

	/**
	 * Declares no throws clause, but still throws the unchecked IllegalArgumentException for
	 * UNKNOWN or a null clType.
	 */
	public static TuxAppClassLoader createTuxClassLoader(
		                             ClassLoaderType clType,
		                             URL[] urls,
		                             ClassLoader cloader) {
		
		ClassLoader clLoadParent = null;
		TuxAppClassLoader clLoader = null;

		if ((ClassLoaderType.TUXJ_STANDARD == clType) ||
			(ClassLoaderType.TUXJ_TUXRES == clType) ||
			(ClassLoaderType.TUXJ_JDBCRES == clType)) {
			
			// no class loader is created for these types; null is returned

		} else if (ClassLoaderType.TUXJ_TUXAPPSVR == clType) {
			// Use the given parent, or the default ClassLoader of current thread
			if (null != cloader) {
				clLoadParent = cloader;
			}
			else {
				clLoadParent = getDefaultClassLoader();
			}
			
			clLoader = new TuxAppSvrClassLoader(urls, clLoadParent);
		}
		else if (ClassLoaderType.TUXJ_TUXAPPSYS == clType) { 
			clLoader = new TuxAppSysClassLoader();
		}
		else {
			String exMsg = "ERROR: Not valid ClassLoader type "
				+ "\"" + clType + "\".";
			throw new IllegalArgumentException(exMsg);
		}
	
		return clLoader;
	}	

}
