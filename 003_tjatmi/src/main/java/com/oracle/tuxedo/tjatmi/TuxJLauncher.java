package com.oracle.tuxedo.tjatmi;

import com.oracle.tuxedo.tjatmi.clsutils.ClassLoaderFactory;
import com.oracle.tuxedo.tjatmi.clsutils.ClassMethodInfo;
import com.oracle.tuxedo.tjatmi.clsutils.ClassUtils;
import com.oracle.tuxedo.tjatmi.clsutils.TuxAppClassLoader;
import com.oracle.tuxedo.tjatmi.clsutils.TuxAppSvrClassLoader;
import com.oracle.tuxedo.tjatmi.clsutils.TuxAppSysClassLoader;
import com.oracle.tuxedo.tjatmi.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Properties;

import weblogic.wtc.jatmi.FldTbl;
import weblogic.wtc.jatmi.ViewHelper;

/**
 * Owns the Tuxedo application class loader for a Java server: it creates the loader, installs it
 * as the thread context loader, adds class path entries, and loads server, admin, view and
 * field-table classes through it.
 */
public final class TuxJLauncher
{
	/* ************************************************************** */
	/*               TuxJLauncher PRIVATE VARIABLES                   */
	/* ************************************************************** */
	private ClassLoader         tuxOrgCL  = null;
	private TuxAppClassLoader   tuxAppCL  = null;
	private Object              tuxJLInfo = null;
	private Properties          tuxJLProps= null;
	private String              tuxJLName = null; /* name of this launcher */

	/* ************************************************************** */
	/*               TuxJLauncher PRIVATE METHODS                     */
	/* ************************************************************** */
	TuxJLauncher() throws Exception
	{
		TuxJDebug.debug(2, "> TuxJLauncher.ctor()");

		/**
		 * The default constructor will create a TuxAppSvrClassLoader with 
		 * default Java ClassLoader as its parent, and set the created 
		 * TuxAppSvrClassLoader as its current ClassLoader.
		 */
		/* get the defult ClassLoader first */
		tuxOrgCL = getDefaultClassLoader();

		TuxJDebug.debug(2, "  TuxJLauncher.ctor()" + 
						": Default Class Loader = { " + tuxOrgCL + " }");

		try
		{
			/* create a TuxAppSvrClassLoader as the default 
			   TuxAppLoader using original Class Loader as its parent. */
			tuxAppCL = TuxAppSvrClassLoader
				.getTuxAppSvrClassLoader(new URL[0], tuxOrgCL);

			TuxJDebug.debug(2, "  TuxJLauncher.ctor()" + 
							": App Class Loader = { " + tuxAppCL + " }");
		}
		catch (Exception ex)
		{
			TuxJDebug.debug(2, "< TuxJLauncher.ctor()" + 
							": Caught Exception: { " + ex + " }. throw.");

			throw ex;
		}

		/* 
		 * Set current thread context ClassLoader as the created 
		 * TuxAppCL.
		 */
		Thread.currentThread().setContextClassLoader(tuxAppCL.getClassLoader());

		TuxJDebug.debug(2, "< TuxJLauncher.ctor()");
	}

	/**
	 * This constructor gives a way to decide to create which class loader
	 * 
	 * @param  useSysCL - whether to use a TuxAppSysClassLoader 
	 * @throws Exception 
	 */
	TuxJLauncher(boolean useSysCL) throws Exception
	{
		TuxJDebug.debug(2, "> TuxJLauncher.ctor(" + useSysCL + ")...");

		/* get the defult ClassLoader first */
		tuxOrgCL = getDefaultClassLoader();

		TuxJDebug.debug(2, "  TuxJLauncher.ctor(" + useSysCL + ")" + 
						": Default Class Loader = { " + tuxOrgCL + " }");

		try
		{
			if(true == useSysCL)
			{
				/* create a TuxAppSysClassLoader using Default CL as parent */
				tuxAppCL = (TuxAppSysClassLoader)
					ClassLoaderFactory
					.createTuxClassLoader(
						ClassLoaderFactory.ClassLoaderType.TUXJ_TUXAPPSYS, 
						tuxOrgCL);

				TuxJDebug.debug(2, "  TuxJLauncher.ctor(true): " + 
								"AppSys  Class Loader = { " + tuxAppCL + " }");
			}
			else
			{
				tuxAppCL = TuxAppSvrClassLoader
					.getTuxAppSvrClassLoader(new URL[0], tuxOrgCL);

				TuxJDebug.debug(2, "  TuxJLauncher.ctor(false): " + 
								"AppSvr  Class Loader = { " + tuxAppCL + " }");
			}
		}
		catch (Exception ex)
		{
			TuxJDebug.debug(2, "< TuxJLauncher.ctor(" + useSysCL + ")" + 
							": Caught Exception: { " + ex + " }. throw.");

			throw ex;
		}

		/*
		 * Set current thread context ClassLoader as the created 
		 * TuxAppCL.
		 */
		Thread.currentThread().setContextClassLoader(tuxAppCL.getClassLoader());

		TuxJDebug.debug(2, "< TuxJLauncher.ctor(" + useSysCL + "). return");
	}

