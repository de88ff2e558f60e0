/*
 * Stand-in for the cache server API's query filter (com.tangosol.util.Filter), as used by 002_tdc
 * through NamedCache.keySet(Filter): decides whether a cache entry is selected.
 */
package com.tangosol.util;

import java.util.Map;

public interface Filter
{
  boolean evaluateEntry(Map.Entry<?,?> entry);
}
