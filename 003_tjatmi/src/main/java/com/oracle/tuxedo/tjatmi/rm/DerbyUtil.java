package com.oracle.tuxedo.tjatmi.rm;

import com.oracle.tuxedo.tjatmi.TuxJDebug;

import java.util.StringTokenizer;

public class DerbyUtil {
	
	public static  void setUrl(Class clazz, Object obj, String url) throws TuxATMIRMException {
		String databaseName = null;
		String create = null;
		boolean networkServer = false;
		String portStr = null;
		String hostnameStr = null;
		TuxJDebug.debug(32, "> DerbyUtil.setUrl(" + clazz + ", " + obj + ", " + url + ")...");
		
		// parse the URL
		StringTokenizer st = new StringTokenizer(url, ":;", true);
		// For example, jdbc:derby:/mydb:create gives the tokens jdbc, :, derby, :, /mydb, :,
		// create, with each separator standing as its own token.
		if (st.hasMoreTokens()) {
			String token = st.nextToken();
			
			// check for jdbc
			if (!"jdbc".equals(token)) {
				String errStr = "URL does not start with 'jdbc' prefix: " + url;
				TuxJDebug.debug(32, "< DerbyUtil.setUrl(): {" + errStr + "}. throw TuxATMIRMException");
				throw new TuxATMIRMException(errStr);
			}

			if (st.hasMoreTokens()) {
				token = st.nextToken();
				// check for ':'
				if (!":".equals(token)) {
					String errStr = "URL is illegal! Expected ':' after 'jdbc' prefix, but found '" + token + "': " + url;
					TuxJDebug.debug(32, "< DerbyUtil.setUrl(): {" + errStr + "}. throw TuxATMIRMException");
					throw new TuxATMIRMException(errStr);
				}
			} else {
				String errStr = "URL is illegal! Expected ':' after 'jdbc' prefix, but URL ends already: " + url;
				TuxJDebug.debug(32, "< DerbyUtil.setUrl(): {" + errStr + "}. throw TuxATMIRMException");
				throw new TuxATMIRMException(errStr);
			}

			if (st.hasMoreTokens()) {
				token = st.nextToken();
				// check for derby
				if (!"derby".equals(token)) {
					String errStr = "URL is illegal! Expected 'derby', but found '" + token + "': " + url;
					TuxJDebug.debug(32, "< DerbyUtil.setUrl(): {" + errStr + "}. throw TuxATMIRMException");
					throw new TuxATMIRMException(errStr);
				}
			} else {
				String errStr = "URL is illegal! Expected database type, but URL ends already: " + url;
				TuxJDebug.debug(32, "< DerbyUtil.setUrl(): {" + errStr + "}. throw TuxATMIRMException");
				throw new TuxATMIRMException(errStr);
			}
			
			if (st.hasMoreTokens()) {
				token = st.nextToken();
				// check for ':'
				if (!":".equals(token)) {
					String errStr = "URL is illegal! Expected ':' after database type, but found '" + token + "': " + url;
					TuxJDebug.debug(32, "< DerbyUtil.setUrl(): {" + errStr + "}. throw TuxATMIRMException");
					throw new TuxATMIRMException(errStr);
				}
			} else {
				String errStr = "URL is illegal! Expected ':' after database type, but URL ends already: " + url;
				TuxJDebug.debug(32, "< DerbyUtil.setUrl(): {" + errStr + "}. throw TuxATMIRMException");
				throw new TuxATMIRMException(errStr);
			}
			
			if (st.hasMoreTokens()) {
				token = st.nextToken();

				//firstly check whether it is embedded mode or network Server mode.
				if (!token.startsWith("/")) {
					String errStr = "URL is illegal! Expected '/' for the database name, but found '" + token + "': " + url;
					TuxJDebug.debug(32, "< DerbyUtil.setUrl(): {" + errStr + "}. throw TuxATMIRMException");
					throw new TuxATMIRMException(errStr);
				}
				if(token.startsWith("//")) {
					networkServer = true;
					hostnameStr= token.substring(2);
					// Missing tokens become empty strings here, so a URL that stops after the host
					// reaches the '//' check below and fails with TuxATMIRMException rather than a
					// tokenizer exception.
					token = st.hasMoreTokens() ? st.nextToken() : ""; //:
					token = st.hasMoreTokens() ? st.nextToken() : ""; //port;	
					// The port token is '1527//mydb'; splitting at the first '//' gives port
					// '1527' and database 'mydb'. Unlike DB2Util, this form separates the port
					// from the name with two slashes.
					int idx = token.indexOf("//");
					if (idx < 0) {
						String errStr = "URL is illegal! Expected 'port//databasename' after host name: " + url;
						TuxJDebug.debug(32, "< DerbyUtil.setUrl(): {" + errStr + "}. throw TuxATMIRMException");
						throw new TuxATMIRMException(errStr);
					}
					portStr = token.substring(0, idx); //port
					token = token.substring(idx+2);
				}
				databaseName = token;
			} else {
				String errStr = "URL is illegal! Expected 'databasename' after database type, but URL ends already: " + url;
				TuxJDebug.debug(32, "< DerbyUtil.setUrl(): {" + errStr + "}. throw TuxATMIRMException");
				throw new TuxATMIRMException(errStr);
			}

			if (st.hasMoreTokens()) {
				token = st.nextToken();
				// check for ':'
				if (!":".equals(token)) {
					String errStr = "URL is illegal! Expected ':' after database name, but found '" + token + "': " + url;
					TuxJDebug.debug(32, "< DerbyUtil.setUrl(): {" + errStr + "}. throw TuxATMIRMException");
					throw new TuxATMIRMException(errStr);
				}
			} else {
				String errStr = "URL is illegal! Expected ':' after database name, but URL ends already: " + url;
				TuxJDebug.debug(32, "< DerbyUtil.setUrl(): {" + errStr + "}. throw TuxATMIRMException");
				throw new TuxATMIRMException(errStr);
			}
			
			if (st.hasMoreTokens()) {
				token = st.nextToken();
				//check that the create field is create or boot
				if((token.compareTo("create") == 0) || (token.compareTo("boot") == 0)){
					create = token;
				}
				else {
					String errStr = "URL is illegal! create field should be create or boot";
					TuxJDebug.debug(32, "< DerbyUtil.setUrl(): {" + errStr + "}. throw TuxATMIRMException");
					throw new TuxATMIRMException(errStr);					
				}
			} else {
				String errStr = "URL is illegal! Expected 'create/boot' after ':', but URL ends already: " + url;
				TuxJDebug.debug(32, "< DerbyUtil.setUrl(): {" + errStr + "}. throw TuxATMIRMException");
				throw new TuxATMIRMException(errStr);
			}

		} else {
			String errStr = "URL is empty!";
			TuxJDebug.debug(32, "< DerbyUtil.setUrl(): {" + errStr + "}. throw TuxATMIRMException");
			throw new TuxATMIRMException(errStr);
		}
			
		try {
			//set properties
			RMClassUtils.invokeMethod(clazz, obj, "setDatabaseName", databaseName);
			// The literal 'create' or 'boot' is passed as the setCreateDatabase argument.
			RMClassUtils.invokeMethod(clazz, obj, "setCreateDatabase", create);

                        if(networkServer) {
                           RMClassUtils.invokeMethod(clazz, obj, "setServerName", hostnameStr);
		           int port = Integer.parseInt(portStr);
		           RMClassUtils.invokeMethod(clazz, obj, "setPortNumber", port);
                        }   
		} catch (Throwable e) {
			String errStr = "Can not connect to DataSource, call its method fail " + e.getMessage();
			TuxJDebug.debug(32, "< DerbyUtil.setUrl(): {" + errStr + "}. throw TuxATMIRMException");
			throw new TuxATMIRMException(errStr);
		}
		return;
	}
       
}