	/**
	 * Creates a TuxAppSvrClassLoader with the given ClassLoader as its parent.
	 * 
	 * @param cl - Java ClassLoader to be used as the Parent ClassLoader
	 *             for TuxAppSvrClassLoader; the default ClassLoader is
	 *             used if null.
	 */
	TuxJLauncher(ClassLoader cl) throws Exception
	{
		TuxJDebug.debug(2, "> TuxJLauncher.ctor(" + cl + ")...");

		if(null == cl)
		{
			/* get the defult ClassLoader */
			tuxOrgCL = getDefaultClassLoader();

			TuxJDebug.debug(2,"  TuxJLauncher.ctor():1: " + 
							"tuxOrgCL={" + tuxOrgCL + "}.");

		}
		else
		{
			// A caller-supplied parent is used as-is; only null falls back to the context loader.
			tuxOrgCL = cl;

			TuxJDebug.debug(2,"  TuxJLauncher.ctor():2: " + 
							"tuxOrgCL={" + tuxOrgCL + "}.");
		}

		TuxJDebug.debug(2, "  TuxJLauncher.ctor()" + 
						": Default Class Loader = { " + tuxOrgCL + " }");

		try
		{
			/* create a TuxAppSvrClassLoader using the chosen CL as parent */
			tuxAppCL = TuxAppSvrClassLoader
				.getTuxAppSvrClassLoader(new URL[0], tuxOrgCL);

			TuxJDebug.debug(2, "  TuxJLauncher.ctor()" 
							+ ": AppSvr  Class Loader = { " + tuxAppCL + " }");
		}
		catch (Exception ex)
		{
			TuxJDebug.debug(2, "< TuxJLauncher.ctor(" + cl + ")" + 
							": Caught Exception: { " + ex + " }. throw.");

			throw ex;
		}

		/*
		 * Set current thread context ClassLoader as the created 
		 * TuxAppCL.
		 */
		Thread.currentThread().setContextClassLoader(tuxAppCL.getClassLoader());

		TuxJDebug.debug(2, "< TuxJLauncher.ctor(" + cl + "). return");
	}

	/**
	 * Creates a TuxAppSysClassLoader with the given class path URLs.
	 */
	TuxJLauncher(URL[] urls)
	{
		// Unlike the other constructors, this one does no logging or rethrow, and any failure from
		// the factory goes straight to the caller.
		tuxOrgCL = getDefaultClassLoader();
		tuxAppCL = (TuxAppSysClassLoader)
			ClassLoaderFactory
			.createTuxClassLoader(
				ClassLoaderFactory.ClassLoaderType.TUXJ_TUXAPPSYS,
				urls,
				tuxOrgCL);

		/*
		 * Set current thread context ClassLoader as the created 
		 * TuxAppCL.
		 */
		Thread.currentThread().setContextClassLoader(tuxAppCL.getClassLoader());
	}

	/**
	 * Failures are printed and logged but never reported to the caller, so a bad path leaves the
	 * class path unchanged without any error.
	 */
	void addURL(String path)
	{
		File clsPathFile = null;
		URL clsURL = null;

		TuxJDebug.debug(2, "> TuxJLauncher.addURL(" + path + ")");

		/* create URL from string */
		try
		{
			// A relative path resolves against the process working directory. File.toURI adds a
			// trailing slash when the path is an existing directory, which marks it as a directory
			// class path entry rather than a jar.
			clsPathFile = new File(path);
			clsURL = clsPathFile.toURI().toURL();

			tuxAppCL.addURL(clsURL);

			TuxJDebug.debug(2,
				"  TuxJLauncher.addURL(): " + 
				"Added \"" + path + "\" into class path.");

		}
		catch (MalformedURLException ex)
		{
			ex.printStackTrace();

			TuxJDebug.debug(2, "< TuxJLauncher.addURL(): " +
				"Failed to add \"" + path + "\" into class path. " +
				"{MalformedURLException}");

			return;
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();

			TuxJDebug.debug(2, "< TuxJLauncher.addURL(): " +
				"Failed to add \"" + path + "\" into class path. " +
				"{Throwable}");

			return;
		}

		TuxJDebug.debug(2, "< TuxJLauncher.addURL() completed.");
	}

	/**
	 * Each path is added independently, and one failing path does not stop the rest. The array
	 * itself must be non-null.
	 */
	void addURLs(String[] paths)
	{
		TuxJDebug.debug(2, "> TuxJLauncher.addURLs()");

		for(String path: paths)
		{
			addURL(path);

			// Logged after every addURL call, including ones that failed internally.
			TuxJDebug.debug(2, "|-TuxJLauncher.addURLs(): add { " + path + " }.");
		}

		TuxJDebug.debug(2, "< TuxJLauncher.addURLs()");
	}

	/**
	 * Shortcut interface for adding expanding URL paths into Tuxedo
	 * Application ClassLoader, taking path string as input.
	 * 
	 * @param path - the given path to add into Tuxedo Application ClassLoader.
	 * @throws Throwable
	 */
	void addExpandingURL(String path) throws Throwable
	{
		TuxJDebug.debug(2, "> TuxJLauncher.addExpandingURL(" + path + ")...");

		try 
		{
			String[] strArray = FileUtils.getExpandingPaths(path);

			for(String s: strArray)
			{
				addURL(s);

				TuxJDebug.debug(2, "|-TuxJLauncher.addExpandingURL(): add { " + s + " }.");
			}
		}
		catch (Throwable ex)
		{
			TuxJDebug.debug(2, "< TuxJLauncher.addExpandingURL(): " + 
							"Caught Exception.");

			ex.printStackTrace();
			throw ex;
		}

		TuxJDebug.debug(2, "< TuxJLauncher.addExpandingURL() completed.");
	}


