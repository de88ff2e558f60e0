/*
 * Provides filename-extension checks, directory walks and classpath-entry expansion on top of
 * java.io.File. getExpandingPaths is the main path. It reads a trailing wildcard ("*", "*.class",
 * "*.jar" or "*.zip") off a path and checks the parent directory. It then uses listAllFiles, which
 * wraps the recursive searchDir, and listAllDirs to turn the wildcard into canonical absolute
 * paths, tracing them through debugLogExpandingPaths. A path without one of those endings must
 * exist and comes back as a single canonical path. deleteDir removes a tree depth first, and
 * getFileURL and pathToURLs turn files into file URLs; every method is static and no fields are
 * kept.
 */
package com.oracle.tuxedo.tjatmi.utils;

import com.oracle.tuxedo.tjatmi.TuxATMITrace;
import com.oracle.tuxedo.tjatmi.TuxJDebug;
import com.oracle.tuxedo.tjatmi.TuxJSysEngine;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

//
//  Jar, zip, directory check function class.
//
public class FileUtils {
      


//////////////////////////////////////////////////////////////////////////
// jar/zip file checking
//////////////////////////////////////////////////////////////////////////

    /**
     * Checks if it a jar.
     */
    public static boolean isJar(String filename) {
        // Case-sensitive: "lib.JAR" gives false here, unlike isZip.
        return hasExtension(filename, ".jar");
    }

    /**
     * Checks if it is a jar.
     */
    public static boolean isJar(File f) {
        // Also false when the file does not exist, since the File overload checks exists() first.
        return hasExtension(f, ".jar");
    }

    /**
     * Checks if it is a zip, ignoring case.
     */
    public static boolean isZip(String filename) {
        // Both sides are lower-cased, so "A.ZIP" and "a.zip" both match ".zip".
        return hasExtensionIgnoreCase(filename, ".zip");
    }

    /**
     * Checks if it is a zip, ignoring case.
     */
    public static boolean isZip(File f) {
        return hasExtensionIgnoreCase(f, ".zip");
    }

    /**
     * Checks if the file name ends with the given extension.
     */
    public static boolean hasExtension(String filename, String ext) {
        // A null or empty name gives false instead of throwing; ext itself must not be null, as
        // endsWith(null) throws NullPointerException.
        if(filename != null && filename.length() > 0) {
            return filename.endsWith(ext);
        }
        return false;
    }


    /**
     * Checks if the existing file's name ends with the given extension.
     */
    public static boolean hasExtension(File f, String ext) {
        // Unlike the String overload, this needs the file to exist on disk, and only the last name
        // segment from getName() is tested, so a parent directory's name never matches.
        if(f != null && f.exists()) {
            return f.getName().endsWith(ext);
        }
        return false;
    }


    /**
     * Checks if the file name ends with the given extension, ignoring case.
     */
    public static boolean hasExtensionIgnoreCase(String filename, String ext) {
        if(filename != null && filename.length() > 0) {
            return filename.toLowerCase().endsWith(ext.toLowerCase());
        }
        return false;
    }


    /**
     * Checks if the existing file's name ends with the given extension, ignoring case.
     */
    public static boolean hasExtensionIgnoreCase(File f, String ext) {
        if(f != null && f.exists()) {
            return f.getName().toLowerCase().endsWith(ext.toLowerCase());
        }
        return false;
    }


//////////////////////////////////////////////////////////////////////////
// directory checking
//////////////////////////////////////////////////////////////////////////

    /**
     * Collects the files with the given extension, descending into sub-directories if sub is true.
     */
    public static List<File> searchDir(File dirName, String ext, boolean sub) {
        // Returns null, not an empty list, when dirName is not a directory; listAllFiles tests for
        // that.
        List<File> targetList = null;
        if (dirName.isDirectory()) {
            targetList = new ArrayList<File>();
        	// listFiles can return null, for example on an I/O error; that is turned into an empty
        	// array so the loop simply finds nothing.
        	File[] list = dirName.listFiles();
        
            if (null == list) { list = new File[0]; }
            for (int i=0; i< list.length; i++) {
                // With sub false, a sub-directory falls to the else branch and is itself added if
                // its name ends with ext.
                if (list[i].isDirectory() && true == sub) {
                    targetList.addAll(searchDir(list[i],ext,sub));
                } else {
                    // The whole path string is tested, case-sensitively, so with ext ".jar" a file
                    // "x.JAR" is skipped.
                    String name = list[i].toString();
                    if (hasExtension(name,ext)) {
                        targetList.add(list[i]);
                    }                    
                }
            }
        }
        
        return targetList;
    }
    
