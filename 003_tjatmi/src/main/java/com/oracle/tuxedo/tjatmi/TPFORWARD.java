/*
 * Passes the TUXATMISVCRETURN_TPFORWARD tag and any data buffer to TuxATMISVCReturn and keeps the
 * target service name and flags itself. A null service name stays null. toString shows the flags
 * in hex, so flags 0x20 print as "ForwardFlags(20)".
 */
package com.oracle.tuxedo.tjatmi;

import weblogic.wtc.jatmi.TypedBuffer;

/* service return that forwards the request to another service */
class TPFORWARD extends TuxATMISVCReturn implements TuxATMIConstants {

    String fwdSVC;
    long fwdFlags;

    TPFORWARD() {
        super(TUXATMISVCRETURN_TPFORWARD);
        fwdSVC = null;
        fwdFlags = 0L;
    }

    TPFORWARD(String svc, TypedBuffer data, long flags) {
        super(TUXATMISVCRETURN_TPFORWARD, data);

        if(null != svc) {
            fwdSVC = new String(svc);
        }
        fwdFlags = flags;
    }

    String getForwardSvc() { return fwdSVC; }
    long getForwardFlags() { return fwdFlags; }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ForwardService(" + fwdSVC + "), ");
        sb.append("ForwardFlags(" + Long.toHexString(fwdFlags) + ")");
        sb.append("ReturnData(" + super.toString() + ")");

        return sb.toString();
    }
}