	void addURL(URL url)
	{
		TuxJDebug.debug(2, "> TuxJLauncher.addURL(" + url + ")...");

		/* call the application ClassLoader's addURL interface */
		try
		{
			tuxAppCL.addURL(url);

			TuxJDebug.debug(2,
				"  TuxJLauncher.addURL(): " + 
				"Added \"" + url.toExternalForm() + "\" into class path.");

		}
		catch (Throwable ex)
		{
			ex.printStackTrace();

			TuxJDebug.debug(2,"  TuxJLauncher.addURL(): "+
							"Caught Exception.");

			return;
		}

		TuxJDebug.debug(2, "< TuxJLauncher.addURL() completed.");
	}

	void addURLs(URL[] urls)
	{
		// The whole array is handed over as one call, with none of the per-entry error handling or
		// logging that addURL(URL) has.
		tuxAppCL.addURLs(urls);
	}

	/**
	 * The properties object is created on the first call even when key or value is null. A null
	 * key or value is ignored, because Properties rejects nulls.
	 */
	synchronized void addPropertyKV(String key, String value)
	{
		TuxJDebug.debug(2, "> TuxJLauncher.addPropertyKV(" + 
						key + ", " + value + ")...");

		/* create a properties if it is not there */
		if(null==tuxJLProps)
		{
			tuxJLProps = new Properties();
		}

		/* set property key value */
		if(null!=key && null!=value)
		{
			tuxJLProps.setProperty(key, value);
		}

		TuxJDebug.debug(2, "< TuxJLauncher.addPropertyKV(60) returns.");
	}

	/**
	 * Returns null both before any property has been added and for an unknown key.
	 */
	String getProperty(String key)
	{
		if(null == tuxJLProps)
		{
			return null;
		}

		return tuxJLProps.getProperty(key);
	}

	/**
	 * A null name is ignored, so a name once set cannot be cleared.
	 */
	void setName(String name)
	{
		if(null != name)
		{
			tuxJLName = name;
		}
	}

	String getName()
	{
		return tuxJLName;
	}

	/**
	 * Create Tuxedo Java Server (TuxedoJavaServer) with the given class name.
	 * 
	 * @param name - the name of the class to be loaded.
	 * @return <code>Object</code> the created object with the given name.
	 * @throws ClassNotFoundException, InstantiationException, 
	 *         IllegalAccessException, NoClassDefFoundError, Throwable
	 */
	Object createTuxedoJavaServer(String name)
		throws ClassNotFoundException, InstantiationException,
		IllegalAccessException, NoClassDefFoundError, Throwable
	{
		Class<?> clazz = null;
		Object   clobj = null;

		TuxJDebug.debug(2, "> TuxJLauncher.createTuxedoJavaServer(" + name + ")...");

		/* load the server class and create an instance */
		try
		{
			/* 
			 * load a class with the given class name, the name should be 
			 * a full-qualified class name.
			 */
			clazz = tuxAppCL.loadClass(name);

			TuxJDebug.debug(2, "  TuxJLauncher.createTuxedoJavaServer()" + 
							": loadClass(" + name + ") completed.");

			/* create a object from a default (no-arg) ctor... */
			clobj = clazz.newInstance();

			TuxJDebug.debug(2, "  TuxJLauncher.createTuxedoJavaServer()" + 
							": newInstance(" + name + ") completed.");
		}
		catch(ClassNotFoundException ex)
		{
			TuxJDebug.debug(2, "< TuxJLauncher.createTuxedoJavaServer()"+ 
							": Caught {ClassNotFoundException}");

			ex.printStackTrace();

			throw ex;
		}
		catch(InstantiationException ex)
		{
			TuxJDebug.debug(2, "< TuxJLauncher.createTuxedoJavaServer()"+ 
							": Caught {InstantiationException}");

			ex.printStackTrace();

			throw ex;
		}
		catch(IllegalAccessException ex)
		{
			TuxJDebug.debug(2, "< TuxJLauncher.createTuxedoJavaServer()"+ 
							": Caught {IllegalAccessException}");

			ex.printStackTrace();

			throw ex;
		}
		catch(NoClassDefFoundError ex)
		{
			TuxJDebug.debug(2, "< TuxJLauncher.createTuxedoJavaServer()"+ 
							": Caught {NoClassDefFoundError}");

			ex.printStackTrace();

			throw ex;
		}
		catch(Throwable ex)
		{
			TuxJDebug.debug(2, "< TuxJLauncher.createTuxedoJavaServer()"+
							": Caught {Throwable}");

			ex.printStackTrace();

			throw ex;
		}

		TuxJDebug.debug(2, "< TuxJLauncher.createTuxedoJavaServer(" + 
						name + ") returns { " + clobj + " }.");

		return clobj;
	}

