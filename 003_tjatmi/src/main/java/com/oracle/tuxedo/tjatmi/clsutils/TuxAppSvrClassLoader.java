/*
 * Provides a URL-based class loader for application code, whose search path can grow at run time
 * from file paths or URLs and which is exposed through TuxAppClassLoader. Instances come from the
 * package-private constructors or from getTuxAppSvrClassLoader, which builds one inside a
 * privileged block with a parent supplied by the caller. Each loadClass call first checks package
 * access when a security manager is installed, then passes to the standard URLClassLoader lookup.
 * Listing and printing of URLs are handed to ClassLoaderUtils.
 */
package com.oracle.tuxedo.tjatmi.clsutils;

import com.oracle.tuxedo.tjatmi.TuxJDebug;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.jar.JarFile;

import sun.net.spi.nameservice.dns.DNSNameService;

/**
 *  Implement the Tuxedo Application System CLassLoader class
 *  A user application side class loader is to be used by the
 *  user application thread context.
 */
public class TuxAppSvrClassLoader extends URLClassLoader implements TuxAppClassLoader
{
  private ClassLoader clParent;
  /**
   * One factory shared by every instance; only the constructors that take an explicit parent pass
   * it to URLClassLoader.
   */
  private static URLStreamHandlerFactory factory = new SunURLStreamHandlerFactory();
  private ArrayList<String>   clsFilePaths;
  private ArrayList<JarFile>  clsJarPaths;

  // ctors
  TuxAppSvrClassLoader()
  {
    // The parent comes from ClassLoaderUtils, so classes it can load are found there before this
    // loader's own URLs are searched.
    super(new URL[0], ClassLoaderUtils.getClassLoader());
    clParent = ClassLoaderUtils.getClassLoader();
  }

  TuxAppSvrClassLoader(URL[] urls)
  {
    super(urls, ClassLoaderUtils.getClassLoader());
    clParent = ClassLoaderUtils.getClassLoader();
  }

  TuxAppSvrClassLoader(ClassLoader clParent)
  {
    super(new URL[0], clParent, factory);
  }

  TuxAppSvrClassLoader(URL[] urls, ClassLoader clParent)
  {
    super(urls, clParent, factory);
  }

  /**
   * Creating a class loader is a permission-checked action, so it runs in doPrivileged; the check
   * then rests on this class's own protection domain rather than on every caller's.
   */
  public static TuxAppSvrClassLoader getTuxAppSvrClassLoader(final URL[] urls, final ClassLoader syscl)
  throws Exception
  {
    return AccessController.doPrivileged(new PrivilegedAction<TuxAppSvrClassLoader>() {
      @Override
      public TuxAppSvrClassLoader run()
      {
        return new TuxAppSvrClassLoader(urls, syscl);

      }
    });
  }


  /**
   * Builds a context holding a single protection domain whose permissions are fixed to the
   * ClassPathPermissions built from cp, with a code source carrying no certificates.
   */
  private static AccessControlContext getContext(File[] cp)
  throws MalformedURLException
  {
	ClassPathPermissions perms = null;
	ProtectionDomain domain    = null;
    AccessControlContext acc   = null;

    TuxJDebug.debug(4, "> TuxAppSvrClassLoader.getContext()...");

    perms  = new ClassPathPermissions(cp);
    TuxJDebug.debug(4, "  TuxAppSvrClassLoader.getContext(): perms { " + perms + " }.");

    domain = new ProtectionDomain(new CodeSource(perms.getCodeBase(), (Certificate[]) null), perms);
    TuxJDebug.debug(4, "  TuxAppSvrClassLoader.getContext(): domain { " + domain + " }.");

    acc = new AccessControlContext(new ProtectionDomain[] { domain });
    TuxJDebug.debug(4, "< TuxAppSvrClassLoader.getContext() return { " + acc + " }");

    return acc;
  }

  @Override
  public Class<?> loadClass(String name, boolean resolve)
	             throws ClassNotFoundException
  {
    TuxJDebug.debug(4, "> TuxAppSvrClassLoader.loadClass(" + name + ", " + resolve + ")...");
    TuxJDebug.debug(4, " AppSvrClassLoader=[" + this + "].");

    Class<?> clazz = null;
    final int i    = name.lastIndexOf('.');

    // Names without a dot belong to the default package and skip the package check; for a.b.Foo, i
    // is 3 and package a.b is checked.
    if(-1 != i)
    {
      SecurityManager sm = System.getSecurityManager();
      if(sm != null)
      {
        // Throws SecurityException if the manager refuses the package, so no lookup is attempted.
        sm.checkPackageAccess(name.substring(0, i));
        TuxJDebug.debug(4, "  TuxAppSvrClassLoader.loadClass(): checkPackageAccess.");
      }

    }

    // Uses ClassLoader's standard delegation: already-loaded classes first, then the parent, then
    // this loader's URLs.
    clazz = (Class<?>)super.loadClass(name, resolve);

    TuxJDebug.debug(4, "< TuxAppSvrClassLoader.loadClass(): returns { " + clazz + " }.");

    return clazz;
  }

