/*
 * Turns configuration strings into runtime objects. Class-path entries (single files or directory
 * wildcards) become absolute paths and can be appended to the system class loader. A server class
 * is scanned for methods usable as services. Comma-separated class lists are loaded as FML field
 * tables or registered as view classes with ViewHelper. Every method is static; getExtPaths calls
 * filteFiles to narrow a wildcard listing, and the others stand alone. Most failures write a
 * user-log entry and throw a plain Exception, but addSystemClassLoaderClassPath only traces and
 * returns, and the array-returning methods give null rather than an empty array when nothing is
 * found.
 */
package com.oracle.tuxedo.tjatmi;

import com.oracle.tuxedo.tjatmi.clsutils.ClassLoaderUtils;
import com.oracle.tuxedo.tjatmi.utils.TuxLoggingUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;
import java.util.LinkedList;

import weblogic.wtc.jatmi.FldTbl;
import weblogic.wtc.jatmi.ViewHelper;

public class TJSConfigUtils {
	/**
	 * Matched as a suffix of the first parameter's fully qualified type name, so a TPSVCINFO class
	 * in any package qualifies.
	 */
	private static String TPSVCINFOCLASSNAME = "TPSVCINFO";
	public static FldTbl[] fld16Tbls = null;
	public static FldTbl[] fld32Tbls = null;

	public static LinkedList<FldTbl> fld16TblsList = null;
	public static LinkedList<FldTbl> fld32TblsList = null;
	static {
		// Created empty once at class initialization, so the list fields hold empty lists from the
		// start, unlike the array fields above, which start null; all four are static and shared
		// by every caller in the JVM.
		fld16TblsList = new LinkedList<FldTbl>();
		fld32TblsList = new LinkedList<FldTbl>();
	}

    /**
     * Removes, in place, every entry whose name does not end with an allowed extension and returns
     * the same list object. allowedExts "*" accepts both .jar and .zip, and any other value is the
     * single suffix to keep; for example, ".zip" keeps "/lib/x.zip" and drops "/lib/y.jar".
     */
    public static LinkedList filteFiles(LinkedList<String> list, String allowedExts) {
        // Accept only .jar or .zip files
        String allowExt1 = null;
        String allowExt2 = null;
        String allowExt3 = null;
        Iterator<String> it = null;

        it = list.iterator();
        TuxATMITrace.tmjdebug(20, "> TJSConfigUtils.filteFiles()");

        // allowedExts must be non-null, since equals is called on it.
        if( allowedExts.equals("*") ) {
            allowExt1 = ".jar";
            allowExt2 = ".zip";
        } else {
            allowExt1 = allowedExts;
        }

        while( it.hasNext() ) {
            String  s = it.next();
            if (
                (allowExt1!=null && s.endsWith(allowExt1)) ||
                (allowExt2!=null && s.endsWith(allowExt2))
            ) {
                //keep it
            } else {
                // Removing through the iterator is required; calling list.remove during the loop
                // would make the next call to next throw ConcurrentModificationException.
                it.remove();		//must do this to remove correctly!
            }
        }

        TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.filteFiles(10)");
        return list;
    }