	/**
	 * Create ServerAdmin Object with the given class name.
	 * 
	 * @param name
	 * @return <code>Object</code>
	 * @throws ClassNotFoundException, InstantiationException, 
	 *         IllegalAccessException, NoClassDefFoundError, Throwable
	 */
	Object createServerAdminObject(String name)
		throws ClassNotFoundException, InstantiationException,
		IllegalAccessException, NoClassDefFoundError, Throwable
	{
		Class<?> clazz = null;
		Object   clobj = null;

		TuxJDebug.debug(2, "> TuxJLauncher.createServerAdminObject(" + name + ")...");

		/* load the admin class and create an instance */
		try
		{
			clazz = tuxAppCL.loadClass(name);

			TuxJDebug.debug(2, "  TuxJLauncher.createServerAdminObject()" + 
							": loadClass(" + name + ") completed.");

			clobj = clazz.newInstance();

			TuxJDebug.debug(2, "  TuxJLauncher.createServerAdminObject()" +
							": newInsance(" + name + ") completed.");
		}
		catch(ClassNotFoundException ex)
		{
			TuxJDebug.debug(2, "< TuxJLauncher.createServerAdminObject()"+
							": Caught {ClassNotFoundException}");

			ex.printStackTrace();

			throw ex;
		}
		catch(InstantiationException ex)
		{
			TuxJDebug.debug(2, "< TuxJLauncher.createServerAdminObject()"+
							": Caught {InstantiationException}");

			ex.printStackTrace();

			throw ex;
		}
		catch(IllegalAccessException ex)
		{
			TuxJDebug.debug(2, "< TuxJLauncher.createServerAdminObject()"+
							": Caught {IllegalAccessException}");

			ex.printStackTrace();

			throw ex;
		}
		catch(NoClassDefFoundError ex)
		{
			TuxJDebug.debug(2, "< TuxJLauncher.createServerAdminObject()"+
							": Caught {NoClassDefFoundError}");

			ex.printStackTrace();

			throw ex;
		}
		catch(Throwable ex)
		{
			TuxJDebug.debug(2, "< TuxJLauncher.createServerAdminObject()"+
							": Caught {Throwable}");

			ex.printStackTrace();

			throw ex;
		}

		TuxJDebug.debug(2, "< TuxJLauncher.createServerAdminObject(" + name + 
						") returns { " + clobj + " }.");

		return clobj;
	}

	ClassLoader getOriginalClassLoader()
	{
		return tuxOrgCL;
	}

	/**
	 * Returns the underlying Java ClassLoader, the same one installed as the thread context loader
	 * by the constructors.
	 */
	ClassLoader getLauncherClassLoader()
	{
		return tuxAppCL.getClassLoader();
	}

	void addView16View32Classes(String[] classLists) throws Exception
	{
		String          oneClassList   = null;
		String[]        classNames     = null;
		String          viewName       = null;
		Class<?>        clazzViewHelper= null;
		ViewHelper      viewHelper     = null;
		ViewHelper      viewInstance   = null;
		Class<?>        clazzAppView   = null;
		int             dotIndex       = 0;
		int             endIndex       = 0;
		int i = 0;

		TuxJDebug.debug(2, "> TuxJLauncher.addView16View32Classes()...");

		ClassLoader curCL = Thread.currentThread().getContextClassLoader();

		TuxJDebug.debug(2, "  TuxJLauncher.addView16View32Classes(): " + 
						"Current CLoader={ " + curCL + " }");

		/* check the class list */
		if(null==classLists || 0==classLists.length)
		{
			TuxJDebug.debug(2, "< TuxJLauncher.addView16View32Classes(): " + 
							"NULL list, returns");

			return;
		}

		/* 
		 * Load the view name from the given classname string list.
		 * the view name is the class name removed from the package path
		 */

		/* load view helper class */
		clazzViewHelper = tuxAppCL.loadClass("weblogic.wtc.jatmi.ViewHelper");
		// The cast succeeds only when tuxAppCL resolves this name to the same ViewHelper class
		// this launcher was linked against, for example through parent delegation. Otherwise it
		// throws ClassCastException.
		viewHelper = (ViewHelper) clazzViewHelper.newInstance();
		// Views are registered on the instance returned by ViewHelper.getInstance().
		viewInstance = ViewHelper.getInstance();

		TuxJDebug.debug(2, "  TuxJLauncher.addView16View32Classes(): " +
						"create ViewHelper Instance { " + viewInstance + " }");

		for(i=0; i<classLists.length; i++)
		{
			oneClassList = classLists[i];

			// Each element is a comma-separated list and must be non-null, because trim() is
			// called on it directly. Blank elements and blank names between commas are skipped.
			if(!oneClassList.trim().isEmpty())
			{
				classNames = null;
				classNames = oneClassList.split(",");

				for(String className : classNames)
				{
					if(null==className || className.trim().isEmpty())
					{
						continue;
					}

					className  = className.trim();

					// The view name is the text after the last dot; for example "com.app.MyView"
					// registers "MyView", and a plain "MyView" registers itself. A name ending in
					// a dot leaves nothing after it and is rejected.
					if(className.contains("."))
					{
						/* take the class name part as the view name */
						dotIndex = endIndex = 0;

						dotIndex = className.lastIndexOf(".");
						endIndex = className.length();
						viewName = className.substring(
							dotIndex+1, endIndex);

						if(viewName.isEmpty())
						{
							String errMsg = "ERROR: Could not find " + 
								className + " class.";

							TuxJDebug.debug(2, "< TuxJLauncher.addView16View32Classes(): " + 
											"throws Exception.");

							throw (new Exception(errMsg));
						}
					}
					else
					{
						viewName = className;
					}

					TuxJDebug.debug(2, "  TuxJLauncher.addView16View32Classes(): " +
									"viewName = {"+viewName+" }.");

					try
					{
						// Classes are loaded through the application loader, not the thread
						// context loader logged above, so they resolve against the URLs added to
						// tuxAppCL.
						clazzAppView = tuxAppCL.loadClass(className);

						TuxJDebug.debug(2, "  TuxJLauncher.addView16View32Classes(): "+ 
										"loadClass(" + className + ") completed.");

						/* register the view class with the ViewHelper */
						viewInstance.setViewClass(viewName, clazzAppView);

						TuxJDebug.debug(2, "  TuxJLauncher.addView16View32Classes(): "+ 
										"setViewClass(" + viewName + ") completed.");
					}
					catch(ClassNotFoundException ie)
					{
						ie.printStackTrace();

						String errMsg = "ERROR: Could not find " + 
							className + " class.";

						TuxJDebug.debug(2, "< TuxJLauncher.addView16View32Classes(): "+ 
										"Caught Exception {ClassNotFoundException}");

						throw (new Exception(errMsg));
					}
				}
			}
		}

		TuxJDebug.debug(2, "< TuxJLauncher.addView16View32Classes(): OK: returns");
	}


