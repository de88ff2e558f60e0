/*
 * Resource-manager failure as an ATMI exception, always with code TPERMERR and the caller's
 * explanation.
 */
package com.oracle.tuxedo.tjatmi.rm;

import com.oracle.tuxedo.tjatmi.TuxATMIExceptionCode;
import com.oracle.tuxedo.tjatmi.TuxATMITPException;

public class TuxATMIRMException extends TuxATMITPException 
{
    public TuxATMIRMException(String explain) {
        super(TuxATMIExceptionCode.TPERMERR, explain);
    }
}
