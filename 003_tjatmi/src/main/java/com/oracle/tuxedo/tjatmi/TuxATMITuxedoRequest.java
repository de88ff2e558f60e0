/*
 * Packs an outgoing request as a byte array plus buffer type, subtype and encoding name, which
 * package code reads back through the getters. One constructor copies raw bytes and strings given
 * directly. Another derives them from a TypedBuffer, converting the data with TuxATMIBufTrans and
 * throwing TuxATMITPException when conversion throws or yields null. The no-argument constructor
 * leaves every field null.
 */
package com.oracle.tuxedo.tjatmi;

import com.oracle.tuxedo.tjatmi.utils.TuxLoggingUtil;

import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedMBString;

public class TuxATMITuxedoRequest
{
    private String reqBufType;
    private String reqBufSubType;
    private String reqBufEncType;
    private byte[] reqData;
    
    TuxATMITuxedoRequest()
    {
        reqBufType = null;
        reqBufSubType = null;
        reqBufEncType = null;
        reqData = null;
    }

    TuxATMITuxedoRequest(byte[] data, String type, String stype, String etype)
    {                
        if (null != data)
        {
            // Copies the caller's array, so later changes to it do not alter the request. A null
            // argument leaves the matching field null.
            reqData = new byte[data.length];
            System.arraycopy(data, 0, reqData, 0, data.length);
        }
        
        if (null != type)
        reqBufType = new String(type);
        
        if (null != stype)
        reqBufSubType = new String(stype);
        
        if (null != etype)
        reqBufEncType = new String(etype);        
    }

    /**
     * A null buf builds a request with every field null instead of throwing.
     */
    TuxATMITuxedoRequest(TypedBuffer buf) throws TuxATMITPException
    {
        if (null != buf) 
        {
            String tmpType = null;
                        
            tmpType = buf.getType();
            // An empty type or subtype is stored as null, so this constructor never stores an
            // empty string.
            if ( (null == tmpType) || (0 == tmpType.length()) )
            {
                reqBufType = null;
            }
            else
            {
                reqBufType = new String(tmpType);
            }
            
            tmpType = buf.getSubtype();
            if ( (null == tmpType) || (0 == tmpType.length()) )
            {
                reqBufSubType = null;
            }
            else
            {
                reqBufSubType = new String(tmpType);
            }

            // Only multibyte string buffers carry an encoding name; for any other buffer
            // reqBufEncType stays null.
            if (buf instanceof TypedMBString)
            {                
                reqBufEncType = new String(((TypedMBString)buf).getMBEncoding());
            }
            
            try
            {
                reqData = TuxATMIBufTrans.transJavaTypedBufferToByteArray(buf);
            }
            catch (TuxATMITPException ex)
            {
                // The exception is logged and rethrown unchanged, so callers see the conversion's
                // own error code.
                TuxLoggingUtil.logSevereMsg("Catch exception: " + ex.getMessage());
                throw ex;
            }
            
            // A null conversion result is reported as error 12, as tpcall does.
            if (null == reqData)
            {
                TuxLoggingUtil.logSevereMsg("Failed to convert request data.");
                throw new TuxATMITPException(TuxATMIExceptionCode.TPESYSTEM);
            }
            
            TuxLoggingUtil.logInfoMsg("Request: type=" + reqBufType + ", subtype=" + reqBufSubType + ", enctype=" + reqBufEncType + ", datasze=" + reqData.length);
        }
    }

    String getType()
    {
        return reqBufType ;
    }
    
    String getSubType()
    {
        return reqBufSubType;
    }
    
    String getEncType()
    {
        return reqBufEncType;
    }
    
    byte[] getData()
    {
        // Returns the stored array itself, not a copy, so a caller that writes into it changes the
        // request.
        return reqData;
    }


}