  /**
   * Treats the string as a local file path, not a URL; a relative path such as lib/app.jar is made
   * absolute against the working directory before it becomes a file: URL.
   */
  public void addURL(String url)
  {
     File clsPathFile   = null;
     URL clsURL         = null;

     TuxJDebug.debug(4, "> TuxAppSvrClassLoader.addURL(" + url + ")...");

    try
    {
      clsPathFile = new File(url);
      clsURL = clsPathFile.toURI().toURL();
      super.addURL(clsURL);
      TuxJDebug.debug(4, "  TuxAppSvrClassLoader.addURL(): Add { " + clsURL + " }.");
    }
    catch (SecurityException ex)
    {
      ex.printStackTrace();
      TuxJDebug.debug(4, "< TuxAppSvrClassLoader.addURL(): Caught Exception {SecurityException}. return");
      return;
    }
    catch (MalformedURLException ex)
    {
      ex.printStackTrace();
      TuxJDebug.debug(4, "< TuxAppSvrClassLoader.addURL(): Caught Exception {MalformedURLException}. return");
      return;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      TuxJDebug.debug(4, "< TuxAppSvrClassLoader.addURL(): Caught Exception {Exception}. return");
      return;
    }
    TuxJDebug.debug(4, "< TuxAppSvrClassLoader.addURL(): OK. return");
  }

  @Override
  public void addURL(URL url)
  {
     TuxJDebug.debug(4, "> TuxAppSvrClassLoader.addURL(" + url + ")...");
     super.addURL(url);
     TuxJDebug.debug(4, "< TuxAppSvrClassLoader.addURL(): completed.");
  }


  @Override
  public void addURLs(URL[] urls)
  {
    TuxJDebug.debug(4, "> TuxAppSvrClassLoader.addURLs()...");

    // URLs are appended in array order, which is also the order they are searched.
    for(URL urlU : urls)
    {
      super.addURL(urlU);
      TuxJDebug.debug(4, "  TuxAppSvrClassLoader.addURLs(): add { " + urlU + " }.");
    }
    TuxJDebug.debug(4, "< TuxAppSvrClassLoader.addURLs() completed");
  }

  @Override
  public URL[] getURLs()
  {
    return super.getURLs();
  }

  /**
   * Get the strings of urls
   * @return String[]
   */
  public String[] getURLstrs()
  {
      URL[]   urls = null;
      String[] strs = null;

      urls = getURLs();

      // An empty search path yields null rather than an empty array.
      if(0 < urls.length)
      {
         strs = new String[urls.length];

         for (int i=0; i < urls.length; i++)
         {
            strs[i] = urls[i].toExternalForm();
        }
        return strs;
      }
      return null;
  }

  @Override
  public void printURLs()
  {
      ClassLoaderUtils.printURLs(this);
  }

  @Override
  public String[] listAppURLs()
  {
      return ClassLoaderUtils.listURLs(this);
  }

  @Override
  public String[] listSysURLs()
  {
      return ClassLoaderUtils.listURLs(ClassLoader.getSystemClassLoader());
  }

  @Override
  public ClassLoader getClassLoader()
  {
     // The loader is itself the ClassLoader, so callers of the interface get this instance.
     return this;
  }

  /**
   * Diagnostic entry point that prints the classpath properties and which loader defined a few
   * classes; HashMap comes from the bootstrap loader, which prints as null.
   */
  public static void main(String [] args)
  {
     String bootClassPath = System.getProperty("sun.boot.class.path");
     String extClassPath  = System.getProperty("java.ext.dirs");
     String appClassPath  = System.getProperty("java.class.path");
     System.out.println("Bootstrap   classpath = " + bootClassPath);
     System.out.println("Extension   classpath = " + extClassPath);
     System.out.println("Application classpath = " + appClassPath);

     System.out.println("class loader for HashMap: " + HashMap.class.getClassLoader());

     System.out.println("class loader for DNSNameService: " + DNSNameService.class.getClassLoader());

     // But who loads THIS class?
     System.out.println("class loader for this class: " + TuxAppSvrClassLoader.class.getClassLoader());

  }
}