    public static String[] getExtPaths(String PathtoExt) throws Exception {
        String allowedExt = null;
        boolean toExt = false;
        String[] returnStrArray =null;
        File tmp_File = null;
        File tmpParentDirFile = null;
        File clsPathKeyFile = null;
        String tmp_abSolutePath = null;
        String parentDir = null;
        int lstIndex = 0;
        File[] dirFileLists = null;
        LinkedList<String> elements = new LinkedList<String>();
        int i = 0;
        int j = 0;

        TuxATMITrace.tmjdebug(20, "> TJSConfigUtils.getExtPaths()");

        if( PathtoExt.endsWith("*") ) {
            toExt = true;
            allowedExt = "*";
        } else if( PathtoExt.endsWith("*.jar") ) {
            toExt = true;
            allowedExt = ".jar";
        } else if( PathtoExt.endsWith("*.zip") ) {
            toExt = true;
            allowedExt = ".zip";
        } else {
            toExt = false;
        }

        if( !toExt ) {
            tmp_File = new File(PathtoExt);

            // A plain path must already exist; a missing file or directory is logged and rejected
            // rather than returned.
            if( !tmp_File.exists() ) {
                //throw exception
                TuxATMITrace.userLog(56, 132, PathtoExt);
                TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.getExtPaths(10) returns");
                throw new Exception("Class path does not not exist");
            }

            try {
                // Canonicalizing resolves "." and ".." segments and symbolic links, so the
                // returned path names the file uniquely.
                clsPathKeyFile = tmp_File.getCanonicalFile();
            } catch (IOException e) {
                TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.getExtPaths(30) returns");
                String error = "IO error when handle class path" + e;

                throw new Exception(error);
            } catch (SecurityException e) {
                TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.getExtPaths(40) returns");
                String error = "SecurityException when handle class path" + e;

                throw new Exception(error);
            }

            returnStrArray = new String[1];
            returnStrArray[0] = clsPathKeyFile.getAbsolutePath();

        } else {
            // The search uses the platform's File.separator, so on Windows a wildcard written with
            // "/" finds no separator and is rejected as invalid, as is a bare "*.jar" with no
            // directory part.
            lstIndex = PathtoExt.lastIndexOf(File.separator);

            if( lstIndex==-1 ) {
                //Throw exception
                TuxATMITrace.userLog(56, 133);
                TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.getExtPaths(50) returns");
                throw new Exception("Invalid class path");
            } else {
                parentDir = PathtoExt.substring(0, lstIndex);
            }

            tmpParentDirFile = new File(parentDir);
            if( tmpParentDirFile == null ) {
                //Throw exception
                TuxATMITrace.userLog(56, 133);
                TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.getExtPaths(55) returns");
                throw new Exception("Invalid class path");

            } else {
                // The parent must be an existing directory, so that listFiles below returns a
                // listing.
                if( !tmpParentDirFile.exists() || !tmpParentDirFile.isDirectory() ) {
                    //Throw exception
                    TuxATMITrace.userLog(56, 133);
                    TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.getExtPaths(60) returns");
                    throw new Exception("Invalid class path");
                }
            }

            dirFileLists = tmpParentDirFile.listFiles();

            //Add them into the queue accepting *.jar and *.zip files only
            for( i = 0; i < dirFileLists.length; i++) {
                tmp_File = dirFileLists[i];
                // Subdirectories are skipped, so a wildcard never recurses.
                if( !tmp_File.isDirectory() ) {
                    try {
                        clsPathKeyFile = tmp_File.getCanonicalFile();
                    } catch (IOException e) {
                        TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.getExtPaths(60) returns");
                        String error = "IO error when handle class path" + e;

                        throw new Exception(error);
                    } catch (SecurityException e) {
                        TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.getExtPaths(70) returns");
                        String error = "SecurityException when handle class path" + e;

                        throw new Exception(error);
                    }

                    tmp_abSolutePath = clsPathKeyFile.getAbsolutePath();
                    // This pre-filter already keeps only .jar and .zip; filteFiles then narrows
                    // the list to the wildcard's single extension, or keeps both for "*".
                    if (tmp_abSolutePath.endsWith(".jar") || tmp_abSolutePath.endsWith(".zip")) {
                        elements.add(tmp_abSolutePath);
                    }
                }
            }

            elements = filteFiles(elements, allowedExt);    //Filter again.
            
            // Only the bare "*" form adds the directory itself, after the archives, so a "*"
            // result is never empty and never reaches the null return below.
            if( allowedExt.equals("*") ) {
                //If need to add the path itself.
                try {
                    clsPathKeyFile = tmpParentDirFile.getCanonicalFile();
                } catch (IOException e) {
                    TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.getExtPaths(80) returns");
                    String error = "IO error when handle class path" + e;

                    throw new Exception(error);
                } catch (SecurityException e) {
                    TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.getExtPaths(90) returns");
                    String error = "SecurityException when handle class path" + e;

                    throw new Exception(error);
                }

                tmp_abSolutePath = clsPathKeyFile.getAbsolutePath();
                elements.add(tmp_abSolutePath);
            }

            // Only a "*.jar" or "*.zip" wildcard with no matching files arrives here with an empty
            // list, so callers must handle null.
            if( elements.size() == 0 ) {
                TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.getExtPaths(100) returns");
                return null;
            } else {
                // move from list and put in array

                returnStrArray = new String[elements.size()];
                j=0;
                // Draining with removeFirst keeps the directory-listing order in the array.
                while (!elements.isEmpty()) {
                    returnStrArray[j] = elements.removeFirst();
                    j++;
                }
            }
        }

        TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.getExtPaths(110) returns");
        return returnStrArray;
    }

