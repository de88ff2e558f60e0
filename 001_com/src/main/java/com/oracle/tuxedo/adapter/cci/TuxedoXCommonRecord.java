/*
 * Wraps a Tuxedo TypedXCommon buffer as a CCI record. The view-name constructor obtains a new
 * instance of that view from the ViewHelper singleton and stores it only when it is a
 * TypedXCommon. Cloning copies the buffer deeply by serializing it into a byte array and
 * deserializing a fresh object, then copies the name and description. The source record and the
 * clone can then be changed independently.
 */
package com.oracle.tuxedo.adapter.cci;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedXCommon;
import weblogic.wtc.jatmi.ViewHelper;

public class TuxedoXCommonRecord extends TuxedoRecord
{
    static final long serialVersionUID = -588894515264418975L;
    TypedXCommon tuxXCommon			= null;
    String viewname					= null;
    
    public TuxedoXCommonRecord()
    {
    }
    
    public TuxedoXCommonRecord(String viewname)
    {
        // Stored before the lookup, so it remains set even if creating the view fails.
        this.viewname = viewname;
        ViewHelper vh = ViewHelper.getInstance();
        try
        {
            TypedBuffer tb = vh.newViewInstance(viewname);
            if (tb == null)
                return;
            // When the lookup returns null, returns another class or throws, tuxXCommon stays null
            // and no error reaches the caller.
            if (tb instanceof TypedXCommon)
                tuxXCommon = (TypedXCommon)tb;
        }
        catch (Exception e) {}
    }
    
    public TuxedoXCommonRecord(TypedXCommon xc) {
        tuxXCommon = xc;
    }

    public void setXCommon(TypedXCommon xc) {
        tuxXCommon = xc;
    }
    
    public TypedXCommon getXCommon() {
        return tuxXCommon;
    }

    /**
     * Null clears the buffer, a TypedXCommon replaces it, and anything else is rejected with
     * TPEINVAL.
     */
    public void setTypedBuffer( TypedBuffer tb) throws TPException
    {
       if (tb == null)
           tuxXCommon = null;
       else if (tb instanceof TypedXCommon)
           tuxXCommon = (TypedXCommon)tb;
       else
           throw new TPException(TPException.TPEINVAL, "Invalid TypedXCommon.");
    }
    
    public TypedBuffer getTypedBuffer() {
        return tuxXCommon;
    }
    
    public TuxedoXCommonRecord clone() throws CloneNotSupportedException {
    	TuxedoXCommonRecord txr = null;

    	// A record without a buffer yields an empty clone with the same name and description.
    	if(tuxXCommon == null){
	    	txr = new TuxedoXCommonRecord();
	    	txr.setRecordName(getRecordName());
	    	txr.setRecordShortDescription(getRecordShortDescription());
	    	return txr;
		}
		
		TypedXCommon cpy = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try{
			// The in-memory serialization round trip creates a new TypedXCommon with copies of
			// every serializable field.
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(tuxXCommon);		
			byte[] ba = bos.toByteArray();
			oos.close();
			bos.close();
			
			ByteArrayInputStream bis = new ByteArrayInputStream(ba);
			ObjectInputStream ois = new ObjectInputStream(bis);
			cpy = (TypedXCommon)ois.readObject();
			ois.close();
			bis.close();
		
		}catch(Exception e){
			// Errors in the round trip become CloneNotSupportedException, and only the cause's
			// message is kept.
			throw new CloneNotSupportedException(e.getMessage());
		}
    	
		txr = new TuxedoXCommonRecord(cpy);
		txr.setRecordName(getRecordName());
		txr.setRecordShortDescription(getRecordShortDescription());
		
		return txr;
    }
}
