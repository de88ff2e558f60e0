package com.oracle.tuxedo.tjatmi.clsutils;

import com.oracle.tuxedo.tjatmi.TuxJDebug;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The application class loader of the JVM and the URL helpers over it.
 * Since Java 9 the system class loader can take no new URLs, so the application loader is the
 * current thread's context loader when it is one of this runtime's application loaders (a launcher
 * installs its own), else one process-wide TuxAppSvrClassLoader over the system class loader.
 * URLs are added only to this runtime's application loaders.
 */
public class ClassLoaderUtils {

	private static TuxAppSvrClassLoader appClsLoader = null;

	public static ClassLoader getClassLoader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();

		if (cl instanceof TuxAppClassLoader) {
			return cl;
		}
		synchronized (ClassLoaderUtils.class) {
			if (null == appClsLoader) {
				appClsLoader = new TuxAppSvrClassLoader(ClassLoader.getSystemClassLoader());
				TuxJDebug.debug(4, "  ClassLoaderUtils.getClassLoader(): created { " + appClsLoader + " }.");
			}
			return appClsLoader;
		}
	}

	public static void invokeAddURL(ClassLoader cl, URL url) {
		TuxJDebug.debug(4, "> ClassLoaderUtils.invokeAddURL(" + cl + ", " + url + ")...");

		if (!(cl instanceof TuxAppClassLoader)) {
			String exMsg = "ERROR: Class loader { " + cl + " } cannot take new URLs.";
			TuxJDebug.debug(4, "< ClassLoaderUtils.invokeAddURL(): " + exMsg);
			throw new IllegalArgumentException(exMsg);
		}
		((TuxAppClassLoader) cl).addURL(url);
		TuxJDebug.debug(4, "< ClassLoaderUtils.invokeAddURL() completed.");
	}

	/**
	 * Takes a file-system path; relative paths resolve against the working directory.
	 */
	public static void invokeAddURL(ClassLoader cl, String path) throws MalformedURLException {
		invokeAddURL(cl, new File(path).toURI().toURL());
	}

	/**
	 * The URLs of a URLClassLoader; for any other loader (the system loader on Java 9 and later)
	 * the entries of java.class.path. Null for a null loader.
	 */
	public static String[] listURLs(ClassLoader cl) {
		if (null == cl) {
			return null;
		}
		if (cl instanceof URLClassLoader) {
			URL[] urls = ((URLClassLoader) cl).getURLs();
			String[] strs = new String[urls.length];

			for (int i = 0; i < urls.length; i++) {
				strs[i] = urls[i].toExternalForm();
			}
			return strs;
		}

		String[] paths = System.getProperty("java.class.path", "").split(File.pathSeparator);
		String[] strs = new String[paths.length];

		for (int i = 0; i < paths.length; i++) {
			try {
				strs[i] = new File(paths[i]).toURI().toURL().toExternalForm();
			} catch (MalformedURLException ex) {
				strs[i] = paths[i];
			}
		}
		return strs;
	}

	public static void printURLs(ClassLoader cl) {
		String[] strs = listURLs(cl);

		System.out.println("Class paths of class loader { " + cl + " }:");
		if (null != strs) {
			for (String s : strs) {
				System.out.println("  |-> \"" + s + "\".");
			}
		}
	}
}