    /**
     * Appends one existing file or directory to the system class loader's search path by calling
     * URLClassLoader's protected addURL through reflection, then logs every URL the loader now
     * holds. Each failure (missing path, path that cannot be canonicalized, bad URL, refused
     * reflection) is traced and the method returns quietly without throwing, so a caller cannot
     * tell whether the path was added.
     */
    public static void addSystemClassLoaderClassPath(String newClsPath) {
        File clsPathFile = null;
        File clsPathKey = null;
        ClassLoader parent = null;
        String classPathtoAdd = null;
        String str_class_path_to_add = null;
        URL newURL = null;
        Method addURL = null;

        ClassLoader sysClsLoader = null;
        URL[] urls = null;
        Object[] invokeargs = null;

        TuxATMITrace.tmjdebug(20, "> TJSConfigUtils.addSystemClassLoaderClassPath()");
        TuxLoggingUtil.logInfoMsg("Add " + newClsPath + " into system class loader paths.");

        try {
            clsPathFile = new File(newClsPath);
            // A missing path leaves clsPathKey null, and the check below turns that into an early
            // return.
            if (clsPathFile.exists()) {
                clsPathKey = clsPathFile.getCanonicalFile();
            }

        } catch (IOException e) {
            TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.addSystemClassLoaderClassPath(10) returns");
            return;
        }

        if (null == clsPathKey) {
            TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.addSystemClassLoaderClassPath(15) returns");
            return;
        }

        //Add via URLClassLoader
        urls = new URL[1];

        try {
            // URLClassLoader treats a URL ending in "/" as a directory of classes and anything
            // else as a JAR file, so directories get the trailing slash.
            if (clsPathKey.isDirectory())
                classPathtoAdd = clsPathKey.getAbsolutePath() + "/";
            else
                classPathtoAdd = clsPathKey.getAbsolutePath();

            // Example: the directory /opt/app/classes becomes file:/opt/app/classes/, and
            // /opt/app/lib/x.jar becomes file:/opt/app/lib/x.jar.
            urls[0] = new URL("file", null, classPathtoAdd);

        } catch (MalformedURLException e) {
            TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.addSystemClassLoaderClassPath(20) returns");
            return;
        }

        //obtain the protected addURL method via reflection
        try {
            addURL = URLClassLoader.class.getDeclaredMethod("addURL", new Class<?>[]{URL.class});

        } catch (SecurityException e) {
            TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.addSystemClassLoaderClassPath(30) returns");
            return;
        } catch (NoSuchMethodException e) {
            TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.addSystemClassLoaderClassPath(40) returns");
            return;
        }

        // setAccessible lets the protected method be called from outside URLClassLoader and its
        // subclasses.
        addURL.setAccessible(true);
        sysClsLoader = ClassLoader.getSystemClassLoader();

        invokeargs = new Object[1];
        invokeargs[0] = urls[0];

        try {
            // The call only works when the system loader is a URLClassLoader; otherwise invoke
            // throws IllegalArgumentException, which is caught below and ends the method without
            // adding the path.
            addURL.invoke(sysClsLoader, invokeargs);

        } catch (IllegalArgumentException e) {
            TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.addSystemClassLoaderClassPath(50) returns");
            return;
        } catch (IllegalAccessException e) {
            TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.addSystemClassLoaderClassPath(60) returns");
            return;
        } catch (InvocationTargetException e) {
            TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.addSystemClassLoaderClassPath(70) returns");
            return;
        }

        // The listing runs only after a successful add and records the resulting search path.
        String[] sysURLs=ClassLoaderUtils.listURLs(sysClsLoader);

        TuxLoggingUtil.logInfoMsg("List current system class loader URLs...");

        for( String s: sysURLs)
          TuxLoggingUtil.logInfoMsg("  -> " + s);

        TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.addSystemClassLoaderClassPath(50) returns");
    }

