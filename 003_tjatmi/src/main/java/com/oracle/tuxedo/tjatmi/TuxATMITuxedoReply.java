/*
 * Holds the outcome of one request: return code, error numbers and details, user return code,
 * descriptor, and the reply buffer with its type names. Package code fills it through the setters
 * and reads it back through package-private getters. Only getReplyBuffer, gettpurcode and getCd
 * are public, serving TuxATMIReply. Every field stays 0 or null until its setter is called.
 */
package com.oracle.tuxedo.tjatmi;

import weblogic.wtc.jatmi.TypedBuffer;

public class TuxATMITuxedoReply implements TuxATMIReply 
{
    private int myRetCode = 0;
    private int myTperrno = 0;
    private String myTperrnoStr = null;

    private int myUunixerr = 0;
    private long  myTpurcode = 0;
    private long  myTperrordetail = 0;
    private long  myDiagnostic = 0;

    private int mycd = 0;
    
    /**
     * The buffer and the three type strings are set independently, and no setter checks that they
     * describe the same buffer.
     */
    private TypedBuffer ReplyTypedBuf = null;
    private String rtBufType = null; 
    private String rtBufSubType = null;
    private String rtBufEncType = null;

    TuxATMITuxedoReply()
    {
    }
    
    void setRetCode(int retCode)
    {
        myRetCode = retCode;
    }

    void setTperrno(int tperrno)
    {
        myTperrno = tperrno;
    }

    void setTperrnoStr(String tperrnoStr)
    {
        myTperrnoStr = tperrnoStr;
    }

    void setUunixerr(int Uunixerr)
    {
        myUunixerr = Uunixerr;
    }

    /**
     * This value is read back only through the public gettpurcode, since there is no package
     * getter for it.
     */
    void setTpurcode(long tpurcode)
    {
        myTpurcode = tpurcode;
    }

    void setTperrordetail(long tperrordetail)
    {
        myTperrordetail = tperrordetail;
    }

    void setDiagnostic(long  diagnostic)
    {
        myDiagnostic = diagnostic;
    }

    void setCd(int cd)
    {
        mycd = cd;
    }
    
    void setReplyBuffer(TypedBuffer reply)
    {
        ReplyTypedBuf = reply;
    }
    
    void setType(String type)
    {
        rtBufType = type;
    }
    
    void setSubType(String subType)
    {
        rtBufSubType = subType;
    }
    
    void setEncType(String encType)
    {
        rtBufEncType = encType;
    }
    
    int getRetCode()
    {
        return myRetCode;
    }

    int getTperrno()
    {
        return myTperrno;
    }

    String getTperrnoStr()
    {
        return myTperrnoStr;
    }

    int getUunixerr()
    {
        return myUunixerr;
    }
    
    long  getTperrordetail()
    {
        return myTperrordetail;
    }

    long  getDiagnostic()
    {
        return myDiagnostic;
    }

    String getType()
    {
        return rtBufType;
    }
    
    String getSubType()
    {
        return rtBufSubType;
    }
    
    String getEncType()
    {
        return rtBufEncType;
    }
    
    @Override
    public TypedBuffer getReplyBuffer()
    {
        return ReplyTypedBuf;
    }    

    @Override
    public long  gettpurcode()
    {
        return myTpurcode;
    }

    @Override
    public int getCd()
    {
        return mycd;
    }
    
    @Override
    public String toString() 
    {
        // Joins the reply buffer, tperrno, Uunixerr, tpurcode, tperrordetail and cd with colons,
        // giving "null:0:0:0:0:0" for a fresh object. Return code, error string, diagnostic and
        // type names are left out.
        return new String(ReplyTypedBuf+":"+myTperrno+":"+myUunixerr+":"+myTpurcode+":"+myTperrordetail+":"+mycd );
    }


}
