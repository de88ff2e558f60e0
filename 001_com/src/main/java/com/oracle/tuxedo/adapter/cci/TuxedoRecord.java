/*
 * Wraps a single Tuxedo typed buffer as a CCI record. Subclasses hold the buffer itself and expose
 * it through setTypedBuffer and getTypedBuffer. This class keeps what every record shares: a
 * record name, a short description, the call descriptor and the status codes of a Tuxedo call. The
 * call descriptor and status setters are package-private, so adapter code in this package fills
 * them in, and callers read them through the public getters. The clone methods of the subclasses
 * copy the name and description but not the call descriptor or the status codes.
 */
package com.oracle.tuxedo.adapter.cci;

import javax.resource.cci.Record;

import weblogic.wtc.jatmi.CallDescriptor;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TypedBuffer;

public abstract class TuxedoRecord implements Record
{
    static final long serialVersionUID = -6344340534379769868L;
    private String recordName               = null;
    private String shortDescription         = null;
    /**
     * Null until adapter code ties the record to a call.
     */
    private CallDescriptor cd               = null;
    
    // the following are Tuxedo runtime values
    private int tpurcode                    = 0;
    private int tperrno                     = 0;
    private int Uunixerr                    = 0;
    private int tperrordetail               = 0;
    private int diagnostic                  = 0;
    private int revent;
    
    public String getRecordName()
    {
        return recordName;
    }
    
    public void setRecordName(String name)
    {
        recordName = name;
    }
    
    public void setRecordShortDescription(String desc)
    {
        shortDescription = desc;
    }
    
    public String getRecordShortDescription()
    {
        return shortDescription;
    }
    
    /**
     * Package-private, like the status setters below, so callers cannot replace the call
     * descriptor that the adapter recorded.
     */
    void setCallDescriptor(CallDescriptor cd)
    {
        this.cd = cd;
    }
    
    public CallDescriptor getCallDescriptor()
    {
        return cd;
    }
    
    void setTpurcode(int code)
    {
        tpurcode = code;
    }
    
    public int getTpurcode()
    {
        return tpurcode;
    }
    
    void setTperrno(int code)
    {
        tperrno = code;
    }
    
    public int getTperrno()
    {
        return tperrno;
    }
    
    void setUunixerr(int err)
    {
        Uunixerr = err;
    }
    
    public int getUunixerr()
    {
        return Uunixerr;
    }
    
    void setTperrordetail(int err)
    {
        tperrordetail = err;
    }
    
    public int getTperrordetail()
    {
        return tperrordetail;
    }
    
    void setDiagnostic(int err)
    {
        diagnostic = err;
    }
    
    public int getDiagnostic()
    {
        return diagnostic;
    }
    
    /**
     * The concrete records here accept null to clear the buffer. They reject a buffer of the wrong
     * typed-buffer class with a TPException carrying TPEINVAL.
     */
    public abstract void setTypedBuffer(TypedBuffer tb) throws TPException;
    public abstract TypedBuffer getTypedBuffer();
    /**
     * Redeclared abstract so that each subclass must supply its own copy and can narrow the return
     * type to itself.
     */
    abstract public Object clone() throws CloneNotSupportedException;
}
