/*
 * Runs as a Tuxedo Java server in front of Coherence caches. Each configured client cache name is
 * advertised as a service whose requests land in tcache. tcache reads a command from the meta TCM
 * and maps the service name to a Coherence cache name. It then puts, gets or removes entries, or
 * returns the cache's configuration. tpsvrinit must run first: it reads the -f properties file,
 * fills the name map, checks whether Coherence log lines need an ECID, advertises the services and
 * registers the TA_TDC_UPDATECFG admin command. That command lands in updateConfiguration, which
 * edits the properties, writes the file and rebuilds the in-memory maps.
 */
package com.oracle.tuxedo.tdc;

import com.oracle.tuxedo.tjatmi.TPSVCINFO;
import com.oracle.tuxedo.tjatmi.TuxATMITrace;
import com.oracle.tuxedo.tjatmi.TuxAppContext;
import com.oracle.tuxedo.tjatmi.TuxException;
import com.oracle.tuxedo.tjatmi.TuxMetaTcmUtil;
import com.oracle.tuxedo.tjatmi.TuxedoJavaServer;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;
import com.tangosol.net.RequestPolicyException;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.util.Filter;
import com.tangosol.util.extractor.IdentityExtractor;
import com.tangosol.util.extractor.KeyExtractor;
import com.tangosol.util.filter.LikeFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oracle.dms.context.ContextComponentsFactory;
import oracle.dms.context.DMSContextManager;
import oracle.dms.context.ExecutionContext;
import oracle.dms.context.ExecutionContextComponents;

import weblogic.wtc.jatmi.Ferror;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedCArray;
import weblogic.wtc.jatmi.TypedFML32;
import weblogic.wtc.jatmi.TypedString;

/**
 * Every advertised cache service calls tcache on this server, and state built in tpsvrinit is
 * shared by all service threads. For that reason the maps are synchronized wrappers and the
 * configuration update is a synchronized method.
 */
public class Tcache4Coherence extends TuxedoJavaServer
{
  /**
   * Keeps one NamedCache per Coherence name so repeated requests reuse the handle. Entries are
   * added lazily by getCacheInstance and dropped by upadteMemConfig or tpsvrdone.
   */
  private Map<String,NamedCache> m_cohCacheMap;          //cohCacheName -- NamedCache
  /**
   * Filled only from coh.cache.name.<client> keys. Because the service prefix is empty, a client
   * name is also the advertised service name.
   */
  private Map<String,String> m_cacheNameMap;             //clientCacheName -- cohCacheName

  /**
   * Live configuration, read from the -f file and edited by the admin command.
   */
  private Properties m_tdcProperty;
  /**
   * Snapshot used to restore m_tdcProperty when an update fails; backupProperties refreshes it at
   * the start of each update.
   */
  private Properties m_tdcPropertyBack;
  /**
   * Per-thread execution context activated for the ECID last seen on that thread, so setECID can
   * deactivate it when the ECID changes.
   */
  private Map<Thread,ExecutionContext>  m_ctxMap;
  /**
   * Per-thread last ECID; comparing against it lets setECID skip rebuilding the context when
   * consecutive requests on a thread share an ECID.
   */
  private Map<Thread,String>            m_ecidMap;
  /**
   * Set to 1 by logECIDorNot when the Coherence logging message format mentions ecid; while it is
   * 0, setECID returns at once.
   */
  private int m_needecid = 0;

  /**
   * Set to 1 when options.logging is yes; tcache then writes each request outcome to the Coherence
   * log at level 6.
   */
  private int     m_logging = 0;
  /**
   * Path given after -f. updateConfiguration rewrites this file, and backupProperties derives the
   * .bak path from it.
   */
  private String  m_conffile  = null;
  private String  m_conffileBack = null;
  /**
   * Error code of the current admin update, read back to fill the error string in the reply.
   */
  private int     m_errno;


  /**
   * Debug level passed to every tmjdebug trace in this class.
   */
  public final static int TDCJ_DBGLVL = 130;

  /**
   * Used as a regular expression by getPropertykeys and isValidProperty, so each '.' matches any
   * character. The prefix below is stripped from a matching key to get the client cache name.
   */
  public static final String CACHE_NAME_PATTERN = "coh.cache.name.*";
  public static final String CACHE_NAME_PREFIX = "coh.cache.name.";
  /**
   * Empty, so checkNameFormat accepts any non-null service name and the client cache name equals
   * the service name.
   */
  public static final String SERVICE_NAME_PREFIX = "";

  public static final String PROVIDER_DEFAULT = "provider.default";
  public static final String PROVIDER_LIB_PATTERN = "provider.library.*";
  public static final String PROVIDER_LIB_PREFIX = "provider.library.";

  public static final String CACHE_PROVIDER_PATTERN = "cache.provider.*";
  public static final String CACHE_PROVIDER_PREFIX = "cache.provider.";

  public static final String CACHE_ENCODE_PATTERN = "cache.options.encoding.*";
  public static final String CACHE_ENCODE_PREFIX = "cache.options.encoding.";
  public static final String ENCODE_DEFAULT = "options.encoding";

  public static final String LOGGING_DEFAULT = "options.logging";

  /**
   * Provider name coh_getConf reports when neither cache.provider.<name> nor provider.default is
   * set.
   */
  public static final String DEFAULT_PROVIDER_NAME = "tdc4coh";
  public static final String DEFAULT_LIB_NAME = "tdc4coh";

  /**
   * Key prefix deleted from every opened cache at shutdown through a case-insensitive LIKE match.
   */
  public static final String SERVICE_CACHING_KEYFORMAT = "tdc_svc_";

  /**
   * Selects where getCacheKey reads the key: the request buffer itself for USERTCM, or an
   * occurrence of a meta TCM field for METATCM.
   */
  public static final int    KEYPOS_USERTCM = 0;
  public static final int    KEYPOS_METATCM = 1;
  /**
   * upadteMemConfig logs and skips client names longer than this.
   */
  public static final int    MAXCLIENTCACHENAME = 78;
	
  /**
   * Command strings read from the meta TCM; getCacheCmd checks them against its own list, which
   * does not include freecache.
   */
  class CMD
  {
    public static final String TDC_GETCONF = "getconf";
    public static final String TDC_GETCACHE = "getcache";
    public static final String TDC_FREECACHE = "freecache";
    public static final String TDC_PUT = "put";
    public static final String TDC_GET = "get";
    public static final String TDC_REMOVE = "remove";
    public static final String TDC_MREMOVE = "mremove";
    public static final String TDC_REMOVEALL = "removeall";
  }

  /**
   * Type codes for keys and values; getDataType reports TDC_ERRTYPE for a cached object that is
   * neither byte[] nor String.
   */
  class DATATYPE
  {
    public static final char TDC_STRTYPE = '0';
    public static final char TDC_BINTYPE = '1';
    public static final char TDC_ERRTYPE = 'e';
  }

  /**
   * Values of the key format field; coh_remove treats 'format' as a key prefix and any other
   * value, or none, as an exact key.
   */
  class KEYFORMAT
  {
    public static final String TDC_KEYFORMAT_UNIQUE = "unique";
    public static final String TDC_KEYFORMAT_FORMAT = "format";
  }
	
  /**
   * Modes for updateConfiguration and isValidProperty; 'init' is used only when checkProperties
   * screens the file at start-up.
   */
  class UPDATEPROPERTYMODE
  {
    public static final String TDC_UPDATE_INIT = "init";
    public static final String TDC_UPDATE_NEW = "new";
    public static final String TDC_UPDATE_DEL = "delete";
    public static final String TDC_UPDATE_MODIFY = "modify";
  }

  /**
   * Looks in m_cohCacheMap first and asks CacheFactory only on a miss, storing a non-null result
   * so later requests skip the factory. An IllegalArgumentException from the factory becomes the
   * cache-not-exist TDCError; other exceptions propagate to tcache.
   */
  private NamedCache getCacheInstance(String cohCacheName) throws Exception
  {
    TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "> Tcache4Coherence.getCacheInstance(): "+cohCacheName);
    TuxAppContext myAppCtxt = null;
    String errStr = null;
    NamedCache cache = null;

