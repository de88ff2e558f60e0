/*
 * Stand-in for the cache server API's LIKE filter (com.tangosol.util.filter.LikeFilter), as used
 * by 002_tdc: selects the entries whose extracted value, as text, matches an SQL LIKE pattern.
 * '%' matches any run of characters, '_' any single character, and the escape character makes
 * the character after it literal.
 */
package com.tangosol.util.filter;

import com.tangosol.util.Filter;
import com.tangosol.util.extractor.KeyExtractor;

import java.util.Map;
import java.util.regex.Pattern;

public class LikeFilter implements Filter
{
  private final KeyExtractor m_extractor;
  private final Pattern      m_pattern;

  public LikeFilter(KeyExtractor extractor, String pattern, char escape, boolean ignoreCase)
  {
    m_extractor = extractor;

    StringBuilder regex = new StringBuilder();
    for(int i = 0; i < pattern.length(); i++)
    {
      char c = pattern.charAt(i);
      if(c == escape && i + 1 < pattern.length())
      {
        regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
      }
      else if(c == '%')
      {
        regex.append(".*");
      }
      else if(c == '_')
      {
        regex.append('.');
      }
      else
      {
        regex.append(Pattern.quote(String.valueOf(c)));
      }
    }

    int flags = Pattern.DOTALL;
    if(ignoreCase)
    {
      flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
    }
    m_pattern = Pattern.compile(regex.toString(),flags);
  }

  public boolean evaluateEntry(Map.Entry<?,?> entry)
  {
    Object value = m_extractor.extractFromEntry(entry);
    return value != null && m_pattern.matcher(value.toString()).matches();
  }
}
