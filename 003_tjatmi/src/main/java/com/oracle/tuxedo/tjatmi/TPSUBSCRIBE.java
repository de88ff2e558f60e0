/*
 * Holds an event expression and a filter string. Each non-null argument is copied into a new
 * String and a null one stays null, and toString lists both.
 */
package com.oracle.tuxedo.tjatmi;

/* package */ class TPSUBSCRIBE 
{
  String eventexpr ;
  String eventfilter ;
  
  public
  TPSUBSCRIBE(String eventexpr, String eventfilter)
  {
    if (null != eventexpr)
      this.eventexpr = new String(eventexpr) ;

    if (null != eventfilter)
      this.eventfilter = new String(eventfilter) ;
  }

  public String
  toString()
  {
    StringBuffer sb = new StringBuffer() ;
    sb.append("eventexpr=" + eventexpr + ", ") ;
    sb.append("eventfilter=" + eventfilter) ;

    return sb.toString() ;
  }
}
