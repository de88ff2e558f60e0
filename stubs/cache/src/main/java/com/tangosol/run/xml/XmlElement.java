/*
 * Stand-in for the cache server API's configuration element (com.tangosol.run.xml.XmlElement),
 * as read by 002_tdc: a named element with a text value and child elements; toString gives the
 * element as XML text.
 */
package com.tangosol.run.xml;

import java.util.Arrays;
import java.util.List;

public class XmlElement
{
  private final String           m_name;
  private final String           m_value;
  private final List<XmlElement> m_children;

  public XmlElement(String name, String value, XmlElement... children)
  {
    m_name     = name;
    m_value    = value;
    m_children = Arrays.asList(children);
  }

  /** Returns the first child element of that name, or null. */
  public XmlElement getElement(String name)
  {
    for(XmlElement child : m_children)
    {
      if(child.m_name.equals(name))
      {
        return child;
      }
    }
    return null;
  }

  public String toString()
  {
    StringBuilder xml = new StringBuilder("<").append(m_name).append(">");
    if(m_value != null)
    {
      xml.append(m_value.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;"));
    }
    for(XmlElement child : m_children)
    {
      xml.append(child);
    }
    return xml.append("</").append(m_name).append(">").toString();
  }
}
