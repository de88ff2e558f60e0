/*
 * Builds a JDBC data source object by reflection from a JDBCConnectionParm: it loads and
 * instantiates the configured class, then applies the connection URL according to the data source
 * type. Derby and DB2 types, XA or not, hand the URL to DerbyUtil or DB2Util, which parse it into
 * separate properties. Oracle types pass the whole URL to setURL. Every failure becomes a
 * TuxATMIRMException, and the object is returned untyped for the caller to cast.
 */
package com.oracle.tuxedo.tjatmi.rm;

import com.oracle.tuxedo.tjatmi.TuxJDebug;

public class DataSourceFactory {
	
	public static Object createJdbcDataSource(JDBCConnectionParm jdbcParm) throws TuxATMIRMException {
		TuxJDebug.debug(32, "> DataSourceFactory.createJdbcDataSource(" + jdbcParm + ")...");		
		String className = jdbcParm.getDataSourceClass();
		Class clazz;
		try {
			// Loading the class first keeps a missing class apart from a failure to construct it;
			// both catch branches report the same message.
			clazz = RMClassUtils.forName(className);
		}catch (ClassNotFoundException cnfe) {
			String errStr = "Can not find the class " + className;
			TuxJDebug.debug(32, "< DataSourceFactory.createJdbcDataSource(): {" + errStr + "}. throw TuxATMIRMException");
			throw new TuxATMIRMException(errStr);
		} catch (Throwable e) {
			String errStr = "Can not find the class " + className;
			TuxJDebug.debug(32, "< DataSourceFactory.createJdbcDataSource(): {" + errStr + "}. throw TuxATMIRMException");
			throw new TuxATMIRMException(errStr);
		}
		
		Object ds;
		try {
			// The instance is created again from the class name rather than from clazz, and clazz
			// is used only to look up the setters afterwards.
			ds = RMClassUtils.createObject(className);
		} catch (Throwable e) {
			String errStr = "Can not create the object " + e.getMessage();
			TuxJDebug.debug(32, "< DataSourceFactory.createJdbcDataSource(): {" + errStr + "}. throw TuxATMIRMException");
			throw new TuxATMIRMException(errStr);
		}
		
		TuxConstants.DataSourceType datasourceType = jdbcParm.getDataSourceType();
		String Url = jdbcParm.getConnectionUrl();			
		
		//set connection properties from the URL
		if ((datasourceType == TuxConstants.DataSourceType.DERBYXA) || (datasourceType == TuxConstants.DataSourceType.DERBY)) {
			try {
				DerbyUtil.setUrl(clazz, ds, Url);
			} catch (TuxATMIRMException e) {
				// The helper's message is wrapped once more, so a parse error reads with this
				// prefix placed in front of the helper's own text.
				String errStr = "Can not connect to DataSource, call its method fail " + e.getMessage();
				TuxJDebug.debug(32, "< DataSourceFactory.createJdbcDataSource(): DERBY {" + errStr + "}. throw TuxATMIRMException");
				throw new TuxATMIRMException(errStr);
			}

		} else if ((datasourceType == TuxConstants.DataSourceType.DB2XA) || (datasourceType == TuxConstants.DataSourceType.DB2)) {
			try {
				DB2Util.setUrl(clazz, ds, Url);
			} catch (TuxATMIRMException e) {
				String errStr = "Can not connect to DataSource, call its method fail " + e.getMessage();
				TuxJDebug.debug(32, "< DataSourceFactory.createJdbcDataSource(): DB2 {" + errStr + "}. throw TuxATMIRMException");
				throw new TuxATMIRMException(errStr);
			}

		} else if ((datasourceType == TuxConstants.DataSourceType.ORACLEXA) || (datasourceType == TuxConstants.DataSourceType.ORACLE)) {

			try {
				// Oracle data sources take the URL whole, so no parsing or checking of it happens
				// on this path.
				RMClassUtils.invokeMethod(clazz, ds, "setURL", Url);
			} catch (Throwable e) {
				String errStr = "Can not connect to DataSource, call its method fail " + e.getMessage();
				TuxJDebug.debug(32, "< DataSourceFactory.createJdbcDataSource(): ORACLE {" + errStr + "}. throw TuxATMIRMException");
				throw new TuxATMIRMException(errStr);
			}


		} else {
			// Any other type fails here after the object has already been created, and that object
			// is not returned.
			String errStr = "Can not connect to DataSource, call its method fail " 
						+ "unsupported datasource type: " + datasourceType;

			TuxJDebug.debug(32, "< DataSourceFactory.createJdbcDataSource(): {" + errStr + "}. throw TuxATMIRMException");
			throw new TuxATMIRMException(errStr);
		}
		
		TuxJDebug.debug(32, "< DataSourceFactory.createJdbcDataSource(): return {" + ds + "}.");
		return ds;
	}
}
