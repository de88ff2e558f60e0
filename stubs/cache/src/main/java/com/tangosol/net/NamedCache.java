/*
 * Stand-in for the cache server API's named cache (com.tangosol.net.NamedCache), as called by
 * 002_tdc: a handle on one in-memory map of this JVM, obtained from CacheFactory.getCache.
 */
package com.tangosol.net;

import com.tangosol.util.Filter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NamedCache
{
  private final String             m_name;
  private final Map<Object,Object> m_store;
  private volatile boolean         m_released = false;

  NamedCache(String name, Map<Object,Object> store)
  {
    m_name  = name;
    m_store = store;
  }

  String getName()
  {
    return m_name;
  }

  void release()
  {
    m_released = true;
  }

  private Map<Object,Object> store()
  {
    if(m_released)
    {
      throw new IllegalStateException("cache " + m_name + " has been released");
    }
    return m_store;
  }

  public String getCacheName()
  {
    return m_name;
  }

  public Object get(Object key)
  {
    Map<Object,Object> store = store();
    synchronized(store)
    {
      return store.get(key);
    }
  }

  public Object put(Object key, Object value)
  {
    Map<Object,Object> store = store();
    synchronized(store)
    {
      return store.put(key,value);
    }
  }

  public Object remove(Object key)
  {
    Map<Object,Object> store = store();
    synchronized(store)
    {
      return store.remove(key);
    }
  }

  public void clear()
  {
    Map<Object,Object> store = store();
    synchronized(store)
    {
      store.clear();
    }
  }

  /**
   * Returns a detached set of the keys whose entries the filter accepts, so the caller may remove
   * them from the cache while iterating over it.
   */
  public Set<Object> keySet(Filter filter)
  {
    Map<Object,Object> store = store();
    Set<Object> keys = new HashSet<Object>();
    synchronized(store)
    {
      for(Map.Entry<Object,Object> entry : store.entrySet())
      {
        if(filter.evaluateEntry(entry))
        {
          keys.add(entry.getKey());
        }
      }
    }
    return keys;
  }
}
