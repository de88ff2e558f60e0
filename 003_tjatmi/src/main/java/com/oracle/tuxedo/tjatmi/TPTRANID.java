/*
 * Wraps an array of longs as a transaction id, where a null array means no id, as isNull reports.
 * The constructors and setTranID copy the array element by element, while getTranID returns the
 * internal array itself.
 */
package com.oracle.tuxedo.tjatmi;

public class 
TPTRANID
{
  long [] info ;

  /* package */
  TPTRANID(long [] info)
  {
    // Unlike the copy constructor, an empty array is copied here, which gives a non-null info of
    // length 0.
    if (null != info)
    {
      this.info = new long[info.length] ;

      for (int i = 0 ; i < info.length ; i++)
        this.info[i] = info[i] ;
    }
  }

  public
  TPTRANID()
  {
    info = null ;
  }

  public
  TPTRANID(TPTRANID trnid)
  {
    if (null != trnid)
    {
      long [] trnInfo = trnid.getTranID() ;
	    
	    // A null source, or a source whose array is null or empty, leaves info null, so isNull
	    // returns true.
	    if (null != trnInfo && 0 < trnInfo.length)
      {
        info = new long[trnInfo.length] ;
       	
        for (int i = 0 ; i < trnInfo.length ; i++)
          info[i] = trnInfo[i] ;
      }
    }
  }
  
  /* package */ long []
  getTranID()
  {
    return info ;
  }

  public void
  setTranID(TPTRANID trnid)
  {
    if (null != trnid)
    {  
      long [] trnInfo = trnid.getTranID() ;
	    
	    // A null source, or one with a null or empty array, leaves the current info as it is
	    // rather than clearing it.
	    if (null != trnInfo && 0 < trnInfo.length)
      {
        info = new long[trnInfo.length] ;
          
        for (int i = 0 ; i < trnInfo.length ; i++)
          info[i] = trnInfo[i] ;
      }
    }
  }
  
  public boolean
  isNull()
  {
    if (null == info)
      return true ; 
    else
      return false ;
  }

  public String
  toString()
  {
    StringBuffer sb = new StringBuffer() ;
    sb.append("TRANID { ") ;

    if (null != info)
	{
      for (int i = 0 ; i < info.length ; i++)
        sb.append("0x" + Long.toHexString(info[i]) + " ") ;
      
      sb.append("}") ;
	}
    else
      sb.append("NULL }") ;

    return sb.toString() ;
  }
}