	/**
	 * Builds one FldTbl instance per class name, in input order. For example {"a.T1,a.T2", " ",
	 * "a.T3"} gives [T1, T2, T3]. Null or empty input, or input holding only blanks, returns null
	 * rather than an empty array, so callers must check for null.
	 */
	FldTbl[] getFML16FML32TblClasses(String[] classLists) throws Exception
	{
		String          oneClassList   = null;
		FldTbl[]        fldTbls        = null;
		LinkedList<FldTbl> fldTblsList = null;
		Class           fldTblCls      = null;
		FldTbl          newFldTbl      = null;
		String[]        classNames     = null;

		int i = 0;
		int j = 0;

		TuxJDebug.debug(2, "> TuxJLauncher.getFML16FML32TblClasses()...");

		/* check the class list */
		if(null==classLists || 0==classLists.length)
		{
			TuxJDebug.debug(2, "< TuxJLauncher.getFML16FML32TblClasses()"
							+ ": NULL list. returns.");

			return null;
		}

		/* get Current Class Loader */
		ClassLoader curCL = Thread.currentThread().getContextClassLoader();

		TuxJDebug.debug(2, "  TuxJLauncher.getFML16FML32TblClasses():"
						+ " Current CLoader={ " + curCL + " }");

		/* create linked list to store these table classes */
		fldTblsList = new LinkedList<FldTbl>();

		/* Try to load and create instances of table class */
		for(i=0; i<classLists.length; i++)
		{
			oneClassList = classLists[i];

			if(!oneClassList.trim().isEmpty())
			{
				classNames = null;
				classNames = oneClassList.split(",");

				for(String className: classNames)
				{
					/* jump out if this is empty string */
					if(null==className || className.trim().isEmpty())
					{
						continue;
					}

					className = className.trim();

					TuxJDebug.debug(2,
						"  TuxJLauncher.getFML16FML32TblClasses():" + 
						" Current class name={ " + className + " }");

					try
					{
						fldTblCls = null;

						fldTblCls = tuxAppCL.loadClass(className);

						TuxJDebug.debug(2, "  TuxJLauncher.getFML16FML32TblClasses()" + 
										": loadClass(" + className + ") completed.");
					}
					catch(ClassNotFoundException ex) 
					{
						ex.printStackTrace();

						TuxJDebug.debug(2, "< TuxJLauncher.getFML16FML32TblClasses()" + 
										": Caught Exception {ClassNotFoundException} " +
										"throw.");

						throw ex;
					}
					catch(Exception ex)
					{	
						ex.printStackTrace();

						TuxJDebug.debug(2, "< TuxJLauncher.getFML16FML32TblClasses()" + 
										": Caught Exception {Exception} throw.");

						throw ex;
					}

					try
					{
						newFldTbl = null;

						// Each class needs an accessible no-arg constructor and must implement
						// FldTbl; a ClassCastException here is caught by the Exception handler
						// below and rethrown.
						newFldTbl = (FldTbl) fldTblCls.newInstance();

						TuxJDebug.debug(2, "  TuxJLauncher.getFML16FML32TblClasses()" + 
										": newInstance() completed. { " + newFldTbl + " }.");
					}
					catch(InstantiationException ex) 
					{
						ex.printStackTrace();

						TuxJDebug.debug(2, "< TuxJLauncher.getFML16FML32TblClasses()" + 
										": Caught Exception {InstantiationException} throw.");

						throw ex;
					}
					catch(IllegalAccessException ex) 
					{
						ex.printStackTrace();

						TuxJDebug.debug(2, "< TuxJLauncher.getFML16FML32TblClasses()" + 
										": Caught Exception {IllegalAccessException} throw.");

						throw ex;
					}
					catch(Exception ex)
					{	
						ex.printStackTrace();

						TuxJDebug.debug(2, "< TuxJLauncher.getFML16FML32TblClasses()" + 
										": Caught Exception {Exception} throw.");

						throw ex;
					}

					/* add it to List */
					fldTblsList.add(newFldTbl);
				}
			}
		}

		/* jump out if the list is empty */
		if(0==fldTblsList.size())
		{
			TuxJDebug.debug(2, "< TuxJLauncher.getFML16FML32TblClasses()" + 
							": NULL TBLLIST. returns");

			return null;
		}

		TuxJDebug.debug(2, "  TuxJLauncher.getFML16FML32TblClasses()" + 
						": List size = " + fldTblsList.size());

		/* create the FldTbl[] and walk through the list */
		fldTbls = new FldTbl[fldTblsList.size()];

		/* 
		 * Remove from list then add it into Array.
		 */
		j=0;
		// Removing from the head keeps the array in the same order as the input names.
		while(!fldTblsList.isEmpty())
		{
			fldTbls[j] = fldTblsList.removeFirst();
			j += 1;
		}

		TuxJDebug.debug(2, "< TuxJLauncher.getFML16FML32TblClasses(): OK: returns");

		return fldTbls;
	}

