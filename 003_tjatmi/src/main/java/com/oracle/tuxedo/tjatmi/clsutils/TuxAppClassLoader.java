/*
 * Defines what an application class loader offers: adding and listing search URLs, loading classes
 * by name, and handing back the underlying ClassLoader.
 */
package com.oracle.tuxedo.tjatmi.clsutils;

import java.net.URL;

public interface TuxAppClassLoader {

   public void addURL(URL url);
   public void addURLs(URL[] urls);
   public void printURLs();

   public String[] listAppURLs();
   public String[] listSysURLs();

   public Class<?> loadClass(String className)
             throws ClassNotFoundException;

   public ClassLoader getClassLoader();

}