    //
    // Function: listAllFiles
    //
    // Param: File dirName - input 
    //		  String ext - input
    //		  boolean sub - input
    //	
    // Return
    //		All of matching files, or null if none found.
    //		
    //
    public static File[] listAllFiles(File dirName, String ext, boolean sub) {
    	
    	// Null both for a start that is not a directory and for a search with no match, so callers
    	// cannot tell these apart.
    	File[] target = null;
    	
    	List<File> list =  searchDir(dirName, ext, sub);
    	
    	// At least see one file.
    	if ( null != list && 0 < list.size() ) {
    	
    		target = new File[list.size()];
    		
    		// The pre-sized array lets toArray fill it in place and keep the File element type.
    		target = list.toArray(target);
    	
    	}
    	
    	return target;
    	
    }
      
    //
    // Function: listAllDirs
    //
    // Param: File dirName - input
    //		  ArrayList<File> dlist - output
    //
    // Return
    //		All of directories in these sub-directories.
    //	
    public static File[] listAllDirs(File dirName, ArrayList<File> dlist) {
    
    	// dlist gathers results across the recursion, and the returned array is a copy of it, so
    	// anything dlist held before the call is returned too; null when dirName is not a
    	// directory.
    	File[] target = null;
    	
    	
        if (dirName.isDirectory()) {
        	
        	// Each directory is added before its children (pre-order): for /a holding /a/b holding
        	// /a/b/c the result is [/a, /a/b, /a/b/c].
        	dlist.add(dirName);
        	
        	File[] list = dirName.listFiles();
        	
            if (null == list) { list = new File[0]; }
            for ( int i=0; i< list.length; i++) {
                if (list[i].isDirectory()) {
                	// The nested call's return value is ignored; its directories reach the caller
                	// through dlist.
                	listAllDirs(list[i], dlist);
                }
            }
           
        	target = new File[dlist.size()];
        	
        	target = dlist.toArray(target);
        	
        }
        
        return target;
        
    }
    
    //
    // Writes the expanded paths to the debug trace.
    //
    private static void debugLogExpandingPaths( String[] paths ) {

    	// The whole trace, including building each line, is skipped unless debug level 3 is on.
    	if ( true == TuxJDebug.isDebugOn(3) ) {
    	
    		TuxJDebug.debug(3, "> FileUtils.debugLogExpandingPaths(): paths[ " + paths.length + "]...");
    	
    		TuxJDebug.debug(3, "  FileUtils.debugLogExpandingPaths(): List all of expanding paths...");
    	
        	for ( String s: paths ) {
        		TuxJDebug.debug(3, "  FileUtils.debugLogExpandingPaths():   |-> \"" + s + "\".");
        	}
        
        	TuxJDebug.debug(3, "< FileUtils.debugLogExpandingPaths().");
        	
    	}
    }
    
    private static void logExpandingPaths( String[] paths ) {
    	
    	// Use the user log when TUXJ is loaded, otherwise standard output. 
    	if ( true ==  TuxJSysEngine.isTUXJloaded() ) {
    	
    		TuxATMITrace.userLog("List all of expanding paths...");
    		
        	for ( String s: paths ) {
        		TuxATMITrace.userLog("  |-> \"" + s + "\".");
        	}
        	
    	} else {
    		
        	System.out.println("List all of expanding paths...");
	    		
	    	for ( String s: paths ) {
		    		System.out.println("  |-> \"" + s + "\".");
		    }
    	}
    	
    }
    
