package com.oracle.tuxedo.tjatmi.rm;

//
//	TuxConstants Class.
//			DataSourceType Enum 			- Type of the underlying data source.
//			ConnectionType Enum 			- Type of the database connection.
//			ConnectionPolicy Enum 			- Policy used to seize a connection.
//
public class TuxConstants {
	
	/**
	 * Lookups in these enums go by constant name, not by tag, and toString returns the tag.
	 */
	static public enum DataSourceType {
		
		OTHER("other"),						// Fallback for an unknown type of data source. 
		ORACLE("oracle"),					// non transaction Oracle database.
		ORACLEXA("oraclexa"),				// transactional Oracle database.
		DB2("db2"),							// non transaction Db2 database.
		DB2XA("db2xa"),					// transactional Db2 database.
		SQLSERVER("sqlserver"),		// non transaction SQL server database.
		SQLSERVERXA("sqlserverxa"),	// transactional SQL server database.
		MYSQL("mysql"),					// non transaction MySQL database.
		MYSQLXA("mysqlxa"),				// transactional MySQL database.
		DERBY("derby"),			// non transaction Derby database.
		DERBYXA("derbyxa"); // transactional Derby database.

		private final String tag;
		
		// Internal function.
		private DataSourceType ( String tag ) {
			this.tag = tag;
		}
		
		// Use this in place of valueOf. 
	    public static DataSourceType findDataSourceType ( String tag ) {
		    
	    	// tag must not be null. It is matched against the constant names after upper-casing,
	    	// so "oraclexa" gives ORACLEXA. Any unmatched string gives OTHER instead of an
	    	// exception.
	    	try {
	    		
	        	return DataSourceType.valueOf(DataSourceType.class, tag.toUpperCase() );
	        	
	        } catch(IllegalArgumentException ex) {
	        	
	        	return OTHER;
	        }
	    }
	    
		/**
		 * Returns the lower-case tag, so name() and toString() differ.
		 */
		public String toString() { 
		
			return tag; 
		}	
		
	}
	
	static public enum ConnectionType {
		
		JDBC("jdbc"),	// jdbc connection. 
		OTHER("other");	// Fallback for any other connection type.
	
		private final String tag;
		
		// Internal function.
		private ConnectionType ( String tag ) {
			this.tag = tag;
		}
		
		// Use this in place of valueOf. 
	    public static ConnectionType findConnectionType ( String tag ) {
		    
	        // Same rule: "jdbc" or "JDBC" gives JDBC, anything else gives OTHER, and a null tag
	        // throws.
	        try {
	        	
	        	return ConnectionType.valueOf(ConnectionType.class, tag.toUpperCase() );
	        	
	        } catch(IllegalArgumentException ex) {
	        	
	        	return OTHER;
	        }
	    }
	    
		public String toString() { 
		
			return tag; 
		}
	}
	
	static public enum ConnectionPolicy {
	
		THREADLOCAL("threadlocal"),		// Thread local connection. 
		CONNECTIONPOOL("connectionpool"),	// Connection pool.
		OTHER("other");	// Fallback for any other connection policy.
		
		private final String tag;
		
		// Internal function.
		private ConnectionPolicy ( String tag) {
			this.tag = tag;
		}
		
		// Use this in place of valueOf. 
	    public static ConnectionPolicy findConnectionPolicy ( String tag ) {
		    
	    	// Same rule: "ThreadLocal" gives THREADLOCAL, and unmatched strings give OTHER.
	    	try {
	    		
	        	return ConnectionPolicy.valueOf(ConnectionPolicy.class, tag.toUpperCase() );
	        	
	        } catch(IllegalArgumentException ex) {
	        	
	        	return OTHER;
	        }
	    }
	    
		public String toString() { 
		
			return tag; 
		}	
		
	}
	
}