	/**
	 * get the tuxedo application service server information, including all service methods and
	 * other essential information will be used by system server later
	 * @param  svrObj - Object created with possible-arg constructor
	 * @return TuxAppSvrInfo - the specific class's information user needed later
	 */
	TuxAppSvrInfo getTuxAppSvrInfo(Object svrObj)
		throws Throwable
	{
		TuxAppSvrInfo tuxAppSvrInfo = null;
		Class<?>      clazz         = null;
		String        clsName       = null;

		TuxJDebug.debug(2, "> TuxJLauncher.getTuxAppSvrInfo(" + svrObj + ")...");

		try 
		{
			// A null svrObj throws here, and the exception is rethrown to the caller.
			clazz  = svrObj.getClass();
			clsName= clazz.getName();

			tuxAppSvrInfo = new TuxAppSvrInfo(clsName);

			TuxJDebug.debug(2, "  TuxJLauncher.getTuxAppSvrInfo()" + 
							": Retrieve Server Class(" + clsName + ")" + 
							" information...");

			/* init */
			tuxAppSvrInfo.svrInit = 
				ClassUtils.checkSpecificMethods(clazz, 
												new Class[0], 
												int.class,
						                        "tpsvrinit", 
												1);

			/* argumented tpsvrinit */
			tuxAppSvrInfo.svrArgInit = 
				ClassUtils.checkSpecificMethods(clazz, 
												new Class[]{String[].class}, 
												int.class,
						                        "tpsvrinit", 
												1);

			/* done */
			tuxAppSvrInfo.svrDone = 
				ClassUtils.checkSpecificMethods(clazz, 
												new Class[0], 
												void.class,
						                        "tpsvrdone", 
												1);

			/* thread init */
			tuxAppSvrInfo.svrThrInit = 
				ClassUtils.checkSpecificMethods(clazz, 
												new Class[0], 
												int.class,
						                        "tpsvrthrinit", 
												1);

			/* argumented tpsvrthrinit */
			tuxAppSvrInfo.svrArgThrInit = 
				ClassUtils.checkSpecificMethods(clazz, 
												new Class[]{String[].class},
												int.class,
						                        "tpsvrthrinit", 
												1);

			/* thread done */
			tuxAppSvrInfo.svrThrDone = 
				ClassUtils.checkSpecificMethods(clazz, 
												new Class[0], 
												void.class,
						                        "tpsvrthrdone", 
												1);

			/* get all declared tuxedo services */
			tuxAppSvrInfo.svcMethods = 
				getDeclaredTuxServices(svrObj);

			// A null result from getDeclaredTuxServices makes this length read throw, so a lookup
			// failure still reaches the caller through the handler below.
			TuxJDebug.debug(2, "  TuxJLauncher.getTuxAppSvrInfo()" + 
							": Total (" + tuxAppSvrInfo.svcMethods.length + 
							") services are found.");

		}
		catch (Throwable ex)
		{
			ex.printStackTrace();

			TuxJDebug.debug(2, "< TuxJLauncher.getTuxAppSvrInfo()"+
							": Caught Exception {Throwable}. throw");

			throw ex;
		}

		TuxJDebug.debug(2, "< TuxJLauncher.getTuxAppSvrInfo() " + 
						"returns { " + tuxAppSvrInfo + " }.");

		return tuxAppSvrInfo;
	}

	/**
	 * get the ClassMethodInfo object of the specific class method
	 * @param  svrObj - Object created with possible-arg constructor
	 * @param  methodName - method need to checked
	 * @return ClassMethodInfo - method and class information needed later
	 */
	ClassMethodInfo getTuxSvrObjMethodInfo(Object svrObj, String methodName)
		throws Throwable
	{
		ClassMethodInfo clsMethodInfo = null;
		Class<?>        clazz         = null;
		String          clsName       = null;

		TuxJDebug.debug(2, "> TuxJLauncher.getTuxSvrObjMethodInfo(" + 
						svrObj + ", " + methodName + ")...");

		try 
		{
			clazz  = svrObj.getClass();
			clsName= clazz.getName();

			clsMethodInfo = getDeclaredTuxMethod(svrObj, methodName);

			TuxJDebug.debug(2, "  TuxJLauncher.getTuxSvrObjMethodInfo()" + 
							": Retrieve { " + clsName + " } completed.");
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();

			TuxJDebug.debug(2, "< TuxJLauncher.getTuxSvrObjMethodInfo()"+
							": Caught Exception {Throwable}. throw");

			throw ex;
		}

		TuxJDebug.debug(2, "< TuxJLauncher.getTuxSvrObjMethodInfo()" + 
						": returns { " + clsMethodInfo + " }.");

		return clsMethodInfo;
	}

