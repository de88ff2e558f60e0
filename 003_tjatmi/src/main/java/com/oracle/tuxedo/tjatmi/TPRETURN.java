/*
 * Carries the outcome a service hands back: a return value, a user code and flags, together with a
 * TypedBuffer passed to the TuxATMISVCReturn superclass under the TUXATMISVCRETURN_TPRETURN kind.
 * Package-level getters expose the three numbers.
 */
package com.oracle.tuxedo.tjatmi;

import weblogic.wtc.jatmi.TypedBuffer;

/* package */ class TPRETURN extends TuxATMISVCReturn
                                 implements TuxATMIConstants
{
      long rtnTPvalue ;
      long rtnUsrCode ;
      long rtnFlags ;

    /**
     * Creates a new <code>TPRETURN</code> instance.
     *
     */
    TPRETURN ()
    {
        super(TUXATMISVCRETURN_TPRETURN) ;
	rtnTPvalue = 0 ;
	rtnUsrCode = 0 ;
	rtnFlags = 0 ;
    }

    TPRETURN(long rval, long urcode, TypedBuffer data, long flags)
    {
      super(TUXATMISVCRETURN_TPRETURN, data) ;
      rtnTPvalue = rval ;
      rtnUsrCode = urcode ;
      rtnFlags = flags ;
    }

  long
  getReturnValue()
  {
  	return rtnTPvalue ;
  }

  long
  getReturnUsrCode()
  {
  	return rtnUsrCode ;
  }

  long
  getReturnFlags()
  {
  	return rtnFlags ;
  }

  public String 
  toString()
  { 
    StringBuffer sb = new StringBuffer() ;
    sb.append("ReturnTPcode(" + rtnTPvalue + "), ") ;
    sb.append("ReturnURcode(" + rtnUsrCode + "), ") ;
    // No separator comes before ReturnData, so a flags value of 0 produces output such as
    // ReturnFlags(0)ReturnData(...).
    sb.append("ReturnFlags(" + Long.toHexString(rtnFlags) + ")") ;
    sb.append("ReturnData(" + super.toString() + ")") ;

    return sb.toString(); 
  }
    

}
