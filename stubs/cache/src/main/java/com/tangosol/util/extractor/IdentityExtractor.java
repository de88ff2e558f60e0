/*
 * Stand-in for the cache server API's identity value extractor
 * (com.tangosol.util.extractor.IdentityExtractor), as used by 002_tdc: the value extracted from
 * an object is the object itself.
 */
package com.tangosol.util.extractor;

public class IdentityExtractor
{
  public static final IdentityExtractor INSTANCE = new IdentityExtractor();

  public Object extract(Object target)
  {
    return target;
  }
}