    /**
     * Loads the named class and collects its public methods, inherited ones included, whose first
     * parameter type name ends with TPSVCINFO and whose return type is void. Each becomes a
     * TJSAdvMethod holding the name and a static flag; for example, public static void
     * ECHO(TPSVCINFO) gives name "ECHO" with isStatic 1. Returns null when no method qualifies,
     * and an unknown class is logged and thrown as an Exception.
     */
    public static TJSAdvMethod[] getDeclaredServices(String ClsName) throws Exception {
        TJSAdvMethod[] returnTJSAdvMethodArray = null;
        LinkedList<TJSAdvMethod> elements = new LinkedList<TJSAdvMethod>();
        Class clazz = null;
        int i;
        int j;
        Method svcMethod = null;
        Class[] paraCls = null;
        Class returnCls = null;

        Method[] methods = null;
        Method method = null;
        Class cls1 = null;
        String methodName = null;
        String paraClsName = null;
        String retClsName = null;
        TJSAdvMethod TJSAdvMethodObj = null;

        TuxATMITrace.tmjdebug(20, "> TJSConfigUtils.getDeclaredServices()");

        try {
            // forName resolves through this class's own loader and runs the target class's static
            // initializers before any method is inspected.
            clazz = Class.forName(ClsName);

        } catch (ClassNotFoundException e) {
            TuxATMITrace.userLog(56, 134);

            TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.getDeclaredServices(10) returns");
            throw new Exception("Could not find tuxedo java server class");
        }

        methods = clazz.getMethods();

        for (i = 0; i < methods.length; i++ ) {
            method = methods[i];
            methodName = method.getName();

            int mods = method.getModifiers();
            Modifier.toString(mods);

            paraCls = method.getParameterTypes();
            returnCls = method.getReturnType();

            // Only the first parameter is tested, so methods with more parameters after TPSVCINFO
            // also match; methods with no parameters are skipped.
            if ((paraCls.length > 0) && (returnCls != null)) {
                cls1 = paraCls[0];
                paraClsName = cls1.getName();
                retClsName = returnCls.getName();

                // Both checks are suffix matches on type names; a void return type reports its
                // name as "void".
                if (paraClsName.endsWith(TPSVCINFOCLASSNAME) && retClsName.endsWith("void")) {
                    // TUXEDO SVC, add to list
                    TJSAdvMethodObj = new TJSAdvMethod();

                    TJSAdvMethodObj.methodName = methodName;

                    // isStatic tells the caller whether the method can be invoked without an
                    // instance: 1 for static, 0 otherwise.
                    if (Modifier.isStatic(mods)) {
                        TJSAdvMethodObj.isStatic = 1;
                    } else {
                        TJSAdvMethodObj.isStatic = 0;
                    }

                    elements.add(TJSAdvMethodObj);
                    TJSAdvMethodObj = null;     //clear it
                }
            }

            paraCls = null;
            returnCls = null;
        }

        if (elements.size() == 0) {
            TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.getDeclaredServices(10) returns null");
            return null;
        } else {
            // move from list and put in array
            returnTJSAdvMethodArray = new TJSAdvMethod[elements.size()];
            j=0;
            // Array order follows getMethods, whose order the JVM does not specify.
            while (!elements.isEmpty()) {
                returnTJSAdvMethodArray[j] = elements.removeFirst();
                j++;
            }
        }

        TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.getDeclaredServices(10) returns");
        return returnTJSAdvMethodArray;
    }


    /**
     * Builds one FldTbl instance per class name. Each array element may hold several names
     * separated by commas, and blank elements and empty pieces are skipped; for example,
     * {"a.Fml16, b.Fml32", "  "} yields two tables. Each class is loaded with Class.forName and
     * created through its accessible no-argument constructor. The first name that cannot be loaded
     * or instantiated is logged and thrown, discarding the tables already built. Returns null for
     * null or empty input, or when no names remain.
     */
    public static FldTbl[] getFML16FML32TblClasses(String[] classLists) throws Exception {
        String  oneClassList = null;
        FldTbl[] fldTbls = null;
        LinkedList<FldTbl> fldTblsList = null;
        Class fldTblCls = null;
        FldTbl newFldTbl = null;

        String[] classNames = null;
        int i=0, j=0;

        TuxATMITrace.tmjdebug(20, "> TJSConfigUtils.getFML16FML32TblClasses()");

        if ((null == classLists) || (0 == classLists.length)) {
            TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.getFML16FML32TblClasses(10) returns");
            return null;
        }

        // The context loader is only logged; the lookups below go through Class.forName, which
        // uses this class's own loader.
        ClassLoader curCL = Thread.currentThread().getContextClassLoader();
        TuxLoggingUtil.logInfoMsg("INFO: Current Class Loader is \"" + curCL + "\".");

        fldTblsList = new LinkedList<FldTbl>();

        for( i=0; i< classLists.length; i++ ) { // at least one element
            oneClassList = classLists[i];
            oneClassList = oneClassList.trim();
            if (oneClassList.isEmpty()) {
                continue;
            }

            classNames = null;
            // split drops trailing empty strings but keeps inner ones, so "a,,b" gives "a", "",
            // "b", and the empty piece is skipped below.
            classNames = oneClassList.split(",");

            for (String className:classNames ) {
                if (null == className) {
                    continue;
                }
                className = className.trim();
                if (className.isEmpty()) {
                    continue;
                }

                // Handle className here
                try {
                    fldTblCls = null;
                    fldTblCls = Class.forName(className);

                } catch (ClassNotFoundException e) {
                    //throw exception for user log
                    TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.getFML16FML32TblClasses(20) returns");
                    String errMsg = "ERROR: Cannot find " + className + " class.";
                    TuxATMITrace.userLog(56, 261, className);
                    throw new Exception(errMsg);
                }

                // create object
                try {
                    newFldTbl = null;
                    // A class that does not implement FldTbl fails this cast with
                    // ClassCastException, which propagates without a user-log entry.
                    newFldTbl = (FldTbl) fldTblCls.newInstance();

                } catch (InstantiationException e) {
                    // throw exception for user log
                    TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.getFML16FML32TblClasses(30) returns");
                    String errMsg = "ERROR: Failed to create object for field table class " + className + ".";
                    TuxATMITrace.userLog(56, 153, className);
                    throw new Exception(errMsg);

                } catch (IllegalAccessException e) {
                    // throw exception for user log
                    TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.getFML16FML32TblClasses(40) returns");
                    String errMsg = "ERROR: Failed to create object for field table class " + className + ".";
                    TuxATMITrace.userLog(56, 153, className);
                    throw new Exception(errMsg);
                }

                // object created successfully, add to list
                fldTblsList.add(newFldTbl);
            }
        }

        if (0 == fldTblsList.size()) {
            TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.getFML16FML32TblClasses(50) returns");
            return null;
        } else {
            // move from list and put in array

            fldTbls = new FldTbl[fldTblsList.size()];
            j=0;
            while (!fldTblsList.isEmpty()) {
                fldTbls[j] = fldTblsList.removeFirst();
                j++;
            }

            TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.getFML16FML32TblClasses(60) returns");
            return fldTbls;
        }
    }

