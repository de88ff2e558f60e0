/*
 * Stand-in for the cache server API's key extractor (com.tangosol.util.extractor.KeyExtractor),
 * as used by 002_tdc: applies the given extractor to the key of a cache entry, not its value.
 */
package com.tangosol.util.extractor;

import java.util.Map;

public class KeyExtractor
{
  private final IdentityExtractor m_extractor;

  public KeyExtractor(IdentityExtractor extractor)
  {
    m_extractor = extractor;
  }

  public Object extractFromEntry(Map.Entry<?,?> entry)
  {
    return m_extractor.extract(entry.getKey());
  }
}
