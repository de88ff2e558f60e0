/*
 * Defines the checked exception for this cache layer. It carries an integer error code and an
 * optional detail string, and declares the known codes in groups of a hundred: cache, key, value,
 * admin, command, config and property. A static lookup turns a code into fixed descriptive text,
 * separately from the instance's own string form.
 */
package com.oracle.tuxedo.tdc;

/**
 * @brief 异常
 * 
 */
public final class TDCError extends java.lang.Exception {
	/**
	 * Set only by the constructors and read back through getError, so the code stays fixed for the
	 * exception's life.
	 */
	private int errno;
	/**
	 * Empty rather than null when the one-argument constructor is used.
	 */
	private String errStr;

	/**
	 * Each group's base value equals its first specific code, so the two are interchangeable. The
	 * property group is the exception: its base 700 sits below its first code, 701.
	 */
	public static final int TDC_ERR_CACHE_BASE            = 100;
	public static final int TDC_ERR_COHCACHE_NOTEXIST  = 100;	
	public static final int TDC_ERR_CACHE_UNAVAIL         = 101;
	public static final int TDC_ERR_CACHENAME_INVALID     = 102;
	public static final int TDC_ERR_KEY_BASE              = 200;
	public static final int TDC_ERR_KEY_NOTEXIST          = 200;
	public static final int TDC_ERR_KEY_INVALID           = 201;
	public static final int TDC_ERR_KEYTYPE_INVALID       = 202;
	public static final int TDC_ERR_VAL_BASE              = 300;
	public static final int TDC_ERR_VAL_INVALID           = 300;
	public static final int TDC_ERR_VALTYPE_INVALID       = 301;
	public static final int TDC_ERR_ADM_BASE              = 400;
	public static final int TDC_ERR_CMD_BASE              = 500;
	public static final int TDC_ERR_CMD_INVALID           = 500;
	public static final int TDC_ERR_CONFIG_BASE           = 600;
	public static final int TDC_ERR_CONFIGFILE_INVALID    = 600;
	public static final int TDC_ERR_SNAME_FORMAT          = 601;

	public static final int TDC_ERR_PRO_BASE					= 700 ;
	public static final int TDC_ERR_PRO_NOTEXISTED			= 701 ;
	public static final int TDC_ERR_PRO_INVALID				= 702 ;
	public static final int TDC_ERR_PRO_MODE_INVALID 		= 703;
	public static final int TDC_ERR_PRO_BACKUP_FAIED			= 704 ;
	public static final int TDC_ERR_PRO_ROLLBACK_FAIED		= 705 ;
	
     /**
      * With an empty detail, toString gives only the code and a colon, for example "101:".
      */
     public TDCError(final int error) {
          this.errno  = error;
          this.errStr = "";
    }

	public TDCError(final int errno, final String errStr) {
          this.errno  = errno;
          this.errStr = errStr;
    }
	
	public int getError() {
		return errno;
	}
	public String getErrStr() {
		return errStr;
	}
	/**
	 * Builds the code and detail joined by a colon, for example "601:bad name". The message held
	 * by Exception is never set here, so getMessage returns null.
	 */
	public String toString() {
		return (new String(errno + ":"+ errStr));
	} 
	
     /**
      * @brief 错误码对应的错误描述
      * @param errno 错误码
      * @return 错误描述
      */
	public static String TDCErrortoStr(final int errno) {
// Checks codes in order and returns the first match. A base code resolves to its first code's
// text, so 200 gives "cache key does not exist". Codes with no entry, such as 400 or 700, fall
// through to the final branch, which embeds the number.
return (errno == TDC_ERR_COHCACHE_NOTEXIST)   	  		? (new String("ERROR:coherence cache does not exist")): 
		(errno == TDC_ERR_CACHE_UNAVAIL)      	  		? (new String("ERROR:coherence server is not available")): 
		(errno == TDC_ERR_CACHENAME_INVALID)   	  		? (new String("ERROR:cache name is invalid")): 
		(errno == TDC_ERR_KEY_NOTEXIST)       	  		? (new String("ERROR:cache key does not exist")): 
		(errno == TDC_ERR_KEY_INVALID)        	  		? (new String("ERROR:cache key is invalid")): 
		(errno == TDC_ERR_KEYTYPE_INVALID)      			? (new String("ERROR:key type is invalid")): 
		(errno == TDC_ERR_VAL_INVALID)          			? (new String("ERROR:cache value is invalid")): 
		(errno == TDC_ERR_VALTYPE_INVALID)       			? (new String("ERROR:value type is invalid")): 
		(errno == TDC_ERR_CMD_INVALID)           			? (new String("ERROR:cache command is invalid")): 
		(errno == TDC_ERR_CONFIGFILE_INVALID)    			? (new String("ERROR:config file is invalid")): 
		(errno == TDC_ERR_SNAME_FORMAT)           			? (new String("ERROR:service name is invalid")): 
		(errno ==TDC_ERR_PRO_NOTEXISTED)						? (new String("WARN: contain some properties which are not existed")):
		(errno ==TDC_ERR_PRO_INVALID)							? (new String("ERROR: contain some properties which are invalid ")):
		(errno ==TDC_ERR_PRO_MODE_INVALID)						? (new String("ERROR: the operation mode is wrong")):
		(errno ==TDC_ERR_PRO_BACKUP_FAIED)						? (new String("ERROR: backup the TDC property file failed")):
		(errno ==TDC_ERR_PRO_ROLLBACK_FAIED)					? (new String("ERROR: rollback the TDC property file failed")):
		(					(new String("Unknonw TDCError=("+ errno + ")")));
	}
}