    /**
     * Registers each named class with ViewHelper under a view name taken from the part after the
     * last dot. Input is parsed as in getFML16FML32TblClasses: array elements of comma-separated
     * names, with blanks skipped. Example: "a.b.EMPV, DEPTV" registers EMPV for a.b.EMPV and DEPTV
     * for DEPTV. Processing stops at the first name that ends in a dot or whose class cannot be
     * found, logging and throwing; earlier names have already been passed to ViewHelper.
     */
    public static void addView16View32Classes(String[] classLists) throws Exception {
        String  oneClassList = null;
        int i;
        String[] classNames = null;
        String viewName = null;
        int dotIndex=0, endIndex = 0;

        TuxATMITrace.tmjdebug(20, "> TJSConfigUtils.addView16View32Classes()");

        if ((null == classLists) || (0 == classLists.length)) {
            TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.addView16View32Classes(10) returns");
            return;
        }

        for( i=0; i< classLists.length; i++ ) { // at least one element
            oneClassList = classLists[i];
            oneClassList = oneClassList.trim();
            if (oneClassList.isEmpty()) {
                continue;
            }

            classNames = null;
            classNames = oneClassList.split(",");

            for (String className:classNames ) {
                if (null == className) {
                    continue;
                }
                className = className.trim();
                if (className.isEmpty()) {
                    continue;
                }

                // Handle className here

                // extract view name out of class name
                // pkg.VIEWNAME  => VIEWNAME
                // VIEWNAME => VIEWNAME
                if (className.contains(".")) {
                    dotIndex= endIndex = 0;
                    dotIndex = className.lastIndexOf(".");
                    endIndex = className.length();
                    viewName= className.substring(dotIndex+1, endIndex);
                    // Only a name ending in a dot, such as "pkg.", leaves an empty view name; it
                    // is reported with the same message as a missing class.
                    if (viewName.isEmpty()) {
                         //throw exception for user log
                        TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.addView16View32Classes(20) returns");
                        String errMsg = "ERROR: Cannot find " + className + " class.";
                        TuxATMITrace.userLog(56, 261, className);
                        throw new Exception(errMsg);
                    }
                } else {
                    viewName = className;
                }

                // A ClassNotFoundException from setViewClass is logged under the full class name
                // and rethrown as a plain Exception.
                try {
                    (new ViewHelper()).setViewClass(viewName, className);

                } catch (ClassNotFoundException ie) {
                    //throw exception for user log
                    TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.addView16View32Classes(30) returns");
                    String errMsg = "ERROR: Cannot find " + className + " class.";
                    TuxATMITrace.userLog(56, 261, className);
                    throw new Exception(errMsg);
                }
            }
        }

        TuxATMITrace.tmjdebug(20, "< TJSConfigUtils.addView16View32Classes(40) returns");
        return;
    }
}
