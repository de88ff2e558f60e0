/*
 * Wraps a long context handle in which -2, -1 and 0 are reserved for the null, invalid and single
 * contexts, each with a shared constant instance; any other value is an ordinary handle. The raw
 * value is read only within this package or copied from another TPCONTEXT. The predicates and
 * toString compare it against the three reserved values.
 */
package com.oracle.tuxedo.tjatmi;

public class TPCONTEXT {

    static final long   TPNULLCONTEXT   = -2L;
    static final long   TPINVALIDCONTEXT= -1L;
    static final long   TPSINGLECONTEXT = 0L;

    public static final TPCONTEXT TPCONTEXT_NULL    = new TPCONTEXT(TPNULLCONTEXT);
    public static final TPCONTEXT TPCONTEXT_INVALID = new TPCONTEXT(TPINVALIDCONTEXT);
    public static final TPCONTEXT TPCONTEXT_SINGLE  = new TPCONTEXT(TPSINGLECONTEXT);

    long context;


    TPCONTEXT(long ctxt) {
        context = ctxt;
    }

    /**
     * A new context starts as the null context, so isNullContext is true until setTPCONTEXT copies
     * another value in.
     */
    public TPCONTEXT() {
        context = TPNULLCONTEXT;
    }

    public TPCONTEXT(TPCONTEXT ctxt) {
        context = ctxt.getContext();
    }

    long getContext() {
        return context;
    }

    public void setTPCONTEXT(TPCONTEXT ctxt) {
        context = ctxt.getContext();
    }

    public boolean isInvalidContext() {
        if (TPINVALIDCONTEXT == context)
            return true;
        return false;
    }

    public boolean isNullContext() {
        if (TPNULLCONTEXT == context)
            return true;
        return false;
    }

    public boolean isSingleContext() {
        if (TPSINGLECONTEXT == context)
            return true;
        return false;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Context: ");

        if (TPNULLCONTEXT == context) {
            sb.append("NULL CONTEXT");

        } else if (TPINVALIDCONTEXT == context) {
            sb.append("INVALID CONTEXT");

        } else if (TPSINGLECONTEXT == context) {
            sb.append("SINGLE CONTEXT");

        } else {
            // An ordinary handle prints as its number; for example, 5 gives "Context: 5".
            sb.append(context);
        }

        return sb.toString();
    } 

}