    //
    // For class path only.
    //
    public static String[] getExpandingPaths(String path) throws IOException {
    
        String  allowableExt = null;
        boolean needToExp = true;
        
        String exMsg = null;
            
        TuxJDebug.debug(3, "> FileUtils.getExpandingPaths(" + path + ")...");

        if( path.endsWith("*") ) {

        	allowableExt = "*";
        	
        } else if( path.endsWith("*.class") ) {
           
        	allowableExt = ".class";
        	
        } else if ( path.endsWith("*.jar") ) {
        	
            allowableExt = ".jar";
            
        } else if( path.endsWith("*.zip") ) {
           
        	allowableExt = ".zip";
        	
        } else {
        	
        	needToExp = false;
        	
        }
        
        TuxJDebug.debug(3, "  FileUtils.getExpandingPaths(): allowableExt=[" + allowableExt + "], needToExp=[" + needToExp + "].");
        
        if ( true == needToExp ) {

        	File[] fileArray = null;
        	int lstIndex = 0;
        	File parentDir = null;
        	
        	lstIndex = path.lastIndexOf(File.separator);

        	if ( -1 == lstIndex ) {
        		exMsg = "ERROR: \"" + path + "\" is invalid (doesn't include path).";
        		TuxJDebug.debug(3, "< FileUtils.getExpandingPaths(): {" + exMsg + "}. throw IOException.");
        		throw new IOException(exMsg);
        	}
        	
        	parentDir = new File(path.substring(0,lstIndex));
        	
        	if ( !parentDir.exists() ) {
        		exMsg = "ERROR: \"" + parentDir + "\" is invalid (doesn't exist).";
        		TuxJDebug.debug(3, "< FileUtils.getExpandingPaths(): {" + exMsg + "}. throw IOException.");
        		throw new IOException(exMsg);
        	} 
        	
        	if ( !parentDir.isDirectory() ) {
        		exMsg = "ERROR: \"" + parentDir + "\" is invalid (not a directory).";
        		TuxJDebug.debug(3, "< FileUtils.getExpandingPaths(): {" + exMsg + "}. throw IOException.");
        		throw new IOException(exMsg);
        	}
        	
        	// Jar and zip searches go through the whole tree below parentDir, not just its top
        	// level.
        	if ( allowableExt.equals(".jar") || allowableExt.equals(".zip") ) {
        		
        		String[] strArray = null;
                
        		fileArray = listAllFiles( parentDir, allowableExt, true );
        		
        		if ( null == fileArray ) {
        			
        			exMsg = "WARNING: Cannot find matching file with extension \"" + allowableExt + "\".";
        			
        			TuxJDebug.debug(3, "< FileUtils.getExpandingPaths(): {" + exMsg + "}. returns null.");
        			
        			// No match gives null rather than an empty array, so callers must test for
        			// null.
        			return null;
        		}
                
        		strArray = new String[fileArray.length];

        		int sz = fileArray.length;
                
                for (int i = 0; i < sz; i++) {

                    // getCanonicalFile resolves "." and ".." and may throw IOException, which
                    // leaves this method as declared.
                    strArray[i] = fileArray[i].getCanonicalFile().getAbsolutePath();
                    
                }
                
                debugLogExpandingPaths(strArray);
        		
                TuxJDebug.debug(3, "< FileUtils.getExpandingPaths(): returns strArray[" + strArray.length + "].");
                
        		return strArray;
        		
        	} else if ( allowableExt.equals(".class") ) {
				
        		String[] strArray = null;
        		String[] strArrayTmp = null; // tmp variable, eliminating the duplication.
        		
        		int k=0; // initial value, using in the strArrayTmp.
        		String strAbsPath = null;
        		String strPath = null;
        		boolean dup=false;
    			
        		// For ".class" the result is the set of directories that hold matching files, not
        		// the files.
        		fileArray = listAllFiles( parentDir, allowableExt, true );
        		

                if ( null == fileArray || 0  == fileArray.length ) {
                	
        			exMsg = "WARNING: Cannot find matching file with extension \"" + allowableExt + "\".";
        			
        			TuxJDebug.debug(3, "< FileUtils.getExpandingPaths(): { " + exMsg + " }. returns null");
        		
        			return null;
        		}
                
                // Only list the path once time.
                strArrayTmp = new String[fileArray.length];
                
                for (int i = 0; i < fileArray.length; i++) {
                	
                	strAbsPath	= fileArray[i].getCanonicalFile().getAbsolutePath();
                	// strPath is the containing directory: "/app/classes/p/A.class" becomes
                	// "/app/classes/p".
                	strPath = strAbsPath.substring(0,strAbsPath.lastIndexOf(File.separator));
                	
                	dup=false;
                	
                	// Filled slots run contiguously from index 0, so the scan stops at the first
                	// null after the k entries so far. For /c/p/A.class, /c/p/B.class and
                	// /c/q/C.class, k ends at 2 with [/c/p, /c/q] in first-seen order.
                	for( int j = 0; null != strArrayTmp[j] && j < strArrayTmp.length;  j++ ) {
                		
                		if ( strArrayTmp[j].equals(strPath) ) {
                			
                			dup=true;
                			break;
                		}
                	}
                	
                	if ( true != dup ) {
                		
                		strArrayTmp[k] = strPath;
                    	k++;
                	}
                }
                
                // Trims the result to the k distinct directories.
                strArray = new String[k];
                System.arraycopy(strArrayTmp, 0, strArray, 0, k);
                
                debugLogExpandingPaths(strArray);
                
                TuxJDebug.debug(3, "< FileUtils.getExpandingPaths(): returns strArray[" + strArray.length + "].");
                
            	return strArray;
                
        	} else {
        		// case  '*'
        		ArrayList<File> fAList = new ArrayList<File>();
        		
        		File[] fDirArray = null;
                File[] fJarArray = null;
                File[] fZipArray = null;
                String[] strArray = null;
                int saL = 0;
                
            	// The result lists every directory under parentDir, parentDir first, then every
            	// .jar, then every .zip, all found recursively. It is never empty, because
            	// parentDir passed the directory checks above and listAllDirs always includes it.
            	fDirArray = listAllDirs(parentDir, fAList);

            	fJarArray = listAllFiles(parentDir, ".jar", true);
                fZipArray = listAllFiles(parentDir, ".zip", true);
                
                // find sz of total array before final allocation.
                saL = ( null == fDirArray ? 0 : fDirArray.length)
                    + ( null == fJarArray ? 0 : fJarArray.length)
                    + ( null == fZipArray ? 0 : fZipArray.length);
                
                strArray = new String[saL];
                
                // saL first held the total count so the array could be sized once; from here it is
                // the next write index.
                saL = 0;
                
                if ( null != fDirArray ) {
                
                	// directory
                	for (int i = 0; i < fDirArray.length; i++) {

                		strArray[saL] = fDirArray[i].getCanonicalFile().getAbsolutePath();
                    
                		saL++;
                    }
                }
                
                if ( null != fJarArray ) {
                    // jar files
                    for (int i = 0; i < fJarArray.length; i++) {

                        strArray[saL] = fJarArray[i].getCanonicalFile().getAbsolutePath();
                        
                        saL++;
                    }
                }

                if ( null != fZipArray ) {
                    // zip files
                	for (int i = 0; i < fZipArray.length; i++) {
                		
                		strArray[saL] = fZipArray[i].getCanonicalFile().getAbsolutePath();
                    
                		saL++;
                    }
                }
                
                debugLogExpandingPaths(strArray);
                
            	TuxJDebug.debug(3, "< FileUtils.getExpandingPaths(): returns strArray[" + strArray.length +	"].");
            	
            	return strArray;
        	}
        	
        } else {
        	
        	// A literal path may name a file or a directory; both pass the exists check.
        	File f = new File(path);
        	
        	if ( !f.exists() ) {
        		exMsg = "ERROR: \"" + path + "\" is invalid. (doesn't exist)";
        		
        		TuxJDebug.debug(3, "< FileUtils.getExpandingPaths(): Throw IOException.");
        		
        		throw new IOException(exMsg);
        	} 
        	
        	String[] strArray = new String[1];
        	// The single entry is canonical and absolute, like the entries of the expanded cases.
        	strArray[0] = f.getCanonicalFile().getAbsolutePath();
            
            debugLogExpandingPaths(strArray);
            
        	TuxJDebug.debug(3, "< FileUtils.getExpandingPaths(): return total [" + strArray.length +	"] paths.");
        	
        	return strArray;
        }
    }


