package com.oracle.tuxedo.tjatmi.rm;

import com.oracle.tuxedo.tjatmi.TuxJDebug;

import java.util.StringTokenizer;

public class DB2Util {
	public static void setUrl(Class clazz, Object obj, String url) throws TuxATMIRMException {
		String databaseName = null;
		String create = null;
		boolean networkServer = false;
		String portStr = null;
		String hostnameStr = null;
		// Always passed as 4; nothing in the URL changes it.
		int driverType = 4;
		
		TuxJDebug.debug(32, "> DB2Util.setUrl(" + clazz + ", " + obj + ", " + url + ")...");
		
		// parse the URL
		StringTokenizer st = new StringTokenizer(url, ":;", true);
		// With delimiters returned, 'jdbc:db2:SAMPLE' yields the tokens jdbc, :, db2, :, SAMPLE,
		// so each separator is checked as a token of its own.
		if (st.hasMoreTokens()) {
			String token = st.nextToken();
			
			// check for jdbc
			if (!"jdbc".equals(token)){
				String errStr = "URL does not start with 'jdbc' prefix: " + url;
				TuxJDebug.debug(32, "< DB2Util.setUrl(): {" + errStr + "}. throw TuxATMIRMException");
				throw new TuxATMIRMException(errStr);
			}

			if (st.hasMoreTokens()) {
				token = st.nextToken();
				// check for ':'
				if (!":".equals(token)) {
					String errStr = "URL is illegal! Expected ':' after 'jdbc' prefix, but found '" + token + "': " + url;
					TuxJDebug.debug(32, "< DB2Util.setUrl(): {" + errStr + "}. throw TuxATMIRMException");
					throw new TuxATMIRMException(errStr);
				}
			} else {
				String errStr = "URL is illegal! Expected ':' after 'jdbc' prefix, but URL ends already: " + url;
				TuxJDebug.debug(32, "< DB2Util.setUrl(): {" + errStr + "}. throw TuxATMIRMException");
				throw new TuxATMIRMException(errStr);
			}

			if (st.hasMoreTokens()) {
				token = st.nextToken();
				// check for db2
				if (!"db2".equals(token)) {
					String errStr = "URL is illegal! Expected 'db2', but found '" + token + "': " + url;
					TuxJDebug.debug(32, "< DB2Util.setUrl(): {" + errStr + "}. throw TuxATMIRMException");
					throw new TuxATMIRMException(errStr);
				}
			} else {
				String errStr = "URL is illegal! Expected database type, but URL ends already: " + url;
				TuxJDebug.debug(32, "< DB2Util.setUrl(): {" + errStr + "}. throw TuxATMIRMException");
				throw new TuxATMIRMException(errStr);
			}
			
			if (st.hasMoreTokens()) {
				token = st.nextToken();
				// check for ':'
				if (!":".equals(token)) {
					String errStr = "URL is illegal! Expected ':' after database type, but found '" + token + "': " + url;
					TuxJDebug.debug(32, "< DB2Util.setUrl(): {" + errStr + "}. throw TuxATMIRMException");
					throw new TuxATMIRMException(errStr);
				}
			} else {
				String errStr = "URL is illegal! Expected ':' after database type, but URL ends already: " + url;
				TuxJDebug.debug(32, "< DB2Util.setUrl(): {" + errStr + "}. throw TuxATMIRMException");
				throw new TuxATMIRMException(errStr);
			}
			
			if (st.hasMoreTokens()) {
				token = st.nextToken();								
				if (token.startsWith("//")) {
					networkServer = true;					
					hostnameStr = token.substring(2);
					// The next token is the ':' after the host, and the one after that is
					// '50000/SAMPLE', which is split at the first '/' into port '50000' and
					// database 'SAMPLE'. A URL cut short here, or one with no '/', fails with a
					// runtime exception from StringTokenizer or substring rather than
					// TuxATMIRMException.
					token = st.nextToken(); //:
					token = st.nextToken(); //port
					int idx = token.indexOf("/");
					portStr = token.substring(0, idx);
					token = token.substring(idx + 1);
				}				
				// In the plain form, the token after 'db2:' is used as the name unchanged, and
				// anything after a later ':' or ';' is never read.
				databaseName = token;
			} else {
				String errStr = "URL is illegal! Expected 'databasename' after database type, but URL ends already: " + url;
				TuxJDebug.debug(32, "< DB2Util.setUrl(): {" + errStr + "}. throw TuxATMIRMException");
				throw new TuxATMIRMException(errStr);
			}
			
		} else {
			String errStr = "URL is empty!";
			TuxJDebug.debug(32, "< DB2Util.setUrl(): {" + errStr + "}. throw TuxATMIRMException");
			throw new TuxATMIRMException(errStr);
		}

		try {
			//set properties
			RMClassUtils.invokeMethod(clazz, obj, "setDatabaseName", databaseName);
			RMClassUtils.invokeMethod(clazz, obj, "setDriverType", driverType);
                        if(networkServer) {                                               
                           RMClassUtils.invokeMethod(clazz, obj, "setServerName", hostnameStr);			   
		           // A non-numeric port makes parseInt throw NumberFormatException, which the
		           // catch below turns into TuxATMIRMException, but only after setDatabaseName,
		           // setDriverType and setServerName have already been applied to the object.
		           int port = Integer.parseInt(portStr);
		           RMClassUtils.invokeMethod(clazz, obj, "setPortNumber", port);
                        }

		} catch (Throwable e) {
			// Only the message of the reflective failure is kept in the new exception.
			String errStr = "Can not connect to DataSource, call its method fail " + e.getMessage();
			TuxJDebug.debug(32, "< DB2Util.setUrl(): {" + errStr + "}. throw TuxATMIRMException");
			throw new TuxATMIRMException(errStr);
		}
		TuxJDebug.debug(32, "< DB2Util.setUrl(): OK. return");
		return;
	}
     }