	/**
	 * Check whetherTuxAppContext Field exists?
	 * 
	 * @param svrObj
	 * @return <code>int<code> - if found, return count, otherwise, return 0.
	 */
	int checkTuxAppContextField(Object svrObj)
	{
		Class<?>        clazz  = null;
		int             fldcnt = 0;

		TuxJDebug.debug(2, "> TuxJLauncher.checkTuxAppContextField(" + 
						svrObj + ")...");

		try 
		{
			clazz  = svrObj.getClass();

			fldcnt = ClassUtils
				.checkSpecificField(clazz, 
					"com.oracle.tuxedo.tjatmi.TuxAppContext", 0);

			TuxJDebug.debug(2, "  TuxJLauncher.checkTuxAppContextField()" +
							": Retrieve Server Class {" + clazz.getName() +
							"} field information completed.");

		}
		catch (Throwable ex)
		{
			ex.printStackTrace();

			TuxJDebug.debug(2, "  TuxJLauncher.checkTuxAppContextField()" +
							": Caught Exception {Throwable}. returns");

			return 0;
		}

		return fldcnt;
	}

	/**
	 * A null loader is ignored, so this cannot clear the context loader.
	 */
	void setContextClassLoader(ClassLoader cl)
	{
		TuxJDebug.debug(2, "> TuxJLauncher.setContextClassLoader(" + cl + ")...");

		if(null!=cl)
		{
			Thread.currentThread().setContextClassLoader(cl);
		}

		TuxJDebug.debug(2, "< TuxJLauncher.setContextClassLoader() return");
	}

	/**
	 * This function will be used by getTuxAppSvrInfo(). 
	 * Returns the service methods of the given object's class, that is
	 * the methods taking a TPSVCINFO and returning void.
	 * 
	 * @param svrObj - the server object whose services will be checked
	 * @return ClassMethodInfo[] - an listing of class service methods, may 
	 *                             be NULL if Throwable is captured.
	 */
	private ClassMethodInfo[] getDeclaredTuxServices(Object svrObj)
	{
		LinkedList<ClassMethodInfo> methodsList = null;
		Class            clazz        = null;
		Class            clazzParam   = null;
		Class[]          clazzParams  = null;
		Class            clazzReturn  = null;
		ClassMethodInfo[] methodArray = null;

		TuxJDebug.debug(2, "> TuxJLauncher.getDeclaredTuxServices(" + 
						svrObj + ")...");

		try 
		{
			clazz        = svrObj.getClass();

			/* get the parameter list of the method */
			clazzParam   = TPSVCINFO.class;
			clazzParams  = new Class[1];
			clazzParams[0] = clazzParam;

			/* get the return type of the method */
			clazzReturn  = void.class;

			/* get all methods that meet up with these conditions */
			methodArray = ClassUtils
				.getSpecificMethods(clazz, clazzParams, clazzReturn, 1);

			TuxJDebug.debug(2, "  TuxJLauncher.getDeclaredTuxServices()" + 
							": Total [" + methodArray.length + "] service methods.");

		}
		catch (Throwable ex)
		{
			ex.printStackTrace();

			TuxJDebug.debug(2, "< TuxJLauncher.getDeclaredTuxServices()"+
							": Caught Exception {Throwable}. return");

			return null;
		}

		TuxJDebug.debug(2, "< TuxJLauncher.getDeclaredTuxServices(): " +
						"return {" + methodArray + "}.");

		return methodArray;
	}

	/**
	 * This function will be used by getTuxSvrObjMethodInfo(). 
	 * Returns the named service method of the given object's class, that is
	 * a method taking a TPSVCINFO and returning void.
	 * 
	 * @param svrObj     - the server object whose services will be checked.
	 * @param methodName - indicates a specific method we are interested.
	 * @return ClassMethodInfo - the specific method of a class.
	 *                           may be NULL if Throwable is captured.
	 */
	private ClassMethodInfo getDeclaredTuxMethod(Object svrObj, String methodName)
	{
		ClassMethodInfo clsMethodInfo = null;
		Class   clazz       = null;
		Class   clazzParam  = null;
		Class[] clazzParams = null;
		Class   clazzReturn = null;

		TuxJDebug.debug(2, "> TuxJLauncher.getDeclaredTuxMethod(" + 
						svrObj + ", " + methodName + ")...");

		try 
		{
			clazz        = svrObj.getClass();

			/* get the parameter list of the method */
			clazzParam   = TPSVCINFO.class;
			clazzParams  = new Class[1];
			clazzParams[0] = clazzParam;

			/* get the return type of the method */
			clazzReturn  = void.class;

			/* get the method that meets up with these conditions */
			clsMethodInfo = ClassUtils
				.getSpecificMethod(clazz, methodName, clazzParams, clazzReturn, 1);

		}
		catch (Throwable ex)
		{
			ex.printStackTrace();

			TuxJDebug.debug(2, "< TuxJLauncher.getDeclaredTuxMethod()"+
							": Caught Exception {Throwable}. return.");

			return null;
		}

		TuxJDebug.debug(2, "< TuxJLauncher.getDeclaredTuxMethod(): " + 
						"return {" + clsMethodInfo + "}.");

		return clsMethodInfo;
	}

	/**
	 * Get the Class Loader of current thread context.
	 * @param N/A
	 * @return ClassLoader - return the currently loaded ContextClassLoader
	 */
	private ClassLoader getDefaultClassLoader()
	{
		ClassLoader cl = null;

		TuxJDebug.debug(2, "> TuxJLauncher.getDefaultClassLoader()...");

		/* get current Thread ClassLoader */
		try 
		{
			// Reading the context loader may throw, for example under a security manager; that
			// case and a null result both fall back to this class's own loader.
			cl = Thread.currentThread().getContextClassLoader();

			TuxJDebug.debug(2, 
							"  TuxJLauncher.getDefaultClassLoader()" + 
							": ThreadContextCL=[" + cl + "].");

		}
		catch(Throwable ex)
		{
			TuxJDebug.debug(2,
							"  TuxJLauncher.getDefaultClassLoader()"+
							": Could not access context class loader!!!");
		}

		/* get this class's ClassLoader */
		if (cl == null)
		{
			cl = TuxJLauncher.class.getClassLoader();

			TuxJDebug.debug(2, 
							" TuxJLauncher.getDefaultClassLoader()" + 
							": TuxJLauncherCL=[" + cl + "].");
		}

		TuxJDebug.debug(2, "< TuxJLauncher.getDefaultClassLoader()" +
						": return CL{" + cl + "}.");

		return cl;
	}