    //
    // Delete whole dir.
    //
    public static void deleteDir(File dir) {
    
    	// list() gives null when dir is not a directory or cannot be read; the empty array then
    	// leaves only the final dir.delete().
    	String[] files = dir.list();

        if (null == files) { files = new String[0]; }
        
        File file;
        
        // Children go first, since File.delete does not remove a directory that still has entries.
        for (int i = 0; i < files.length; i++) {
        	
            file = new File(dir, files[i]);
            
            if ( file.isDirectory() ) {
            	
                deleteDir(file);
                
            } else {
            	
                file.delete();
            }
        }
        
        dir.delete();
        
    }
    
    //
    //  get the file URL.
    //
    public static URL getFileURL(File file) {
    	
    	try {
    		
    		// If canonicalization fails, the IOException is dropped and the file is used as given.
    		file = file.getCanonicalFile();
    	    
    	} catch (IOException e) {}

    	try {
    		
    		// File.toURI ends the URI with a slash when the file is an existing directory, so such
    		// a URL names the directory itself.
    		return file.toURI().toURL();
    	
    	} catch (MalformedURLException e) {
    		// Should never happen for a file URI.
    		throw new InternalError();
    		
    	}
        
    }

    //
    //  get the URLs of file.
    //
    public static URL[] pathToURLs(File[] path) {
    	
        // The output keeps input order, with one URL per file.
        URL[] urls = new URL[path.length];
        
        for (int i = 0; i < path.length; i++) {
        	
            urls[i] = getFileURL(path[i]);
        }
        
        return urls;
        
    }
    

    //
    //  Simple test of getExpandingPaths.
    //
    public static void main(String[] args) {
    	
    	String testPath = "C:\\Test1\\Test2\\Test3\\Test4/*.jar";
    	String strPath = null;
    	String[] extsPath = null;
    	
    	try {
    		
    		extsPath = getExpandingPaths(testPath);
    	
    		// getExpandingPaths returns null when no matching file is found, so nothing is printed
    		// then.
    		if ( null != extsPath ) {
    		
    			for ( String s: extsPath ) {
    	        	
    				strPath = s;
    				System.out.println("|-->PATH = [" + strPath + "]");
    			}
    		}
    	
    	} catch ( Throwable ex ) {
    		
    		// Any failure, such as a missing parent directory, is printed rather than rethrown.
    		ex.printStackTrace();
    	}
    }
    
}
