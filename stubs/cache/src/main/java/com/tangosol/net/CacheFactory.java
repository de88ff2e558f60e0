/*
 * Stand-in for the cache server API's static entry point (com.tangosol.net.CacheFactory), as
 * called by 002_tdc. Caches are named in-memory maps shared by this JVM: a released cache keeps
 * its entries, and the next getCache of that name hands out a new handle on them.
 */
package com.tangosol.net;

import com.tangosol.run.xml.XmlElement;

import oracle.dms.context.ExecutionContext;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheFactory
{
  /** System property that sets the logging message-format returned by getLoggingConfig(). */
  public static final String LOG_FORMAT_PROPERTY = "cache.logging.message-format";
  public static final String DEFAULT_LOG_FORMAT  = "{date} <{level}> (thread={thread}): {text}";

  private static final Logger s_logger = Logger.getLogger("com.tangosol");

  private static final Map<String,Map<Object,Object>> s_stores  = new HashMap<String,Map<Object,Object>>();
  private static final Map<String,NamedCache>         s_handles = new HashMap<String,NamedCache>();

  /**
   * Returns the handle of the named cache, creating the cache on first use. A null or empty
   * name is refused with IllegalArgumentException.
   */
  public static synchronized NamedCache getCache(String cacheName)
  {
    if(cacheName == null || cacheName.length() == 0)
    {
      throw new IllegalArgumentException("cache name must not be empty");
    }

    NamedCache cache = s_handles.get(cacheName);
    if(cache == null)
    {
      Map<Object,Object> store = s_stores.get(cacheName);
      if(store == null)
      {
        store = new HashMap<Object,Object>();
        s_stores.put(cacheName,store);
      }
      cache = new NamedCache(cacheName,store);
      s_handles.put(cacheName,cache);
    }
    return cache;
  }

  /**
   * Releases the handle: it can no longer be used, while the entries stay for the next getCache.
   */
  public static synchronized void releaseCache(NamedCache cache)
  {
    cache.release();
    if(s_handles.get(cache.getName()) == cache)
    {
      s_handles.remove(cache.getName());
    }
  }

  /**
   * Logs text in the message-format of getLoggingConfig(): {date}, {level}, {thread}, {ecid} (the
   * execution context id active on this thread, else empty) and {text} are filled in.
   */
  public static void log(String text, int level)
  {
    String ecid = ExecutionContext.getCurrentECID();
    String line = System.getProperty(LOG_FORMAT_PROPERTY,DEFAULT_LOG_FORMAT)
      .replace("{date}",new Date().toString()).replace("{level}",String.valueOf(level))
      .replace("{thread}",Thread.currentThread().getName()).replace("{ecid}",ecid == null ? "" : ecid)
      .replace("{text}",text);
    s_logger.log(Level.INFO,line);
  }

  /**
   * Returns the logging configuration: a "logging-config" element whose "message-format" child
   * holds the LOG_FORMAT_PROPERTY system property, or DEFAULT_LOG_FORMAT when it is unset.
   */
  public static XmlElement getLoggingConfig()
  {
    String format = System.getProperty(LOG_FORMAT_PROPERTY,DEFAULT_LOG_FORMAT);
    return new XmlElement("logging-config",null,new XmlElement("message-format",format));
  }
}
