/*
 * Wraps the class loader returned by ClassLoaderUtils.getClassLoader() so that URLs can be
 * appended to it at run time and classes loaded through it, with entry and exit traces at debug
 * level 4. addURLs hands each URL to addURL, which passes it on to ClassLoaderUtils.invokeAddURL.
 * Listing and printing also delegate to ClassLoaderUtils, and listSysURLs reads the JVM system
 * class loader rather than the wrapped one.
 */
package com.oracle.tuxedo.tjatmi.clsutils;

import com.oracle.tuxedo.tjatmi.TuxJDebug;

import java.net.URL;

public class TuxAppSysClassLoader implements TuxAppClassLoader {

	/**
	 * Captured once, when the object is built; every method except listSysURLs works on this same
	 * loader.
	 */
	private ClassLoader currentClsLoader = ClassLoaderUtils.getClassLoader();

	/**
	 * Package-private, so only code in this package can create instances.
	 */
	TuxAppSysClassLoader() {
		
	}
	
	public void addURL(URL url) {
		TuxJDebug.debug(4, "> TuxAppSysClassLoader.addURL(" 
											+ url + ").");
		
		try {
			ClassLoaderUtils.invokeAddURL(currentClsLoader, url);
		} catch (Throwable ex) {
			ex.printStackTrace();
			TuxJDebug.debug(4, "< TuxAppSysClassLoader.addURL(): "
												+ "Caught Exception {Throwable}. "
												+ "return");
			// The failure is printed and traced but not rethrown, so an addURLs loop goes on with
			// the next URL.
			return;
		}
		TuxJDebug.debug(4, "< TuxAppSysClassLoader.addURL() completed");
	}

	public void addURLs(URL[] urls) {
		TuxJDebug.debug(4, "> TuxAppSysClassLoader.addURLs()...");
		
		for (URL urlU : urls) {
			addURL(urlU);
			TuxJDebug.debug(4, "  TuxAppSysClassLoader.addURLs(): "
												+ "addURL(" + urlU + ").");
		}
		TuxJDebug.debug(4, "< TuxAppSysClassLoader.addURLs() " 
											+ "completed.");
	}

	public void printURLs() {
		ClassLoaderUtils.printURLs(currentClsLoader);
	}

	public String[] listAppURLs() {
		return ClassLoaderUtils.listURLs(currentClsLoader);
	}
	
	public String[] listSysURLs() {
		return ClassLoaderUtils.listURLs(ClassLoader.getSystemClassLoader());
	}

	public ClassLoader getClassLoader() {
		return currentClsLoader;
	}

	public Class<?> loadClass(String name) throws ClassNotFoundException {
		Class<?> clazz = null;
				
		TuxJDebug.debug(4, "> TuxAppSysClassLoader.loadClass(" + name 
											+ ")...");
		try {
			clazz = currentClsLoader.loadClass(name);
			TuxJDebug.debug(4, "  TuxAppSysClassLoader.loadClass(): "
												+ "returns { " + clazz + " }.");
		} catch (Exception ex) {
			ex.printStackTrace();
			TuxJDebug.debug(4, "< TuxAppSysClassLoader.loadClass(): "
												+ "Caught Exception {Exception}. "
												+ "throw");
			// Any Exception, including a ClassNotFoundException from the loader, is rewrapped with
			// only its message, so the original cause is not passed on to the caller.
			throw new ClassNotFoundException(ex.getMessage());
		}

		TuxJDebug.debug(4, "< TuxAppSysClassLoader.loadClass() completed.");
		return clazz;
	}
}