    try
    {
      myAppCtxt = getTuxAppContext();

      cache = m_cohCacheMap.get(cohCacheName);

      if(null == cache)
      {
        cache = CacheFactory.getCache(cohCacheName);
        if(cache != null)
        {
          m_cohCacheMap.put(cohCacheName,cache);
          myAppCtxt.userlog("Tcache4Coherence:getcache success!");
        }
      }
    }
    catch(IllegalArgumentException ex)
    {
      errStr = TDCError.TDCErrortoStr(TDCError.TDC_ERR_COHCACHE_NOTEXIST);
      TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "<  Tcache4Coherence.getCacheInstance(10): "+errStr);
      TuxATMITrace.userLog(56, 0x193, cohCacheName); 
      throw new TDCError(TDCError.TDC_ERR_COHCACHE_NOTEXIST,errStr);
    }

    TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.getCacheInstance(20): retrun success");  
    return cache;
  }


  /**
   * Returns a String or byte[] key, treating a null type as string. The key comes from the request
   * buffer when keypos is KEYPOS_USERTCM, and otherwise from the meta TCM field at the given
   * occurrence. A missing key throws the invalid-key TDCError. For a string key, the user log
   * entry is written only at occurrence 0, so coh_mremove does not log when it reads past its last
   * key.
   */
  private Object getCacheKey(TypedBuffer svcData,Character cacheKeyType, int keypos, int occurrence) throws  Exception
  {
    char keyType = DATATYPE.TDC_STRTYPE;
    String errStr = null;
    Object cacheKey = null;
    TuxAppContext myAppCtxt = null;
    
    TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "> Tcache4Coherence.getCacheKey() ");

    if(cacheKeyType != null)
    {
      keyType = cacheKeyType.charValue();
    }

    if(keyType == DATATYPE.TDC_STRTYPE)
    {
      // Casts the request buffer, so with KEYPOS_USERTCM a string key needs a TypedString request
      // and a binary key a TypedCArray.
      if(keypos == KEYPOS_USERTCM)
        cacheKey = ((TypedString) svcData).toString();
      else
	cacheKey = (String) TuxMetaTcmUtil.getFldFromMetaTcm(197776164,occurrence);
      
      if(null == cacheKey)
      {
        errStr = TDCError.TDCErrortoStr(TDCError.TDC_ERR_KEY_INVALID);
        if(occurrence == 0)
          TuxATMITrace.userLog(56, 0x195, "not present"); 
        TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.getCacheKey(10):"+errStr);
        throw new TDCError(TDCError.TDC_ERR_KEY_INVALID,errStr);
      }

      TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.getCacheKey(20):string type");
    } 
    else if(keyType == DATATYPE.TDC_BINTYPE)
    {
      if(keypos == KEYPOS_USERTCM)
        cacheKey = ((TypedCArray)svcData).carray;
      else
        cacheKey = (byte[]) TuxMetaTcmUtil.getFldFromMetaTcm(231330597,occurrence);

      if(null == cacheKey)
      {
        errStr = TDCError.TDCErrortoStr(TDCError.TDC_ERR_KEY_INVALID);
        TuxATMITrace.userLog(56, 0x195, "not present"); 
        TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.getCacheKey(30):"+errStr);
        throw new TDCError(TDCError.TDC_ERR_KEY_INVALID,errStr);
      }

      TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.getCacheKey(40): bin type");
    } 
    else
    {
      // Reached only when a non-null type other than '0' or '1' is passed.
      errStr = TDCError.TDCErrortoStr(TDCError.TDC_ERR_KEYTYPE_INVALID);
      TuxATMITrace.userLog(56, 0x196, cacheKeyType.toString()); 
      TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.getCacheKey(50):"+errStr);
      throw new TDCError(TDCError.TDC_ERR_KEYTYPE_INVALID,errStr);
    }

    return cacheKey;
  }

  /**
   * Reads the command from occurrence 0 of a meta TCM field. A missing command, or one outside
   * getconf, getcache, put, get, remove, removeall and mremove, throws the invalid-command
   * TDCError.
   */
  private String getCacheCmd() throws Exception
  {
    TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "> Tcache4Coherence.getCacheCmd()");
    String cacheCMD = null;
    String errStr = null;

    cacheCMD = (String) TuxMetaTcmUtil.getFldFromMetaTcm(197776161,0); 

    if(null == cacheCMD)
    {
      errStr = TDCError.TDCErrortoStr(TDCError.TDC_ERR_CMD_INVALID);
      TuxATMITrace.userLog(56, 0x199, "not present"); 
      TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.getCacheCmd(10):"+errStr);
      throw new TDCError(TDCError.TDC_ERR_CMD_INVALID, errStr);
    }

    if(!cacheCMD.equals(CMD.TDC_GETCONF) &&
       !cacheCMD.equals(CMD.TDC_GETCACHE) &&
       !cacheCMD.equals(CMD.TDC_PUT)      &&
       !cacheCMD.equals(CMD.TDC_GET)      &&
       !cacheCMD.equals(CMD.TDC_REMOVE)   &&
       !cacheCMD.equals(CMD.TDC_REMOVEALL)&&
       !cacheCMD.equals(CMD.TDC_MREMOVE))
    {
      errStr = TDCError.TDCErrortoStr(TDCError.TDC_ERR_CMD_INVALID);
      TuxATMITrace.userLog(56, 0x199, cacheCMD); 
      TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.getCacheCmd(20):"+errStr);
      throw new TDCError(TDCError.TDC_ERR_CMD_INVALID, errStr);
    }

    TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.getCacheCmd(30):"+cacheCMD);
    return cacheCMD;
  }

  private Character getCacheKeyType() throws Exception
  {
    TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "> Tcache4Coherence.getCacheKeyType()");
    Character cacheKeyType = null;

    if(null != cacheKeyType)
    {
      switch(cacheKeyType.charValue())
     {
      case DATATYPE.TDC_STRTYPE: break;
      case DATATYPE.TDC_BINTYPE: break;
      default:
         String errStr = TDCError.TDCErrortoStr(TDCError.TDC_ERR_KEYTYPE_INVALID);
         TuxATMITrace.userLog(56, 0x196, cacheKeyType.toString()); 
         TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.getCacheKeyType(10):"+errStr);
         throw new TDCError(TDCError.TDC_ERR_KEYTYPE_INVALID,errStr);
      } 
    }

    TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.getCacheKeyType(20)");  
    return cacheKeyType;
 }

 /**
  * No check is made here; coh_remove treats a null format the same as any value other than
  * 'format'.
  */
 private String getCacheKeyFormat() throws Exception
 {
   TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "> Tcache4Coherence.getCacheKeyFormat()");
   String keyformat = null;
   String errStr    = null;

   keyformat = (String) TuxMetaTcmUtil.getFldFromMetaTcm(197776178,0);
   
   TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.getCacheKeyFormat(20):"+keyformat);  
   return keyformat;
 }

 private Character getCacheValType() throws Exception
 {
   TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "> Tcache4Coherence.getCacheValType()");
   Character cacheValType = null;

   if(null != cacheValType)
   {
     switch(cacheValType.charValue())
     {
      case DATATYPE.TDC_STRTYPE: break;
      case DATATYPE.TDC_BINTYPE: break;
      default:
         String errStr = TDCError.TDCErrortoStr(TDCError.TDC_ERR_VALTYPE_INVALID);
         TuxATMITrace.userLog(56, 0x198, cacheValType.toString()); 
         TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.getCacheValType(10):"+errStr);
         throw new TDCError(TDCError.TDC_ERR_VALTYPE_INVALID,errStr);
     } 
   }

   TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.getCacheValType(20)");  
   return cacheValType;
 }

 /**
  * Resolves the client name through m_cacheNameMap, so a name that upadteMemConfig has dropped
  * fails here with the invalid-cache-name TDCError.
  */
 private String getCohCacheName(String clientCacheName) throws Exception
 {
   TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "> Tcache4Coherence.getCohCacheName()");
   String errStr = null;
   String cohCacheName = null;
   
   cohCacheName = m_cacheNameMap.get(clientCacheName);  
  
   if(null == cohCacheName)
   {
      TuxATMITrace.userLog(56, 0x193, clientCacheName); 
      errStr = TDCError.TDCErrortoStr(TDCError.TDC_ERR_CACHENAME_INVALID);
      TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.getCohCacheName(10): "+errStr);  
      throw new TDCError(TDCError.TDC_ERR_CACHENAME_INVALID,errStr);
   }

   TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.getCohCacheName(20):"+cohCacheName);  
   return cohCacheName;
 }

 /**
  * Strips SERVICE_NAME_PREFIX from the service name. With the empty prefix, 'orders' yields
  * 'orders', and only a null name reaches the format error.
  */
 private String getClientCacheName(String serviceName) throws Exception
 {
   TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "> Tcache4Coherence.getClientCacheName()");
   String errStr = null;
   String clientCacheName = null;
  
   if(checkNameFormat(serviceName,SERVICE_NAME_PREFIX))
   {
     clientCacheName = serviceName.substring(SERVICE_NAME_PREFIX.length());
     TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.getClientCacheName(20):"+clientCacheName);  
     return clientCacheName;
   }

   errStr = TDCError.TDCErrortoStr(TDCError.TDC_ERR_SNAME_FORMAT);
   TuxATMITrace.userLog(56, 0x192, serviceName); 
   TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.getClientCacheName(10): "+errStr);  
   throw new TDCError(TDCError.TDC_ERR_SNAME_FORMAT,errStr);
 }


  /**
   * Reads the value from the request buffer as a TypedCArray. A null type means binary, which
   * returns the byte array itself; string type decodes the bytes with the platform default
   * charset.
   */
  private Object getCacheValue(TypedBuffer svcData, Character cacheValueType) throws Exception
  {
    TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "> Tcache4Coherence.getCacheValue() ");
    char valueType = DATATYPE.TDC_BINTYPE;
    String errStr = null;
    Object cacheValue = null;
    
    if(cacheValueType != null)
    {
      valueType = cacheValueType.charValue();
    }

    if(valueType == DATATYPE.TDC_STRTYPE)
    {
      cacheValue = new String(((TypedCArray)svcData).carray);
    
      TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.getCacheValue(10):string type");  
      return cacheValue;
    }

    if(valueType == DATATYPE.TDC_BINTYPE)
    {
      cacheValue = ((TypedCArray)svcData).carray;       
         
      if(null == cacheValue)
      {
         errStr = TDCError.TDCErrortoStr(TDCError.TDC_ERR_VAL_INVALID);
         TuxATMITrace.userLog(56, 0x197, "not present"); 
         TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.getCacheValue(20):"+errStr); 
         throw new TDCError(TDCError.TDC_ERR_VAL_INVALID,errStr);
      }

      TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.getCacheValue(30):bin type");  
      return cacheValue;
    }

    // Reached for a non-null type other than '0' or '1'.
    errStr = TDCError.TDCErrortoStr(TDCError.TDC_ERR_VALTYPE_INVALID);
    TuxATMITrace.userLog(56, 0x198, cacheValueType.toString()); 
    TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.getCacheValue(40):"+errStr); 
    throw new TDCError(TDCError.TDC_ERR_VALTYPE_INVALID,errStr);
  }

 /**
  * Only byte[] and String are recognised; anything else, including null, maps to TDC_ERRTYPE.
  */
 private char getDataType(Object data)
 {
   if (data instanceof byte[]) 
     return DATATYPE.TDC_BINTYPE;
   else if (data instanceof String) 
     return DATATYPE.TDC_STRTYPE;
   else 
     return DATATYPE.TDC_ERRTYPE;
 }

 /**
  * Wraps a cached value in a TypedCArray whose send size is its byte length. A String is encoded
  * with the platform default charset, so "abc" becomes 3 bytes with send size 3. Any other type
  * throws the invalid-value-type TDCError.
  */
 private TypedBuffer getReplyData(Object cacheValue) throws Exception
 {
   TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "> Tcache4Coherence.getReplyData()");
   String errStr = null;
   TypedCArray array = null;
   byte[] rtnValue = null;

   char dataType = getDataType(cacheValue);
 
   if(dataType == DATATYPE.TDC_ERRTYPE)
   {
      errStr = TDCError.TDCErrortoStr(TDCError.TDC_ERR_VALTYPE_INVALID);
      TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.getReplyData(10):"+errStr); 
      throw new TDCError(TDCError.TDC_ERR_VALTYPE_INVALID,errStr);
   }
 
   if(dataType == DATATYPE.TDC_STRTYPE)
   {
      array = new TypedCArray();
      rtnValue = ((String)cacheValue).getBytes(); 
      array.carray = rtnValue;
      array.setSendSize(rtnValue.length);
   }
   else if (dataType == DATATYPE.TDC_BINTYPE)
   {
      array = new TypedCArray();
      rtnValue = (byte[]) cacheValue;
      array.carray = (byte[]) cacheValue;
      array.setSendSize(rtnValue.length);
   }
 
   TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.getReplyData(20):return success!");  
   return (TypedBuffer)array;
 }

  /**
   * Returns the configured keys that match the regular expression, walking a snapshot of the
   * property names. push adds each key at the head, so the list is in reverse iteration order;
   * upadteMemConfig only puts the keys into a map, so order does not matter there.
   */
  private LinkedList<String>  getPropertykeys(String keyPattern)
 {
   LinkedList<String> rtnList = new LinkedList<String>();

   Set<String> keys = m_tdcProperty.stringPropertyNames();
   Iterator<String> iter = keys.iterator();
   String key = null;

   while(iter.hasNext())
   {
      key = iter.next();

      if(key.matches(keyPattern))
      {
         rtnList.push(key); 
      }  
   }

   return rtnList;
 }


  /**
   * Loads the file into m_tdcProperty, copies it into the backup, drops invalid entries from both
   * with checkProperties, then builds the maps. Any failure while reading or checking becomes a
   * TuxException, which leaves the method before upadteMemConfig runs.
   */
  private int parseTDCConfigFile(String confFile) throws  TuxException
  {
    File file = null;
    BufferedReader reader = null;
    
    try
    {
       file = new File(confFile);
       reader =  new BufferedReader(new FileReader(file));
       m_tdcProperty.load(reader);
       m_tdcPropertyBack.putAll(m_tdcProperty);

       checkProperties();
    }
    catch(Exception e)
    {
       TuxATMITrace.userLog(56, 0x191); 
       TuxATMITrace.tmjdebug(TDCJ_DBGLVL, " Tcache4Coherence.parseTDCConfigFile(): read tdc.conf error");
       throw new TuxException("read tdc.conf error");
    }
    finally
    {
       // Closes the reader on both paths; a failure on close is ignored so it cannot replace the
       // load result.
       if(reader != null)
       {
          try
          {
             reader.close();
          }
          catch(Exception ce)
          {
          }
       }
    }

    upadteMemConfig();

    return 0;
  }

  /**
   * Sets m_needecid from the Coherence logging config. A message-format element whose text
   * contains 'ecid' turns ECID propagation on; a missing config or element leaves it off.
   */
  private int logECIDorNot() throws Exception
  {
     XmlElement loggingConfig = null;
     XmlElement message_format = null;

     m_needecid = 0;

     loggingConfig = CacheFactory.getLoggingConfig();
     if(loggingConfig == null)
     {
	return -1;
     }

     message_format = loggingConfig.getElement("message-format");
     if(message_format != null)
     {
       if(message_format.toString().indexOf("ecid")!=-1)
       {
         m_needecid = 1;
       }
     }

     return -1;
  }

  /**
   * Synchronized so the two per-thread maps change together. When ECID logging is on and the meta
   * TCM carries an ECID, the thread's context is rebuilt only if that ECID differs from the last
   * one. A thread that served ECID A and now sees A returns at once. If it now sees B, A's context
   * is deactivated, a new context is activated from B, and both maps record it.
   */
  private synchronized int setECID() throws Exception
  {
    ContextComponentsFactory factory = null;
    ExecutionContextComponents components = null;
    String ecid = null;
    Thread thread = null;
    String curECID = null;
    ExecutionContext curctx = null;

    if(m_needecid == 0) return 0;

    ecid = (String) TuxMetaTcmUtil.getFldFromMetaTcm(197775061,0); 

    if(ecid == null) return 0;

    thread = Thread.currentThread();
    curECID = m_ecidMap.get(thread);

    if(curECID != null && curECID.compareTo(ecid)==0)
    {
      return 0;
    }

    // Deactivating the old context before activating the new one keeps a single active context per
    // thread.
    curctx = m_ctxMap.get(thread);
    if(curctx !=null ) curctx.deactivate();

    factory=DMSContextManager.getContextComponentsFactory();
    components=factory.buildExecutionContextComponents(ecid,null,null,null,null,null);
    curctx = ExecutionContext.activate(components);
    m_ecidMap.put(thread,ecid);
    m_ctxMap.put(thread,curctx);

    return 0;
  }

  /**
   * Advertises one service per client cache name, each routed to the tcache method of this class,
   * then sets the autoadv server property to no.
   */
  private int tpadvertise() throws Exception
  {
    TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "> Tcache4Coherence.tpadvertise()");
    Set<String>  keys = m_cacheNameMap.keySet(); 
    Iterator<String>  iter = keys.iterator();
    String clientCacheName = null;
    String serviceName = null;
  
    while(iter.hasNext())
    {
      clientCacheName = iter.next();
      serviceName = SERVICE_NAME_PREFIX+clientCacheName;
      TuxAppContext myAppCtxt = getTuxAppContext();
      myAppCtxt.tpadvertise(serviceName,"com.oracle.tuxedo.tdc.Tcache4Coherence","tcache",0);
    }

    setServerProperty("tuxedo.tjatmi.serverclass.autoadv","no",0);

    TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.tpadvertise()");
    return 0;
  }

  /**
   * Withdraws the services named by the current m_cacheNameMap, so tpsvrdone must call it before
   * clearing that map.
   */
  private int tpunadvertise() throws Exception
  {
    TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "> Tcache4Coherence.tpunadvertise()");
    Set<String>  keys = m_cacheNameMap.keySet(); 
    Iterator<String>  iter = keys.iterator();
    String clientCacheName = null;
    String serviceName = null;
  
    while(iter.hasNext())
    {
      clientCacheName = iter.next();
      serviceName = SERVICE_NAME_PREFIX+clientCacheName;
      TuxAppContext myAppCtxt = getTuxAppContext();
      myAppCtxt.tpunadvertise(serviceName,0);
    }
   
    TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.tpunadvertise(10)");
    return 0;
  }


  /**
   * Returns true when name is at least as long as prefix and starts with it; a null name or prefix
   * gives false.
   */
  private boolean checkNameFormat(String name,String prefix)
  {
    if(null == name || null == prefix || name.length() < prefix.length())
    {
       return false;
    }
 
    if(name.startsWith(prefix))
    {
        return true;
    }

    return false;
  }

  /**
   * The start-up work lives in the overload that receives the server options.
   */
  public int tpsvrinit() throws TuxException
  {

    return 0;
  }

  /**
   * Names each server thread 'TDC Proxy.<id>', for example 'TDC Proxy.42'.
   */
  public int tpsvrthrinit() throws TuxException
  {
   Thread thread = Thread.currentThread();
   thread.setName("TDC Proxy."+thread.getId());
   return 0;
  }

  /**
   * Creates the shared maps and properties and takes the path after the first -f option. It then
   * loads the file, checks ECID logging, advertises the cache services and registers the admin
   * command. Order matters: tpadvertise reads m_cacheNameMap, which parseTDCConfigFile fills, and
   * setECID relies on the flag logECIDorNot sets. With options {"-A", "-f", "tdc.conf"} the path
   * is tdc.conf. A trailing -f, or no -f, leaves the path null, so the method logs and returns -1.
   */
  public int tpsvrinit(String[] serverClopt) throws Exception
  {

    int i = 0;
    TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "> Tcache4Coherence.tpsvrinit() ");
    
    m_cohCacheMap = Collections.synchronizedMap(new HashMap<String,NamedCache>());
    m_cacheNameMap = Collections.synchronizedMap(new HashMap<String,String>());
    m_ecidMap     = Collections.synchronizedMap( new HashMap<Thread,String>());
    m_ctxMap    = Collections.synchronizedMap(new HashMap<Thread,ExecutionContext>());
    m_tdcProperty = new Properties();
    m_tdcPropertyBack = new Properties();

    m_conffile  = null;
    m_conffileBack = null;
    m_errno = 0;

    TuxAppContext myAppCtxt = getTuxAppContext();
 
    // Stops at the first -f whether or not a value follows it.
    while(i < serverClopt.length)
    {
       if(!serverClopt[i].equals("-f"))
      {
        i++;
        continue;
      }
       
      if(i+1 < serverClopt.length)
      {
         m_conffile = serverClopt[i+1];
      }
      break;
    }

    if(null == m_conffile)
    {
      TuxATMITrace.userLog(56, 0x190); 
      TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "<Tcache4Coherence.tpsvrinit(20) retrun -1");
      return -1;
    }

    parseTDCConfigFile(m_conffile);

    logECIDorNot();
  
    tpadvertise();

    //Add ATMI Higher Level Method for register admin-related command 
    myAppCtxt.tpregadmcmd("TA_TDC_UPDATECFG","com.oracle.tuxedo.tdc.Tcache4Coherence","updateConfiguration", 0);

    TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "<Tcache4Coherence.tpsvrinit(30) retrun 0");
    return 0;
  }

  /**
   * Deletes the service-caching entries from each opened cache and releases the handle. It then
   * withdraws the services and the admin command and clears the maps. An exception is only traced,
   * so the steps after the failing one are skipped.
   */
  public void tpsvrdone()
  {
    try
    {
      TuxAppContext myAppCtxt = getTuxAppContext();
      Iterator iter = m_cohCacheMap.entrySet().iterator();
      NamedCache cache = null;
 
      while(iter.hasNext())
      {
         cache = (NamedCache) ((Map.Entry) iter.next()).getValue();
         // Deletes entries whose keys start with tdc_svc_ before the handle is released.
         coh_removeByKeyFormat(cache,SERVICE_CACHING_KEYFORMAT);
         CacheFactory.releaseCache(cache);
      }

      m_cohCacheMap.clear();

      tpunadvertise();
  
      myAppCtxt.tpunregadmcmd("TA_TDC_UPDATECFG",0);

      m_cacheNameMap.clear();
      m_ecidMap.clear();
      m_ctxMap.clear();
    }
    catch(Exception ex)
    {
       TuxATMITrace.tmjdebug(TDCJ_DBGLVL, ex.toString());
    }
  }

  /**
   * Serves every advertised cache service. The service name gives the client cache name,
   * m_cacheNameMap gives the Coherence name, and the meta TCM gives the command that picks the
   * handler. A TDCError from any step replies TPFAIL with the error code as the user return code;
   * other exceptions propagate out of the method.
   */
  public void tcache(TPSVCINFO rqst) throws Exception
  {
    String errStr = null;
    int ret = 0;
    Thread thread = null;
    TuxAppContext myAppCtxt = null;
    TypedBuffer svcData = null;
    String cacheCMD = null;
    String clientCacheName = null;
    String cohCacheName = null;
    String serviceName = null;
    NamedCache cache = null;
    TypedBuffer replyData = null;
    TypedFML32 metatcm = null;

    TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "> Tcache4Coherence.tcache() ");
    
    myAppCtxt = getTuxAppContext();
    svcData = rqst.getServiceData();
    serviceName = rqst.getServiceName();

    //setECID
    try
    {
      // Switches the thread to the caller's ECID context before any Coherence call in this
      // request.
      setECID();
      clientCacheName = getClientCacheName(serviceName);
      cohCacheName = getCohCacheName(clientCacheName);
      cacheCMD = getCacheCmd();

      // getconf is answered from the properties alone, so no cache handle is opened for it.
      if(!cacheCMD.equals(CMD.TDC_GETCONF))
      {
         // The log line names the Coherence cache, not the service.
         if(m_logging==1) CacheFactory.log("get caching request:"+cacheCMD+" "+"on "+cohCacheName.toString(),6);
         cache = getCacheInstance(cohCacheName);
      }

      if(cacheCMD.equals(CMD.TDC_GET))
      {
        replyData = coh_get(svcData,cache);
        if(null == replyData)
        {
         ret = -1;
       }
      }
      else if(cacheCMD.equals(CMD.TDC_PUT))
      {
        ret = coh_put(svcData,cache);
      }
      else if(cacheCMD.equals(CMD.TDC_GETCACHE))
      {
         // getcache only needs the handle lookup above to succeed, so it replies success with no
         // data.
         ret = 0;
      } 
      else if(cacheCMD.equals(CMD.TDC_REMOVE))
      {
         ret = coh_remove(svcData,cache);
      } 
      else if(cacheCMD.equals(CMD.TDC_MREMOVE))
      {
         ret = coh_mremove(svcData,cache);
      } 
      else if(cacheCMD.equals(CMD.TDC_REMOVEALL))
      {
         ret = coh_removeall(cache);
      }
      else if(cacheCMD.equals(CMD.TDC_GETCONF))
     {
         replyData = coh_getConf(clientCacheName);
     }
   }
   catch(TDCError e)
   {
     errStr = e.getErrStr();
     TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.tcache(10): "+errStr);
     // cacheCMD is still null when the failure came before the command was read, as with an
     // unmapped cache name, so the check avoids logging a null command.
     if(m_logging==1 && cacheCMD != null && !cacheCMD.equals(CMD.TDC_GETCONF))
     {
         CacheFactory.log(cacheCMD+" request failed",6);
     }
     // The return after tpreturn keeps the code below from replying a second time.
     myAppCtxt.tpreturn(TPFAIL,e.getError(),null,0);
     return;
   }

   // Only get sets ret to -1, when it produced no reply buffer; the put and remove handlers report
   // failures by throwing TDCError.
   if(ret == -1)
   {
     TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.tcache(20):retrun -1");
     if(m_logging==1 && !cacheCMD.equals(CMD.TDC_GETCONF))
     {
         CacheFactory.log(cacheCMD+" request failed",6);
     }
     myAppCtxt.tpreturn(TPFAIL,0,null,0);
   }
   else
   {
      TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.tcache(30):retrun 0");
     if(m_logging==1 && !cacheCMD.equals(CMD.TDC_GETCONF))
     {
         CacheFactory.log(cacheCMD+" request success",6);
     }
     myAppCtxt.tpreturn(TPSUCCESS,0,replyData,0);
   }
  }

  /**
   * Handles the TA_TDC_UPDATECFG admin command. It is synchronized so concurrent updates cannot
   * interleave their backup, edit and rollback of the shared properties. The request buffer is
   * reused as the reply: on failure one field is set to -1 and another gets the error text. On
   * success, the text is added only when a skipped key left an errno.
   */
  public synchronized void updateConfiguration(TPSVCINFO rqst) throws Exception
  {
    TuxAppContext myAppCtxt = null;
    TypedFML32      myRqstF32 = null;
    String        updateMode = null;
    int ret       = 0;

    TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "> Tcache4Coherence.updateConfiguration() ");
 
    try
  {
    myAppCtxt = getTuxAppContext();
    myRqstF32 = (TypedFML32)rqst.getServiceData();

    // Clears the code from any earlier update so a stale error cannot reach this reply.
    setMibErrno(0);
    // 0.0 store the current properties into the backup file
    ret = backupProperties();
   if(ret < 0)
   {
	  myRqstF32.Fchg(33560438,0,-1);
	  myRqstF32.Fchg(197776181,0,TDCError.TDCErrortoStr(getMibErrno()));
	  TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.updateConfiguration(10)  failed");
     myAppCtxt.tpreturn(TPFAIL, 0, myRqstF32, 0);
	  return;
   }

   // The mode picks the handler; an unknown mode sets the mode errno and is rolled back below like
   // a failed edit.
   updateMode = (String)myRqstF32.Fget(197776180,0);
    
   if(updateMode.equals(UPDATEPROPERTYMODE.TDC_UPDATE_DEL))
  {
    ret = delProperties(myRqstF32);
   }
  else if(updateMode.equals(UPDATEPROPERTYMODE.TDC_UPDATE_NEW))
  {
	  ret = addProperties(myRqstF32);
  }
  else if(updateMode.equals(UPDATEPROPERTYMODE.TDC_UPDATE_MODIFY))
  {
	  ret = modifyProperties(myRqstF32);
  }
  else
  {
    ret = -1;
    setMibErrno(TDCError.TDC_ERR_PRO_MODE_INVALID);
    TuxATMITrace.userLog(56, 0x1a0, updateMode.toString());
  }
 
  // 0.2 roll back if the update could not be merged into the properties
  if(ret < 0)
 {
    rollbackProperties();
     myRqstF32.Fchg(33560438,0,-1);
     myRqstF32.Fchg(197776181,0,TDCError.TDCErrortoStr(getMibErrno()));
       TuxATMITrace.userLog(56, 0x19f);
    TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.updateConfiguration(20)  failed"); 
     myAppCtxt.tpreturn(TPFAIL, 0, myRqstF32, 0);
    return ;
   }

   // 0.3 write file to disk
    FileOutputStream conffile = new FileOutputStream(m_conffile.toString());
    // Runs only after all edits validated, so a rejected update leaves the file unchanged. The
    // .bak file written by backupProperties holds the previous contents.
    m_tdcProperty.store(conffile, "The new properties file");
    conffile.close();
    // Rebuilding the maps makes added, changed or deleted cache names take effect for later
    // requests; advertising the names again adds the services of new ones.
    upadteMemConfig();
    tpadvertise();

   // A nonzero errno here comes from modify or delete skipping a key that was not present; the
   // update still succeeds but reports that error text.
   if(getMibErrno()!=0)
   {
      myRqstF32.Fchg(197776181,0,TDCError.TDCErrortoStr(getMibErrno()));
   }
   TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.updateConfiguration(30)  OK"); 
  
   myAppCtxt.tpreturn(TPSUCCESS, 0, myRqstF32, 0);
   return;
  }
  catch(Exception e)
  {
    // rollback only touches the in-memory properties
    rollbackProperties();
  	e.printStackTrace();
  
  myRqstF32.Fchg(33560438,0,-1);
           myRqstF32.Fchg(197776181,0,"Exception happen!check stderr file for detail information");
  
       TuxATMITrace.userLog(56, 0x19f);
   TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.updateConfiguration(40)  failed"); 
  
  myAppCtxt.tpreturn(TPFAIL, 0, myRqstF32, 0);
  return ;
  }
  }


  /**
   * Rebuilds the runtime view from m_tdcProperty: the client-to-Coherence name map, the set of
   * open cache handles and the logging flag. Failures are printed and rethrown unchecked. In
   * updateConfiguration they reach its catch and restore the properties; in parseTDCConfigFile
   * they propagate out of tpsvrinit.
   */
  private void upadteMemConfig()
  {
    String      key = null;
    String      clientCacheName = null;
    String      cohCacheName = null;
    String      logging = null;
    LinkedList<String> cacheNameList = null;
    Iterator<String> iter = null;
    TuxAppContext myAppCtxt = null;

    try
     {
       myAppCtxt = getTuxAppContext();

       //update m_cacheNameMap
       cacheNameList = getPropertykeys(CACHE_NAME_PATTERN);
       iter = cacheNameList.iterator();
       // The name map is refilled in place and then trimmed to the configured names, so a deleted
       // coh.cache.name key stops mapping at once while the other names stay mapped throughout.
       Set<String> newNames = new HashSet<String>();
  
       while(iter.hasNext())
       {
          key = iter.next();
          // For example, coh.cache.name.orders gives the client name orders.
          clientCacheName = key.substring(CACHE_NAME_PREFIX.length());
   
          // A skipped name is neither mapped nor advertised, since tpadvertise walks this map.
          if(clientCacheName.length() > MAXCLIENTCACHENAME)
         {
           TuxATMITrace.userLog(56, 0x19b, key, "length of cache name should less than 78");  
           TuxATMITrace.tmjdebug(TDCJ_DBGLVL, " Tcache4Coherence.parseTDCConfigFile(): the length of cache name should less than 78");
           continue;
         }
   
          cohCacheName =  m_tdcProperty.getProperty(key);
          newNames.add(clientCacheName);
          m_cacheNameMap.put(clientCacheName,cohCacheName);        
       }
  
       m_cacheNameMap.keySet().retainAll(newNames);

       //update m_cohCacheMap

       /* remove unused item in the m_cohCacheMap */
       synchronized(m_cohCacheMap)
       {
       // Holding the map's lock while walking its key set keeps getCacheInstance from adding a
       // handle mid-iteration. A handle whose Coherence name no mapping still uses is released and
       // dropped.
       Set<String> cohCacheNameSet = m_cohCacheMap.keySet();
       iter = cohCacheNameSet.iterator();
       int appear = 0;
   
       while(iter.hasNext())
       {
          cohCacheName = iter.next();
         appear = 0;
   
         // Several client names may share one Coherence name, so the handle stays if any mapping
         // still points to it.
         for(Map.Entry<String, String> entry : m_cacheNameMap.entrySet())
         {
           if(cohCacheName.equals(entry.getValue()))
        {
           appear = 1;
          break;
         }
        }
   
        if(appear == 0)
        {
         NamedCache cache = m_cohCacheMap.get(cohCacheName);
         // Removing through the iterator is what allows dropping entries while the key set is
         // being walked.
         iter.remove();
           CacheFactory.releaseCache(cache);
         m_cohCacheMap.remove(cohCacheName);
        }
       }
 
       }

      /* update logging property */
      m_logging = 0;
      // Logging turns on only for the exact value yes; a missing key leaves it off.
      logging = m_tdcProperty.getProperty(LOGGING_DEFAULT);   
      if(logging != null && logging.equals("yes"))
     {
        m_logging = 1;    
     }
   }
   catch(Exception e)
  {
     e.printStackTrace();
     throw new RuntimeException(e);
  }
  }

  /**
   * Copies the live properties into m_tdcPropertyBack and writes them to <conffile>.bak, for
   * example tdc.conf.bak. Any failure sets the backup errno and returns -1, which makes
   * updateConfiguration reply TPFAIL before any edit.
   */
  private int backupProperties()
  {
    String key = null;

    try
    {
        Iterator<String> it = m_tdcProperty.stringPropertyNames().iterator();
      m_tdcPropertyBack.clear();    
        while (it.hasNext()) 
      {
        key = it.next();
            m_tdcPropertyBack.setProperty(key, m_tdcProperty.getProperty(key));
        }
     
      m_conffileBack = m_conffile+".bak"; 
      FileOutputStream backFile = new FileOutputStream(m_conffileBack.toString());
        m_tdcProperty.store(backFile, "The backup properties file");
        backFile.close();
    }
    catch (Exception e)
    {
  	  e.printStackTrace();
	    TuxATMITrace.userLog(56, 0x19d);  
      TuxATMITrace.tmjdebug(TDCJ_DBGLVL, " Tcache4Coherence.backupProperties() failed");
	    setMibErrno(TDCError.TDC_ERR_PRO_BACKUP_FAIED);
      return -1;    
    }
 
    return 0;	
  }

  /**
   * Replaces the live properties with the copy taken by backupProperties; a failure sets the
   * rollback errno and returns -1.
   */
  private int rollbackProperties()
  {
    String key;
    try
    {
      Iterator<String> it = m_tdcPropertyBack.stringPropertyNames().iterator();
      m_tdcProperty.clear();    

      while(it.hasNext())
      {
  	    key = it.next();
	    m_tdcProperty.setProperty(key,m_tdcPropertyBack.getProperty(key));
       }      
    }
    catch(Exception e)
    {
      TuxATMITrace.userLog(56, 0x19e);  
      TuxATMITrace.tmjdebug(TDCJ_DBGLVL, " Tcache4Coherence.rollbackProperties() failed");
	    setMibErrno(TDCError.TDC_ERR_PRO_ROLLBACK_FAIED);
      return -1;
    }

    return 0;   
  }

  /**
   * Applies each occurrence of the request's property field as key=value, splitting at the first
   * '='. So 'options.logging=yes' sets options.logging to yes, while an item starting with '=' or
   * lacking one is rejected. The first invalid item returns -1 with the invalid-property errno.
   * Items applied before it stay in memory until updateConfiguration rolls them back. Existing
   * keys are overwritten.
   */
  private int addProperties(TypedFML32 myRqstF32)
  {
   String  propertyItem = null;
   int occurance = 0;
   String key   = null; 
   String value = null;
   int sepPos = 0;
   int index = 0;

    try
    {
      occurance = myRqstF32.Foccur(197776179);

    while(occurance != index)
    {
        propertyItem = (String)myRqstF32.Fget(197776179,index++);
       TuxATMITrace.tmjdebug(TDCJ_DBGLVL, propertyItem.toString());
       sepPos = propertyItem.indexOf('=');
       if(sepPos == -1 || sepPos == 0)
       {
        setMibErrno(TDCError.TDC_ERR_PRO_INVALID); 
         return -1;
      }
        
      key =  propertyItem.substring(0,sepPos);
      value = propertyItem.substring(sepPos+1);
        if(isValidProperty(key,value,UPDATEPROPERTYMODE.TDC_UPDATE_NEW) < 0)
   {
       setMibErrno(TDCError.TDC_ERR_PRO_INVALID); 
          return -1;
    }
    m_tdcProperty.setProperty(key,value); 
      key = null;
       value = null;
    } 
   }
   catch(Ferror e)
   {
    e.printStackTrace();
    return -1;
  }
    
  return 0;
  }


  /**
   * Parses items the same way as addProperties. A key not already present is logged, flagged with
   * the not-existed errno and skipped while the rest continue. An invalid value stops the loop
   * with -1.
   */
  private int modifyProperties(TypedFML32 myRqstF32)
  {
   String  propertyItem = null;
   int occurance = 0;
   String key   = null; 
   String value = null;
   int sepPos = 0;
   int index = 0;

    try
    {
      occurance = myRqstF32.Foccur(197776179);

    while(occurance != index)
    {
        propertyItem = (String)myRqstF32.Fget(197776179,index++);
       sepPos = propertyItem.indexOf('=');
  
       if(sepPos == -1 || sepPos == 0)
       {
        setMibErrno(TDCError.TDC_ERR_PRO_INVALID); 
         return -1;
      }
        
      key =  propertyItem.substring(0,sepPos);
      
      if(m_tdcProperty.getProperty(key) == null)
     {
		   TuxATMITrace.userLog(56, 0x19b, key, "the property does not exist");  
		   setMibErrno(TDCError.TDC_ERR_PRO_NOTEXISTED);
       continue;
      }
    
      value = propertyItem.substring(sepPos+1);
        if(isValidProperty(key,value,UPDATEPROPERTYMODE.TDC_UPDATE_MODIFY) != 0)
   {
          setMibErrno(TDCError.TDC_ERR_PRO_INVALID); 
          return -1;
    }
        
    m_tdcProperty.setProperty(key,value); 
    } 

   }
   catch(Ferror e)
   {
    e.printStackTrace();
    return -1;
  }
    
  return 0;
  }

  /**
   * Each occurrence holds a bare key rather than key=value. Absent keys are flagged and skipped as
   * in modifyProperties; a key outside the accepted names stops the loop with -1.
   */
  private int delProperties(TypedFML32 myRqstF32)
  {
   int occurance = 0;
   String key   = null; 
   String value = null;
   int sepPos = 0;
   int index = 0;

    try
    {
      occurance = myRqstF32.Foccur(197776179);
 
    while(occurance != index)
    {
        key = (String)myRqstF32.Fget(197776179,index++);
         
      if(m_tdcProperty.getProperty(key) == null)
     {
		   TuxATMITrace.userLog(56, 0x19b, key, "the property does not exist");  
		   setMibErrno(TDCError.TDC_ERR_PRO_NOTEXISTED);
       continue;
      }
       
      // validate the key before updating the in-memory configuration
      if(isValidProperty(key,null,UPDATEPROPERTYMODE.TDC_UPDATE_DEL) != 0)
     {
        setMibErrno(TDCError.TDC_ERR_PRO_INVALID); 
        return -1;
      } 

        m_tdcProperty.remove(key); 
    } 

   }
   catch(Ferror e)
   {
    e.printStackTrace();
    return -1;
  }
    
  return 0;
  }


  /**
   * Runs at start-up to drop every entry isValidProperty rejects from both the live and the backup
   * copies. The loop walks a snapshot of the names, so entries can be removed during it.
   */
  private void checkProperties()
  {
   Iterator<String> it = m_tdcProperty.stringPropertyNames().iterator();
   String key = null;
   String value = null;
   int ret = 0;
   
   while(it.hasNext())
   {
     key = it.next();
     value = m_tdcProperty.getProperty(key);

     if(isValidProperty(key,value,UPDATEPROPERTYMODE.TDC_UPDATE_INIT) < 0)
     {
         m_tdcProperty.remove(key);
        m_tdcPropertyBack.remove(key);
     }
   }
  return;
  }	


  /**
   * Accepts only the provider, library, cache name, encoding and logging keys, returning 0 or -1.
   * Every mode but delete needs a value, and encoding and logging keys take only yes or no. So
   * options.logging=true is rejected, while cache.provider.orders with any value passes. In delete
   * mode only the key is checked.
   */
  private int isValidProperty(String key,String value,String mode)
  {

   if(key == null) return -1;
   if(!key.matches(CACHE_NAME_PATTERN) && !key.matches(CACHE_ENCODE_PATTERN)
     &&  !key.equals(ENCODE_DEFAULT) && !key.equals(LOGGING_DEFAULT)
	    &&  !key.matches(CACHE_PROVIDER_PATTERN)  && !key.matches(PROVIDER_LIB_PATTERN)
      && !key.equals(PROVIDER_DEFAULT))
   {
     TuxATMITrace.userLog(56, 0x19c, key);
     return -1;
   }

   // Checked before the delete shortcut so every other mode rejects a null value.
   if((!mode.equals(UPDATEPROPERTYMODE.TDC_UPDATE_DEL)) && (value == null)) return -1;

   if(mode.equals(UPDATEPROPERTYMODE.TDC_UPDATE_DEL)) {return 0;}

   //key not deleted
   if((key.equals(ENCODE_DEFAULT) || key.matches(CACHE_ENCODE_PATTERN) || key.equals(LOGGING_DEFAULT) )
     &&  (!value.equals("yes") && !value.equals("no")))
   {
     TuxATMITrace.userLog(56, 0x19b, key, "value should only be yes or no");  
	  return -1;
   } 

   return 0;
  }


  /**
   * The errno is one field of the server object; updateConfiguration, its only setter's caller
   * path, is synchronized, so one update's code does not mix with another's.
   */
  private void setMibErrno(int errno)
  {
	 m_errno = errno;
	 return;
  }

  private int getMibErrno()
  {
	 return m_errno;
  }


  /**
   * Stores one entry: the key comes from occurrence 0 of a meta TCM field and the value from the
   * request buffer, which must be a TypedCArray. With null types, the key is read as a string and
   * the value kept as raw bytes. A RequestPolicyException from Coherence becomes the
   * cache-unavailable TDCError.
   */
  private int coh_put(TypedBuffer svcData, NamedCache cache) throws Exception
  {
    TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "> Tcache4Coherence.coh_put() ");
    TuxAppContext myAppCtxt = null;
    String errStr = null;
    Character keyType = null;
    Character valueType = null;
    Object cacheKey = null;
    Object cacheValue = null;

    myAppCtxt = getTuxAppContext();

    keyType = getCacheKeyType();    
    valueType = getCacheValType();  
    
    // check the fml32 parameter
    try
    {
      cacheKey = getCacheKey(svcData,keyType,KEYPOS_METATCM,0);
      cacheValue = getCacheValue(svcData,valueType);
    }
    catch (TDCError e)
    {
      TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.coh_put(20): return -1");
      throw e;
    }

    try
    {   
      TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "Tcache4Coherence.coh_put(): key is:"+cacheKey);
      cache.put(cacheKey,cacheValue);
    }
    catch(RequestPolicyException e)
    {
       errStr= e.toString();
       TuxATMITrace.userLog(56, 0x19a, cache.getCacheName()); 
       TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.coh_put(40): "+errStr);
       throw new TDCError(TDCError.TDC_ERR_CACHE_UNAVAIL,errStr);
    }

    TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.coh_put(30): return 0");
    return 0;
  }


  /**
   * Reads the key from the request buffer itself and replies with the cached value as a
   * TypedCArray. A missing entry throws the key-not-exist TDCError rather than returning null.
   */
  private TypedBuffer coh_get(TypedBuffer svcData, NamedCache cache) throws Exception
  {
    TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "> Tcache4Coherence.coh_get() ");
    TuxAppContext myAppCtxt = null;
    String errStr = null;
    Object cacheValue = null;
    Character keyType = null;
    Object    cacheKey = null;
    TypedBuffer replyData = null;

    keyType = getCacheKeyType();

    try
    {
       cacheKey = getCacheKey(svcData,keyType,KEYPOS_USERTCM, 0);   
    }
    catch(TDCError e)
    {
      TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.coh_get(20): return -1");
      throw e;
    }

    try
    {
       cacheValue = cache.get(cacheKey);
 
       if(null == cacheValue)
       { 
         errStr = TDCError.TDCErrortoStr(TDCError.TDC_ERR_KEY_NOTEXIST);        
         TuxATMITrace.userLog(56, 0x194, cacheKey.toString()); 
         TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.coh_get(30) throw TDCError"); 
         throw new TDCError(TDCError.TDC_ERR_KEY_NOTEXIST,errStr);
       }

       replyData = getReplyData(cacheValue);

       TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "Tcache4Coherence.coh_get(): key is:"+cacheKey);
       TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.coh_get(40): return 0");
       return replyData;
    }
    catch(RequestPolicyException e)
    {
       errStr= e.toString();
       TuxATMITrace.userLog(56, 0x19a, cache.getCacheName()); 
       TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.coh_get(50): "+errStr);
       throw new TDCError(TDCError.TDC_ERR_CACHE_UNAVAIL,errStr);
    }
  }

  /**
   * Deletes one key taken from the request buffer or, with key format 'format', every key starting
   * with it. An absent key is only traced, so the reply is still success.
   */
  private int coh_remove(TypedBuffer svcData, NamedCache cache) throws Exception
  {
    Character keyType = null;
    Object    cacheKey = null; 
    Object cacheValue = null;  
    String errStr = null;
    String keyformat = null;
    TuxAppContext myAppCtxt = null;

    TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "> Tcache4Coherence.coh_remove()");
    
    myAppCtxt = getTuxAppContext();
    keyType = getCacheKeyType();
    keyformat = getCacheKeyFormat();

    try
    {
      cacheKey = getCacheKey(svcData,keyType,KEYPOS_USERTCM, 0);
    }
    catch(TDCError e)
    {
      TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.coh_remove(20): return -1");
      throw e;
    }

    if( keyformat != null && keyformat.equals(KEYFORMAT.TDC_KEYFORMAT_FORMAT ))
    {
      // Prefix removal uses the same LIKE filter as shutdown cleanup.
      return coh_removeByKeyFormat(cache,(String)cacheKey);
    } 
 
    try
    {  
      cacheValue = cache.remove(cacheKey);
      if(null == cacheValue) 
      {
         TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "WARN: Cache key does not exist.");
      }

      TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.coh_remove(40):return 0");
      return 0;
    }
    catch(RequestPolicyException e)
    {
       errStr= e.toString();
       TuxATMITrace.userLog(56, 0x19a, cache.getCacheName()); 
       TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.coh_remove(50): "+errStr);
       throw new TDCError(TDCError.TDC_ERR_CACHE_UNAVAIL,errStr);
    }
  }

  /**
   * Removes keys taken from successive occurrences of a meta TCM field until one is missing. With
   * occurrences 0, 1 and 2 present, three keys are removed and reading occurrence 3 ends the loop
   * with 0. A missing occurrence 0 is rethrown, so a request with no keys fails.
   */
  private int coh_mremove(TypedBuffer svcData, NamedCache cache) throws Exception
  {
    Character keyType = null;
    Object    cacheKey = null; 
    Object cacheValue = null;  
    String errStr = null;
    int    keyNum = 0;
    TuxAppContext myAppCtxt = null;

    TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "> Tcache4Coherence.coh_mremove()");
    
    myAppCtxt = getTuxAppContext();
    keyType = getCacheKeyType();

    while(true)
    {
       try
          {      
             cacheKey = getCacheKey(svcData,keyType,KEYPOS_METATCM, keyNum);
             // keyNum advances only after a key was read, so in the catch it counts the keys
             // already found.
             keyNum++;
           }
          catch(TDCError e)
          {
             if(keyNum == 0)
             {
                TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.coh_mremove(20): return -1");
                throw e;
             }

             TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.coh_mremove(30): return 0");
             break;
         }

         try
         {
            cacheValue = cache.remove(cacheKey);
            if(null == cacheValue) 
           {
             TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "WARN: Cache key does not exist.");
           }
    }
         catch(RequestPolicyException e)
         {
            errStr= e.toString();
            TuxATMITrace.userLog(56, 0x19a, cache.getCacheName()); 
            TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.coh_mremove(50): "+errStr);
            throw new TDCError(TDCError.TDC_ERR_CACHE_UNAVAIL,errStr);
        }
     }

     return 0;
  }


  /**
   * Clears the whole Coherence cache, including entries not written through this server.
   */
  private int coh_removeall(NamedCache cache) throws Exception
  {
     TuxAppContext myAppCtxt = null;
     String errStr = null;

     TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "> Tcache4Coherence.coh_removeall()");

     try
     {
       cache.clear();
       TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.coh_removeall(20):return 0");
       return 0;
     }
     catch(RequestPolicyException e)
     {
        errStr= e.toString();
        TuxATMITrace.userLog(56, 0x19a, cache.getCacheName()); 
        TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.coh_removeall(30): "+errStr);
        throw new TDCError(TDCError.TDC_ERR_CACHE_UNAVAIL,errStr);
     }
  }

  /**
   * Builds the getconf reply as key=value lines for the provider, its library and the encoding of
   * this client cache. Each value falls back from the per-cache key to the default key and then to
   * a built-in value. With no matching properties for orders, the lines are
   * cache.provider.orders=tdc4coh, provider.library.tdc4coh=tdc4coh and
   * cache.options.encoding.orders=no, with no newline after the last.
   */
  private TypedBuffer coh_getConf(String clientCacheName) throws  Exception
  {
    TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "> Tcache4Coherence.coh_getConf() ");

    TypedString replyData = null;
    StringBuffer rtnString = null;
    String providerLibKey = null;
    String providerLibValue = null;
    String cacheProviderKey = null;
    String cacheProviderValue = null;
    String cacheEncodeKey = null;
    String cacheEncodeValue = null;

    replyData = new TypedString(128);
    rtnString = replyData.getStringBuffer();

  //cache provider
    cacheProviderKey = CACHE_PROVIDER_PREFIX+clientCacheName; 
    cacheProviderValue = m_tdcProperty.getProperty(cacheProviderKey);

    if(null != cacheProviderValue)
    {
      rtnString.append(cacheProviderKey);
      rtnString.append("=");
      rtnString.append(cacheProviderValue);
      rtnString.append("\n");
   }
   else
   {
      // The reported key stays the per-cache one even when the value comes from provider.default.
      cacheProviderValue = m_tdcProperty.getProperty(PROVIDER_DEFAULT);
      if(cacheProviderValue != null)
      {
         rtnString.append(cacheProviderKey);
         rtnString.append("=");
         rtnString.append(cacheProviderValue);
         rtnString.append("\n");
      }
      else
    {
     cacheProviderValue = DEFAULT_PROVIDER_NAME;
     rtnString.append(cacheProviderKey);
     rtnString.append("=");
     rtnString.append(cacheProviderValue);
     rtnString.append("\n");
    }
   }

   //provider library
   providerLibKey =  PROVIDER_LIB_PREFIX+cacheProviderValue;
   // The library key is built from the provider just chosen, so a provider taken from
   // provider.default also selects its own library entry.
   providerLibValue = m_tdcProperty.getProperty(providerLibKey);

   if(null != providerLibValue)
   {
      rtnString.append(providerLibKey);
      rtnString.append("=");
      rtnString.append(providerLibValue);
      rtnString.append("\n");
   }
   else
   {
      providerLibValue = DEFAULT_LIB_NAME;
      rtnString.append(providerLibKey);
      rtnString.append("=");
      rtnString.append(providerLibValue);
      rtnString.append("\n");
   }
    
   //encode
   cacheEncodeKey = CACHE_ENCODE_PREFIX+clientCacheName;   
   cacheEncodeValue =  m_tdcProperty.getProperty(cacheEncodeKey);

   if(null != cacheEncodeValue)
   {
      rtnString.append(cacheEncodeKey);
      rtnString.append("=");
      rtnString.append(cacheEncodeValue);
   }
   else
   {
      cacheEncodeValue =  m_tdcProperty.getProperty(ENCODE_DEFAULT);
      if(cacheEncodeValue != null)
      {
         rtnString.append(cacheEncodeKey);
         rtnString.append("=");
         rtnString.append(cacheEncodeValue);
      }
      else
      {
         cacheEncodeValue = "no";
         rtnString.append(cacheEncodeKey);
         rtnString.append("=");
         rtnString.append(cacheEncodeValue);
      }
   }

    TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "getconf:%s",rtnString.toString());

    TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.coh_getConf(10) return OK");
    return replyData;   
  }

  /**
   * Removes every key matching keyFormat followed by '%' in a case-insensitive LIKE filter on the
   * key itself, with '\\' as escape. In this pattern '_' matches any single character, so the
   * prefix tdc_svc_ matches TDC_SVC_42 through case folding and tdcXsvcY42 through '_'.
   */
  private int coh_removeByKeyFormat(NamedCache cache, String keyFormat) throws Exception
  {
     TuxAppContext myAppCtxt = null;
     Filter query = null;
     Set keys = null;

     TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "> Tcache4Coherence.coh_removeByKeyFormat()");

    myAppCtxt = getTuxAppContext();

    query = new LikeFilter(new KeyExtractor(IdentityExtractor.INSTANCE), (new StringBuffer(keyFormat)).append("%").toString(), '\\', true);
    keys = cache.keySet(query);

    for (Iterator i = keys.iterator(); i.hasNext(); ) cache.remove(i.next());

    TuxATMITrace.tmjdebug(TDCJ_DBGLVL, "< Tcache4Coherence.coh_removeByKeyFormat(10) return OK");
  
    return 0;  
  }
}