	/** 
	 * Reflectively gets and sets the java.library.path property
	 * to aid deployed shared objects
	 */
	static void appendJavaLibraryPath(String libpath) 
	{
		try
		{
			// libpath is appended as-is, with no separator inserted, so the caller must supply it
			// with a leading File.pathSeparator; for example ":/opt/app/lib" on a ":"-separated
			// platform. The property is set before the reflective step, so it stays changed even
			// when that step fails.
			System.setProperty("java.library.path", 
				System.getProperty("java.library.path") + libpath);

			// This reads a private JDK field by reflection; on a runtime without it every
			// exception is swallowed below and only the property change remains.
			Field fieldSysPath = ClassLoader.class.getDeclaredField("sys_paths");
			fieldSysPath.setAccessible(true);
			// ClassLoader rebuilds its cached usr_paths and sys_paths from java.library.path and
			// sun.boot.library.path when it finds sys_paths null, so clearing it makes the new
			// property value take effect on the next native library load.
			fieldSysPath.set(null, null);
		}
		catch(Exception e)
		{
		}
	}

	/** 
     * Adds the specified directory to the end of the user library paths
     * and of java.library.path, for use by the VM when locating
     * shared objects.
     * @param s - The path to add.
	 */
	static void addDirToUsrJavaLibraryPath(String s)
		throws IOException 
	{
		try
		{
			Field field = ClassLoader.class.getDeclaredField("usr_paths");
			field.setAccessible(true);

			String[] paths = (String[]) field.get(null);

			// A path already present makes the method return before anything is changed, so
			// repeated calls with the same directory add it once and leave java.library.path
			// untouched.
			for (int i = 0; i < paths.length; i++)
			{
				if (s.equals(paths[i]))
				{
					return;
				}
			}

			// The array is copied and one slot longer; for example three existing paths give a
			// four-element array with s at index 3. The new array replaces the cached one, which
			// is not resized in place.
			String[] tmp = new String[paths.length + 1];

			System.arraycopy(paths, 0, tmp, 0, paths.length);

			tmp[paths.length] = s;

			field.set(null, tmp);

			// The property is updated only after the cached array has been replaced, so a failure
			// above leaves both unchanged.
			System.setProperty("java.library.path", 
				System.getProperty("java.library.path") + 
				File.pathSeparator + s);
		}
		catch (IllegalAccessException e)
		{
			// Reflective failures are rethrown as IOException so callers handle a single checked
			// type; other runtime exceptions pass through unchanged.
			throw new IOException("Failed to get permissions to set library path");
		}
		catch (NoSuchFieldException e)
		{
			throw new IOException("Failed to get field handle to set library path");
		}
	}

	/** 
	 * Adds the specified directory to the end of the system library paths
	 * and of sun.boot.library.path.
	 */
	static void addDirToSysJavaLibraryPath(String s)
		throws IOException
	{
		try
		{

			// Same pattern as addDirToUsrJavaLibraryPath, but for the JDK's cached system paths
			// and sun.boot.library.path; a duplicate is skipped without touching the property.
			Field field = ClassLoader.class.getDeclaredField("sys_paths");
			field.setAccessible(true);
			String[] paths = (String[])field.get(null);
			for(int i = 0; i < paths.length; i++)
			{
				if(s.equals(paths[i]))
				{
					return;
				}
			}

			String[] tmp = new String[paths.length+1];
			System.arraycopy(paths, 0, tmp, 0, paths.length);
			tmp[paths.length] = s;
			field.set(null, tmp);

			System.setProperty("sun.boot.library.path", 
				System.getProperty("sun.boot.library.path") + 
				File.pathSeparator + s);
		}
		catch (IllegalAccessException e)
		{
			throw new IOException("Failed to get permissions to set library path");
		}
		catch (NoSuchFieldException e)
		{
			throw new IOException("Failed to get field handle to set library path");
		}
	}

	String[] listAppURLs()
	{
		return tuxAppCL.listAppURLs();
	}

	String[] listSysURLs()
	{
		return tuxAppCL.listSysURLs();
	}

	/**
	 * Nothing is logged when the list is null; an empty list logs only the header line.
	 */
	void logAppURLs()
	{
		String[] urlStrs = tuxAppCL.listAppURLs();

		if(null != urlStrs)
		{
			TuxATMItmutil.userlog1("List class paths of current " +
				"Tuxedo Application Class Loader...");

			for(String str: urlStrs)
			{
				TuxATMItmutil.userlog1("  |-> \"" + str + "\".");	
			}
		}
	}

	void logSysURLs()
	{
		String[] urlStrs = tuxAppCL.listSysURLs();

		if(null != urlStrs)
		{
			TuxATMItmutil.userlog1("List class paths of current " +
				"System Class Loader...");

			for(String str: urlStrs)
			{
				TuxATMItmutil.userlog1("  |-> \"" + str + "\".");	
			}
		}
	}
}
